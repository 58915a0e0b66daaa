/*
 * Calls startWork on HeartbeatWorker directly, with no WorkManager scheduling, and checks that
 * both cases tested here complete the returned future with a failure result. Neither case may
 * leave the future pending or complete it with an exception. The first test also searches the
 * Robolectric log buffer for the skip line the worker writes.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseAsynchronousWorkerTest {

    /**
     * Built by hand with a fresh id, empty input, the worker's tag, a run attempt count of 0 and
     * null for the executors and the other helpers.
     */
    private final WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
            Collections.singletonList(HeartbeatWorker.TAG), new WorkerParameters.RuntimeExtras(),
            0, null, null, null, null, null);

    @Test
    public void workerSkipsWhileSdkUnavailable() throws Exception {
        ListenableWorker.Result result = new HeartbeatWorker(RuntimeEnvironment.getApplication(), parameters)
                .startWork().get();

        assertEquals(ListenableWorker.Result.failure(), result);
        boolean skipLogged = false;
        // A log line under this tag counts if it starts with the skip text, whatever else was
        // logged around it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeneralEventLogger")) {
            skipLogged |= item.msg.startsWith("WORKER_SKIP HeartbeatWorker");
        }
        assertTrue(skipLogged);
    }

    @Test
    public void aFailingStartCompletesTheFutureWithFailure() throws Exception {
        HeartbeatWorker worker = new HeartbeatWorker(RuntimeEnvironment.getApplication(), parameters) {
            @Override
            public void initSense360() {
                throw new IllegalStateException("init failed");
            }
        };

        // The timed get throws TimeoutException if the future never completes, and a future
        // completed with the exception would make get throw instead. Equality with failure
        // therefore shows that the exception from initSense360 was caught and turned into a
        // result.
        assertEquals(ListenableWorker.Result.failure(), worker.startWork().get(5, TimeUnit.SECONDS));
    }
}
