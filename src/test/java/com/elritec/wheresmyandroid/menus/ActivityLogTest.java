/*
 * Checks that `ActivityLog` loads logged events after a one-second delay, lists them newest first
 * and can clear them. It also checks that leaving the screen before the delay ends drops both the
 * load and its progress dialog.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

    @Test
    public void showsLoggedEventsNewestFirstAndClearsThem() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.logEvent(context, "Incorrect passcode attempt");
        AppUtils.logEvent(context, "Correct passcode entered");
        ActivityLog log = Robolectric.buildActivity(ActivityLog.class).setup().get();
        // The list is filled only after this delay, so without idling the adapter would still be
        // empty.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        ListView list = log.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // The second event logged comes first, and entries end with the message, so each message
        // is stored behind a prefix.
        assertTrue(((String) list.getItemAtPosition(0)).endsWith("Correct passcode entered"));

        log.findViewById(R.id.activity_log_menu_clear_button).performClick();
        // After clearing, the list is not empty: it holds one row, the "empty" placeholder string.
        assertEquals(1, list.getCount());
        assertEquals(log.getString(R.string.activity_log_empty), list.getItemAtPosition(0));
    }

    @Test
    public void leavingWithinASecondDropsTheLoadAndItsDialog() {
        ActivityController<ActivityLog> controller = Robolectric.buildActivity(ActivityLog.class).setup();
        // The screen is destroyed before the one-second load fires, so the progress dialog must
        // already be dismissed.
        controller.pause().stop().destroy();
        assertFalse(controller.get().progressDialog.isShowing());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Idling past the delay after destroy still leaves no adapter, which shows the pending
        // load was dropped rather than just postponed.
        assertNull(((ListView) controller.get().findViewById(R.id.listView)).getAdapter());
    }
}
