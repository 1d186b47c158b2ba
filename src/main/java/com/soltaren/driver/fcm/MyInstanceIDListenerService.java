/*
 * Saves each refreshed Firebase registration token in SessionManager. On any refresh after the
 * first-token flag has been cleared, it wipes the saved session, restarts at SplashActivity and
 * marks that a new token was generated.
 */
package com.soltaren.driver.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.utility.SessionManager;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SessionManager sessionManager = new SessionManager(MyInstanceIDListenerService.this);
        sessionManager.setRegId(refreshedToken);

        Log.d("mura", "onTokenRefresh");

        // The flag is set to false at the end of every call, so once one refresh has run, each
        // later refresh takes this logout path.
        if (!sessionManager.getIsFirstTimeTokenGenerated()) {
            sessionManager.clearSharedPrefs();
            Intent intent = new Intent(MyInstanceIDListenerService.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Written after clearSharedPrefs, so the clear cannot remove it.
            sessionManager.setIsNewFCMTokenGenerated(true);
        }
        sessionManager.setIsFirstTimeTokenGenerated(false);
    }
}
