package com.soltaren.driver.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltaren.driver.AppTestBase;

import java.net.URI;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Steps the order tests share: an order carried on the server, then reopened by home as the app does. */
abstract class OrderSteps extends AppTestBase {
    static final String EMAIL = "dana@example.com";
    /** The server's root, where the PubNub and S3 stand-ins answer. */
    static final String ROOT = URI.create(HOST_URL).resolve("/").toString();
    /**
     * Set by accept.
     */
    String driverId;

    /** A new driver goes online and accepts the order when the server offers it; returns the session token. */
    String accept(String orderId) throws Exception {
        signUp(EMAIL, "5550100");
        driverId = server.getDriverId(EMAIL);
        String token = json(api("POST", "login", "", "{\"Email\":\"" + EMAIL + "\",\"Password\":\"" + PASSWORD
                + "\",\"DeviceId\":\"device-1\"}")).get("sessiontoken").getAsString();
        while (true) {
            api("POST", "onlinoffline", token, "{\"status\":3}");
            // the server offers the next order once something listens on the driver's channel
            new URL(ROOT + "v2/subscribe/sub-c-stub-driver/" + driverId + "/0?tt=0&uuid=test").openStream().close();
            // The newest message on the driver's channel is the offer just made.
            String offer = server.getMessages(driverId).get(server.getMessages(driverId).size() - 1);
            boolean wanted = json(offer).get("orderid").getAsString().equals(orderId);
            setStatus(token, json(offer).get("orderid").getAsString(), wanted ? 7 : 8);
            if (wanted) {
                return token;
            }
        }
    }

    /**
     * One request per status, in the order given; with none, nothing is sent.
     */
    void setStatus(String token, String orderId, int... statuses) throws Exception {
        for (int status : statuses) {
            api("POST", "orderstatus", token, "{\"status\":" + status + ",\"orderid\":\"" + orderId + "\"}");
        }
    }

    /** Logs in at a known position; home reads the driver's status and opens the order's screen. */
    <T extends Activity> T openedByHome(Class<T> type) {
        return start(type, homeOpens(type));
    }

    /** Logs in at a known position and returns the intent with which home opens the order's screen. */
    Intent homeOpens(Class<?> type) {
        // Logging in makes home read the driver's status and start the order's screen.
        MainActivity main = logIn(EMAIL);
        Intent intent = opened(type);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3259);       // 1.11 km north of the store
        fix.setLongitude(18.0716);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the app take the fix before the intent is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    <T extends Activity> T reopen(Class<T> type, String orderId, int... statuses) throws Exception {
        // The status is set on the server before the app logs in, so home opens the screen for
        // that status.
        setStatus(accept(orderId), orderId, statuses);
        return openedByHome(type);
    }

    /** The driver slides a seek bar to its end and lets go. */
    void slide(Activity screen, int seekBarId) {
        SeekBar bar = (SeekBar) screen.findViewById(seekBarId);
        bar.setProgress(90);
        // setProgress alone does not end a touch, so the release is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Waits until the app listens on the driver's PubNub channel, so what is published there reaches it. */
    void waitForSubscription() {
        // Presence on the channel joined with the driver's email.
        waitFor("the driver's subscription", () -> server.getMessages(driverId + "-pnpres").stream()
                .anyMatch(m -> m.contains("join") && m.contains(EMAIL)));
    }

    JsonObject order(String orderId) {
        return json(server.getOrder(orderId));
    }

    static JsonObject json(String s) {
        // Fails on JSON that is not an object.
        return new JsonParser().parse(s).getAsJsonObject();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
