package com.soltaren.driver.home;

import android.content.Intent;

import com.soltaren.driver.AppTestBase;
import com.soltaren.driver.R;
import com.soltaren.driver.utility.SessionManager;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** A driver on the home screen, and what the home screen opens. */
abstract class HomeTestBase extends AppTestBase {

    /** Logs in, waits for the home's status read, and taps the on-the-job switch. */
    protected MainActivity online() throws Exception {
        MainActivity main = loggedInDriver();
        waitFor("the home to read the status", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        main.findViewById(R.id.llOnTheJob).performClick();
        waitFor("going online", () -> main.findViewById(R.id.llOnTheJob).isSelected());
        return main;
    }

    /** Waits until the app opens the screen, skipping the other intents, and returns its intent. */
    protected Intent opened(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " to open", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected String token() {
        return new SessionManager(app).getSessionToken();
    }

    /** The driver's status as the server answers it. */
    protected JSONObject serverStatus() throws Exception {
        return new JSONObject(api("GET", "status/" + new SessionManager(app).getDeviceId(), token(), null));
    }

    /** Moves an order on the server as the driver's other client would (the server takes any method). */
    protected void orderStatus(String orderId, int status) throws Exception {
        api("POST", "orderstatus", token(), "{\"orderid\":\"" + orderId + "\",\"status\":" + status + "}");
    }
}
