/*
 * Shows an incoming delivery job offer over the lock screen and lets the driver accept or reject
 * it. The screen has a map centred on the driver's stored position, the order details, a countdown
 * and a looping alert sound. onCreate marks the session as on a job, reads the NewBookingData
 * passed under the "new" extra, and through initView and setBookingDetails either starts the
 * countdown or finishes at once when the offer is too old. The sound pool, its stream id and the
 * timer are shared fields that every exit path stops and clears. Accepting, rejecting and the
 * countdown's end all close through closeTimerAndActivity, which restarts MainActivity as a fresh
 * task.
 */
package com.soltaren.driver.home;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.NewBookingData;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

public class NewJobAlertActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "NewJobAlertActivity";

    SessionManager sessionManager;
    /**
     * First holds the milliseconds elapsed since the booking was received (set in
     * setBookingDetails), then each countdown tick overwrites it with the milliseconds left.
     */
    private long remainingTime = 0;

    LayoutInflater inflater;
    /**
     * Created in startTimeNewBooking, then cancelled and set to null in closeTimerAndActivity.
     */
    private CountDownTimer countDownTimer;
    private TextView tvRemainTime;
    private ProgressBar pBarCircularTimer;
    TextView tvStoreName, tvPickupAddress, tvDeliveryAddress, tvOrderId, tvDeliverFee;

    private BroadcastReceiver receiver;
    private IntentFilter filter;
    NewBookingData newBookingData;
    Ringtone ringtone;
    /**
     * Null until initSoundPool runs; each stop path releases it and sets it back to null, so the
     * later null checks skip it.
     */
    private SoundPool soundPool;
    /**
     * Only assigned on API 21 and up; onDestroy re-enables the keyguard through it.
     */
    private KeyguardManager.KeyguardLock kgl;
    private int soundID;
    /**
     * Holds its default 0 until the sample finishes loading and play returns a real stream id.
     */
    private int soundStreamID;
    /**
     * volume is the music stream's current level over its maximum, in the range 0 to 1; for
     * example, level 9 of 15 gives 0.6 for both channels.
     */
    float actVolume, maxVolume, volume;
    AudioManager audioManager;

    NotificationManager notificationManager;
    private GoogleMap googleMap;

    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_job_alert);
        // A transparent window background lets whatever lies behind the layout show through around
        // it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Taps outside the window do not close it; with onBackPressed empty, the offer ends only
        // through a button, the countdown or the expiry broadcast.
        setFinishOnTouchOutside(false);

        // On API 21 and up, the keyguard is disabled if it is showing, and window flags let the
        // alert appear over the lock screen and switch the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
            kgl = kgm.newKeyguardLock("UNLOCK");
            if (isKeyguardUp) {
                kgl.disableKeyguard();
            }
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        sessionManager = new SessionManager(this);
        // Both session flags are set as soon as the alert opens, before the driver has answered or
        // the offer has been checked for age.
        sessionManager.setIsNewBooking(false);
        sessionManager.setIsDriverOnJob(true);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default notification sound is played once, in initDataToUpdateOrderStatus, when the
        // driver answers.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // getExtras() returns null for an intent without extras, so the launching intent must
        // carry a serialized NewBookingData under "new".
        newBookingData = (NewBookingData) getIntent().getExtras().getSerializable("new");

        SupportMapFragment sMapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, once the map is available.
        sMapFrag.getMapAsync(this);

        // The receiver is registered in onResume and unregistered in onPause, so expiry broadcasts
        // are handled only while this screen is in the foreground.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.orderexpire");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // When the extra is absent, action defaults to 0, which matches no case.
                int action = intent.getIntExtra("action", 0);

                // 24: the offered order has expired
                if (24 == action) {

                    final String payload = getString(R.string.orderExpired);
                    MyAlertDialogs.adSimpleMsgFinish(NewJobAlertActivity.this, payload);
                    if (soundPool != null)
                        soundPool.stop(soundStreamID);
                    if (soundPool != null) soundPool.release();
                    soundPool = null;
                }
            }
        };
        // Must run after newBookingData is read, because setBookingDetails reads it.
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Clears the map. Only when location permission is held does it move the camera to the
     * session's stored driver coordinates at zoom 16 and mark them with the yellow car icon.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        if (googleMap != null) {

            this.googleMap.clear();
        }

        // Either fine or coarse permission is enough; with neither, the map keeps its default
        // camera and shows no marker.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));

        }

    }

    private void initView() {

        tvOrderId = (TextView) findViewById(R.id.tvBookingId);
        tvStoreName = (TextView) findViewById(R.id.tvStoreName);
        tvPickupAddress = (TextView) findViewById(R.id.tvStoreAdrs);
        tvDeliveryAddress = (TextView) findViewById(R.id.tvDropUpAddress);
        tvDeliverFee = (TextView) findViewById(R.id.tvDeliverFee);
        Button btnReject = (Button) findViewById(R.id.btnReject);
        Button btnAccept = (Button) findViewById(R.id.btnAccept);
        tvRemainTime = (TextView) findViewById(R.id.tvRemainTime);
        pBarCircularTimer = (ProgressBar) findViewById(R.id.pBarCircularTimer);

        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                accept();
            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                reject();
            }
        });

        // May finish the activity straight away if the offer is already too old.
        setBookingDetails();
    }

    private void setBookingDetails() {

        tvOrderId.setText(getString(R.string.bookingID) + " " + newBookingData.getBid());
        tvPickupAddress.setText(newBookingData.getStoreAddress());
        tvDeliveryAddress.setText(newBookingData.getAddress());
        tvDeliverFee.setText(getString(R.string.currency) + " " + newBookingData.getTotalAmount());

        // The store name row is hidden when the name is null or empty.
        if ((newBookingData.getStoreName() != null)&&!newBookingData.getStoreName().equals("")) {
            tvStoreName.setText(newBookingData.getStoreName());
        } else {
            tvStoreName.setVisibility(View.GONE);
        }

        // For example, a booking received 12,000 ms ago gives 12000 here, and the countdown then
        // starts at 30000 − 12000 = 18000 ms.
        remainingTime = System.currentTimeMillis() - sessionManager.getRcvdSysMiliSec();

        // the driver has 30 seconds from receipt to answer the request
        if (((sessionManager.getRcvdSysMiliSec() != 0) && (remainingTime <= 30000L))) {

            startTimeNewBooking(30000L - remainingTime);
        } else {

            Toast.makeText(getApplicationContext(), getString(R.string.requestExiper), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Starts the looping sound if no pool exists yet, then runs a timer for timeScheduled
     * milliseconds that ticks once a second.
     */
    private void startTimeNewBooking(long timeScheduled) {

        if (soundPool == null)
            initSoundPool();

        countDownTimer = new CountDownTimer(timeScheduled, 1000L) {

            public void onTick(long millisUntilFinished) {

                // Integer division rounds down: 17,600 ms left shows as 17.
                long secondsLeft = (millisUntilFinished / 1000);

                int barVal = (int) secondsLeft;
                pBarCircularTimer.setProgress(barVal);
                tvRemainTime.setText(String.valueOf(secondsLeft));
                remainingTime = millisUntilFinished;

                // The colour alternates every second, light red on even seconds and dark blue on
                // odd ones, so the number flashes.
                if (secondsLeft % 2 == 0) {
                    tvRemainTime.setTextColor(ContextCompat.getColor(NewJobAlertActivity.this, R.color.ligh_red));
                } else {
                    tvRemainTime.setTextColor(ContextCompat.getColor(NewJobAlertActivity.this, R.color.dark_blue));
                }
            }

            @Override
            public void onFinish() {

                // Timing out sends no status update; it only closes the alert and returns to
                // MainActivity.
                closeTimerAndActivity();
            }

        }.start();
    }

    /**
     * Stops the sound, records the acceptance time in GMT and sends status "7".
     */
    private void accept() {

        if (soundPool != null)
            soundPool.stop(soundStreamID);
        if (soundPool != null) soundPool.release();
        soundPool = null;

        sessionManager.setJobAcceptedTime(Utility.getCurrentGmtTime());
        String orderStatus = "7"; //order accepted
        initDataToUpdateOrderStatus(orderStatus);
    }

    /**
     * Clears the stored last booking id, then sends status "8".
     */
    private void reject() {

        if (soundPool != null)
            soundPool.stop(soundStreamID);
        if (soundPool != null) soundPool.release();
        soundPool = null;

        sessionManager.setLastBookingId("");
        final String orderStatus = "8"; // order rejected
        initDataToUpdateOrderStatus(orderStatus);
    }

    /**
     * Shared by accept and reject. It plays the ringtone, clears the receipt time, stores the
     * order id, and calls the status API; this method closes the screen only through the success
     * notifier.
     */
    public void initDataToUpdateOrderStatus(String orderStatus) {

        ringtone.play();
        sessionManager.setRcvdSysMiliSec(0);
        sessionManager.setLastBookingIDChannel(newBookingData.getOrderid());
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(NewJobAlertActivity.this, orderStatus, newBookingData.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {

                closeTimerAndActivity();
            }
        });
        updateOrderStatus.updateOrderStatusApi("");
    }

    /**
     * Builds a pool of up to 6 streams: on API 21 and up through the builder with sonification
     * attributes, and on older versions with the constructor on the music stream. It then takes
     * the volume from the music stream and loads the alert sample.
     */
    private void initSoundPool() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(6);
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundID = soundPool.load(this, R.raw.taxina, 1);

        // load works asynchronously, so playback starts in this listener rather than right after
        // load.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                // loop the alert sound until it is stopped
                soundStreamID = soundPool.play(soundID, volume, volume, 1, -1, 1f);
            }
        });
    }

    /**
     * Cancels the timer, stops and releases the sound, finishes, and opens MainActivity.
     */
    private void closeTimerAndActivity() {

        if (countDownTimer != null) {

            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (soundPool != null) {

            soundPool.stop(soundStreamID);
            soundPool.release();
        }
        soundPool = null;

        finish();

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task makes MainActivity the root of a new task, so going back cannot return
        // to this alert.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every notification this app has posted is removed whenever the alert comes to the front.
        notificationManager.cancelAll();

        if (receiver != null)
            Utility.registerAppReceiver(this, receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back presses are ignored on purpose, so the driver must answer or wait.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases any pool still held when the activity is destroyed without going through one of
        // the other stop paths.
        if (soundPool != null)
            soundPool.stop(soundStreamID);
        if (soundPool != null) soundPool.release();
        soundPool = null;
        // the keyguard this alert turned off is turned on again
        if (kgl != null) kgl.reenableKeyguard();

    }
}
