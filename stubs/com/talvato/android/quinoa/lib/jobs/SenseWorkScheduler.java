// Stand-in for the bundled location-data SDK's (an ad service) work scheduler: enqueues through the
// real WorkManager, as unique work per tag, with one-off and periodic work under separate names.
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.concurrent.TimeUnit;

public class SenseWorkScheduler {
    private final QuinoaContext quinoaContext;

    public SenseWorkScheduler(QuinoaContext quinoaContext, GeneralEventLogger generalEventLogger) {
        this.quinoaContext = quinoaContext;
    }

    public void scheduleOneTimeWork(SenseWorkRequest request) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(request.workerClass)
                .setConstraints(request.constraints)
                .setInputData(request.inputData)
                .addTag(request.tag)
                .build();
        WorkManager.getInstance(quinoaContext).enqueueUniqueWork(request.tag + "_one_time",
                request.replaceExisting ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, work);
    }

    public void schedulePeriodicWork(SenseWorkRequest request) {
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(request.workerClass, request.interval, TimeUnit.SECONDS)
                .setConstraints(request.constraints)
                .setInputData(request.inputData)
                .addTag(request.tag)
                .build();
        WorkManager.getInstance(quinoaContext).enqueueUniquePeriodicWork(request.tag,
                request.replaceExisting ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, work);
    }

    public void cancelWorkByTag(String tag) {
        WorkManager.getInstance(quinoaContext).cancelAllWorkByTag(tag);
    }
}
