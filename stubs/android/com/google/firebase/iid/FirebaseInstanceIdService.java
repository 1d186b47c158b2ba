// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid), which no reachable registry serves: a
// Service told that the registration token was refreshed. Whoever runs the app starts it to report a refresh;
// each start calls onTokenRefresh() on the main thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
