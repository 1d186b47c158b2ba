/*
 * Shows a driver's invoice for one order that arrives in the launching Intent. The
 * "isFromBookings" extra picks one of two modes: reviewing a past order from booking history, or
 * closing a live job before the customer signs. onCreate reads the extras and session values, then
 * initializeViews binds the views, sets the mode's visibility and click handlers, and calls
 * setValues. setValues fills each row, adds item rows through addCategoryItem and addAdOns, and
 * builds the total. addTypeface runs after that because it needs the views bound by
 * initializeViews. The fields temp and total are shared across these methods as scratch text and a
 * running sum.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.AddOn;
import com.soltaren.driver.pojo.Menu;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.RoundedCornersTransformation;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InvoiceActivity extends Activity {

    private LinearLayout llBackBtnInvoice;
    private RelativeLayout rlAbarSignInvoice, rlServiceTax, rlDiscountCell, rlDeliveryCharge, rlTip;
    private LinearLayout llItemContainerInvoice;
    private SessionManager sessionMgr;
    private Typeface openSansRegular;
    /**
     * deviceId and sessionTokenInvoiceAct are read from SessionManager in onCreate and are checked
     * only by isValuesFetched, which also reads currentDate.
     */
    private String deviceId = "", sessionTokenInvoiceAct = "", currentDate = "";
    /**
     * True means history mode: the back button shows and the back key works. False means live
     * mode: the signature row shows and onBackPressed ignores the back key.
     */
    private boolean isFrmMyBookingsHistory = false;
    /**
     * Both inflaters come from the same system service; addAdOns fetches subcatInflater again
     * before each use.
     */
    private LayoutInflater catInflater;
    private LayoutInflater subcatInflater;
    private TextView tvJobId, tvOrderedAtTitle, tvOrderedAt, tvPriceTitle, tvTotal, tvItemTitle,
            tvPaymentType, tvOrderedByName, tvStoreName, tvStoreAddress, tvDeliveryAddress,
            tvDeliveredBy, tvDeliveredAt, tvDuration, tvSubTotal, tvDiscountTitle, tvDiscount, tvTipInvoice,
            tvDeliveryCharge, tvTipTitleInvoice, tvServicePriceInvoice, tvServiceTitleInvoice, tvNotes;

    private TextView tvOrderedbyTitle, tvDeliveredByTitle, tvStoreAddressTitle, tvDeliveryAddressTitle,
            tvDeliveredAtTitle, tvTotalTitle, tvDurationTitle, tvSubTotalTitle, tvDeliveryChargeTitle;
    RelativeLayout rlSubTotal;
    RelativeLayout rlFifthBlockInvoice;
    private LinearLayout llNotes;

    /**
     * The order being invoiced, deserialized from the "appointmentDetails" extra and handed on
     * unchanged to SignatureActivity.
     */
    Orderdata orderdata;
    /**
     * Scratch string reused in turn for the duration text and for each formatted price, so every
     * use overwrites the previous one and must be read right after it is set.
     */
    private String temp = "";
    /**
     * Running sum of subtotal, delivery charge, service charge and tip. It starts at 0, is never
     * reset and is added to only in setValues, so setValues must run once per instance.
     */
    double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        // Requires extras; if the activity is started without any, bundle is null and the next
        // line throws. A missing "isFromBookings" key reads as false, which selects live mode.
        Bundle bundle = getIntent().getExtras();
        isFrmMyBookingsHistory = bundle.getBoolean("isFromBookings");
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
       Log.d("orderData", "onCreate:"+new Gson().toJson(orderdata));

        // Loaded before initializeViews because setValues, through addCategoryItem and addAdOns,
        // applies this typeface to the rows it inflates.
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        sessionMgr = new SessionManager(InvoiceActivity.this);
        sessionTokenInvoiceAct = sessionMgr.getSessionToken();
        deviceId = sessionMgr.getDeviceId();

        // initializeViews binds the views that addTypeface then styles, so this order must hold.
        initializeViews();
        addTypeface();
    }

    /**
     * init layout and controls
     */
    private void initializeViews() {

        // Arabic switches the whole window to right-to-left, but only on API 17 and later, where
        // setLayoutDirection exists; older devices keep left-to-right.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        tvJobId = (TextView) findViewById(R.id.tvJobIdInvoice);
        tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);

        tvOrderedbyTitle = (TextView) findViewById(R.id.tvOrderedByTitle);
        tvOrderedByName = (TextView) findViewById(R.id.tvOrderedByName);

        tvDeliveredByTitle = (TextView) findViewById(R.id.tvDeliverdByTitle);
        tvDeliveredBy = (TextView) findViewById(R.id.tvDeliveredByName);

        tvStoreAddressTitle = (TextView) findViewById(R.id.tvStoreAddressTitle);
        tvStoreName = (TextView) findViewById(R.id.tvStoreNameInvoice);
        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddressInvoice);

        tvDeliveryAddressTitle = (TextView) findViewById(R.id.tvDeliveryAddressTitle);
        tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddressInvoice);

        tvOrderedAtTitle = (TextView) findViewById(R.id.tvOrderedAtTitleInvoice);
        tvDeliveredAtTitle = (TextView) findViewById(R.id.tvDeliverdAtTitleInvoice);
        tvDurationTitle = (TextView) findViewById(R.id.tvDurationTitleInvoice);

        tvOrderedAt = (TextView) findViewById(R.id.tvOrderedAtInvoice);
        tvDeliveredAt = (TextView) findViewById(R.id.tvDeliverdAtInvoice);
        tvDuration = (TextView) findViewById(R.id.tvDurationInvoice);

        tvItemTitle = (TextView) findViewById(R.id.tvItemTitleInvoice);
        tvPriceTitle = (TextView) findViewById(R.id.tvPriceTitleInvoice);

        tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);

        tvServiceTitleInvoice = (TextView) findViewById(R.id.tvServiceTitleInvoice);
        tvServicePriceInvoice = (TextView) findViewById(R.id.tvServicePriceInvoice);

        rlDeliveryCharge = (RelativeLayout) findViewById(R.id.rlDeliveryCharge);
        tvDeliveryChargeTitle = (TextView) findViewById(R.id.tvDeliveryChargeTextInvoice);
        tvDeliveryCharge = (TextView) findViewById(R.id.tvDeliveryCgargePriceInvoice);

        tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);

        tvDiscountTitle = (TextView) findViewById(R.id.tvDiscountTextInvoice);
        tvDiscount = (TextView) findViewById(R.id.tvDiscountPriceInvoice);

        tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);
        tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);

        rlTip = (RelativeLayout) findViewById(R.id.rlTip);

        tvNotes = (TextView) findViewById(R.id.tvNotes);

        llBackBtnInvoice = (LinearLayout) findViewById(R.id.llBackBtnInvoice);
        rlAbarSignInvoice = (RelativeLayout) findViewById(R.id.rlAbarSignInvoice);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
        rlDiscountCell = (RelativeLayout) findViewById(R.id.rlDiscountCell);
        rlFifthBlockInvoice = (RelativeLayout) findViewById(R.id.rlFifthBlockInvoice);
        rlSubTotal = (RelativeLayout) findViewById(R.id.rlSubTotal);
        llItemContainerInvoice = (LinearLayout) findViewById(R.id.llItemContainerInvoice);
        llNotes = (LinearLayout) findViewById(R.id.llNotes);

        // Each mode shows exactly one of the two top-bar controls: back in history mode, signature
        // in live mode.
        if (isFrmMyBookingsHistory) {
            llBackBtnInvoice.setVisibility(View.VISIBLE);
            rlAbarSignInvoice.setVisibility(View.GONE);
        } else {
            llBackBtnInvoice.setVisibility(View.GONE);
            rlAbarSignInvoice.setVisibility(View.VISIBLE);
        }

        llBackBtnInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called right after finish so the given animations
                // apply to this activity's exit.
                InvoiceActivity.this.finish();
                InvoiceActivity.this.overridePendingTransition(R.anim.activity_open_scale,
                        R.anim.activity_close_translate);
            }
        });

        rlAbarSignInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same order to the signature screen and records in the session that
                // the signature was taken and the driver status "14". This activity finishes
                // before the next one starts, so the invoice is not left on the back stack.
                Intent signIntent = new Intent(InvoiceActivity.this, SignatureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);

                signIntent.putExtras(bundle);
                sessionMgr.setIsSignatureTaken(true);
                sessionMgr.setDriverStatusOnBooking("14");
                InvoiceActivity.this.finish();
                startActivity(signIntent);
                InvoiceActivity.this.overridePendingTransition(R.anim.activity_open_translate,
                        R.anim.activity_close_scale);
            }
        });

        catInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Runs last, after every view it writes to has been bound.
        setValues();

    }

    /**
     * set typeface to the controls
     */
    private void addTypeface() {

        tvTotalTitle.setTypeface(openSansRegular);
        tvTotal.setTypeface(openSansRegular);
        tvDeliveryCharge.setTypeface(openSansRegular);
        tvDeliveryChargeTitle.setTypeface(openSansRegular);
        tvDiscount.setTypeface(openSansRegular);
        tvDiscountTitle.setTypeface(openSansRegular);
        tvSubTotal.setTypeface(openSansRegular);
        tvSubTotalTitle.setTypeface(openSansRegular);
        tvPriceTitle.setTypeface(openSansRegular);
        tvItemTitle.setTypeface(openSansRegular);
        tvDuration.setTypeface(openSansRegular);
        tvDeliveredAt.setTypeface(openSansRegular);
        tvOrderedAt.setTypeface(openSansRegular);
        tvDurationTitle.setTypeface(openSansRegular);
        tvDeliveredAtTitle.setTypeface(openSansRegular);
        tvOrderedAtTitle.setTypeface(openSansRegular);
        tvJobId.setTypeface(openSansRegular);
        tvOrderedbyTitle.setTypeface(openSansRegular);
        tvOrderedByName.setTypeface(openSansRegular);
        tvDeliveredByTitle.setTypeface(openSansRegular);
        tvDeliveredBy.setTypeface(openSansRegular);
        tvStoreAddressTitle.setTypeface(openSansRegular);
        tvStoreName.setTypeface(openSansRegular);
        tvStoreAddress.setTypeface(openSansRegular);
        tvDeliveryAddressTitle.setTypeface(openSansRegular);
        tvDeliveryAddress.setTypeface(openSansRegular);
        tvServiceTitleInvoice.setTypeface(openSansRegular);
        tvServicePriceInvoice.setTypeface(openSansRegular);
        tvPaymentType.setTypeface(openSansRegular);
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     *
     * @return status of required parameters
     */
    private boolean isValuesFetched() {
        // Checks device id, then session token, then current date; only the first missing value is
        // reported. A null device id is normalized to "". Only a missing date shows a toast.
        boolean isValuesFetched = true;

        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "";
            isValuesFetched = false;
            Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
        } else if (sessionTokenInvoiceAct == null || "".equals(sessionTokenInvoiceAct)) {
            isValuesFetched = false;
            Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
        } else if (currentDate == null || "".equals(currentDate)) {
            Toast.makeText(InvoiceActivity.this, R.string.NoRegIdMsg, Toast.LENGTH_LONG)
                    .show();
            isValuesFetched = false;
            Utility.printLog("InvoiceAct isValuesFetched not found currentDate: " + currentDate);
        }

        return isValuesFetched;
    }

    private void setValues() {

        // Booking id label followed by the order's sequence id.
        tvJobId.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());

        // Payment type 1 shows card; any other value, 0 included, shows cash.
        if (1 == orderdata.getPaymentType()) {
            tvPaymentType.setText(getResources().getString(R.string.card));
        } else {
            tvPaymentType.setText(getResources().getString(R.string.cash));
        }

        tvOrderedByName.setText(orderdata.getCustomerName());
        // The delivering driver's name comes from the session, not from the order.
        tvDeliveredBy.setText(sessionMgr.getDriverFirstName());
        if (orderdata.getStoreName() != null && !orderdata.getStoreName().equals("")) {
            tvStoreName.setText(orderdata.getStoreName());
        } else {
            tvStoreName.setVisibility(View.GONE);
        }

        // Order type "4" relabels the store address as the pickup address and hides the store name
        // and the subtotal row. getOrderType must not be null here or below.
        if (orderdata.getOrderType().equals("4")) {
            tvStoreAddressTitle.setText(getString(R.string.pickupAddressCaps));
            tvStoreName.setVisibility(View.GONE);
            rlSubTotal.setVisibility(View.GONE);
        }
        tvStoreAddress.setText(orderdata.getStoreaddress());
        // With a non-empty first line, both address lines show on separate lines; otherwise the
        // field gets the null or empty first line and stays blank.
        if (orderdata.getAddress1() != null && !"".equals(orderdata.getAddress1())) {
            tvDeliveryAddress.setText(orderdata.getAddress1() + "\n"
                    + orderdata.getAddress2());
        } else {

            tvDeliveryAddress.setText(orderdata.getAddress1());
        }

        // The notes block changes only when comments exist. ScrollingMovementMethod lets long
        // notes scroll inside the TextView.
        if (orderdata.getComments() != null && !orderdata.getComments().equals("")) {
            llNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(orderdata.getComments());
            tvNotes.setMovementMethod(new ScrollingMovementMethod());
        }

        // The times are expected as "date HH:mm:ss". The part after the first space is split on
        // ':', and hours from 12 get a PM suffix, above 12 with 12 subtracted. For example
        // "… 14:05:30" shows as "2:05 PM", noon as "12:05 PM", hour 0 as "12:05 AM" and hours 1
        // to 11 unchanged with AM. A string without a space or colon throws here, and this branch
        // has no catch.
        if (isFrmMyBookingsHistory) {
            if (orderdata.getStartedDate() != null && !"".equals(orderdata.getStartedDate().trim())) {

                String timePart1[] = orderdata.getStartedDate().trim().split(" ");
                String[] hh_mm_sec = timePart1[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec[0]);
                if (hr >= 12) {
                    tvOrderedAt.setText(String.valueOf(hr > 12 ? hr - 12 : hr) + ":" + hh_mm_sec[1] + " PM");
                } else {
                    tvOrderedAt.setText((hr == 0 ? "12" : hh_mm_sec[0]) + ":" + hh_mm_sec[1] + " AM");
                }
            }
            // Unlike the started date, emptiness here is checked before trimming.
            if (orderdata.getDeliveredDate() != null && !"".equals(orderdata.getDeliveredDate())) {

                String timePart1[] = orderdata.getDeliveredDate().trim().split(" ");
                String[] hh_mm_sec = timePart1[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec[0]);
                if (hr >= 12) {
                    tvDeliveredAt.setText(String.valueOf(hr > 12 ? hr - 12 : hr) + ":" + hh_mm_sec[1] + " PM");
                } else {
                    tvDeliveredAt.setText((hr == 0 ? "12" : hh_mm_sec[0]) + ":" + hh_mm_sec[1] + " AM");
                }
            }
            // The duration runs from the started date to the delivered date, both trimmed, when
            // both are there.
            if (orderdata.getStartedDate() != null && orderdata.getDeliveredDate() != null)
                temp = calculateTimeDifference(orderdata.getStartedDate().trim(), orderdata.getDeliveredDate().trim());
        } else {
            // In live mode the ordered-at time is the job-accepted time stored in the session. A
            // parse failure is caught and logged, which leaves the field as the layout set it.
            if (sessionMgr.getJobAcceptedTime() != null && !"".equals(sessionMgr.getJobAcceptedTime().trim())) {

                try {

                    String timePart1[] = sessionMgr.getJobAcceptedTime().split(" ");
                    String[] hh_mm_sec = timePart1[1].split(":");
                    int hr = Integer.parseInt(hh_mm_sec[0]);
                    if (hr >= 12) {
                        tvOrderedAt.setText(String.valueOf(hr > 12 ? hr - 12 : hr) + ":" + hh_mm_sec[1] + " PM");
                    } else {
                        tvOrderedAt.setText((hr == 0 ? "12" : hh_mm_sec[0]) + ":" + hh_mm_sec[1] + " AM");
                    }
                } catch (Exception e) {
                    Log.d("DeviceChanged", "setValues: " + e);
                }

            }
            // Delivered-at is the current GMT time from Utility; this parse has no catch.
            if (!"".equals(Utility.getCurrentGmtTime())) {

                String timePart1[] = Utility.getCurrentGmtTime().trim().split(" ");
                String[] hh_mm_sec = timePart1[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec[0]);
                if (hr >= 12) {
                    tvDeliveredAt.setText(String.valueOf(hr > 12 ? hr - 12 : hr) + ":" + hh_mm_sec[1] + " PM");
                } else {
                    tvDeliveredAt.setText((hr == 0 ? "12" : hh_mm_sec[0]) + ":" + hh_mm_sec[1] + " AM");
                }

            }
            // The live-mode duration runs from the accepted time to the current GMT time, both
            // trimmed.
            temp = calculateTimeDifference(sessionMgr.getJobAcceptedTime().trim(), Utility.getCurrentGmtTime().trim());
        }

        Log.i("InvoiceAct", "getAppointmentDetailsHandler temp: " + temp);

        // Shows an empty string when no duration was computed or calculateTimeDifference hit a
        // parse error.
        tvDuration.setText(temp);

        Log.d("Dispatch", "setValues: " + orderdata.getOrderType());
        // Other order types list one row per menu entry, each followed by its add-ons.
        if (!orderdata.getOrderType().equals("4")) {

            if (orderdata.getMenu() != null && orderdata.getMenu().size() > 0) {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    addCategoryItem(orderdata.getMenu().get(i));
                }
            }
        } else {
            // Order type "4" hides the fifth block and shows a single shipping card built from the
            // order's item fields.
            rlFifthBlockInvoice.setVisibility(View.GONE);
            View catCell = catInflater.inflate(R.layout.order_shipping, null);
            TextView tvItemName = (TextView) catCell.findViewById(R.id.tvItemName);
            TextView tvItemDescription = (TextView) catCell.findViewById(R.id.tvItemDescription);
            ImageView ivItem = (ImageView) catCell.findViewById(R.id.ivItem);
            CardView cvItemImage = (CardView) catCell.findViewById(R.id.cvItemImage);
            final ProgressBar pBarImageView = (ProgressBar) catCell.findViewById(R.id.pBarImageView);
            // Tints the loading spinner shown while the item image loads.
            pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"), PorterDuff.Mode.MULTIPLY);

            // An empty item name leaves the layout's text in place. An empty description hides its
            // view instead.
            if (orderdata.getItemName() != null && !orderdata.getItemName().equals("")) {
                tvItemName.setText(orderdata.getItemName());
            }

            if (orderdata.getItemDescription() != null && !orderdata.getItemDescription().equals("")) {
                tvItemDescription.setText(orderdata.getItemDescription());
            } else {
                tvItemDescription.setVisibility(View.GONE);
            }

            // A null or empty image URL hides the image card. Both listener callbacks hide the spinner,
            // whether the load fails or succeeds, and return false so Glide still applies its
            // error drawable or the image.
            if (orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) {
                cvItemImage.setVisibility(View.GONE);
            } else {
                Glide.with(this)
                        .load(orderdata.getItemImage())
                        .error(R.drawable.ic_media_video_poster)
                        .bitmapTransform(new RoundedCornersTransformation(this, 5, 0))
                        .listener(new RequestListener<String, GlideDrawable>() {
                                      @Override
                                      public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                          pBarImageView.setVisibility(View.GONE);
                                          return false;
                                      }

                                      @Override
                                      public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                          pBarImageView.setVisibility(View.GONE);
                                          return false;
                                      }
                                  }
                        )
                        .into(
                                ivItem);
            }
            // Inflated with a null parent, so the cell's root layout attributes from XML are
            // ignored when it is added here.
            llItemContainerInvoice.addView(catCell);
        }

        // The subtotal is the order's own subtotal_amount, not a sum of the item rows. It is added
        // to total even when order type "4" hides its row. Each amount is parsed back from its
        // formatted string, so total sums the displayed values and getFormattedPrice must return
        // text that parses as a double.
        temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));
        tvSubTotal.setText(getString(R.string.currency) + " " + temp);
        total = total + Double.parseDouble(temp);

        // A free-delivery flag of "1" shows a zero charge and adds nothing to total, whatever the
        // delivery charge holds.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            rlDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText(getString(R.string.currency) + " 0.00");
        } else if (orderdata.getDeliverycharge() != null && !"".equals(orderdata.getDeliverycharge()) && !"NaN".equals(orderdata.getDeliverycharge())) {
            // The zero spellings "0", "0.00", "0.0" and "00" hide the row. Any other value is
            // formatted, shown and added to total.
            if (!orderdata.getDeliverycharge().equals("0") && !orderdata.getDeliverycharge().equals("0.00") && !orderdata.getDeliverycharge().equals("0.0") && !orderdata.getDeliverycharge().equals("00")) {
                temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                tvDeliveryCharge.setText(getString(R.string.currency) + " " + temp);
                total = total + Double.parseDouble(temp);
            } else {
                rlDeliveryCharge.setVisibility(View.GONE);
            }
        } else {
            rlDeliveryCharge.setVisibility(View.GONE);
        }

        // The service charge follows the same empty and zero rules as the delivery charge, but
        // without the "NaN" check.
        if (orderdata.getServicecharge() != null && !"".equals(orderdata.getServicecharge())) {
            if (!orderdata.getServicecharge().equals("0") && !orderdata.getServicecharge().equals("0.00") && !orderdata.getServicecharge().equals("0.0") && !orderdata.getServicecharge().equals("00")) {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText(getString(R.string.currency) + " " + temp);
                total = total + Double.parseDouble(temp);
            } else {
                rlServiceTax.setVisibility(View.GONE);
            }

        } else {
            rlServiceTax.setVisibility(View.GONE);
        }


        // The tip uses the same rules: the row shows only for a non-empty, non-zero amount.
        if (orderdata.getTip_amount() != null && !"".equals(orderdata.getTip_amount())) {
            if (!orderdata.getTip_amount().equals("0") && !orderdata.getTip_amount().equals("0.00") && !orderdata.getTip_amount().equals("0.0") && !orderdata.getTip_amount().equals("00")) {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText(getString(R.string.currency) + " " + temp);
                total = total + Double.parseDouble(temp);

            } else {
                rlTip.setVisibility(View.GONE);
            }

        } else {
            rlTip.setVisibility(View.GONE);
        }

        // For example, a subtotal of 10, delivery "2.5", service "1" and tip "0" hide the tip row
        // and give a total of 13.5 before formatting.
        tvTotal.setText(getString(R.string.currency) + " " + Utility
                .getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Builds one price row for a menu entry: the name with quantity × unit price and an optional
     * portion title, the line total on the right, then one row for each add-on. These amounts are
     * for display only and never reach total.
     */
    private void addCategoryItem(Menu catDtls) {
        View catCell = catInflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvCatNameInvoice = (TextView) catCell.findViewById(R.id.tvItemNameInvoice);
        tvCatNameInvoice.setTypeface(openSansRegular);
        TextView tvCatPriceInvoice = (TextView) catCell.findViewById(R.id.tvItemPriceInvoice);
        tvCatPriceInvoice.setTypeface(openSansRegular);

        // getPortionPrice must not be null, and its formatted value must parse as a double further
        // down.
        temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());
        int portionQty = 1;
        // The quantity defaults to 1 when null or empty. Otherwise it must be an integer string,
        // since something like "2.0" makes parseInt throw.
        if (catDtls.getPortionQuantity() != null && !"".equals(catDtls.getPortionQuantity())) {
            portionQty = Integer.parseInt(catDtls.getPortionQuantity());
        }

        if (catDtls.getPortionTitle() != null) {
            // The portion title is appended in parentheses only when it is not blank and differs
            // from the trimmed item name; for example "Pizza" with "Large" reads "Pizza 2x<price>
            // (Large)". getItemName must not be null here.
            if (!"".equals(catDtls.getPortionTitle().trim()) && !catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim())) {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp + " (" + catDtls.getPortionTitle() + ")");
            } else {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
            }
        } else {
            tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
        }

        // Line total is quantity times the formatted unit price, e.g. 3 × 4.5 = 13.5 before
        // formatting.
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        tvCatPriceInvoice.setText(getString(R.string.currency) + " " + temp);
        llItemContainerInvoice.addView(catCell);

        // Add-on rows are appended right after their item's row, so they appear beneath it, each
        // priced with the parent's quantity.
        if (catDtls.getAddOns() != null) {
            for (int j = 0; j < catDtls.getAddOns().size(); j++) {
                addAdOns(catDtls.getAddOns().get(j), portionQty);
            }
        }

    }

    /**
     * Adds one grey row for an add-on, priced per parent quantity. The label puts the title
     * directly before the quantity with no separator, and the right side shows quantity × price,
     * e.g. 2 × 1.25 = 2.5 before formatting.
     */
    private void addAdOns(AddOn subcatDtls,
                          int portionQty) {
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View subcatCell = subcatInflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvsubCatNameInvoice = (TextView) subcatCell.findViewById(R.id.tvItemNameInvoice);
        tvsubCatNameInvoice.setTypeface(openSansRegular);
        tvsubCatNameInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        TextView tvsubCatPriceInvoice = (TextView) subcatCell.findViewById(R.id.tvItemPriceInvoice);
        tvsubCatPriceInvoice.setTypeface(openSansRegular);
        tvsubCatPriceInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        // getPrice's formatted value must parse as a double for the multiplication below.
        temp = Utility.getFormattedPrice(subcatDtls.getPrice());
        tvsubCatNameInvoice.setText(subcatDtls.getTitle() + portionQty + "x" + temp);
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        // String.format is given no arguments, so the concatenated text passes through format
        // processing unchanged unless it holds a '%'.
        tvsubCatPriceInvoice.setText(String.format(getString(R.string.currency) + " " + temp));
        llItemContainerInvoice.addView(subcatCell);
    }


    /**
     * Parses both timestamps as "yyyy-MM-dd HH:mm:ss" and hands the difference in whole seconds to
     * Utility.getDurationString. For example, 10:00:00 to 10:45:30 on the same day gives 2,730,000
     * ms, which is 2730 s. A delivery time earlier than the start gives a negative count. Either
     * string failing to parse returns "".
     */
    private String calculateTimeDifference(String apt_Date_time, String dlvry_date_time) {

        long timeDiffInMilli = 0;
        long dlvryTimeInMilli = 0;
        long aptTimeInMilli = 0;
        String duration = "";

        // Locale.US keeps digit parsing independent of the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date dAppDate = simpleDateFormat.parse(apt_Date_time); // Appointment time
            Date dDlvryDate = simpleDateFormat.parse(dlvry_date_time);


            dlvryTimeInMilli = dDlvryDate.getTime();
            aptTimeInMilli = dAppDate.getTime();
            timeDiffInMilli = dlvryTimeInMilli - aptTimeInMilli;
            Utility.printLog("InvoiceAct calculateTimeDifference timeDiffInMilli " + timeDiffInMilli);

            // Integer division drops leftover milliseconds. Casting to int limits the span to
            // about 68 years of seconds.
            int seconds = (int) (timeDiffInMilli / 1000);
            duration = Utility.getDurationString(seconds);
            Utility.printLog("InvoiceAct calculateTimeDifference duration " + duration);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * In live mode the back key is swallowed, so the driver can leave only through the signature
     * row; in history mode the default back behaviour finishes the activity.
     */
    public void onBackPressed() {

        if (isFrmMyBookingsHistory) {
            super.onBackPressed();
        }
    }

}
