/*
 * Tests how the home screen handles the driver's status and current order. It covers going online
 * and offline, listening again after the process ends, reopening the right screen for each order
 * status, a session the server refuses, and staying offline with GPS off. HomeTestBase supplies
 * the steps to log in, tap the switch, read the server's status and move orders on the server.
 * opened returns the intent of the screen the app started, and the tests read the order from it.
 */
package com.soltaren.driver.home;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.MyService;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends HomeTestBase {

    @Test
    public void goesOnlineAndOffline() throws Exception {
        MainActivity main = online();
        // Once online, the server holds status 3 for this device, and going offline below makes it
        // 4.
        assertEquals(3, serverStatus().getInt("status"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // subscribed to the driver's channel: the order the server offers there reaches the home
        opened(NewJobAlertActivity.class);

        // MyService is listed among the running services in the shadow ActivityManager before the
        // driver goes offline.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        main.findViewById(R.id.llOffTheJob).performClick();
        waitFor("going offline", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        assertEquals(4, serverStatus().getInt("status"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Once offline, the app must no longer be subscribed to the channel named by the driver
        // id.
        assertFalse(MyPubnub.getInstance(app).getPubnubInstance().getSubscribedChannels()
                .contains(new SessionManager(app).getDriverId()));
    }

    @Test
    public void anOnlineDriverListensAgainAfterTheAppsProcessEnded() throws Exception {
        loggedInDriver();
        api("POST", "onlinoffline", token(), "{\"status\":3}");
        // Stopping the client and then setting the saved subscribed flag leaves a fresh client
        // whose session still says it was listening. MainActivity must subscribe again for the
        // alert to open.
        MyPubnub.getInstance(app).stopPubnub();                    // the process ends
        new SessionManager(app).setIsPubnubSubscribed(true);      // as its session saved it
        start(MainActivity.class, new Intent(app, MainActivity.class));
        opened(NewJobAlertActivity.class);
    }

    @Test
    public void reopensTheScreenOfTheCurrentOrder() throws Exception {
        online();
        opened(NewJobAlertActivity.class);
        // Each step moves ord-1001 on the server and restarts MainActivity. Status 7 opens
        // JobAcceptedActivity, 10 opens ReachedStore, 11 opens OrderPickedActivity and 12 opens
        // InvoiceActivity.
        reopens("ord-1001", 7, JobAcceptedActivity.class);
        reopens("ord-1001", 10, ReachedStore.class);
        reopens("ord-1001", 11, OrderPickedActivity.class);
        Intent invoice = reopens("ord-1001", 12, InvoiceActivity.class);
        // once the driver went on to the customer's signature, the app reopens there
        start(InvoiceActivity.class, invoice).findViewById(R.id.rlAbarSignInvoice).performClick();
        opened(SignatureActivity.class);
        reopens("ord-1001", 12, SignatureActivity.class);
        // Status 14 ends ord-1001, so going online again below brings the next order.
        orderStatus("ord-1001", 14);

        // the next order, a shipping one, waits at the store on its own screen
        api("POST", "onlinoffline", token(), "{\"status\":3}");
        opened(NewJobAlertActivity.class);
        reopens("ord-1002", 7, JobAcceptedActivity.class);
        // At status 10 this shipping order opens ReachedStoreShipping, where ord-1001 opened
        // ReachedStore.
        reopens("ord-1002", 10, ReachedStoreShipping.class);
    }

    /** Moves the order on the server, opens the app again and checks the screen the home opens. */
    private Intent reopens(String orderId, int status, Class<?> screen) throws Exception {
        orderStatus(orderId, status);
        start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent intent = opened(screen);
        // The screen must receive the order in the appointmentDetails extra, carrying the id and
        // the status just set on the server.
        Orderdata order = (Orderdata) intent.getSerializableExtra("appointmentDetails");
        assertEquals(orderId, order.getOrderId());
        assertEquals(String.valueOf(status), order.getStatus());
        return intent;
    }

    @Test
    public void aRefusedSessionReturnsToTheSplashScreen() throws Exception {
        signUp("dana@example.com", "5550100");
        logIn("dana@example.com");
        // the driver logs in on another phone: this phone's session ends
        api("POST", "login", "", "{\"Email\":\"dana@example.com\",\"Password\":\"" + PASSWORD + "\"}");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        opened(SplashActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(new SessionManager(app).getIsDriverLoggedIn());
    }

    @Test
    public void withGpsOffTheDriverStaysOffline() throws Exception {
        loggedInDriver();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // With GPS off, the home starts on the off-the-job side.
        assertTrue(main.findViewById(R.id.llOffTheJob).isSelected());
        main.findViewById(R.id.llOnTheJob).performClick();
        // Tapping on the job only opens the location settings for a result, and the server status
        // stays at 4.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(4, serverStatus().getInt("status"));
    }
}
