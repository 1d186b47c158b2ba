/*
 * Drives the driver app's order screens end to end under Robolectric against the test server. Each
 * test carries an order to a status through the API, lets the home screen open the matching
 * screen, works its views, then checks the order the server holds and the screen started next. The
 * path follows the statuses the tests assert: at the store (10), picked up (11) and delivered
 * (12). Side cases cover a declined card, a shipping order, the job timers across pause and
 * resume, missing location access, an edit with odd prices and slides that fail. The main looper's
 * clock only moves when a test idles it, so timers tick only then.
 */
package com.soltaren.driver.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.AddOn;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderFlowTest extends OrderSteps {

    @Test
    public void jobAcceptedShowsTheTripAndSlidesToTheStore() throws Exception {
        JobAcceptedActivity job = reopen(JobAcceptedActivity.class, "ord-1001");
        // The simulated fix lies 0.01 degrees of latitude north of the store, which is about 1.11
        // km.
        waitFor("the distance", () -> text(job, R.id.tvDistance).equals("1.11"));
        // 2.5 s of looper time gives two whole ticks, so the timer reads 00:00:02 and the last
        // half second is not yet counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:00:02", text(job, R.id.tvTimer));

        // The call button must start a dial intent carrying the customer's number, not place the
        // call itself.
        job.findViewById(R.id.ivCallJobAcpt).performClick();
        Intent call = shadowOf(job).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+46701234501", call.getDataString());
        // Both navigation buttons aim at the store's coordinates: the maps intent writes them with
        // six decimals, the other app's link in their shortest form.
        job.findViewById(R.id.rlNavGMap).performClick();
        Intent maps = shadowOf(job).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getDataString(), maps.getDataString().endsWith("daddr=59.315900,18.071600"));
        job.findViewById(R.id.rlNavWaze).performClick();
        assertEquals("waze://?ll=59.3159,18.0716&navigate=yes", shadowOf(job).getNextStartedActivity().getDataString());

        // Sliding to the end moves the order to status 10, opens the store screen and finishes the
        // job screen.
        slide(job, R.id.seekbarArvdAtShop);
        Intent store = opened(ReachedStore.class);
        assertEquals("10", order("ord-1001").get("status").getAsString());
        assertTrue(job.isFinishing());
        // The status change is also published on the server's driver channel, which arrives
        // asynchronously, hence the wait.
        waitFor("the status published", () -> server.getMessages("driver_server").stream()
                .anyMatch(m -> m.contains("\"status\":\"10\"")));
        // The intent passed on carries the customer, so the store screen can show the name without
        // a new request.
        assertEquals("Maja Lindqvist", text(start(ReachedStore.class, store), R.id.tvCstmrNameArvdAtShop));
    }

    @Test
    public void atTheStoreTheDriverEditsTheOrderAndPicksItUpOnceApproved() throws Exception {
        ReachedStore store = reopen(ReachedStore.class, "ord-1001", 10);
        LinearLayout items = (LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop);
        // Two menu lines, with a total of 25.50.
        assertEquals(2, items.getChildCount());
        assertEquals("25.50", text(store, R.id.tvTotalPriceArvdAtShop));

        // The first tap switches to editing, the second one saves.
        store.findViewById(R.id.tvEditSave).performClick();
        items.getChildAt(1).findViewById(R.id.tvIncQtyMainCatEt).performClick();     // a second lemonade
        // One more lemonade adds 2.50, from 25.50 to 28.00, so that line is priced 2.50 per
        // portion.
        assertEquals("28.00", text(store, R.id.tvTotalPriceArvdAtShop));
        store.findViewById(R.id.tvEditSave).performClick();
        // Saving posts the menu with the driver-edit flag set, and the second line's quantity
        // becomes 2.
        waitFor("the edit saved", () -> order("ord-1001").get("editfromdriver").getAsString().equals("1"));
        assertEquals("2", order("ord-1001").getAsJsonArray("menu").get(1).getAsJsonObject()
                .get("PortionQuantity").getAsString());
        assertEquals(View.GONE, store.findViewById(R.id.tvEditSave).getVisibility());

        // An edited order cannot be charged before the customer answers, so the slide only shows
        // the approvalRequired alert.
        slide(store, R.id.seekBarChargeCustomer);
        assertEquals(store.getString(R.string.approvalRequired), latestAlert());

        // Without this wait the publish could come before the app listens and the approval would
        // be lost.
        waitForSubscription();
        server.publish(driverId, "{\"a\":26,\"orderid\":\"ord-1001\"}");     // the customer approves
        // The approval arrives as a support-library dialog, which ShadowAlertDialog does not
        // track, so its message is read from the dialog's message view.
        waitFor("the approval", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(store.getString(R.string.approvedByCustomer), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        slide(store, R.id.seekBarChargeCustomer);
        opened(OrderPickedActivity.class);
        assertEquals("11", order("ord-1001").get("status").getAsString());
    }

    @Test
    public void aDeclinedCardKeepsTheOrderAtTheStore() throws Exception {
        String token = accept("ord-1001");
        setStatus(token, "ord-1001", 10);
        // the driver's edit raises the bill above what the card allows, and the customer approves it
        api("POST", "order", token, "{\"menu\":[{\"ItemId\":\"it-11\",\"ItemName\":\"Margherita\","
                + "\"PortionTitle\":\"Large\",\"PortionQuantity\":\"7\",\"PortionPrice\":\"9.50\",\"AddOns\":[]}]}");
        server.publish(driverId, "{\"a\":26,\"orderid\":\"ord-1001\"}");
        ReachedStore store = openedByHome(ReachedStore.class);

        slide(store, R.id.seekBarChargeCustomer);
        // The charge is answered asynchronously, so the test waits for the alert's title.
        waitFor("the payment failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && store
                .getString(R.string.paymentFailed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(latestAlert().contains("declined"));
        // After the failure the order stays at 10 and no pick-up screen is started.
        assertEquals("10", order("ord-1001").get("status").getAsString());
        assertNull(shadowOf(store).getNextStartedActivity());      // no pick-up
    }

    @Test
    public void aShippingOrderShowsItsItemAndIsPickedUp() throws Exception {
        // ord-1002 is a shipping order, so the same slide opens the shipping screen instead of the
        // store screen.
        JobAcceptedActivity job = reopen(JobAcceptedActivity.class, "ord-1002");
        slide(job, R.id.seekbarArvdAtShop);
        Intent opening = opened(ReachedStoreShipping.class);
        ReachedStoreShipping shipping = start(ReachedStoreShipping.class, opening);
        assertEquals("Document envelope", text(shipping, R.id.tvItemName));
        // The progress bar is hidden once Glide has loaded the item's image.
        waitFor("the item's image", () -> shipping.findViewById(R.id.pBarImageView).getVisibility() == View.GONE);
        assertTrue(((ImageView) shipping.findViewById(R.id.ivItem)).getDrawable() instanceof GlideBitmapDrawable);
        // The same order, with its image cleared, must hide the image card altogether.
        Orderdata noPicture = (Orderdata) opening.getSerializableExtra("appointmentDetails");
        noPicture.setItemImage(null);
        assertEquals(View.GONE, start(ReachedStoreShipping.class, new Intent(opening).putExtra("appointmentDetails",
                noPicture)).findViewById(R.id.cvItemImage).getVisibility());

        slide(shipping, R.id.seekBarChargeCustomer);
        opened(OrderPickedActivity.class);
        assertEquals("11", order("ord-1002").get("status").getAsString());
    }

    @Test
    public void thePickedUpOrderIsDeliveredAndItsInvoiceOpens() throws Exception {
        OrderPickedActivity picked = reopen(OrderPickedActivity.class, "ord-1001", 10, 11);
        // Sliding on the picked-up screen sets status 12 and opens the invoice.
        slide(picked, R.id.seekBarIHvArvd);
        InvoiceActivity invoice = start(InvoiceActivity.class, opened(InvoiceActivity.class));
        assertEquals("12", order("ord-1001").get("status").getAsString());
        // The invoice shows the booking number without the order id's prefix.
        assertEquals("Booking ID: 1001", text(invoice, R.id.tvJobIdInvoice));
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.rlAbarSignInvoice).getVisibility());
    }

    @Test
    public void theJobTimerKeepsCountingWhileTheScreenIsAway() throws Exception {
        accept("ord-1001");
        // Built through its controller so the test can pause, stop and resume the screen itself.
        ActivityController<JobAcceptedActivity> job = Robolectric.buildActivity(JobAcceptedActivity.class,
                homeOpens(JobAcceptedActivity.class)).setup();
        ShadowLooper clock = shadowOf(Looper.getMainLooper());
        // 3.2 s gives three ticks: 00:00:03.
        clock.idleFor(Duration.ofMillis(3200));
        assertEquals("00:00:03", text(job.get(), R.id.tvTimer));
        job.pause().stop();
        // One second passes on the looper while the screen is stopped.
        clock.idleFor(Duration.ofSeconds(1));
        job.restart().resume();
        clock.idleFor(Duration.ofMillis(1500));
        // the 3 seconds counted before, the time away (on the wall clock: a moment here) and a tick
        assertTrue(text(job.get(), R.id.tvTimer).matches("00:00:0[45]"));

        // substring(6) keeps the seconds of the hh:mm:ss text.
        int shown = Integer.parseInt(text(job.get(), R.id.tvTimer).substring(6));
        job.pause().resume();       // away for less than a second, as for a permission dialog
        clock.idleFor(Duration.ofMillis(5500));
        // 5.5 s after a quick pause must add exactly five seconds, so resuming neither loses ticks
        // nor counts them twice.
        assertEquals(shown + 5, Integer.parseInt(text(job.get(), R.id.tvTimer).substring(6)));
    }

    @Test
    public void thePickedUpTimerCountsOnceAfterAQuickPause() throws Exception {
        setStatus(accept("ord-1001"), "ord-1001", 10, 11);
        ActivityController<OrderPickedActivity> picked = Robolectric.buildActivity(OrderPickedActivity.class,
                homeOpens(OrderPickedActivity.class)).setup();
        ShadowLooper clock = shadowOf(Looper.getMainLooper());
        clock.idleFor(Duration.ofMillis(3500));
        int shown = Integer.parseInt(text(picked.get(), R.id.tvTimerOrdrPickd).substring(6));
        picked.pause().resume();
        clock.idleFor(Duration.ofMillis(5500));
        // The picked-up screen's timer must keep the same rule: five seconds for 5.5 s after a
        // pause and resume.
        assertEquals(shown + 5, Integer.parseInt(text(picked.get(), R.id.tvTimerOrdrPickd).substring(6)));
    }

    @Test
    public void withoutLocationPermissionOrGpsTheJobScreenAsksForThem() throws Exception {
        accept("ord-1001");
        Intent opening = homeOpens(JobAcceptedActivity.class);
        // Location permissions are denied and GPS is off before the screen is set up, so it finds
        // both missing at start.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<JobAcceptedActivity> job = Robolectric.buildActivity(JobAcceptedActivity.class, opening).setup();
        // The window is given focus as on a device once the screen is shown; the check then
        // expects a fine-location request.
        job.windowFocusChanged(true);
        assertTrue(Arrays.asList(shadowOf(job.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void theStoresEditTakesAnAddOnWithoutPriceAndAPriceBeingTyped() throws Exception {
        setStatus(accept("ord-1001"), "ord-1001", 10);
        Intent opening = homeOpens(ReachedStore.class);
        Orderdata order = (Orderdata) opening.getSerializableExtra("appointmentDetails");
        // An add-on whose price is NA, not a number, is put on the first menu line.
        order.getMenu().get(0).getAddOns().add(new Gson().fromJson("{\"Title\":\"Napkins\",\"Price\":\"NA\"}", AddOn.class));
        ReachedStore store = start(ReachedStore.class, new Intent(opening).putExtra("appointmentDetails", order));
        store.findViewById(R.id.tvEditSave).performClick();
        LinearLayout items = (LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop);
        items.getChildAt(0).findViewById(R.id.tvIncQtyMainCatEt).performClick();      // a third pizza
        // Three pizzas now give a total of 37.00 even with the NA add-on on their line.
        assertEquals("37.00", text(store, R.id.tvTotalPriceArvdAtShop));
        EditText price = (EditText) items.getChildAt(0).findViewById(R.id.etPriceMainCatEt);
        price.requestFocus();
        // A lone dot, typed first, must not break the total's recalculation.
        price.setText(".");
        price.setText("30");        // for the three
        // 38.50 minus the typed 30 leaves 8.50 for the other lines, so the pizza line had been
        // 37.00 − 8.50 = 28.50, or 9.50 each; the typed price replaces the line's total.
        assertEquals("38.50", text(store, R.id.tvTotalPriceArvdAtShop));
    }

    @Test
    public void aSlideThatCannotGoThroughSnapsBack() throws Exception {
        JobAcceptedActivity job = reopen(JobAcceptedActivity.class, "ord-1001");
        SeekBar bar = (SeekBar) job.findViewById(R.id.seekbarArvdAtShop);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the slide is refused before any request is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        slide(job, R.id.seekbarArvdAtShop);
        // A refused slide resets the bar to 0 so the driver can slide again.
        assertEquals(0, bar.getProgress());
        assertEquals(job.getString(R.string.noNetwork), latestAlert());

        shadowOf(network).setActiveNetworkInfo(connected);
        // meanwhile the order ends on the server, cancelled from another client of the driver's
        api("POST", "orderstatus", new SessionManager(app).getSessionToken(), "{\"ent_cancel_type\":\"2\"}");
        slide(job, R.id.seekbarArvdAtShop);
        // The server's refusal text is shown as the alert's message once its answer arrives.
        waitFor("the refusal", () -> "There is no such booking".equals(latestAlert()));
        assertEquals(0, bar.getProgress());
        // No next screen is started after the refusal.
        assertNull(shadowOf(job).getNextStartedActivity());
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
