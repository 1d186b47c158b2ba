package com.soltaren.driver.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.soltaren.driver.AppTestBase;
import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.fcm.MyFcmListenerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A driver with an order, brought there through the server's API as the driver's other clients
 * would, and the app opened on it the way the app opens it; the screens are kept to send the app
 * to the background.
 */
public abstract class OrderTestBase extends AppTestBase {
    protected static final String EMAIL = "dana@example.com";
    /**
     * Kept so toBackground can pause and stop each screen.
     */
    protected final List<ActivityController<?>> screens = new ArrayList<>();
    protected String driverId;
    protected String orderId;

    /** Signs up (unless done) and goes online through the API; returns the session token of that login. */
    protected String driverOnline() throws Exception {
        // Signs up only once, so several calls in one test reuse the driver.
        if (server.getDriverId(EMAIL) == null) {
            signUp(EMAIL, "5550100");
        }
        driverId = server.getDriverId(EMAIL);
        // Each call logs in again and returns that login's token.
        String token = new JSONObject(api("POST", "login", "", "{\"Email\":\"" + EMAIL + "\",\"Password\":\""
                + PASSWORD + "\",\"DeviceId\":\"device-1\"}")).getString("sessiontoken");
        api("POST", "onlinoffline", token, "{\"status\":3}");
        return token;
    }

    /** An online driver takes the order the server offers and moves it to the statuses; returns the token. */
    protected String driverWithOrder(String... statuses) throws Exception {
        String token = driverOnline();
        // the server offers its next order once the driver listens on its channel
        new URL(HOST_URL.replace("/driver/", "/v2/subscribe/sub-c-stub-driver/") + driverId + "/0?tt=0&uuid=x")
                .openStream().close();
        // Takes the first offer on the channel; unlike accept, nothing is declined.
        orderId = new JSONObject(server.getMessages(driverId).get(0)).getString("orderid");
        for (String status : statuses) {
            api("POST", "orderstatus", token, "{\"status\":" + status + ",\"orderid\":\"" + orderId + "\"}");
        }
        return token;
    }

    /** Logs in from the splash screen and returns the home screen. */
    protected MainActivity openApp() {
        SplashActivity splash = open(SplashActivity.class, null);
        ((EditText) splash.findViewById(R.id.etEmail_splashAct)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword_splashAct)).setText(PASSWORD);
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        // A successful login finishes the splash screen; home is the activity it started.
        waitFor("login", splash::isFinishing);
        return open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /** Opens the screen of the given type that the app starts. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        return open(type, opened(type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The driver switches to another app: every screen is paused and stopped. */
    protected void toBackground() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
    }

    /** Publishes on the driver's channel as the customer side would, once the app listens there. */
    protected void customerSends(String json) {
        // The app's presence carries the email as its uuid. Publishing before it joins would be
        // missed.
        waitFor("the app listening", () -> server.getMessages(driverId + "-pnpres").toString()
                .contains("\"uuid\":\"" + EMAIL + "\""));
        server.publish(driverId, json);
    }

    /** Hands a push, sent ageMs ago, with the given key-value pairs to the app as the push client would. */
    protected void push(long ageMs, String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.setupService(MyFcmListenerService.class)
                .onMessageReceived(new RemoteMessage(data, System.currentTimeMillis() - ageMs));
        waitFor("push", () -> true);
    }

    /** The message alert on screen (progress dialogs aside), or null. */
    protected AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first. ProgressDialog is itself an AlertDialog, so it is left out by name.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    protected boolean alertShown() {
        return alert() != null;
    }

    /** The message of the alert on screen, after clicking its OK; null if none is shown. */
    protected String alertOk() {
        AlertDialog alert = alert();
        if (alert == null) {
            return null;
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the OK's handler run before the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alert).getMessage().toString();
    }

    /** The texts of the notifications shown. */
    protected List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // A notification without text gives "null".
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
