/*
 * Tests the order chat. It covers the history loaded on opening, sending a typed message,
 * receiving one from the customer, refusing an empty message, and ignoring a push copy of a
 * message already shown. openChat publishes one customer message on driver_chat before the app
 * starts, so every test begins with that line on screen and one message on the channel. shown
 * reads the rendered rows back as "> " or "< " strings so they can be compared.
 */
package com.soltaren.driver.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltaren.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends OrderTestBase {

    /**
     * This is the tail of a JSON chat message, closing brace included, that marks it as the
     * customer's, and callers prepend the opening fields up to a trailing comma.
     */
    private static final String FROM_CUSTOMER = "\"msgType\":1,\"email\":\"maja@example.com\",\"uType\":\"1\"}";

    @Test
    public void showsHistorySendsAndReceives() throws Exception {
        ChatActivity chat = openChat();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rvChatMsg);
        ((EditText) chat.findViewById(R.id.etMsg)).setText("On my way");
        chat.findViewById(R.id.ivSend).performClick();
        // Two messages are expected: the one openChat published plus the one just sent.
        waitFor("sent", () -> server.getMessages("driver_chat").size() == 2);
        assertTrue(server.getMessages("driver_chat").get(1).contains("\"msg\":\"On my way\""));
        // The sent text must also reach the server's chat history for this order, not only the
        // channel.
        assertTrue(api("GET", "chatHistory/" + orderId, "", null).contains("On my way"));

        customerSends("{\"a\":27,\"bid\":\"" + orderId + "\",\"msg\":\"Thanks!\"," + FROM_CUSTOMER);
        waitFor("received", () -> shown(list).size() == 3);
        assertEquals(Arrays.asList("< Third floor, please", "> On my way", "< Thanks!"), shown(list));
        // Every broadcast carrying the chat message action must name this app's own package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().allMatch(i -> app.getPackageName().equals(i.getPackage())
                || !"com.jaiecom.ideliver_driver.message".equals(i.getAction())));
    }

    @Test
    public void emptyMessageIsNotSentAndACopyByPushIsNotShown() throws Exception {
        ChatActivity chat = openChat();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rvChatMsg);
        chat.findViewById(R.id.ivSend).performClick();
        assertEquals(chat.getString(R.string.plsEntermsg), ShadowToast.getTextOfLatestToast());

        customerSends("{\"a\":27,\"bid\":\"" + orderId + "\",\"msg\":\"Thanks!\"," + FROM_CUSTOMER);
        // Two rows are expected: the history line and the new customer message.
        waitFor("received", () -> shown(list).size() == 2);
        push(0, "a", "27", "bid", orderId, "msg", "Thanks!", "msgType", "1", "email", "maja@example.com", "uType", "1");
        // The push repeats every field of the message already received, so the list must stay at
        // two rows.
        assertEquals(Arrays.asList("< Third floor, please", "< Thanks!"), shown(list));
        assertEquals(1, server.getMessages("driver_chat").size());    // nothing sent
    }

    /** Opens the chat from the screen of an accepted order, with one message in its history. */
    private ChatActivity openChat() throws Exception {
        driverWithOrder("7");
        server.publish("driver_chat", "{\"bid\":\"" + orderId + "\",\"msg\":\"Third floor, please\"," + FROM_CUSTOMER);
        openApp();
        JobAcceptedActivity job = openStarted(JobAcceptedActivity.class);
        job.findViewById(R.id.ivMsg).performClick();
        ChatActivity chat = openStarted(ChatActivity.class);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rvChatMsg);
        // This waits until the history request has filled the list with exactly the seeded
        // message.
        waitFor("history", () -> shown(list).equals(Arrays.asList("< Third floor, please")));
        return chat;
    }

    /** The messages on screen, "> " for sent and "< " for received ones. */
    private static List<String> shown(RecyclerView list) {
        // Measuring and laying out at a fixed 480 by 2000 px makes RecyclerView create its child
        // rows. Rows that would fall below that height are never created, so they are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            TextView sent = row.findViewById(R.id.tvSentMsg), received = row.findViewById(R.id.tvReceivedMsg);
            // A row counts as sent when its sent view is visible, and any other row is read from
            // its received view.
            texts.add(sent.getVisibility() == View.VISIBLE ? "> " + sent.getText() : "< " + received.getText());
        }
        return texts;
    }
}
