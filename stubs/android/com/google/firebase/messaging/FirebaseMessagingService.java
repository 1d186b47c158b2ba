// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging), which no reachable registry serves.
// A push reaches the app as the push client delivers one: whoever runs the app starts the service and
// hands it the RemoteMessage through onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
