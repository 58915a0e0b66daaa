/*
 * Sends CallReceiver a ringing phone-state broadcast, then feeds the service intent it started
 * into CallHandlerService and checks that the service stops itself once it has handled that start.
 */
package com.elritec.wheresmyandroid.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.elritec.wheresmyandroid.CallHandlerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    @Test
    public void incomingCallRunsTheCallHandlerToItsEnd() {
        Application app = RuntimeEnvironment.getApplication();
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));

        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(CallHandlerService.class.getName(), call.getComponent().getClassName());
        // The FROM extra must carry the literal "<call>".
        assertEquals("<call>", call.getStringExtra("com.telmevio.FROM"));
        // The service is built from the exact intent the receiver queued; isStoppedBySelf is true
        // only if it called stopSelf during this single startCommand.
        assertTrue(shadowOf(Robolectric.buildService(CallHandlerService.class, call).create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
