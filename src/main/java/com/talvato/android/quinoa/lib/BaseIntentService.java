/*
 * Handles each delivered intent for a Sense360 intent service: it starts the SDK on create, checks
 * service availability per intent, and only then passes the intent to the subclass's handleIntent
 * on a new thread. onHandleIntent returns as soon as that thread starts, so IntentService's queue
 * does not serialize handleIntent calls and several may run at once.
 */
package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

public abstract class BaseIntentService extends IntentService {

    protected final Tracer tracer;

    public BaseIntentService(String tag) {
        super(tag);
        tracer = new Tracer(tag);
    }

    @VisibleForTesting
    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    @VisibleForTesting
    Runnable getRunnable(Intent intent) {
        return new IntentServiceRunnable(intent);
    }

    @VisibleForTesting
    ServiceController getServiceController(QuinoaContext quinoaContext) {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    protected abstract void handleIntent(Intent intent);

    @VisibleForTesting
    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    @Override
    public void onCreate() {
        // SDK startup failures are only traced, so the service is still created and each intent
        // still gets its own availability check.
        super.onCreate();

        try {
            initSense360();
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and dropped without consulting the service controller.
        if (intent != null) {
            try {
                ServiceController serviceController = getServiceController(getQuinoaContext());
                if (serviceController.serviceIsAvailableForRunning()) {
                    Runnable intentServiceRunnable = getRunnable(intent);
                    new Thread(intentServiceRunnable).start();
                } else {
                    tracer.traceWarning("SDK is not available to run. Skipping execution...");
                }
            } catch (Exception e) {
                tracer.traceError(e);
            }
        } else {
            tracer.traceWarning("Intent is null. Skipping execution...");
        }
    }

    @VisibleForTesting
    protected class IntentServiceRunnable implements Runnable {

        private final Intent intent;

        IntentServiceRunnable(Intent intent) {
            this.intent = intent;
        }

        /**
         * Runs on a plain thread, where an uncaught throwable would crash the process. Exceptions
         * are traced, and IncompatibleClassChangeError is wrapped because it is not an Exception.
         */
        @Override
        public void run() {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                tracer.traceError(e);
            } catch (IncompatibleClassChangeError e) {
                tracer.traceError(new Exception(e));
            }
        }
    }
}
