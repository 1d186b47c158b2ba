/*
 * Robolectric tests for an accepted or picked-up order that ends early. The order can end in three
 * ways: the driver picks a reason in the cancel dialog, the customer sends a cancel message, or an
 * unassignment message arrives. Each test puts an order on the server with driverWithOrder and
 * opens the app onto that order's screen. It then triggers the ending and waits for the alert.
 * Finally it checks the order's status on the server, the alert text, and that the order screen is
 * finishing.
 */
package com.soltaren.driver.home;

import android.app.Dialog;

import com.soltaren.driver.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CancelOrderTest extends OrderTestBase {

    @Test
    public void driverCancelsWithAReason() throws Exception {
        driverWithOrder("7");
        openApp();
        JobAcceptedActivity job = openStarted(JobAcceptedActivity.class);
        job.findViewById(R.id.rlAbarCancelJobAcpt).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // Tapping this reason row is what sends the cancel, and the test expects cancelType "5"
        // for it on the server.
        reasons.findViewById(R.id.tvWrongAdrsShown).performClick();

        waitFor("cancel", () -> alertShown());
        JSONObject order = new JSONObject(server.getOrder(orderId));
        assertEquals("9", order.getString("status"));
        assertEquals("5", order.getString("cancelType"));
        assertEquals("The booking is cancelled", alertOk());
        assertTrue(job.isFinishing());
    }

    @Test
    public void customerCancelClosesTheOrderScreenOnce() throws Exception {
        driverWithOrder("7");
        openApp();
        JobAcceptedActivity job = openStarted(JobAcceptedActivity.class);
        // A message with "a" 23 for this order reaches the app as if from the customer, and the
        // test expects the customer-cancel alert for it.
        customerSends("{\"a\":23,\"orderid\":\"" + orderId + "\"}");
        waitFor("customer cancel", () -> alertShown());
        assertEquals("9", new JSONObject(server.getOrder(orderId)).getString("status"));
        assertEquals(job.getString(R.string.customerCancelMsg), alertOk());
        assertTrue(job.isFinishing());

        // the same cancel coming again by push is not shown again
        push(0, "a", "23", "orderid", orderId);
        // The first alert was dismissed above, so alertOk finding nothing here shows that the
        // repeated push raised no second alert.
        assertNull(alertOk());
    }

    @Test
    public void unassignmentClosesThePickedUpOrder() throws Exception {
        // The order is moved through statuses 10 and 11, so the app opens OrderPickedActivity
        // instead of JobAcceptedActivity.
        driverWithOrder("7", "10", "11");
        openApp();
        OrderPickedActivity picked = openStarted(OrderPickedActivity.class);
        customerSends("{\"a\":25,\"orderid\":\"" + orderId + "\"}");
        waitFor("unassignment", () -> alertShown());
        // Unlike a cancel, an unassignment leaves the order at status "1" on the server, not "9".
        assertEquals("1", new JSONObject(server.getOrder(orderId)).getString("status"));
        assertEquals(picked.getString(R.string.orderunassignmsg), alertOk());
        assertTrue(picked.isFinishing());
    }
}
