// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push's sender and
// data. Pushes come from Google's servers, so a run hands one to the app's service directly.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = new HashMap<>(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
