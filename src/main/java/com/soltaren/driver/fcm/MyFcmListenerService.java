/*
 * Handles incoming Firebase data messages by turning their key/value data into JSON and parsing it
 * with Gson into a NewBookingData, then branching on the number returned by getA(). Two values log
 * the driver out: they stop MyPubnub, clear the SessionManager prefs, restart at SplashActivity
 * and show a toast. One value broadcasts an expiry. All other values are handled only when the
 * message is at most 30 seconds old. Depending on the value, the code stores booking state and
 * opens MainActivity, passes the booking to a registered HomeFragment.NewOrderNotifier, sends app
 * broadcasts, or posts a notification through sendNotification. Shared state lives in
 * SessionManager and in static flags on VariableConstants.
 */
package com.soltaren.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.home.ChatActivity;
import com.soltaren.driver.home.HomeFragment;
import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.pojo.Chat;
import com.soltaren.driver.pojo.NewBookingData;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * A new SessionManager is made for each message in onMessageReceived, and the delayed reset in
     * sendNotification also uses it, so it must be assigned before sendNotification is called.
     */
    private SessionManager sessionMgr;

    private String message;
    private String action;

    /**
     * Holds the data of the most recent message and is overwritten on each call.
     */
    JSONObject object;
    Bundle bundle;

    private static final String TAG = "RECEIVE_MSG";

    /**
     * Static, so a single listener is shared by every instance of this service; it stays null
     * until setNewOrderNotifier is called, and the booking path checks for null before using it.
     */
    static HomeFragment.NewOrderNotifier newOrderNotifier;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "setedTime: " + remoteMessage.getSentTime());
        Log.d(TAG, "receivedTime: " + System.currentTimeMillis());
        // getData() is a map of strings, so every field reaches Gson as a JSON string and is
        // converted to the field types of NewBookingData, or later Chat.
        object = new JSONObject(remoteMessage.getData());
        sessionMgr = new SessionManager(MyFcmListenerService.this);

        Gson gson = new Gson();
        NewBookingData newBookingData = gson.fromJson(object.toString(), NewBookingData.class);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock is released by its timeout, once the message has been handled.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire(10 * 1000L);


        //if msg = 22, the session has expired: log out and go back to the splash screen
        if (22 == newBookingData.getA()) {
            MyPubnub.getInstance(MyFcmListenerService.this).unsubscribePubnub();
            MyPubnub.getInstance(MyFcmListenerService.this).stopPubnub();
            sessionMgr.clearSharedPrefs();

            Intent loginIntent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);


            // The handler is bound to the main looper because toasts need the UI thread. The inner
            // Handler is created inside handleMessage, on that thread, and checks whether the app
            // is in the foreground 1.5 s after SplashActivity was started.
            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sessionExpiredmsg), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1500);
                }
            };

            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }


        // Does the same logout as the block above, but the toast uses the youAreLoggedOutFromAdmin
        // text.
        if (46 == newBookingData.getA()) {

            MyPubnub.getInstance(MyFcmListenerService.this).unsubscribePubnub();
            MyPubnub.getInstance(MyFcmListenerService.this).stopPubnub();
            sessionMgr.clearSharedPrefs();

            Intent loginIntent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);


            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.youAreLoggedOutFromAdmin), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1500);
                }
            };

            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }

        // Runs whatever the message age, and resets the stored received time that a new booking
        // sets.
        if (24 == newBookingData.getA()) {
            Intent intent = new Intent("com.jaiecom.ideliver_driver.orderexpire");
            intent.putExtra("action", 24);
            sendBroadcast(intent);
            sessionMgr.setRcvdSysMiliSec(0);
        }



        // Worked example: a message sent at T and handled at T+31000 gives 31000 > 30000, so it is
        // only logged. An age of exactly 30000 is still handled.
        if (30 * 1000 < System.currentTimeMillis() - remoteMessage.getSentTime()) {
            Log.d(TAG, "greater than 30 seconds: " + (System.currentTimeMillis() - remoteMessage.getSentTime()));
        } else {
            Log.d(TAG, "lesss than 30 seconds: " + (System.currentTimeMillis() - remoteMessage.getSentTime()));
            Log.d(TAG, "onMessageReceived: " + object);

            try {
                if (21 == newBookingData.getA()) {
                    Log.d(TAG, "message: 1");
                    // Drops a repeat of the last stored booking id. The empty-string check lets
                    // any id through once the 35-second reset in sendNotification has cleared the
                    // stored id. If getBid() is null, this throws, the catch below logs it, and
                    // the later checks still run.
                    if (newBookingData.getBid().equals(sessionMgr.getLastBookingId()) && !"".equals(sessionMgr.getLastBookingId()))
                        return;

                    Log.d(TAG, "message: 2");

                    // The booking is stored before MainActivity is started, so the session already
                    // holds it when the activity opens.
                    sessionMgr.setLastBookingId(newBookingData.getBid());
                    sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                    sessionMgr.setNewBookingData(newBookingData);
                    sessionMgr.setOrderIdChannel(newBookingData.getOrderid());


                    // There are three paths. If the app is in the background, or in the foreground
                    // but not on the home screen, the code notifies, sets the new-booking flag and
                    // restarts MainActivity in a cleared task. If the home screen is open, the
                    // booking goes only to newOrderNotifier, with no notification and no flag.
                    if (Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                        sendNotification(1, "");
                        sessionMgr.setIsNewBooking(true);
                        Intent i = new Intent(MyFcmListenerService.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        if (!sessionMgr.getIsHomeFragIsOpend()) {
                            sendNotification(1, "");
                            Intent i = new Intent(MyFcmListenerService.this, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            sessionMgr.setIsNewBooking(true);
                            startActivity(i);
                        } else {
                            if (sessionMgr.getIsHomeFragIsOpend()) {
                                if (newOrderNotifier != null) {
                                    Log.d(TAG, "onMessageReceived: " + object);
                                    newOrderNotifier.onNewOrderReceived(newBookingData);
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Only the booking branch is inside this try, so a failure there does not stop the
                // cancel and chat checks below.
                Log.i("HomeFrag", "PubNub subscribe Exception " + e);
            }

            if (23 == newBookingData.getA()) {
                // The cancel-style branches act only while this static flag is true, and set it
                // back to false. A repeat push for that value does nothing until other code sets
                // the flag to true again.
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 23);
                    sendBroadcast(intent);
                    sendNotification(2, "");
                }
            }

            if (25 == newBookingData.getA()) {

                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {

                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 25);
                    sendBroadcast(intent);
                    sendNotification(3, "");

                }
            }

            if (26 == newBookingData.getA()) {

                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {

                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 26);
                    sendBroadcast(intent);
                    // Here the notification is posted only when the app is in the background,
                    // whereas the two branches above always post one.
                    if (Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                        sendNotification(4, "");
                    }

                }
            }


            if (27 == newBookingData.getA()) {
                // Runs only while the static received-from-PubNub flag is false, and sets the
                // matching FCM flag to true.
                if (!VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB) {
                    VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = true;
                    Chat chat = gson.fromJson(object.toString(), Chat.class);
                    Intent intent = new Intent();
                    intent.setAction("com.jaiecom.ideliver_driver.message");
                    intent.putExtra("action", 27);
                    intent.putExtra("chat", chat);
                    // setPackage limits this broadcast to receivers in this app; the other
                    // broadcasts here are sent without a package.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    if (Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                        sendNotification(5, chat.getMsg());

                    }

                }
            }
        }
    }

    /**
     * Builds and posts a single notification. type 1 is a new booking with a bundled sound, 2 is a
     * customer cancel, 3 is an unassignment and 4 is an approval, all opening MainActivity. Any
     * other type opens ChatActivity and uses tickerMsg as its text. tickerMsg is read only on that
     * last path.
     */
    private void sendNotification(int type, String tickerMsg) {

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = "";
        CharSequence tickerText = "";
        Intent notificationIntent;
        Uri notificationSoundUri;

        if (type == 1) {

            notificationIntent = new Intent(MyFcmListenerService.this, MainActivity.class);
            tickerText = getString(R.string.newBookingCame);
            contentText = getString(R.string.newBookingMsg);
            // Builds an android.resource URI that points to a raw resource in this app's own
            // package, used as the sound for new bookings only.
            notificationSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.di_http_alert);

        } else if (type == 2) {
            notificationIntent = new Intent(MyFcmListenerService.this, MainActivity.class);
            tickerText = getString(R.string.customerCancelMsg);
            contentText = getString(R.string.customerCancelMsg);
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        } else if (type == 3) {
            notificationIntent = new Intent(MyFcmListenerService.this, MainActivity.class);

            tickerText = getString(R.string.orderunassign);
            contentText = getString(R.string.orderunassignmsg);
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 4) {
            notificationIntent = new Intent(MyFcmListenerService.this, MainActivity.class);

            tickerText = getString(R.string.orderApproved);
            contentText = getString(R.string.approvedByCustomer);
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {

            notificationIntent = new Intent(MyFcmListenerService.this, ChatActivity.class);


            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            tickerText = tickerMsg;
            contentText = tickerMsg;
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 is used for every type, and FLAG_UPDATE_CURRENT makes a new notification
        // overwrite the extras of a matching pending intent that already exists.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(notificationSoundUri)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        // Every type uses id 0, so each new notification replaces the one currently shown.
        notificationManager.notify(0, notification);


        // reset the new booking state after 35 seconds, for a booking's notification only
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // After the reset, the stored id is empty again, so the duplicate check in
                        // onMessageReceived will accept the same booking id as new.
                        sessionMgr.setIsNewBooking(false);
                        sessionMgr.setLastBookingId("");
                        Log.d(TAG, "run: ");
                    }
                }, 35000);
            }
        };

        Message messages = mHandler.obtainMessage();
        // The handler is built on every call, but the message is sent only for type 1, so the
        // reset is scheduled only then.
        if (type == 1) mHandler.sendMessage(messages);
    }


    /**
     * Stores the listener in the static field that the booking path calls when the home screen is
     * open.
     */
    public static void setNewOrderNotifier(HomeFragment.NewOrderNotifier notifier) {
        newOrderNotifier = notifier;
    }


}
