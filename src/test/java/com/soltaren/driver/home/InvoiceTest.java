/*
 * Tests the end of a delivery: the invoice and its totals, the customer's signature, the upload of
 * the signature image and the final status. It also covers the booking history with its rows and
 * past invoices, a shipping invoice's charges, and the permission and upload failure paths. reopen
 * and order come from OrderSteps. sign feeds a touch stroke to the pad, and uploaded reads back
 * the bytes stored at an upload address, or null.
 */
package com.soltaren.driver.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soltaren.driver.R;
import com.soltaren.driver.adapters.MyBookingRVA;
import com.soltaren.driver.pojo.Orderdata;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvoiceTest extends OrderSteps {

    @Test
    public void theCustomerSignsTheDeliveryAndTheDriverIsBackHome() throws Exception {
        // reopen moves ord-1001 through statuses 10, 11 and 12, so the app opens the invoice.
        InvoiceActivity invoice = reopen(InvoiceActivity.class, "ord-1001", 10, 11, 12);
        assertEquals("SAR 32.50", text(invoice, R.id.tvTotalPriceInvoice));
        assertEquals(4, ((LinearLayout) invoice.findViewById(R.id.llItemContainerInvoice)).getChildCount());
        invoice.findViewById(R.id.rlAbarSignInvoice).performClick();
        SignatureActivity signature = start(SignatureActivity.class, opened(SignatureActivity.class));

        SignaturePad pad = (SignaturePad) signature.findViewById(R.id.signature_pad);
        View save = signature.findViewById(R.id.save_button);
        // A drawn stroke enables save, and clearing empties the pad and disables save again. The
        // second stroke is the one that gets saved.
        sign(pad);
        assertTrue(save.isEnabled());
        signature.findViewById(R.id.clear_button).performClick();
        assertTrue(pad.isEmpty());
        assertFalse(save.isEnabled());
        sign(pad);
        save.performClick();

        // A finishing screen alone is not enough here; a driver_server message with status 14 must
        // also have been sent.
        waitFor("the signature sent", () -> signature.isFinishing() && server.getMessages("driver_server").stream()
                .anyMatch(m -> m.contains("\"status\":\"14\"")));
        JsonObject order = order("ord-1001");
        assertEquals("14", order.get("status").getAsString());
        String url = order.get("customerSign").getAsString();
        // The address stored as the order's customerSign must appear in a message sent on
        // driver_server.
        assertTrue(server.getMessages("driver_server").stream().anyMatch(m -> m.contains(url)));
        // The saved image is named after the number in the order id, 1001 for ord-1001, under the
        // app's external pictures directory.
        File stored = new File(signature.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "Soltaren/Media/Images/Signatures/1001.jpg");
        waitFor("the upload", () -> uploaded(url) != null);
        // The uploaded object must match the file written on the device byte for byte.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), uploaded(url));
    }

    @Test
    public void theBookingHistoryListsPastOrdersAndOpensTheirInvoices() throws Exception {
        // accept and setStatus carry ord-1001 through to 14 before login, so it shows as a past
        // booking.
        setStatus(accept("ord-1001"), "ord-1001", 10, 11, 12, 14);
        MainActivity main = logIn(EMAIL);
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // Drawer position 1 is the My Bookings entry.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);

        waitFor("the history", () -> main.findViewById(R.id.rvMyBookings) != null
                && ((RecyclerView) main.findViewById(R.id.rvMyBookings)).getChildCount() == 1);
        View row = ((RecyclerView) main.findViewById(R.id.rvMyBookings)).getChildAt(0);
        assertEquals("Booking ID: 1001", ((TextView) row.findViewById(R.id.tvBookingIdMyBookings)).getText().toString());
        // a row recycled for a booking with no store name keeps no other booking's name
        Orderdata unnamed = new Gson().fromJson(server.getOrder("ord-1001"), Orderdata.class);
        unnamed.setStoreName("");
        RecyclerView.Adapter rows = new MyBookingRVA(main, R.layout.frag_my_bookings_cell, new ArrayList<>(Arrays.asList(
                new Gson().fromJson(server.getOrder("ord-1001"), Orderdata.class), unnamed)));
        RecyclerView.ViewHolder recycled = rows.createViewHolder((RecyclerView) main.findViewById(R.id.rvMyBookings), 0);
        rows.bindViewHolder(recycled, 0);
        rows.bindViewHolder(recycled, 1);
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.tvStoreNameMyBookings)).getText().toString());
        row.findViewById(R.id.appointmentitemmainlayout).performClick();
        Intent opening = opened(InvoiceActivity.class);
        InvoiceActivity invoice = start(InvoiceActivity.class, opening);
        assertEquals("Booking ID: 1001", text(invoice, R.id.tvJobIdInvoice));
        // Opened from history, the invoice shows a back button and hides the sign bar.
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.llBackBtnInvoice).getVisibility());
        assertEquals(View.GONE, invoice.findViewById(R.id.rlAbarSignInvoice).getVisibility());

        // a past order taken at noon and delivered after midnight
        Orderdata past = (Orderdata) opening.getSerializableExtra("appointmentDetails");
        // The start is at 12:05 one day and the delivery is at 00:30 the next, so the times must
        // read 12:05 PM and 12:30 AM in 12-hour form.
        past.setStartedDate("2026-12-13 12:05:00");
        past.setDeliveredDate("2026-12-14 00:30:00");
        invoice = start(InvoiceActivity.class, new Intent(opening).putExtra("appointmentDetails", past));
        assertEquals("12:05 PM", text(invoice, R.id.tvOrderedAtInvoice));
        assertEquals("12:30 AM", text(invoice, R.id.tvDeliverdAtInvoice));
        // and one, a shipping order, with no delivery time or item picture
        past.setDeliveredDate(null);
        past.setOrderType("4");
        past.setItemImage(null);
        invoice = start(InvoiceActivity.class, new Intent(opening).putExtra("appointmentDetails", past));
        assertEquals("12:05 PM", text(invoice, R.id.tvOrderedAtInvoice));
    }

    @Test
    public void aShippingInvoiceShowsTheItemAndOnlyTheChargesThatApply() throws Exception {
        InvoiceActivity invoice = reopen(InvoiceActivity.class, "ord-1002", 10, 11, 12);
        assertEquals("Document envelope", text(invoice, R.id.tvItemName));
        // Subtotal, service tax and tip rows are hidden for this order, so the total is the 6.00
        // delivery charge alone.
        assertEquals("SAR 6.00", text(invoice, R.id.tvTotalPriceInvoice));     // the delivery charge alone
        for (int row : new int[]{R.id.rlSubTotal, R.id.rlServiceTax, R.id.rlTip}) {
            assertEquals(View.GONE, invoice.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.rlDeliveryCharge).getVisibility());
    }

    @Test
    public void aSignatureIsSentOnlyWithThePermissionsAndOnceUploaded() throws Exception {
        InvoiceActivity invoice = reopen(InvoiceActivity.class, "ord-1001", 10, 11, 12);
        invoice.findViewById(R.id.rlAbarSignInvoice).performClick();
        Intent opening = opened(SignatureActivity.class);
        // Write permission is denied before the screen starts, so save has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignatureActivity signature = start(SignatureActivity.class, opening);
        sign((SignaturePad) signature.findViewById(R.id.signature_pad));
        View save = signature.findViewById(R.id.save_button);
        save.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(signature).getLastRequestedPermission();
        // The request is answered with every permission denied. Getting the same request object
        // afterwards shows that no new request followed, and a toast reports the refusal.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        signature.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertSame(asked, shadowOf(signature).getLastRequestedPermission());     // not asked again at once
        assertEquals(app.getString(R.string.permissionDeniedMsg), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The next upload fails with 403, so the first save after granting shows a toast starting
        // with that code and the order stays at 12. The save after it succeeds and moves the order
        // to 14.
        server.fail("/s3/", 1, 403, "AccessDenied");
        save.performClick();
        waitFor("the refused upload", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("403"));
        assertEquals("12", order("ord-1001").get("status").getAsString());
        save.performClick();
        waitFor("the signature sent", signature::isFinishing);
        assertEquals("14", order("ord-1001").get("status").getAsString());
    }

    /** A stroke across the pad, as a finger draws it. */
    private static void sign(SignaturePad pad) {
        // The stroke has four points: ACTION_DOWN first, ACTION_UP last and ACTION_MOVE between.
        // Each event is 20 ms after the one before and all share the down time t.
        long t = SystemClock.uptimeMillis();
        float[][] points = {{40, 40}, {120, 90}, {200, 60}, {260, 120}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, points[i][0], points[i][1], 0));
        }
    }

    /** The object the S3 stand-in keeps at the address, or null. */
    private static byte[] uploaded(String url) {
        // Any failure to open or read the address, including nothing stored yet, returns null,
        // which lets waitFor keep polling until the upload exists.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
