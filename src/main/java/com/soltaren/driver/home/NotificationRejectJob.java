/*
 * Records in the session that a job was rejected from a notification, then finishes at once
 * without setting any layout.
 */
package com.soltaren.driver.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.soltaren.driver.utility.SessionManager;

public class NotificationRejectJob extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SessionManager(this).setIsJobRejectFromNotification(true);
        finish();
    }

}
