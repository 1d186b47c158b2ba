/*
 * Records in the session that a job was accepted from a notification, then finishes at once
 * without setting any layout.
 */
package com.soltaren.driver.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.soltaren.driver.utility.SessionManager;

public class NotificationAcceptJob extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SessionManager(this).setIsJobAcceptFromNotification(true);
        finish();
    }
}
