/*
 * JUnit rule that starts a new BackendServer before each test and stops it afterwards; get()
 * exposes the running instance, and waitFor bridges its background replies into Robolectric's
 * paused main looper.
 */
package com.elritec.wheresmyandroid.server;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the backend stand-in for one test: a fresh server, so no state is carried over.
 */
public class BackendServerRule extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public BackendServer get() {
        return server;
    }

    /**
     * Lets the main looper run while background requests finish, until the condition holds (10 s
     * at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 tries of 50 ms give the 10 s cap; on timeout the loop just returns, so callers must
        // still assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            // Replies posted to the main thread run only when the paused looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
