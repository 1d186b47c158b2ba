/*
 * Checks how the driver answers a booking offer, whether the offer comes over PubNub while online,
 * through an FCM push or on the home screen's own panel. An offer is made by setting the driver
 * online on the StubServer, which then sends its next order; the result is read back from the
 * server's order status, the messages published on the server's PubNub channel and the activities
 * the app starts. For the push path, offerForPush makes the server send the offer, reads the
 * message back and hands the same fields to MyFcmListenerService, as a relay would. The countdown,
 * lock screen, expired orders and a failing booking check are covered too.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.soltaren.driver.R;
import com.soltaren.driver.fcm.MyFcmListenerService;
import com.soltaren.driver.pojo.NewBookingData;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingOfferTest extends HomeTestBase {

    /** Goes online and opens the alert for the order the server offers on the driver's channel. */
    private NewJobAlertActivity offered() throws Exception {
        online();
        // opened waits for the alert's intent among the started activities, and start builds the
        // alert from it.
        return start(NewJobAlertActivity.class, opened(NewJobAlertActivity.class));
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the app publishes the order status on the server's PubNub channel. */
    private void waitForPublished(String status) {
        String channel = new SessionManager(app).getServerChannel();
        // A message matches when it contains the status as a quoted string, so "status":"7" is
        // found but a numeric 7 is not.
        waitFor("status " + status + " on PubNub", () -> server.getMessages(channel).stream()
                .anyMatch(m -> m.contains("\"status\":\"" + status + "\"")));
    }

    private String orderStatusOnServer(String orderId) {
        try {
            return new JSONObject(server.getOrder(orderId)).getString("status");
        } catch (JSONException e) {
            // The checked JSONException becomes an AssertionError, so the lambdas given to waitFor
            // can call this method.
            throw new AssertionError(e);
        }
    }

    /** Has the server offer its next order on the driver's channel, as it does once a client listens there. */
    private Map<String, String> offerForPush() throws Exception {
        SessionManager session = new SessionManager(app);
        String driverId = session.getDriverId();
        // Status 3 sent with the driver's token is what makes the server offer its next order.
        api("POST", "onlinoffline", token(), "{\"status\":3}");
        // a push relay subscribes to the driver's channel (PubNub's REST subscribe)
        new URL(HOST_URL.replace("driver/", "v2/subscribe/") + session.getPubnubSubscribeKey() + "/" + driverId
                + "/0?uuid=push-relay").openStream().close();
        List<String> sent = server.getMessages(driverId);
        // The offer is the last message the server sent on the driver's channel; its fields are
        // copied as strings into the push data.
        JSONObject offer = new JSONObject(sent.get(sent.size() - 1));
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = offer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, offer.getString(key));
        }
        return data;
    }

    private void push(Map<String, String> data) {
        // The service is created and its handler called directly with the offer's fields and the
        // current time as the message time.
        Robolectric.setupService(MyFcmListenerService.class)
                .onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
    }

    private MainActivity homeShowingOffline() throws Exception {
        MainActivity main = loggedInDriver();
        // The off-the-job tab is selected once the home has read the driver's status from the
        // server.
        waitFor("the home to read the status", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        return main;
    }

    @Test
    public void acceptsAnOfferFromPubNub() throws Exception {
        NewJobAlertActivity alert = offered();
        // The alert's texts show the first order the server offers: booking 1001, its store and
        // its fee.
        assertEquals("Booking ID 1001", text(alert, R.id.tvBookingId));
        assertEquals("Solbacken Pizzeria", text(alert, R.id.tvStoreName));
        assertEquals("SAR 32.50", text(alert, R.id.tvDeliverFee));

        alert.findViewById(R.id.btnAccept).performClick();
        waitFor("the alert to close", alert::isFinishing);
        // Accepting sets the order to status 7 on the server, the app returns to MainActivity and
        // publishes status 7.
        assertEquals("7", orderStatusOnServer("ord-1001"));
        opened(MainActivity.class);
        waitForPublished("7");
    }

    @Test
    public void aBookingCheckWhoseAnswerCantBeReadIsMadeAgain() throws Exception {
        // The StubServer is set to fail the booking check; the test passes only if offered still
        // sees the alert open, since waitFor fails otherwise.
        server.fail("/driver/bookingAck", 2, 200, "Busy");
        offered();
    }

    @Test
    public void anOfferOnALockedPhoneLocksItAgainOnceAnswered() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        online();
        ActivityController<NewJobAlertActivity> alert = Robolectric.buildActivity(NewJobAlertActivity.class,
                opened(NewJobAlertActivity.class)).setup();
        KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("test");
        // While the alert is up on a locked phone the keyguard lock is disabled.
        assertFalse(shadowOf(lock).isEnabled());
        alert.get().findViewById(R.id.btnReject).performClick();
        waitFor("the alert to close", alert.get()::isFinishing);
        // The lock is only enabled again once the alert has gone through pause, stop and destroy.
        alert.pause().stop().destroy();
        assertTrue(shadowOf(lock).isEnabled());
    }

    @Test
    public void rejectedOfferGoesBackToTheServer() throws Exception {
        NewJobAlertActivity alert = offered();
        alert.findViewById(R.id.btnReject).performClick();
        waitFor("the alert to close", alert::isFinishing);
        opened(MainActivity.class);
        // After a reject the order goes back to status 1 and the driver has no booking, which the
        // server reports as errNum 49.
        assertEquals("1", orderStatusOnServer("ord-1001"));
        assertEquals(49, serverStatus().getInt("errNum"));     // no booking for the driver
    }

    @Test
    public void countdownClosesTheAlertAtZero() throws Exception {
        NewJobAlertActivity alert = offered();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s the shown seconds must lie between 15 and 20, a range that leaves room for
        // time spent before the looper ran.
        int left = Integer.parseInt(text(alert, R.id.tvRemainTime));
        assertTrue("seconds left: " + left, left <= 20 && left >= 15);
        // The circular progress bar counts down with the shown number.
        assertEquals(left, ((ProgressBar) alert.findViewById(R.id.pBarCircularTimer)).getProgress());
        assertFalse(alert.isFinishing());

        // 21 s more runs the countdown past zero, which closes the alert and reopens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(alert.isFinishing());
        opened(MainActivity.class);
    }

    @Test
    public void acceptsAnOfferFromAPush() throws Exception {
        homeShowingOffline();
        push(offerForPush());
        NewJobAlertActivity alert = start(NewJobAlertActivity.class, opened(NewJobAlertActivity.class));
        assertEquals("Booking ID 1001", text(alert, R.id.tvBookingId));
        alert.findViewById(R.id.btnAccept).performClick();
        waitFor("the alert to close", alert::isFinishing);
        // Accepting from a push-opened alert sets the same status 7 on the server as from PubNub.
        assertEquals("7", orderStatusOnServer("ord-1001"));
    }

    @Test
    public void aPushOfferAwayFromHomeBringsTheHomeBack() throws Exception {
        MainActivity main = homeShowingOffline();
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, 1, 1);   // My Bookings
        shadowOf(Looper.getMainLooper()).idle();
        push(offerForPush());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Away from the home, the push posts one notification instead of opening the alert.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        start(MainActivity.class, opened(MainActivity.class));
        Intent alert = opened(NewJobAlertActivity.class);
        // Once started again, MainActivity opens the alert with the pushed order in its "new"
        // extra.
        assertEquals("ord-1001", ((NewBookingData) alert.getSerializableExtra("new")).getOrderid());
    }

    @Test
    public void anExpiredOfferOpensNoAlert() throws Exception {
        homeShowingOffline();
        Map<String, String> offer = offerForPush();
        // orderStatus sets the order to 8 after it was offered but before the push is handled.
        orderStatus("ord-1001", 8);     // the offer is no longer open on the server
        Dialog before = ShadowDialog.getLatestDialog();
        push(offer);
        // A newer dialog that is no longer showing means the booking check ran and ended.
        waitFor("the booking check", () -> ShadowDialog.getLatestDialog() != before
                && !ShadowDialog.getLatestDialog().isShowing());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Every activity the app started is checked, and none may be the alert.
            assertNotEquals(NewJobAlertActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void acceptingAnExpiredOfferClosesTheAlert() throws Exception {
        NewJobAlertActivity alert = offered();
        orderStatus("ord-1001", 8);     // the offer is no longer open on the server
        alert.findViewById(R.id.btnAccept).performClick();
        waitFor("the expiry message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Request expired".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
        // The expired order ends back at status 1 on the server.
        assertEquals("1", orderStatusOnServer("ord-1001"));
    }

    @Test
    public void theHomeAnswersOffersItself() throws Exception {
        MainActivity main = online();
        opened(NewJobAlertActivity.class);
        // the home's own accept and reject buttons (its booking panel, which the code keeps hidden)
        main.findViewById(R.id.btnReject).performClick();
        // A reject from the home's panel publishes status 8.
        waitForPublished("8");

        api("POST", "onlinoffline", token(), "{\"status\":3}");     // the server offers its next order
        opened(NewJobAlertActivity.class);
        main.findViewById(R.id.btnAccept).performClick();
        // The second offer is ord-1002, so its server status shows the accept took effect.
        waitFor("the accept", () -> "7".equals(orderStatusOnServer("ord-1002")));
        Intent[] next = new Intent[1];
        waitFor("the home to open the accepted job", () -> {
            // Each pass runs 200 ms of looper time and takes one started intent, skipping others
            // until JobAcceptedActivity appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));    // the home waits 2 s
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(JobAcceptedActivity.class.getName());
        });
        // The accepted job screen gets the accepted order in its "appointmentDetails" extra.
        assertEquals("ord-1002", ((Orderdata) next[0].getSerializableExtra("appointmentDetails")).getOrderId());
    }
}
