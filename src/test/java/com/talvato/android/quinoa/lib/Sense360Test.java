/*
 * Checks that userOptIn schedules one live work under each of four worker tags, and that
 * userOptOut cancels every work under those tags. Both are read back through WorkManager's tag
 * queries. Each test calls the opposite method first, so the state being checked is whatever the
 * second call leaves.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * WorkManager keeps one instance per process, so works left by an earlier test of this JVM are
 * cleared by opting out first.
 */
@RunWith(RobolectricTestRunner.class)
public class Sense360Test {
    /**
     * EventUploadingWorker is written as a literal here, not as a TAG constant like the other
     * three.
     */
    private static final String[] TAGS = {HeartbeatWorker.TAG, VisitAnnotatorWorker.TAG, "EventUploadingWorker",
            LocationPermissionCheckerWorker.TAG};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userOptInEnqueuesPeriodicWorks() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        Sense360.userOptOut(context);
        Sense360.userOptIn(context);

        for (String tag : TAGS) {
            // getWorkInfosByTag returns a future, and get blocks until the query answers.
            List<WorkInfo> works = workManager.getWorkInfosByTag(tag).get();
            // There must be exactly one work under each tag, even though the opt-out just before
            // cancelled works under the same tags, and that work must not be in a finished state.
            assertEquals(1, works.size());
            assertFalse(works.get(0).getState().isFinished());
        }
    }

    @Test
    public void userOptOutCancelsThem() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        Sense360.userOptIn(context);
        Sense360.userOptOut(context);

        for (String tag : TAGS) {
            List<WorkInfo> works = workManager.getWorkInfosByTag(tag).get();
            // The emptiness check matters because the loop below would pass on an empty list;
            // several entries are allowed, but every one must be CANCELLED.
            assertFalse(works.isEmpty());
            for (WorkInfo work : works) {
                assertEquals(WorkInfo.State.CANCELLED, work.getState());
            }
        }
    }
}
