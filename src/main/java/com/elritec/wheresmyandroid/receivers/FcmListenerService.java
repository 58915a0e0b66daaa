/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's sender and data map are
 * packed into an intent by GcmHandlerService.createIntent and started as a service, and each new
 * token is passed to CommanderUtil to be saved and sent.
 */
package com.elritec.wheresmyandroid.receivers;

import android.content.Intent;

import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.GcmHandlerService;
import com.telmevio.commander.CommanderUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        DebugLog.logDebugMessage(null, "FcmListenerService", "--onMessageReceived--");
        String from = message.getFrom();
        Map<String,String> data = message.getData();
        // The message is handled in the started service rather than in this callback.
        Intent intent = GcmHandlerService.createIntent(this.getApplicationContext(), from, data);
        startService(intent);
    }

    @Override
    public void onNewToken(String token) {
        DebugLog.logDebugMessage(null, "FcmListenerService", "--onNewToken--");
        CommanderUtil.saveTokenAndSend(this.getApplicationContext(), token);
    }
}
