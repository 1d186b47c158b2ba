package com.soltaren.driver.home;

import com.soltaren.driver.AppTestBase;
import com.soltaren.driver.R;
import com.soltaren.driver.utility.SessionManager;

import org.json.JSONObject;

/** A driver on the home screen, and what the home screen opens. */
abstract class HomeTestBase extends AppTestBase {

    /** Logs in, waits for the home's status read, and taps the on-the-job switch. */
    protected MainActivity online() throws Exception {
        MainActivity main = loggedInDriver();
        // Waiting for the first status read keeps its answer from overriding the tap that follows.
        waitFor("the home to read the status", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        main.findViewById(R.id.llOnTheJob).performClick();
        waitFor("going online", () -> main.findViewById(R.id.llOnTheJob).isSelected());
        return main;
    }

    protected String token() {
        return new SessionManager(app).getSessionToken();
    }

    /** The driver's status as the server answers it. */
    protected JSONObject serverStatus() throws Exception {
        // The status is keyed by the device id, not the driver id.
        return new JSONObject(api("GET", "status/" + new SessionManager(app).getDeviceId(), token(), null));
    }

    /** Moves an order on the server as the driver's other client would (the server takes any method). */
    protected void orderStatus(String orderId, int status) throws Exception {
        // The status goes out as a JSON number, while the order returns it as a string.
        api("POST", "orderstatus", token(), "{\"orderid\":\"" + orderId + "\",\"status\":" + status + "}");
    }
}
