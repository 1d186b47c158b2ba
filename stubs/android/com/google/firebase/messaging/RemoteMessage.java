// Stand-in for Firebase's RemoteMessage (firebase-messaging), which no reachable registry serves: one
// push message, its data pairs and when it was sent.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Milliseconds since the epoch. */
    public long getSentTime() {
        return sentTime;
    }
}
