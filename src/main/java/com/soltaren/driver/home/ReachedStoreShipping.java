/*
 * Shows a driver who has reached the store the order's pickup details, and confirms pickup when
 * the driver slides a seek bar. The order arrives as the serializable "appointmentDetails" extra
 * and fills the text and image views. After status "11" succeeds, the order is forwarded to
 * OrderPickedActivity. While the screen is resumed, a broadcast receiver handles cancel, unassign,
 * chat and approval events; it is registered in onResume and unregistered in onPause. The receiver
 * and the chat icon share msgCount, the unread-message counter.
 */
package com.soltaren.driver.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.RoundedCornersTransformation;
import com.soltaren.driver.utility.Utility;

public class ReachedStoreShipping extends AppCompatActivity {
    private TextView tvMsgCount;
    private ImageView ivMsg;
    private View vmsgcall;
    /**
     * Unread chat messages since the chat icon was last tapped. The receiver raises it on action
     * 27, tvMsgCount shows it, and opening chat resets it to 0.
     */
    private int msgCount = 0;
    private TextView tvEditSave;
    /**
     * The order passed in by the caller; it is read for display and dialing, changed on approval,
     * and forwarded to the next screen.
     */
    private Orderdata orderdata;
    private MyAlertDialogs myAlertDialogs;
    private BroadcastReceiver receiver;
    /**
     * Built once in onCreate and reused for every registration in onResume.
     */
    private IntentFilter filter;
    /**
     * The default notification sound, played on new chat messages and on approval broadcasts.
     */
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reached_store_shipping);

        // Both action strings reach the same receiver; the kind of event is carried in the int
        // "action" extra, not in the action string.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");
        filter.addAction("com.jaiecom.ideliver_driver.message");

        myAlertDialogs = MyAlertDialogs.getInstance();

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // A launch without extras makes b null, so this line throws; every later use of orderdata
        // also depends on this extra.
        orderdata = (Orderdata) b.getSerializable("appointmentDetails");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields 0, which matches no branch, so it is
                // ignored.
                int action = intent.getIntExtra("action", 0);
                if (23 == action) {
                    // Actions 23 and 25 make the same dialog call and differ only in the message
                    // text.
                    String msg = getString(R.string.customerCancelMsg);

                    myAlertDialogs.adFinishCrntActivity(ReachedStoreShipping.this, getResources().getString(R.string.messagetitle), msg);

                } else if (25 == action) {
                    String msg = getString(R.string.orderunassignmsg);

                    myAlertDialogs.adFinishCrntActivity(ReachedStoreShipping.this, getResources().getString(R.string.messagetitle), msg);
                } else if (27 == action) {
                    // Each chat broadcast raises the badge; for example, three messages arriving
                    // on this screen show "3" until the icon is tapped.
                    msgCount++;
                    tvMsgCount.setText(msgCount + "");
                    ringtone.play();
                } else if (26 == action) {
                    // Marks approval on the in-memory order, so the flag travels with the extra
                    // passed to OrderPickedActivity.
                    orderdata.setEditapprove("1");
                    ringtone.play();
                    MyAlertDialogs.adSimpleMsg(ReachedStoreShipping.this, getString(R.string.approvedByCustomer));

                }
            }
        };


        // The ringtone is created here, before onResume registers the receiver, because two
        // branches call play() on it.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // Runs after orderdata is read, because the bindings below read from it.
        initializeViews();
    }

    private void initializeViews() {
        tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        vmsgcall = findViewById(R.id.vmsgcall);
        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the counter and the badge together, so the next chat broadcast starts
                // counting from 1.
                msgCount = 0;
                tvMsgCount.setText("");
                Intent i = new Intent(ReachedStoreShipping.this, ChatActivity.class);
                startActivity(i);

            }
        });

        ImageView ivCallArvdAtShop = (ImageView) findViewById(R.id.ivCallArvdAtShop);
        ivCallArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer prefilled with the order's phone number; it does
                // not place the call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(phoneIntent);
            }
        });
        TextView tvCstmrNameArvdAtShop = (TextView) findViewById(R.id.tvCstmrNameArvdAtShop);
        TextView tvPickupAddress = (TextView) findViewById(R.id.tvPickupAddress);
        TextView tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddress);
        TextView tvItemName = (TextView) findViewById(R.id.tvItemName);
        TextView tvItemDescription = (TextView) findViewById(R.id.tvItemDescription);
        final ImageView ivItem = (ImageView) findViewById(R.id.ivItem);
        CardView cvItemImage = (CardView) findViewById(R.id.cvItemImage);
        final ProgressBar pBarImageView = (ProgressBar) findViewById(R.id.pBarImageView);
        // Tints the loading spinner, which stays visible until Glide reports either success or
        // failure.
        pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"), PorterDuff.Mode.MULTIPLY);
        tvCstmrNameArvdAtShop.setText(orderdata.getCustomerName());
        tvPickupAddress.setText(orderdata.getStoreaddress());
        tvDeliveryAddress.setText(orderdata.getAddress1());

        // A null or empty item name leaves the layout's default text in place, while an empty
        // description hides its view instead.
        if (orderdata.getItemName() != null && !orderdata.getItemName().equals("")) {
            tvItemName.setText(orderdata.getItemName());
        }

        if (orderdata.getItemDescription() != null && !orderdata.getItemDescription().equals("")) {
            tvItemDescription.setText(orderdata.getItemDescription());
        } else {
            tvItemDescription.setVisibility(View.GONE);
        }

        // A null or empty image string hides the image card.
        if (orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) {
            cvItemImage.setVisibility(View.GONE);
        } else {
            // Loads the image with rounded corners; if loading fails, the error drawable is shown
            // in ivItem instead.
            Glide.with(this).load(orderdata.getItemImage())
                    .error(R.drawable.ic_media_video_poster)
                    .bitmapTransform(new RoundedCornersTransformation(this, 5, 0))
                    .listener(
                            new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFirstResource) {
                                    pBarImageView.setVisibility(View.GONE);
                                    // Returning false in both callbacks lets Glide set the image
                                    // or the error drawable itself; these callbacks only hide the
                                    // spinner.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model,
                                                               Target<GlideDrawable> target,
                                                               boolean isFromMemoryCache, boolean isFirstResource) {
                                    pBarImageView.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(ivItem);
        }

        initSeekBar();
    }

    /*Seekbar*/
    private void initSeekBar() {
        SeekBar seekBarChargeCustomer = (SeekBar) findViewById(R.id.seekBarChargeCustomer);

        seekBarChargeCustomer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sliding past 75% confirms the action; otherwise the slider snaps back
                if (seekBar.getProgress() > 75) {
                    // For example, releasing at 80 jumps to 100 and submits, while releasing at
                    // exactly 75 resets to 0, because the test is strictly greater than 75.
                    seekBar.setProgress(100);
                    if (Utility.isNetworkAvailable(ReachedStoreShipping.this)) {
                        updateOrderStatus();
                    } else {
                        // Without a network the slider resets, so the driver can slide again once
                        // connected.
                        seekBar.setProgress(0);
                        myAlertDialogs.adNotificationAlert(ReachedStoreShipping.this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
        });

    }

    private void updateOrderStatus() {
        // Sends status "11" for the order's user. This screen passes an empty string to
        // updateOrderStatusApi, where SignatureActivity passes the signature URL.
        UpdateOrderStatus endWork = new UpdateOrderStatus(this, "11",
                orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                // The driver moves on only after the update succeeds. The order, with any approval
                // flag set by the receiver, goes under the same key, and finish() removes this
                // screen.
                Intent reachedStore = new Intent(ReachedStoreShipping.this, OrderPickedActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("appointmentDetails", orderdata);
                reachedStore.putExtras(b);
                startActivity(reachedStore);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                finish();
            }
        });
        endWork.updateOrderStatusApi("");

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so each registration is matched by exactly one
        // unregister and events reach the screen only while it is resumed.
        if (receiver != null)
            Utility.registerAppReceiver(this, receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null)
            unregisterReceiver(receiver);
    }
}
