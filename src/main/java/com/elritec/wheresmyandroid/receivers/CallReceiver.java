package com.elritec.wheresmyandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritec.wheresmyandroid.CallHandlerService;
import com.elritec.wheresmyandroid.DebugLog;

/**
 * Starts CallHandlerService for each broadcast it receives. "<call>" in the FROM extra marks the
 * call as the source, and a failure to start is logged as an error.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Intent callhandler = new Intent(context, CallHandlerService.class);
            callhandler.putExtra("com.telmevio.FROM", "<call>");
            context.startService(callhandler);
        }
        catch (Exception ex) {
            DebugLog.logError(context, "CallReceiver", "Unable to start the call handler", ex);
        }
    }
}
