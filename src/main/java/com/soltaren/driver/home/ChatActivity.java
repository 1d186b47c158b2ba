/*
 * Runs the driver's chat screen for the current order. On each resume it registers a broadcast
 * receiver and reloads the full chat history from the server, replacing the list shown in the
 * RecyclerView. Incoming messages arrive as broadcasts and are appended to the same list. Messages
 * the driver types are published through MyPubnub and appended locally without waiting for the
 * server. The chats list is the one shared state: the receiver, the history callback and
 * sendMessage all change it and then notify the adapter. The driver channel subscription opened in
 * onCreate is closed in onDestroy.
 */
package com.soltaren.driver.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.adapters.ChatRVA;
import com.soltaren.driver.pojo.Chat;
import com.soltaren.driver.pojo.ChatPojo;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ChatActivity";
    MyPubnub myPubnub;
    SessionManager sessionManager;
    private EditText etMsg;
    private ImageView ivSend;
    private RelativeLayout rlChat;
    private RecyclerView rvChatMsg;
    /**
     * Backing list handed to ChatRVA by reference, so every add or clear here must be followed by
     * notifyDataSetChanged for the screen to update.
     */
    private ArrayList<Chat> chats;
    private ChatRVA chatRVA;

    /**
     * Created in onCreate but registered only between onResume and onPause, so broadcasts sent
     * while the screen is paused do not reach it.
     */
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    NotificationManager notificationManager;
    /**
     * Sounds played when a message is sent or received; built at the end of onCreate from raw
     * resources.
     */
    Ringtone sent, receive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_off);
        }


        // Both static flags are cleared on entry and again in onDestroy; nothing in this screen
        // reads them.
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB=false;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM=false;

        myPubnub = MyPubnub.getInstance(ChatActivity.this);
        sessionManager = new SessionManager(this);
        chats = new ArrayList<>();
        chatRVA = new ChatRVA(chats);


        rvChatMsg = (RecyclerView) findViewById(R.id.rvChatMsg);
        ivSend = (ImageView) findViewById(R.id.ivSend);
        etMsg = (EditText) findViewById(R.id.etMsg);

        rlChat = (RelativeLayout) findViewById(R.id.rlChat);


        ivSend.setOnClickListener(this);
        etMsg.setOnClickListener(this);
        rlChat.setOnClickListener(this);


        rvChatMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch of the list; returning false leaves the event
                // unconsumed, so the list still scrolls.
                Utility.hideSoftKeyboard(ChatActivity.this);
                return false;
            }
        });

        rvChatMsg.setLayoutManager(new LinearLayoutManager(ChatActivity.this));
        rvChatMsg.setAdapter(chatRVA);

        // Register for the particular broadcast based on ACTION string
        filter = new IntentFilter();
        // Only these two actions reach the receiver; the handler tells messages apart by the
        // integer "action" extra, not by the action string.
        filter.addAction("com.jaiecom.ideliver_driver.message");
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");

        // Create a new Broadcast receiver object
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra defaults to 0, which matches neither branch, so such broadcasts
                // are ignored.
                int action = intent.getIntExtra("action", 0);
                // new chat message received
                if (27 == action) {
                    // Expects a serializable Chat under "chat"; it is appended after the loaded
                    // history, and the next onResume rebuilds the whole list from the server
                    // anyway.
                    receive.play();
                    Chat chatMsgPojo = (Chat) intent.getSerializableExtra("chat");
                    chats.add(chatMsgPojo);
                    chatRVA.notifyDataSetChanged();

                    // Scrolls to the newly appended last item after 200 ms rather than at once.
                    rvChatMsg.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rvChatMsg.scrollToPosition(chats.size() - 1);
                        }
                    }, 200);
                }



                // This action only shows an alert with the approvedByCustomer text; the chat list
                // is untouched.
                if (26 == action) {
                    MyAlertDialogs.adSimpleMsg(ChatActivity.this, getString(R.string.approvedByCustomer));

                }


            }
        };

        myPubnub.subscribeDriverChannel();




        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted as soon as the chat screen is created.
        notificationManager.cancelAll();




        Uri sendSound = Uri.parse("android.resource://" + 
                getPackageName() + "/" + 
                R.raw.sent);

        Uri recvSound = Uri.parse("android.resource://" +
                getPackageName() + "/" + 
                R.raw.receive);

        sent = RingtoneManager.getRingtone(getApplicationContext(), sendSound);
        receive = RingtoneManager.getRingtone(getApplicationContext(), recvSound);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (receiver != null) {
            // Registered here and unregistered in onPause, so the pair stays balanced across every
            // pause and resume cycle.
            Utility.registerAppReceiver(this, receiver, filter);
        }
        // History is fetched on every resume, not only on first creation, so messages missed while
        // paused appear on return.
        getChatHistory();
    }



    /**
     * Requests the history for the order id stored in the session, appended to CHAT_HISTORY as a
     * path segment and sent with the session token; without network it shows an alert and makes no
     * request.
     */
    private void getChatHistory() {


        if (Utility.isNetworkAvailable(this)) {
            // The progress dialog is dismissed in both callbacks, so either outcome closes it.
            MyProgressDialog.showProgressDialog(ChatActivity.this, getString(R.string.loginmessage));

            JSONObject jsonObject = new JSONObject();

            try {
                Log.d(TAG, "ChatReques: " + jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }


            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.CHAT_HISTORY + "/" +
                            sessionManager.getOrderIdChannel(), sessionManager.getSessionToken(), OkHttp3Connection.Request_type.URl,
                    jsonObject,

                    new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "onSucess: chatResponse " + result);
                            MyProgressDialog.dismissProgressDialog();
                            historyResponse(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog("mura", "onFailure chatResponse" + error);
                        }
                    });


        } else MyAlertDialogs.adNotificationAlert(this,
                getResources().getString(R.string.oops)
                , getResources().getString(R.string.noNetwork), false);


    }


    /**
     * Only an errFlag of 0 replaces the list, so a non-zero errFlag leaves the current messages as
     * they were; a null or empty result is ignored without any message.
     */
    private void historyResponse(String result) {
        if (result != null && !"".equals(result)) {
            try {
                JSONObject object = new JSONObject(result);


                int errorFlag = object.getInt("errFlag");


                if (errorFlag == 0) {


                    Gson gson = new Gson();


                    ChatPojo chatPojo = gson.fromJson(result, ChatPojo.class);

                    // Clear then addAll keeps the same list instance the adapter holds; assigning
                    // a new list to chats would leave the adapter showing the old one.
                    chats.clear();
                    chats.addAll(chatPojo.getChatData().getChat());
                    chatRVA.notifyDataSetChanged();


                }
            } catch (Exception e) {
                // Malformed JSON, a missing errFlag or a Gson mapping failure all land here and
                // only show a generic error toast.
                Utility.showToastForError(this);
                Log.d(TAG, "historyResponse: " + e);
            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rlChat:
                Log.d(TAG, "onClick: called");
                Utility.hideSoftKeyboard(ChatActivity.this);
                break;

            case R.id.etMsg:
                // Tapping the input box scrolls to the last message after 200 ms.
                rvChatMsg.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rvChatMsg.scrollToPosition(chats.size() - 1);
                    }
                }, 200);
                break;

            case R.id.ivSend:

                // Only an exactly empty field is refused; a message of spaces is sent as it
                // stands.
                if (!etMsg.getText().toString().equals("")) {
                    sendMessage(etMsg.getText().toString());
                    // The field is cleared after the text has been passed to sendMessage, which
                    // holds its own String.
                    etMsg.setText("");
                } else {
                    Toast.makeText(this, getString(R.string.plsEntermsg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Plays the sent sound, publishes the message to the session's chat channel and shows it at
     * once, without waiting for any reply.
     */
    private void sendMessage(String msg) {
        Log.d(TAG, "sendMessage msg: " + msg);


        sent.play();

        HashMap<String, Object> hashMap = new HashMap<>();

        // Example: typing "hi" yields bid = the order id channel, msg = "hi", msgType = 1, email =
        // the driver's email and uType = 2.
        hashMap.put("bid", sessionManager.getOrderIdChannel());
        hashMap.put("msg", msg);
        hashMap.put("msgType", 1);

        hashMap.put("email", sessionManager.getDriverEmailId());
        hashMap.put("uType", 2);


        Log.d(TAG, "sendMessage hashMap: " + hashMap.toString());


        myPubnub.publishOnPubnub(sessionManager.getChatChannel(), hashMap);

        Gson gson = new Gson();
        String json = gson.toJson(hashMap);

        Log.d(TAG, "sendMessage json: " + json);


        // Round-trips the map through Gson so the local copy is a Chat built from the same keys
        // that were published; keys Chat has no field for are dropped by Gson.
        Chat chatMsgPojo = gson.fromJson(json, Chat.class);
        chats.add(chatMsgPojo);
        chatRVA.notifyDataSetChanged();

        rvChatMsg.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvChatMsg.scrollToPosition(chats.size() - 1);
            }
        }, 200);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (receiver != null) {
            // Paired with Utility.registerAppReceiver in onResume.
            unregisterReceiver(receiver);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is routed through onBackPressed so it gets the same exit
            // transition as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the subscription made in onCreate and resets the flags cleared there.
        myPubnub.unsubscribeDriverChannel();
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB=false;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM=false;
    }
}
