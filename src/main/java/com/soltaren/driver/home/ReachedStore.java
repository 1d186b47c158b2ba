/*
 * Driver screen for an order at the store. It takes the order object from the launching intent and
 * shows the customer, store, notes and item rows with add-ons. It runs an elapsed-seconds timer
 * that survives pauses through SessionManager. It lets the driver change quantities and prices,
 * delete items and save the edited menu with a PATCH request. Sliding the seek bar sends a status
 * update and moves on to OrderPickedActivity. The row listeners, the totals code, the broadcast
 * receiver and the save request all read and change the one orderdata object in place. Its
 * editfromdriver string ("0", "1" or "2") decides whether rows are built read-only or editable.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.AddOn;
import com.soltaren.driver.pojo.AppointmentDetails;
import com.soltaren.driver.pojo.Menu;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen value lives in fields, because the anonymous listeners created in initializeViews,
 * addItems and initSeekBar read and change them long after those methods return.
 */
public class ReachedStore extends AppCompatActivity {
    private static final String TAG = "ReachedStore";
    /**
     * Running sum, reset to zero and rebuilt from the whole menu by every calculateTotal call, so
     * it never carries a value over between recalculations.
     */
    private double total = 0.00;
    private TextView tvAbarTitleArvdAtShop, tvCstmrNameArvdAtShop,
            tvJobIdArvdAtShop, tvTimerArvdAtShop, tvItemTitleArvdAtShop,
            tvQuantity, tvPriceTitleArvdAtShop, tvTotalTitleArvdAtShop,
            tvTotalPriceArvdAtShop, tvChargeCustomer;
    private Typeface openSansRegular;
    private ImageView ivCallArvdAtShop;
    private SessionManager sessionMgr;
    private Intent dialIntent;
    private Activity mActivity;
    private MyAlertDialogs myAlertDialogs;
    private RelativeLayout rlAbarCancelArvdAShop, rlSvChildArvdAtShop;
    private InputMethodManager inputMethodManager;
    private TextView tvNotes;
    private LinearLayout llCatList;
    private LayoutInflater inflater;
    private TextView tvEditSave;
    RelativeLayout rlItemDetails;
    LinearLayout llNotes, llSixthBlockInvoice;
    private TextView tvSubTotalTitle;
    private TextView tvSubTotal;
    private TextView tvServiceTitleInvoice;
    private TextView tvServicePriceInvoice;
    private TextView tvDeliveryChargeTitle;
    private TextView tvDeliveryCharge;
    private TextView tvTipTitleInvoice;
    private TextView tvTipInvoice;
    private TextView tvDiscountTitle;
    private TextView tvDiscount;
    private TextView tvTotalTitle;
    private TextView tvTotal;
    /**
     * Pause timestamp in milliseconds, kept as a string and read back from SessionManager in
     * onResume; the value "-1" is treated as "no stored pause time".
     */
    private String timeAtActPausedArvdAtShop = "";
    /**
     * Elapsed seconds shown in tvTimerArvdAtShop; the timer runnable adds one per tick, and
     * onResume rebuilds it from the saved value plus the time spent away.
     */
    private int timeConsumedShopToDeliver = 0;
    /**
     * Cleared in onPause so that the running timer chain stops at its next tick, and set again in
     * onResume before a new chain starts.
     */
    private boolean isToRunTimerArvdAtShop = true;
    /**
     * Generation counter for timer chains: each timerArvdAtShop call increments it and captures
     * the new value, so only the newest chain keeps ticking and older chains stop quietly when
     * they see a mismatch.
     */
    private int timerArvdAtShopLoop;
    private RelativeLayout rlTip;
    private RelativeLayout rlServiceTax, rlDeliveryCharge;
    private SeekBar seekBarChargeCustomer;

    TextView tvStoreNameJobAcpt, tvStoreAdrJobAcpt;
    NotificationManager notificationManager;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private Ringtone ringtone;
    private boolean isToDeltItem = false;
    /**
     * Built once in onCreate and reused; callers check isShowing first so the receiver and
     * setValuesToViews never stack two copies of it.
     */
    AlertDialog approvedAlertDialog;

    /**
     * Must run after onCreate has set orderdata, sessionMgr, mActivity and the font, because it
     * dereferences all of them. It finishes by filling the views and wiring the seek bar, so the
     * order of the calls inside it matters.
     */
    private void initializeViews() {
        // When the stored language is "ar", the layout is forced right-to-left; the version check
        // is there because setLayoutDirection only exists from API 17.
        if (null != sessionMgr.getSelectedLanguage() && "ar".equals(sessionMgr.getSelectedLanguage())) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
        rlAbarCancelArvdAShop = (RelativeLayout) findViewById(R.id.rlAbarCancelArvdAShop);
        rlAbarCancelArvdAShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // orderdata is read when the button is clicked, not when the listener is built, so
                // a refreshed order from getDriverStatusHandler is used.
                AbortOrderADAndApi abortOrderADAndApi = new AbortOrderADAndApi(ReachedStore.this, orderdata.getOrderseqId(), orderdata.getCustomerName(), orderdata.getOrder_datetime());
                abortOrderADAndApi.showAlertDialogCancelApt();
            }
        });

        tvAbarTitleArvdAtShop = (TextView) findViewById(R.id.tvAbarTitleArvdAtShop);
        tvAbarTitleArvdAtShop.setTypeface(openSansRegular);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        rlSvChildArvdAtShop = (RelativeLayout) findViewById(R.id.rlSvChildArvdAtShop);
        // Consumes down, move and up events on the scroll content. On up it clears focus and hides
        // the keyboard, and clearing focus from a price field fires that field's focus listener,
        // which reformats the price and detaches its watcher.
        rlSvChildArvdAtShop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTouched = false;
                // ACTION_MASK strips the pointer index bits, so multi-touch variants of these
                // events fall into the same cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouched = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        isTouched = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (null != mActivity.getCurrentFocus()) {

                            View focusedView = mActivity.getCurrentFocus();
                            focusedView.clearFocus();
                            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }
                        isTouched = true;
                        break;
                    }
                    default:
                        break;
                }
                return isTouched;
            }
        });

        tvCstmrNameArvdAtShop = (TextView) findViewById(R.id.tvCstmrNameArvdAtShop);
        tvCstmrNameArvdAtShop.setTypeface(openSansRegular);

        tvJobIdArvdAtShop = (TextView) findViewById(R.id.tvJobIdArvdAtShop);
        tvJobIdArvdAtShop.setTypeface(openSansRegular);

        tvTimerArvdAtShop = (TextView) findViewById(R.id.tvTimerArvdAtShop);
        tvTimerArvdAtShop.setTypeface(openSansRegular);

        tvItemTitleArvdAtShop = (TextView) findViewById(R.id.tvItemTitleArvdAtShop);
        tvItemTitleArvdAtShop.setTypeface(openSansRegular);

        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        tvQuantity.setTypeface(openSansRegular);

        tvPriceTitleArvdAtShop = (TextView) findViewById(R.id.tvPriceTitleArvdAtShop);
        tvPriceTitleArvdAtShop.setTypeface(openSansRegular);

        tvTotalTitleArvdAtShop = (TextView) findViewById(R.id.tvTotalTitleArvdAtShop);
        tvTotalTitleArvdAtShop.setTypeface(openSansRegular);

        tvTotalPriceArvdAtShop = (TextView) findViewById(R.id.tvTotalPriceArvdAtShop);
        tvTotalPriceArvdAtShop.setTypeface(openSansRegular);

        ivCallArvdAtShop = (ImageView) findViewById(R.id.ivCallArvdAtShop);
        ivCallArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the driver still
                // places the call.
                dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(dialIntent);
            }
        });

        tvNotes = (TextView) findViewById(R.id.tvNotes);
        tvNotes.setTypeface(openSansRegular);
        tvChargeCustomer = (TextView) findViewById(R.id.tvChargeCustomer);
        tvChargeCustomer.setTypeface(openSansRegular);
        llCatList = (LinearLayout) findViewById(R.id.llMainItemsListArvdAtShop);

        rlItemDetails = (RelativeLayout) findViewById(R.id.rlItemDetails);
        llSixthBlockInvoice = (LinearLayout) findViewById(R.id.llSixthBlockInvoice);
        llNotes = (LinearLayout) findViewById(R.id.llNotes);
        tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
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
        tvStoreNameJobAcpt = (TextView) findViewById(R.id.tvStoreNameJobAcpt);
        tvStoreAdrJobAcpt = (TextView) findViewById(R.id.tvStoreAdrJobAcpt);
        tvNoProducts = (TextView) findViewById(R.id.tvNoProducts);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        vmsgcall = findViewById(R.id.vmsgcall);
        // Opening the chat resets the unread counter that the receiver raises on action 27, both
        // in the field and in the badge text.
        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgCount = 0;
                tvMsgCount.setText("");
                startActivity(new Intent(ReachedStore.this, ChatActivity.class));
            }
        });

        // Tapping the customer name only logs the menu payload that updateEditOrder would send.
        tvCstmrNameArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: " + arraylistToJSONArray().toString());
            }
        });

        tvEditSave = (TextView) findViewById(R.id.tvEditSave);
        // Picks the edit mode. "1" means an edit was already saved, so the button is hidden and
        // isEditedOrder is set so the seek bar waits for approval. Order type "3" starts in edit
        // mode with the save label and editfromdriver "2". Anything else becomes "0" and gets
        // read-only rows. After this block editfromdriver is never null, which setValuesToViews
        // relies on.
        if (orderdata.getEditfromdriver() != null && orderdata.getEditfromdriver().equals("1")) {
            tvEditSave.setVisibility(View.GONE);
            isEditedOrder = true;
        } else {
            if (orderdata.getOrderType() != null && orderdata.getOrderType().equals("3")) {
                isEditedOrder = true;
                tvEditSave.setText(getString(R.string.save));
                orderdata.setEditfromdriver("2");
            } else {
                orderdata.setEditfromdriver("0");

            }
        }
        tvEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button switches on its current label. With the edit label it moves to edit
                // mode and rebuilds the rows as editable. With the save label it validates the
                // prices and sends the edit.
                if (tvEditSave.getText().toString().equals(getString(R.string.edit))) {
                    isEditedOrder = true;
                    tvEditSave.setText(getString(R.string.save));
                    // The rows are cleared first because initializeItemValues only appends;
                    // without this each item would appear twice.
                    llCatList.removeAllViews();
                    orderdata.setEditfromdriver("2");
                    initializeItemValues();
                } else {
                    if (isValidValue()) {
                        updateEditOrder();
                    }
                }
            }
        });
        // The views are filled before the seek bar is wired, so the order state is in place before
        // any slide can be handled.
        setValuesToViews();
        initSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Fetches the driver's current order with a GET keyed by device id. The body goes to
     * getDriverStatusHandler, which may replace orderdata and redraw the screen. A failure shows
     * the error text as a toast.
     */
    private void getDriverStatus() {

        MyProgressDialog.showProgressDialog(ReachedStore.this, getString(R.string.pleaseWait));

        // GET carries no fields; the empty object only satisfies the connection helper's
        // signature.
        JSONObject jsonObject = new JSONObject();

        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_DRIVER_STATUS + "/" + sessionMgr.getDeviceId(), sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {

                        Log.d("mura", "onSucess: Master DriverStatus REsponce" + " " + result);
                        MyProgressDialog.dismissProgressDialog();
                        getDriverStatusHandler(result);
                    }

                    @Override
                    public void onError(String error) {

                        MyProgressDialog.dismissProgressDialog();
                        Toast.makeText(ReachedStore.this, error, Toast.LENGTH_SHORT).show();
                        Utility.printLog("mura", "onFailure Master DriverStatus REsponse" + error);
                    }
                });

    }

    // driver status response Handler
    private void getDriverStatusHandler(String rcvdJsonResponse) {
        MyProgressDialog.dismissProgressDialog();
        if (null != rcvdJsonResponse && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsnRootObj = new JSONObject(rcvdJsonResponse);
                // get throws when the key is missing. The catch below only logs that case, so the
                // screen keeps its current order.
                Object checkingOrderdata = jsnRootObj.get("orderdata");
                if (!(checkingOrderdata instanceof JSONArray)) {  // skip when orderdata comes as a JSONArray
                    Gson gson = new Gson();
                    AppointmentDetails appointmentDetails = gson.fromJson(rcvdJsonResponse, AppointmentDetails.class);
                    int errFlag = appointmentDetails.getErrFlag();
                    int errNum = appointmentDetails.getErrNum();
                    String errMsg = appointmentDetails.getErrMsg();

                    // errFlag 0 with an order present replaces orderdata and rebuilds the rows and
                    // the seek bar. errFlag 1 goes to the shared API error handler. Any other flag
                    // shows a generic error toast.
                    if (errFlag == 0) {
                        if (appointmentDetails.getOrderdata() != null) {
                            orderdata = appointmentDetails.getOrderdata();
                            // The old rows must go before setValuesToViews, which appends a fresh
                            // set.
                            llCatList.removeAllViews();
                            setValuesToViews();
                            initSeekBar();
                        }
                    } else if (errFlag == 1) {
                        Utility.apiErrorResponseHandler(this, errNum, errMsg, true);
                    } else {
                        Utility.showToastForError(this);
                    }
                }
            } catch (Exception e) {
                Log.i("HomeFrag", " getDriverStatusHandler exception : " + e);
                e.printStackTrace();
            }
        } else {
            Log.i("HomeFrag", " loginResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Order being worked on. It is deserialized from the "appointmentDetails" extra, changed in
     * place by the row listeners and the receiver, and passed on under the same key to
     * OrderPickedActivity.
     */
    private Orderdata orderdata;
    private TextView tvMsgCount;
    private ImageView ivMsg;
    private View vmsgcall;
    /**
     * Unread chat messages, raised by broadcast action 27 and reset when the message icon is
     * tapped.
     */
    private int msgCount = 0;
    /**
     * When true, the seek bar refuses to advance the order until editapprove is "1".
     */
    private boolean isEditedOrder = false;

    /**
     * The order of setup matters: orderdata, the font, the dialogs, the session and the receiver
     * must all exist before initializeViews, which uses them straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reached_store);
        Bundle extras = getIntent().getExtras();
        // Extras are assumed present; with no extras this line throws and the activity does not
        // start.
        orderdata = (Orderdata) extras.getSerializable("appointmentDetails");

        openSansRegular = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Regular.ttf");
        myAlertDialogs = MyAlertDialogs.getInstance();
        mActivity = this;
        sessionMgr = new SessionManager(this);
        approvedAlertDialog = MyAlertDialogs.approvedDialog(this, getString(R.string.approvedByCustomer));

        // Both actions go to one receiver, and the int extra "action" chooses the behaviour; a
        // missing extra defaults to 0, which matches no branch and does nothing.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");
        filter.addAction("com.jaiecom.ideliver_driver.message");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", 0);
                String payload;
                // Actions 23 and 25 show a message through adFinishCrntActivity. Action 27 bumps
                // the chat badge and plays the sound. Action 26 records approval by setting
                // editapprove to "1", which lets the seek bar through for edited orders, and shows
                // the approved dialog if it is not already open.
                if (23 == action) {

                    payload = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStore.this, getResources().getString(R.string.messagetitle), payload);

                } else if (25 == action) {
                    payload = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStore.this, getResources().getString(R.string.messagetitle), payload);

                } else if (27 == action) {
                    msgCount = msgCount + 1;
                    tvMsgCount.setText(msgCount + "");
                    ringtone.play();
                } else if (26 == action) {
                    orderdata.setEditapprove("1");
                    ringtone.play();

                    if (null != approvedAlertDialog && !approvedAlertDialog.isShowing()) {
                        approvedAlertDialog.show();
                    }
                }

            }
        };

        if (receiver != null) {

            // Registered through the Utility helper here and removed with unregisterReceiver in
            // onDestroy.
            Utility.registerAppReceiver(this, receiver, filter);


        }


        // Its cancelAll call in onResume clears this app's notifications whenever the screen comes
        // to the front.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Default notification sound, played by the receiver for new chat messages and approvals.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);


        initializeViews();

    }

    TextView tvNoProducts;


    /*
       method to set values to the views, only if value available
   */
    private void setValuesToViews() {
        // initializeViews has already made editfromdriver non-null: it is either the received "1",
        // or set to "2" or "0". A saved edit switches the screen to its post-edit state before
        // anything else is filled.
        if (orderdata.getEditfromdriver().equals("1")) {
            orderEdited();
        }
        tvCstmrNameArvdAtShop.setText(orderdata.getCustomerName());
        tvJobIdArvdAtShop.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());
        tvStoreNameJobAcpt.setText(orderdata.getStoreName());
        tvStoreAdrJobAcpt.setText(orderdata.getStoreaddress());

        // The notes block stays hidden unless the comments are non-empty; ScrollingMovementMethod
        // lets long notes scroll inside the TextView.
        if (orderdata.getComments() != null && !orderdata.getComments().equals("")) {
            Log.d(TAG, "setValuesToViews: " + orderdata.getComments());
            llNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(orderdata.getComments());
            tvNotes.setMovementMethod(new ScrollingMovementMethod());
        }
        // If the order arrives already approved, for example after a refresh, the approval dialog
        // is shown again.
        if (orderdata.getEditapprove() != null && orderdata.getEditapprove().equals("1") && null != approvedAlertDialog && !approvedAlertDialog.isShowing()) {

            approvedAlertDialog.show();
        }
        initializeItemValues();
    }

    /**
     * Used once an edit is saved: it hides the chat icon, badge and divider, and INVISIBLE keeps
     * their layout space so nothing shifts, then relabels the seek bar text.
     */
    private void orderEdited() {
        vmsgcall.setVisibility(View.INVISIBLE);
        ivMsg.setVisibility(View.INVISIBLE);
        tvMsgCount.setVisibility(View.INVISIBLE);
        tvChargeCustomer.setText(getString(R.string.orderPicked));

    }

    /**
     * Sets the price header and the subtotal, then appends one row per menu item. Any
     * editfromdriver other than "0" and "1" (in practice "2") builds editable rows, and a lone
     * item gets no delete control so the order cannot become empty. For example, one item in mode
     * "2" leads to addItems(0, true, false). Modes "0" and "1" build read-only rows.
     */
    private void initializeItemValues() {
        tvPriceTitleArvdAtShop.setText(getResources().getString(R.string.PRICE) + "(" + getString(R.string.currency) + ")");

        // The subtotal shown is the stored value; it is only recomputed when a quantity, price or
        // delete triggers calculateTotal.
        tvTotalPriceArvdAtShop.setText(Utility.getFormattedPrice(orderdata.getSubtotal_amount()));
        Gson gson = new Gson();
        Log.d(TAG, "initializeItemValues:" + gson.toJson(orderdata.getMenu()));
        // An empty menu adds no rows; getMenu is assumed non-null.
        if (orderdata.getMenu().size() > 0) {
            if (!orderdata.getEditfromdriver().equals("0") && !orderdata.getEditfromdriver().equals("1")) {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    if (orderdata.getMenu().size() == 1) {
                        addItems(i, true, false);
                    } else {
                        addItems(i, false, false);
                    }
                }
            } else {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    addItems(i, false, true);
                }
            }

        }


    }

    /**
     * Scratch string reused by setPrices for each formatted amount in turn.
     */
    private String temp = "";

    /**
     * Fills the invoice block. Delivery, service and tip rows are hidden when their value is
     * missing, empty or one of the text forms "0", "0.00", "0.0" or "00". A free-delivery flag of
     * "1" shows 0.00 instead of hiding the row.
     */
    private void setPrices() {

        temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));

        //subtotal
        tvSubTotal.setText(getString(R.string.currency) + " " + temp);

        //deliveryCharge
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            tvDeliveryCharge.setText(getString(R.string.currency) + " " + "0.00");
        } else {
            if (null != orderdata.getDeliverycharge() && !"".equals(orderdata.getDeliverycharge()) && !"NaN".equals(orderdata.getDeliverycharge())) {
                // These checks compare the text, not the number, so only these four spellings
                // count as zero.
                if (orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00") || orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00")) {
                    rlDeliveryCharge.setVisibility(View.GONE);
                } else {
                    temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                    tvDeliveryCharge.setText(getString(R.string.currency) + " " + temp);
                }
            } else {
                rlDeliveryCharge.setVisibility(View.GONE);
            }
        }


        //serviceCharge
        if (null != orderdata.getServicecharge() && !"".equals(orderdata.getServicecharge())) {
            if (orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00") || orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00")) {
                rlServiceTax.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText(getString(R.string.currency) + " " + temp);
            }
        } else {
            rlServiceTax.setVisibility(View.GONE);
        }


        //Tip
        if (null != orderdata.getTip_amount() && !"".equals(orderdata.getTip_amount())) {
            if (orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") || orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00")) {
                rlTip.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText(getString(R.string.currency) + " " + temp);
            }
        } else {
            rlTip.setVisibility(View.GONE);
        }

        //grand total
        temp = Utility.getFormattedPrice(orderdata.getTotal_amount());
        tvTotal.setText(getString(R.string.currency) + " " + temp);

    }

    /**
     * Inflates one row for menu[catPos], appends it, adds its add-on sub-rows and wires plus,
     * minus, delete and price editing. The quantity sits in a one-element array so the anonymous
     * listeners can change it. The listeners capture catPos, which stays correct because every
     * delete rebuilds all rows.
     */
    private void addItems(int catPos, boolean isOneItem, boolean isOrderEdited) {
        final View mainCat = inflater.inflate(R.layout.order_purchase_main_cat_cell, null);
        TextView tvNameMainCat = (TextView) mainCat.findViewById(R.id.tvNameMainCatEt);
        TextView tvDecQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvDecQtyMainCatEt);
        TextView tvIncQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvIncQtyMainCatEt);
        final TextView tvQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvQtyMainCatEt);
        final EditText etPriceMainCatEt = (EditText) mainCat.findViewById(R.id.etPriceMainCatEt);
        TextView tvDeltMainCatEt = mainCat.findViewById(R.id.tvDeltMainCatEt);
        LinearLayout llSubCatList = (LinearLayout) mainCat.findViewById(R.id.llSubCatList);
        // A single item loses its delete control so the last item cannot be removed.
        if (isOneItem) {
            tvDeltMainCatEt.setVisibility(View.GONE);
        }
        // Read-only rows hide all controls and make the price field non-focusable, so its focus
        // listener never attaches the watcher and no price can be typed.
        if (isOrderEdited) {
            tvDeltMainCatEt.setVisibility(View.GONE);
            tvDecQtyMainCatEt.setVisibility(View.GONE);
            tvIncQtyMainCatEt.setVisibility(View.GONE);
            etPriceMainCatEt.setFocusable(false);
            etPriceMainCatEt.setFocusableInTouchMode(false);
            etPriceMainCatEt.setClickable(false);

        }
        // Except for order type "3", a portion title that differs from the item name (after
        // trimming) is added on a new line. For example, item "Soup" with portion "Large" shows
        // "Soup\n( Large )".
        if (!orderdata.getOrderType().equals("3")) {
            if (orderdata.getMenu().get(catPos).getItemName().trim().equals(orderdata.getMenu().get(catPos).getPortionTitle().trim())) {
                tvNameMainCat.setText(orderdata.getMenu().get(catPos).getItemName());
            } else
                tvNameMainCat.setText(orderdata.getMenu().get(catPos).getItemName() + "\n( " + orderdata.getMenu().get(catPos).getPortionTitle() + " )");

        } else {
            tvNameMainCat.setText(orderdata.getMenu().get(catPos).getItemName());
        }

        double catPrice = 0;
        // The stored quantity string is parsed, so non-numeric text throws here. A stored price of
        // "" or "NA" displays as 0. Example: quantity 3 at "2.50" gives a line price of 7.5.
        final int[] qty = {Integer.parseInt(orderdata.getMenu().get(catPos).getPortionQuantity().trim())};
        if (!orderdata.getMenu().get(catPos).getPortionPrice().equals("") && !orderdata.getMenu().get(catPos).getPortionPrice().equals("NA")) {
            catPrice = qty[0] * Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
        }
        // The field shows the line total (quantity × unit price), while orderdata keeps the unit
        // price.
        etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(catPrice)));
        tvQtyMainCatEt.setText("" + qty[0]);
        // The row is attached before its add-ons are added, and those fill the row's own sub-list.
        llCatList.addView(mainCat);

        if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
            addAddons(llSubCatList, catPos, qty[0], isOrderEdited);


        }
        // The minus button is hidden at quantity 1 or 0, so the buttons cannot take the quantity
        // below 1.
        if (qty[0] == 1 || qty[0] == 0) {
            tvDecQtyMainCatEt.setVisibility(View.INVISIBLE);
        }
        // Plus is refused with a toast while the unit price is "NA". Otherwise it raises the
        // quantity, writes it back as a string, normalises the stored unit price, shows the new
        // line total, redraws the add-ons at the new quantity and recomputes the subtotal.
        // Example: unit 2.50, quantity 2 to 3, line total 7.50.
        tvIncQtyMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!orderdata.getMenu().get(catPos).getPortionPrice().equals("NA")) {
                    qty[0] = qty[0] + 1;
                    tvDecQtyMainCatEt.setVisibility(View.VISIBLE);
                    tvQtyMainCatEt.setText(String.valueOf(qty[0]));
                    orderdata.getMenu().get(catPos).setPortionQuantity("" + qty[0]);
                    double singlePrice = Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                    // The unit price is rewritten in formatted form and parsed again, so the line
                    // total is based on the formatted value.
                    orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                    Log.d(TAG, "onClick: " + singlePrice);
                    double tempPrice = qty[0] * Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                    etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(tempPrice)));
                    Log.d(TAG, "onClick: " + tempPrice);
                    // The sub-list is cleared because addAddons only appends; each add-on's shown
                    // price follows the parent quantity.
                    llSubCatList.removeAllViews();
                    if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
                        addAddons(llSubCatList, catPos, qty[0], isOrderEdited);


                    }
                    calculateTotal(qty[0]);
                } else {
                    Toast.makeText(ReachedStore.this, getString(R.string.plsEnterPriceFirst), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mirrors the plus handler; reaching quantity 1 hides this button again.
        tvDecQtyMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!orderdata.getMenu().get(catPos).getPortionPrice().equals("NA")) {
                    qty[0] = qty[0] - 1;
                    if (qty[0] == 1)
                        tvDecQtyMainCatEt.setVisibility(View.INVISIBLE);
                    tvQtyMainCatEt.setText(String.valueOf(qty[0]));
                    orderdata.getMenu().get(catPos).setPortionQuantity("" + qty[0]);
                    double singlePrice = Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                    orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                    Log.d(TAG, "onClick: " + singlePrice);
                    double tempPrice = qty[0] * Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                    etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(tempPrice)));
                    llSubCatList.removeAllViews();
                    if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
                        addAddons(llSubCatList, catPos, qty[0], isOrderEdited);
                    }
                    calculateTotal(qty[0]);
                } else {
                    Toast.makeText(ReachedStore.this, getString(R.string.plsEnterPriceFirst), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Delete asks for confirmation with main set to true; the mainPosition argument 0 only
        // matters for add-on deletion.
        tvDeltMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(true, catPos, llCatList, mainCat, 0);

            }
        });

        // Attached only while the price field has focus, through the focus listener below, so
        // updates made while the field is unfocused do not pass through it.
        TextWatcher myTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // the entered price is for the whole quantity, store the per-unit price
                if (!(editable.toString()).equals("") && !(editable.toString()).equals(".")) {
                    // Example: typing 9 with quantity 3 stores a unit price of 3 in formatted
                    // form, and calculateTotal then uses 3 × 3.
                    double singlePrice = Double.parseDouble(editable.toString()) / qty[0];
                    orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                    calculateTotal(qty[0]);
                    Log.d(TAG, "afterTextChanged: called");
                }


            }
        };

        // On losing focus, the typed text is reformatted before the watcher is removed, so the
        // formatted value passes through the watcher once more and the stored unit price matches
        // it. On gaining focus, the watcher is attached.
        etPriceMainCatEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {

                    etPriceMainCatEt.setText(Utility.getFormattedPrice(etPriceMainCatEt.getText().toString()));
                    etPriceMainCatEt.removeTextChangedListener(myTextWatcher);
                    Log.d(TAG, "onFocusChange: called");
                } else {
                    etPriceMainCatEt.addTextChangedListener(myTextWatcher);
                }
            }
        });

    }

    /**
     * Appends one sub-row per add-on of menu[catPos]. Each row shows the parent quantity and a
     * price of quantity × add-on price, with "" or "NA" shown as 0. Example: add-on "1.00" with
     * quantity 3 shows 3.00. Callers clear the list first when redrawing.
     */
    private void addAddons(LinearLayout llSubCatList, int catPos, int qty, boolean isOrderEdited) {
        for (int j = 0; j < orderdata.getMenu().get(catPos).getAddOns().size(); j++) {
            final int subCatPos = j;
            View subCat = inflater.inflate(R.layout.order_purchase_sub_cat_cell, null);
            TextView tvNameMainCatEt = (TextView) subCat.findViewById(R.id.tvNameMainCatEt);
            TextView tvQtyMainCatEt = (TextView) subCat.findViewById(R.id.tvQtyMainCatEt);
            TextView tvPriceMainCatEt = (TextView) subCat.findViewById(R.id.tvPriceMainCatEt);
            tvNameMainCatEt.setText(orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getTitle());
            tvQtyMainCatEt.setText("" + qty);
            double subCatPrice = 0;
            if (!orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getPrice().equals("")&&!orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getPrice().equals("NA")) {
                subCatPrice = qty * Double.parseDouble(orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getPrice());
            }
            tvPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(subCatPrice)));
            Log.i("ReachedStore", " subCatPrice  = " + subCatPrice);
            llSubCatList.addView(subCat);


        }

    }

    /**
     * Rebuilds the subtotal from every menu item. Items priced "NA" are skipped together with
     * their add-ons, and each add-on is charged at its parent's quantity. Example: item A,
     * quantity 2 at 3.00 with a 0.50 add-on, plus item B, quantity 1 at 4.00, gives 6 + 1 + 4 =
     * 11.0.
     */
    private void calculateTotal(final int qty) {
        total = 0;
        for (Menu menu : orderdata.getMenu()) {
            if (!menu.getPortionPrice().equals("NA")) {
                // The quantity is parsed from the stored string, which the plus and minus handlers
                // keep as plain digits.
                final int quantity = Integer.parseInt(menu.getPortionQuantity());
                total += (quantity * Double.parseDouble(menu.getPortionPrice()));
                if (menu.getAddOns() != null) {
                    for (AddOn addOn : menu.getAddOns()) {
                        if (!addOn.getPrice().equals("") && !addOn.getPrice().equals("NA")) {
                            total += (quantity * Double.parseDouble(addOn.getPrice()));
                        }
                    }
                }

            }
        }
        Log.d(TAG, "calculateTotal: " + total);

        // Stored as the raw double text, e.g. "11.0", while the view shows the formatted amount;
        // the save request sends the view text.
        orderdata.setSubtotal_amount("" + total);
        tvTotalPriceArvdAtShop.setText(Utility.getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Confirms a deletion. With main true it removes menu item catPos; otherwise it removes add-on
     * catPos from item mainPosition. Then it rebuilds every row and recomputes the subtotal.
     * Cancel only closes the dialog.
     */
    private void showAlertDialog(final boolean main, final int catPos, final LinearLayout llCatListinner, final View mainCat, final int mainPosition) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        // set title
        alertDialogBuilder.setTitle(mActivity.getString(R.string.delete));
        // set dialog message
        alertDialogBuilder.setMessage(
                mActivity.getString(R.string.waringDeleteItem)).setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (main) {
                    orderdata.getMenu().remove(catPos);
                } else {
                    orderdata.getMenu().get(mainPosition).getAddOns().remove(catPos);
                }
                // A full rebuild is needed because removing an item shifts the positions captured
                // by the remaining rows' listeners.
                llCatList.removeAllViews();
                initializeItemValues();

                calculateTotal(catPos);

            }
        }).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
    }

    /**
     * Blocks saving while any stored unit price is the text "0.00", the formatted zero written by
     * the row listeners. The first match shows a toast and stops the loop.
     */
    private boolean isValidValue() {
        boolean isValid = true;
        for (int i = 0; i < orderdata.getMenu().size(); i++) {
            if (orderdata.getMenu().get(i).getPortionPrice().equals("0.00")) {
                Toast.makeText(this, getString(R.string.plsEnterPrice), Toast.LENGTH_SHORT).show();
                isValid = false;
                break;

            }
        }
        return isValid;
    }

    /**
     * Builds the menu payload with the key names the edit request uses. Every item gets an AddOns
     * array, empty when it has none. If a put fails, the error is printed and the partly filled
     * object is still appended.
     */
    private JSONArray arraylistToJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < orderdata.getMenu().size(); i++) {
            Menu menu = orderdata.getMenu().get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ItemName", menu.getItemName());
                jsonObject.put("PortionPrice", menu.getPortionPrice());

                jsonObject.put("PortionQuantity", menu.getPortionQuantity());

                jsonObject.put("ItemId", menu.getItemId());
                jsonObject.put("PortionTitle", menu.getPortionTitle());
                jsonObject.put("PrtionId", menu.getPrtionId());
                jsonObject.put("storeId", menu.getStoreId());
                JSONArray jsonSubArray = new JSONArray();
                if (orderdata.getMenu().get(i).getAddOns() != null) {
                    for (AddOn addOn : orderdata.getMenu().get(i).getAddOns()) {
                        JSONObject addonObject = new JSONObject();
                        addonObject.put("Price", addOn.getPrice());
                        addonObject.put("Title", addOn.getTitle());
                        addonObject.put("id", addOn.getId());
                        jsonSubArray.put(addonObject);

                    }
                }
                jsonObject.put("AddOns", jsonSubArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Slide-to-confirm: letting go above 75 snaps the bar to 100 and acts, and anything lower
     * snaps back to 0. Example: release at 80 goes to 100 and is checked; release at 60 returns to
     * 0.
     */
    private void initSeekBar() {
        seekBarChargeCustomer = (SeekBar) findViewById(R.id.seekBarChargeCustomer);
        seekBarChargeCustomer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (seekBar.getProgress() > 75) {
                    seekBar.setProgress(100);
                    if (Utility.isNetworkAvailable(ReachedStore.this)) {

                        // An edited order without approval cannot advance. A saved edit ("1")
                        // shows the approval-required message, and an unsaved one asks the driver
                        // to save. Either way the bar resets so the driver can slide again later.
                        if (isEditedOrder && (orderdata.getEditapprove() == null || !orderdata.getEditapprove().equals("1"))) {
                            if (orderdata.getEditfromdriver() != null && orderdata.getEditfromdriver().equals("1")) {
                                MyAlertDialogs.adSimpleMsg(ReachedStore.this, getString(R.string.uhOh), getString(R.string.approvalRequired));
                                seekBar.setProgress(0);
                            } else {
                                MyAlertDialogs.adSimpleMsg(ReachedStore.this, getString(R.string.uhOh), getString(R.string.plsSavetheOrder));
                                seekBar.setProgress(0);
                            }


                        } else {
                            updateOrderStatus();
                        }


                    } else {
                        seekBar.setProgress(0);
                        // Without a network the bar resets and an alert explains why, so no
                        // request is attempted.
                        MyAlertDialogs.adNotificationAlert(ReachedStore.this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                    }
                } else {
                    seekBar.setProgress(0);

                }

            }


        });
    }

    /**
     * Sends the edited menu, driver id, session token and shown subtotal as a PATCH. On errFlag 0
     * it marks the order as saved ("1"), hides the chat controls and the edit button, and rebuilds
     * the rows read-only. A parse or network failure resets the seek bar.
     */
    private void updateEditOrder() {


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionToken", sessionMgr.getSessionToken());
            jsonObject.put("driverid", sessionMgr.getDriverId());
            jsonObject.put("menu", arraylistToJSONArray());
            // The subtotal sent is the formatted text on screen, not the raw value in orderdata.
            jsonObject.put("subtotal_amount", tvTotalPriceArvdAtShop.getText().toString());
            Log.d(TAG, "updateEditOrder: " + jsonObject.opt("menu"));
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.savingOrder));
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.EDIT_ORDER,
                    sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.PATCH, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {

                            Log.d("mura", "onSucess: updateEditOrder" + " " + result);
                            MyProgressDialog.dismissProgressDialog();

                            try {
                                JSONObject jsnResponse = new JSONObject(result);
                                int errorNum = jsnResponse.getInt("errNum");
                                String errorMsg = jsnResponse.getString("errMsg");
                                int errorFlag = jsnResponse.getInt("errFlag");
                                if (errorFlag == 0) {
                                    seekBarChargeCustomer.setProgress(0);
                                    // From now on the rows are read-only and the seek bar waits
                                    // until broadcast 26 sets editapprove to "1".
                                    orderdata.setEditfromdriver("1");
                                    orderEdited();
                                    tvEditSave.setVisibility(View.GONE);
                                    llCatList.removeAllViews();
                                    initializeItemValues();

                                } else if (errorFlag == 1) {
                                    Utility.apiErrorResponseHandler(ReachedStore.this,
                                            errorNum, errorMsg, true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(TAG, "onSuccess: " + e);
                                seekBarChargeCustomer.setProgress(0);
                            }
                        }

                        @Override
                        public void onError(String error) {

                            MyProgressDialog.dismissProgressDialog();
                            if (seekBarChargeCustomer != null) {
                                seekBarChargeCustomer.setProgress(0);
                            }
                            Utility.printLog("mura", "onFailure updateEditOrder" + error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //----------updateOrderStatus api method -----------------------------

    private void updateOrderStatus() {
        final String paymentStat = "";
        String orderStatusCode = "11";
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(this, orderStatusCode,
                orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                Intent intReachedAtStore = new Intent(ReachedStore.this, OrderPickedActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                intReachedAtStore.putExtras(bundle);
                startActivity(intReachedAtStore);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                finish();
            }
        });
        updateOrderStatus.updateOrderStatusApi(paymentStat);
    }


    /**
     * On first arrival, flagged in the session, the flag is cleared and the timer starts from the
     * current count. Otherwise the count resumes from the saved seconds plus the time spent away.
     * Example: 120 saved seconds and a pause 45,400 ms ago give 120 + round(45.4) = 165.
     */
    @Override
    protected void onResume() {
        super.onResume();
        notificationManager.cancelAll();
        if (sessionMgr.getIsArvdAtShop()) {     // when first time ReachedStore.java is called
            sessionMgr.setIsArvdAtShop(false);
            timerArvdAtShop();
        } else {
            if (sessionMgr.getElapsedTimeShopToDeliver() >= 0) {    // when coming back from The background
                timeAtActPausedArvdAtShop = sessionMgr.getTimeAtActPausedArvdAtShop();
                if (!"-1".equals(timeAtActPausedArvdAtShop)) {
                    long timeAtActPaused_tempArvdAtShop = Long.parseLong(timeAtActPausedArvdAtShop);
                    long timeWhileActPausedArvdAtShop = System.currentTimeMillis() - timeAtActPaused_tempArvdAtShop;
                    timeConsumedShopToDeliver = sessionMgr.getElapsedTimeShopToDeliver();
                    // The time away is converted to seconds with rounding, so 45,600 ms adds 46.
                    timeConsumedShopToDeliver += Math.round(timeWhileActPausedArvdAtShop / 1000.0f);
                } else {
                    timeConsumedShopToDeliver = 0;
                }
            } else {  // when coming from Restart state
                timeConsumedShopToDeliver = 0;
            }
            // The flag is set again before the new chain starts; the chain's higher generation
            // stops any older chain still pending.
            isToRunTimerArvdAtShop = true;
            timerArvdAtShop();
        }
    }

    // timer job
    private void timerArvdAtShop() {
        final Handler handler1 = new Handler();
        final int loop = ++timerArvdAtShopLoop;
        handler1.postDelayed(new Runnable() {

            @Override
            public void run() {
                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Both conditions are needed: the flag stops a paused screen, and the
                        // generation check stops chains replaced by a later timerArvdAtShop call.
                        if (isToRunTimerArvdAtShop && loop == timerArvdAtShopLoop) {
                            timeConsumedShopToDeliver = timeConsumedShopToDeliver + 1;
                            tvTimerArvdAtShop.setText(Utility.getDurationString(timeConsumedShopToDeliver));
                            handler2.postDelayed(this, 1000);
                        } else if (loop == timerArvdAtShopLoop) {    // when ReachedStore.java is in Background
                            sessionMgr.setTimeAtActPausedArvdAtShop(String.valueOf(System.currentTimeMillis()));
                            sessionMgr.setElapsedTimeShopToDeliver(timeConsumedShopToDeliver);
                        }
                    }
                }, 1000);
            }
        }, 1000);
    }

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Stops the timer chain and saves the pause timestamp and elapsed seconds, so onResume can add
     * the time spent in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isToRunTimerArvdAtShop = false;
        sessionMgr.setTimeAtActPausedArvdAtShop(String.valueOf(System.currentTimeMillis()));
        sessionMgr.setElapsedTimeShopToDeliver(timeConsumedShopToDeliver);
    }

    /**
     * Removes the receiver registered in onCreate, so no broadcast reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
    }

}
