/*
 * Runs one PubNub client, configured from keys and the driver's email held in the session.
 * subscribe listens on the channel named by the driver id, and each message is read as
 * NewBookingData and dispatched on its action code. Code 21 stores a new booking and opens
 * MainActivity or passes it to the registered notifier; 23, 25 and 26 broadcast order events; 27
 * broadcasts a chat. The publish methods send maps built from session values asynchronously to
 * channels named in the session. Static fields and session flags carry the shared state, and
 * stopPubnub clears it so the next getInstance starts afresh.
 */
package com.soltaren.driver.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.home.ChatActivity;
import com.soltaren.driver.home.HomeFragment;
import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.pojo.Chat;
import com.soltaren.driver.pojo.NewBookingData;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;
import java.util.HashMap;

public class MyPubnub {
    private static MyPubnub myPubnub;
    /**
     * Application context, set on the first getInstance after the constructor has run; used for
     * notifications, broadcasts and activity starts from the callbacks.
     */
    private static Context appContext;
    private static final String TAG = "MyPubnubMessage";
    /**
     * Static and shared with the callback and publish methods; stopPubnub sets both this and the
     * client back to null.
     */
    private static PNConfiguration pnConfiguration;
    private static PubNub pubnub;
    private SessionManager sessionMgr;
    /**
     * When null, a new booking that arrives while the home fragment is open is stored in the
     * session but not delivered anywhere else.
     */
    private HomeFragment.NewOrderNotifier newOrderNotifier;

    /**
     * Builds the instance only on the first call; later calls ignore their context argument until
     * stopPubnub clears the singleton.
     */
    public static MyPubnub getInstance(Context context) {
        if (myPubnub == null) {
            myPubnub = new MyPubnub(context);
            appContext = context.getApplicationContext();
        }
        return myPubnub;
    }

    private MyPubnub(Context context) {
        sessionMgr = new SessionManager(context);
        // A new client has no subscription yet, whatever the session kept from an earlier one.
        sessionMgr.setIsPubnubSubscribed(false);
        initPubNub();

    }

    /**
     * The client reads the configuration only when it is created, so a fresh configuration takes
     * effect only if pubnub is null here, as on first construction or after stopPubnub.
     */
    public void initPubNub() {
        pnConfiguration = getPubnubConfiguration();
        pubnub = getPubnubInstance();
    }

    // Fetching configuration parameters
    private PNConfiguration getPubnubConfiguration() {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setPublishKey(sessionMgr.getPubnubPublishKey());
        pnConfiguration.setSubscribeKey(sessionMgr.getPubnubSubscribeKey());
        // The driver's email is the uuid, which is the identity presence events report for this
        // client.
        pnConfiguration.setUuid(sessionMgr.getDriverEmailId());
        pnConfiguration.setOrigin(ServiceUrls.PUBNUB_ORIGIN.replaceFirst("^https?://", ""));
        pnConfiguration.setSecure(ServiceUrls.PUBNUB_ORIGIN.startsWith("https"));
        // Presence timeout of 30 seconds with a heartbeat every 14 seconds, so about two
        // heartbeats fit in one timeout window.
        pnConfiguration.setPresenceTimeoutWithCustomInterval(30, 14);
        return pnConfiguration;
    }

    // Getting the pubnub instance either from cache or create a new one
    public synchronized PubNub getPubnubInstance() {
        // Creates a client only if none exists, building the configuration first if it was
        // cleared; synchronized so concurrent callers share one client.
        if (pubnub == null) {
            if (pnConfiguration == null) {
                pnConfiguration = getPubnubConfiguration();
            }
            pubnub = new PubNub(pnConfiguration);
        }
        return pubnub;
    }

    public void setNewOrderNotifier(HomeFragment.NewOrderNotifier newOrderNotifier) {
        this.newOrderNotifier = newOrderNotifier;
    }

    public void subscribe() {
        // The subscribed flag guards against adding the listener twice; a new client clears it.
        if (!sessionMgr.getIsPubnubSubscribed()) {
            // The flag is set before subscribing, so if subscribe or addListener throws it stays
            // true and later calls skip this block until unsubscribePubnub or a new instance
            // clears it.
            sessionMgr.setIsPubnubSubscribed(true);
            try {
                // Presence is on, so join, leave and timeout events for the driver-id channel
                // reach presence() below.
                pubnub.subscribe()
                        .withPresence()
                        .channels(Arrays.asList(sessionMgr.getDriverId())) // subscribe to channels
                        .execute();
                pubnub.addListener(subscribeCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resubscribes to the driver-id channel without touching the subscribed flag or the listener;
     * unsubscribeDriverChannel likewise leaves both as they are, so the listener already added
     * resumes getting messages.
     */
    public void subscribeDriverChannel() {
        if (pubnub != null) {
            try {
                pubnub.subscribe()
                        .withPresence()
                        .channels(Arrays.asList(sessionMgr.getDriverId())) // subscribe to channels
                        .execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unsubscribeDriverChannel() {
        if (pubnub != null)
            pubnub.unsubscribe().channels(Arrays.asList(sessionMgr.getDriverId())).execute();
    }

    /**
     * One shared instance, so unsubscribePubnub can remove the same listener that subscribe added.
     */
    SubscribeCallback subscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            Gson gson = new Gson();
            // The message is turned back into JSON text and mapped to NewBookingData; its field a
            // carries the action code that every branch below tests.
            NewBookingData newBookingData = gson.fromJson(String.valueOf(message.getMessage()),
                    NewBookingData.class);
            Log.d("notificationValue", "Mypubnub  : " + message.getMessage());
            try {
                // new booking request
                if (21 == newBookingData.getA()) {
                    Log.d(TAG, "message: 1");
                    // Handles the booking only if its bid differs from the last stored one or none
                    // is stored. A repeat of the same bid is ignored until the last id is cleared,
                    // which sendNotification schedules 35 seconds after a new-booking
                    // notification.
                    if (!newBookingData.getBid().equals(sessionMgr.getLastBookingId()) || "".equals(sessionMgr.getLastBookingId())) {
                        Log.d(TAG, "message: 2");
                        // The booking is written to the session before any screen is started, so
                        // its data, receive time and order channel are in place when MainActivity
                        // runs.
                        sessionMgr.setLastBookingId(newBookingData.getBid());
                        sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                        sessionMgr.setNewBookingData(newBookingData);
                        sessionMgr.setOrderIdChannel(newBookingData.getOrderid());
                        // In the background the app posts a notification and starts MainActivity;
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the
                        // application context.
                        if (Utility.isApplicationSentToBackground(appContext)) {
                            sessionMgr.setIsNewBooking(true);
                            sendNotification(1, "");
                            Intent i = new Intent(appContext, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            appContext.startActivity(i);
                        } else {
                            // In the foreground but away from the home fragment, the same
                            // notify-and-open path runs.
                            if (sessionMgr.getIsHomeFragIsOpend() == false) {
                                sessionMgr.setIsNewBooking(true);
                                Intent i = new Intent(appContext, MainActivity.class);
                                sendNotification(1, "");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                appContext.startActivity(i);
                            } else if (sessionMgr.getIsHomeFragIsOpend() == true) {
                                if (newOrderNotifier != null) {

                                    newOrderNotifier.onNewOrderReceived(newBookingData);

                                }                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.i("HomeFrag", "PubNub subscribe Exception " + e);
            }
            // cancelled by customer
            if (23 == newBookingData.getA()) {

                // Actions 23, 25 and 26 act only while this static flag is true and clear it
                // first, so one such event is handled until other code sets the flag again. These
                // checks sit outside the try and run for every message.
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    // Receivers of this action tell the events apart by the action extra: 23
                    // cancel, 25 unassigned, 26 approved.
                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 23);
                    appContext.sendBroadcast(intent);
                    sendNotification(2, "");
                }

            }

            // order unassigned
            if (25 == newBookingData.getA()) {

                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 25);
                    appContext.sendBroadcast(intent);
                    sendNotification(3, "");
                }

            }
            // approved by customer
            if (26 == newBookingData.getA() ) {

                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;

                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 26);
                    appContext.sendBroadcast(intent);
                    // Unlike 23 and 25, approval notifies only when the app is in the background.
                    if (Utility.isApplicationSentToBackground(appContext)) {
                        sendNotification(4, "");
                    }
                }

            }

            // chat message
            if (27 == newBookingData.getA()) {
                // Chats are skipped when the FCM flag is set. Otherwise the PubNub flag is raised,
                // the same payload is read as Chat, and the broadcast is limited to this package;
                // the text is shown as a notification only in the background.
                if (!VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM) {
                    VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = true;

                    Chat chat = gson.fromJson(String.valueOf(message.getMessage()), Chat.class);
                    Intent intent = new Intent();
                    intent.setAction("com.jaiecom.ideliver_driver.message");
                    intent.putExtra("action", 27);
                    intent.putExtra("chat", chat);
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                    if (Utility.isApplicationSentToBackground(appContext))
                        sendNotification(5, chat.getMsg());
                }

            }


        }

        // This event happens when presence has detected
        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            Log.d("PUBNUBTIMEOUT", "presence " + presence.getEvent());
            // On a presence timeout the client reconnects, but only when the network is available.
            if (presence.getEvent().equals("timeout")) {

                if (Utility.isNetworkAvailable(appContext)) {
                    pubnub.reconnect();
                    Log.d("PUBNUBTIMEOUT", "Network Available: ");
                }
                Log.d("PUBNUBTIMEOUT", "Network NotAvailable:");

            }
        }
    };


    /**
     * The type selects the text and target: 1 new booking with a custom sound, 2 customer cancel,
     * 3 unassigned, 4 approved, anything else chat using tickerMsg.
     */
    private void sendNotification(int type, String tickerMsg) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = appContext.getString(R.string.app_name);
        String ticker = null;
        String msg = null;
        Uri uri = null;

        Intent notificationIntent = null;
        if (type == 1) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.newBookingCame);
            msg = appContext.getString(R.string.newBookingMsg);
            // An android.resource URI pointing at the bundled raw alert, so new bookings play
            // their own sound while other types use the default notification sound.
            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + appContext.getPackageName() + "/" + R.raw.neworderalert);
        } else if (type == 2) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.customerCancelMsg);
            msg = appContext.getString(R.string.customerCancelMsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        } else if (type == 3) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.orderunassign);
            msg = appContext.getString(R.string.orderunassignmsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        }else if (type == 4) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.orderApproved);
            msg = appContext.getString(R.string.approvedByCustomer);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        } else {
            notificationIntent = new Intent(appContext, ChatActivity.class);
            ticker = tickerMsg;
            msg = tickerMsg;
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes a new notification for the same target
        // activity update the earlier pending intent; FLAG_ONE_SHOT lets it fire once.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingintent = PendingIntent.getActivity(
                appContext, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon) // notification icon
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000})
                .setSound(uri)
                .setContentTitle(title).setContentText(msg).setPriority(Notification.PRIORITY_MAX);
        Notification notification = notificationBuilder.build();

        // Id 0 is used for every type, so each notification replaces the previous one in the tray.
        notificationManager.notify(0, notification);
        // reset the new booking state after a delay, for a booking's notification only
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // handleMessage runs on the main looper, so this Handler also binds to the main
                // thread and the reset runs there 35000 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing both lets the same booking id pass the duplicate check in
                        // message() again.
                        sessionMgr.setIsNewBooking(false);
                        sessionMgr.setLastBookingId("");
                        Log.d(TAG, "run: ");
                    }
                }, 35000L);
            }
        };
        Message messages = mHandler.obtainMessage();
        // Only type 1 sends the message that schedules the reset; other types just notify.
        if (type == 1) mHandler.sendMessage(messages);

    }

    /**
     * Publishes to the server channel with flag 1, against flag 0 for location updates;
     * orderChannel is sent as orderid and the time comes from Utility.getCurrentGmtTime.
     */
    public void publishOrderStatus(String orderChannel, String orderStatus, String userId, String signature) {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("status", orderStatus);
        message.put("driverid", sessionMgr.getDriverId());
        message.put("orderid", orderChannel);
        message.put("datetime", Utility.getCurrentGmtTime());
        message.put("flag", 1);
        message.put("userId",userId);
        message.put("customerSign",signature);
        publishOnPubnub(sessionMgr.getServerChannel(), message);
    }

    public void publishLocation(double latitude, double longitude) {
        // Publishes only while the driver is logged in and on a job; the position sent is the
        // session's stored current latitude and longitude.
        if (sessionMgr.getIsDriverLoggedIn() && sessionMgr.getIsDriverOnJob()) {
            HashMap<String, Object> msg = new HashMap<String, Object>();
            msg.put("a", sessionMgr.getDriverStatusOnBooking());
            msg.put("bid", sessionMgr.getLastBookingIDChannel());
            msg.put("chn", sessionMgr.getDriverChannel());
            msg.put("driverid", sessionMgr.getDriverId());
            msg.put("e_id", sessionMgr.getDriverEmailId());
            msg.put("fname", sessionMgr.getDriverFirstName());
            msg.put("lg", sessionMgr.getDriverCurrentLng());
            msg.put("lt", sessionMgr.getDriverCurrentLat());
            msg.put("phone", sessionMgr.getDriverPhoneNo());
            msg.put("profilePic", sessionMgr.getDriverProfilePicUrl());
            msg.put("flag", 0);
            publishOnPubnub(sessionMgr.getServerChannel(), msg);
        }
    }

    /**
     * Publishes to the order channel stored when a new booking was taken in message(), together
     * with the current bearing. Here e_id carries the driver id, whereas publishLocation sends the
     * email.
     */
    public void publishOrderStatusOnOrderChannel() {

        HashMap<String, Object> orderStatusMap = new HashMap<String, Object>();

        orderStatusMap.put("a", sessionMgr.getDriverStatusOnBooking());
        orderStatusMap.put("e_id", sessionMgr.getDriverId());
        orderStatusMap.put("lg", sessionMgr.getDriverCurrentLng());
        orderStatusMap.put("lt", sessionMgr.getDriverCurrentLat());
        orderStatusMap.put("br", VariableConstants.driverCurrentBearing);
        publishOnPubnub(sessionMgr.getOrderIdChannel(), orderStatusMap);


    }

    private void publishLocOnDriverChannel(double latitude, double longitude) {
        HashMap<String, String> msg = new HashMap<>();
        msg.put("a", "4");
        msg.put("e_id", sessionMgr.getDriverId());
        msg.put("tp", sessionMgr.getVehTypeId());
        msg.put("lt", String.valueOf(latitude));
        msg.put("lg", String.valueOf(longitude));
        msg.put("n", sessionMgr.getDriverFirstName());
        msg.put("bid", sessionMgr.getLastBookingIDChannel());
        msg.put("chn", sessionMgr.getDriverChannel());
        publishOnPubnub(sessionMgr.getDriverChannel(), msg);
    }

    /**
     * Does nothing when no client exists, as after stopPubnub. Publishing is asynchronous and the
     * callback only logs the timetoken on success, so callers learn nothing of a failure.
     */
    public void publishOnPubnub(String channelName, HashMap message) {
        if (pubnub != null) {
            Log.d("MyPubnub", "publishOnPubnub: " + message);
            pubnub.publish()
                    .channel(channelName)
                    .message(message)
                    .async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            // handle publish result, status always present, result if successful
                            // status.isError to see if error happened
                            if (result != null) {
                                Log.i("MyPubnub", "publishOnPubnub timeToken: " + result.getTimetoken());
                            }

                        }
                    });
        }
    }

    /**
     * Builds an action 5 message with the reason, the position as strings and the booking channel
     * fields, and sends it only if getPasChannel returns a channel.
     */
    public void publishOnPubnubAptCanceled(String reason) {
        HashMap<String, String> message = new HashMap<String, String>();
        message.put("a", "5");
        message.put("e_id", sessionMgr.getDriverId());
        message.put("lt", String.valueOf(sessionMgr.getDriverCurrentLat()));
        message.put("lg", String.valueOf(sessionMgr.getDriverCurrentLng()));
        message.put("r", reason);
        message.put("bid", sessionMgr.getLastBookingIDChannel());
        message.put("chn", sessionMgr.getDriverChannel());
        if (sessionMgr.getPasChannel() != null) {
            publishOnPubnub(sessionMgr.getPasChannel(), message);
        }
    }

    public void unsubscribePubnub() {
        Log.i("MyPubnubTest MyPubnub", "unsubscribePubnub() " + sessionMgr.getIsPubnubSubscribed());
        if (sessionMgr.getIsPubnubSubscribed() == true) {
            try {
                // The listener is removed before unsubscribing, so no further messages reach the
                // callback while leaving; the flag is cleared only after both succeed.
                pubnub.removeListener(subscribeCallback);
                // This unsubscribes the driver id channel used by subscribe.
                pubnub.unsubscribe()
                        .channels(Arrays.asList(sessionMgr.getDriverId()))
                        .execute();
                sessionMgr.setIsPubnubSubscribed(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: unsubscribe while the client still exists, destroy it, then clear the
     * statics. With myPubnub null, the next getInstance builds a new object whose constructor
     * resets the flag and rebuilds the configuration.
     */
    public void stopPubnub() {
        unsubscribePubnub();
        pubnub.destroy();
        pnConfiguration = null;
        pubnub = null;
        myPubnub = null;
    }


}
