/*
 * Checks that work BaseGcmTaskService hands to the AsyncTask executor does not keep the service
 * reachable, and that the work still runs without error after the service is collected. The
 * executor is replaced with a list, so the queued runnable waits until the test runs it by hand.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseGcmTaskServiceTest {

    static class TaskService extends BaseGcmTaskService {
        @Override
        public void destroyTask() {
        }

        @Override
        public void initializeTask(QuinoaContext quinoaContext) {
        }

        @Override
        public int runTask(TaskParams taskParams) {
            return GcmNetworkManager.RESULT_SUCCESS;
        }
    }

    @Test
    public void anInstantRunQueuedPastItsServiceEndsQuietly() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        TaskService service = new TaskService();
        // With the executor overridden, this call only adds the work to queued; nothing runs yet.
        service.runOnWorkerThread(null, 1);
        WeakReference<TaskService> ref = new WeakReference<>(service);
        service = null;
        // Runs up to 50 rounds of System.gc followed by a 10 ms sleep, about half a second of
        // sleep in all, and stops as soon as the weak reference clears, because one gc call does
        // not guarantee collection.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // A cleared reference proves that the queued runnable does not hold the service strongly.
        assertNull(ref.get());

        // Running the work after its service is gone must return normally, since any exception
        // thrown here fails the test.
        queued.get(0).run();
    }
}
