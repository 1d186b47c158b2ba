/*
 * Binds a list of Chat items to single_row_chat rows, showing each message in either the sent or
 * the received text view depending on its user type. The adapter keeps the caller's list
 * reference, so the item count and content follow that list.
 */
package com.soltaren.driver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.pojo.Chat;

import java.util.ArrayList;

public class ChatRVA extends RecyclerView.Adapter<ChatRVA.ViewHolder> {
    //List
    private ArrayList<Chat> chats;

    public ChatRVA(ArrayList<Chat> chats) {

        this.chats = chats;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_chat, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = chats.get(position);
        // A user type of "2" goes to the sent view, and any other value goes to the received view.
        // Both visibilities are set on every bind because a recycled holder may still show the
        // other side. A null user type throws here.
        if (chat.getuType().equals("2")) {
            holder.tvReceivedMsg.setVisibility(View.GONE);
            holder.tvSentMsg.setVisibility(View.VISIBLE);
            holder.tvSentMsg.setText(chat.getMsg());
        } else {
            holder.tvSentMsg.setVisibility(View.GONE);
            holder.tvReceivedMsg.setVisibility(View.VISIBLE);
            holder.tvReceivedMsg.setText(chat.getMsg());
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }


    /**
     * Looks up the two message views once per inflated row, so binding only toggles visibility and
     * sets text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvReceivedMsg;
        TextView tvSentMsg;

        ViewHolder(View itemView) {
            super(itemView);
            tvReceivedMsg = (TextView) itemView.findViewById(R.id.tvReceivedMsg);
            tvSentMsg = (TextView) itemView.findViewById(R.id.tvSentMsg);
        }

    }


}
