/*
 * Shows past delivery bookings in a RecyclerView, one frag_my_bookings_cell per Orderdata, and
 * opens InvoiceActivity for the tapped order. The typeface is loaded once in the constructor and
 * applied by each ViewHolder as it is created, which works because the inner ViewHolder reads the
 * adapter's field. Binding formats times, duration and prices through Utility and prefixes amounts
 * with the currency string. The list reference passed in is kept, so getItemCount follows it.
 */
package com.soltaren.driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.home.InvoiceActivity;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.Utility;

import java.util.ArrayList;

public class MyBookingRVA extends RecyclerView.Adapter<MyBookingRVA.ViewHolder> {

    //Data
    private ArrayList<Orderdata> orderdatas;

    //Fonts
    private Typeface openSansRegular;

    //Context
    private Context mContext;

    public MyBookingRVA(Context context, int textViewResourceId, ArrayList<Orderdata> orderdatas) {
        this.mContext = context;
        this.orderdatas = orderdatas;
        this.openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_bookings_cell, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Orderdata orderdata = orderdatas.get(position);
        // An empty or null store name clears the name the recycled holder showed before.
        if (orderdata.getStoreName() != null && !orderdata.getStoreName().equals(""))
            holder.tvStoreNameMyBookings.setText(orderdata.getStoreName());
        else holder.tvStoreNameMyBookings.setText("");
        holder.tvStoreAdrsMyBookings.setText(orderdata.getStoreaddress());
        holder.tvDropUpAdrsMyBookings.setText(orderdata.getAddress1());
        // The label comes from resources. For example, a sequence id of 1042 shows as the label
        // followed by ": 1042".
        holder.tvBookingIdMyBookings.setText(mContext.getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());
        holder.tvTimeMyBookings.setText(Utility.convertDateTo12HourFormat(orderdata.getStartedDate()));
        Log.d("mura", "getView: " + orderdata.getDeliveredDate());
        // The duration is derived by Utility from both the start and the delivery timestamps.
        holder.tvDurationMyBookings.setText(Utility.calculateTimeDifference(orderdata.getStartedDate(), orderdata.getDeliveredDate()));
        // Amounts render as a space, the currency string, a space, then the formatted value.
        // getSubtotal_amount must be non-null because toString is called on it.
        holder.tvDeliverFeeMyBookings.setText(" " + mContext.getString(R.string.currency) + " " + Utility.getFormattedPrice(orderdata.getDeliverycharge()));
        holder.tvCartTotalMyBookings.setText(" " + mContext.getString(R.string.currency) + " " + Utility.getFormattedPrice(orderdata.getSubtotal_amount().toString()));
        // A free-delivery flag of "1" overwrites the fee set just above with a fixed zero amount,
        // so this check must stay after that setText. A null flag keeps the charged fee.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            holder.tvDeliverFeeMyBookings.setText(" " + mContext.getString(R.string.currency) + " 0.00");
        }

        // A new listener is attached on every bind, so the click captures the order at this
        // position rather than one from an earlier use of the recycled holder.
        holder.appointmentitemmainlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The bundle marks the origin as bookings and carries the whole Orderdata as a
                // Serializable extra, which requires Orderdata to implement Serializable.
                Bundle nxtActivityBundle = new Bundle();
                nxtActivityBundle.putBoolean("isFromBookings", true);
                nxtActivityBundle.putSerializable("appointmentDetails", orderdata);
                Intent intent = new Intent(mContext, InvoiceActivity.class);
                intent.putExtras(nxtActivityBundle);
                mContext.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        return orderdatas.size();
    }

    /**
     * Non-static, so it can read openSansRegular from the adapter, which is set in the constructor
     * before any holder exists. The two title views get the typeface but are never given text by
     * onBindViewHolder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvStoreNameMyBookings;
        TextView tvStoreAdrsMyBookings;
        TextView tvDropUpAdrsMyBookings;
        TextView tvBookingIdMyBookings;
        TextView tvTimeMyBookings;
        TextView tvDurationMyBookings;
        TextView tvDeliverFeeMyBookings;
        TextView tvDeliveryFeeTitleMyBookings;
        TextView tvCartTotalTitleMyBookings;
        TextView tvCartTotalMyBookings;
        RelativeLayout appointmentitemmainlayout;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStoreNameMyBookings = (TextView) itemView.findViewById(R.id.tvStoreNameMyBookings);
            tvStoreNameMyBookings.setTypeface(openSansRegular);
            tvStoreAdrsMyBookings = (TextView) itemView.findViewById(R.id.tvStoreAdrsMyBookings);
            tvStoreAdrsMyBookings.setTypeface(openSansRegular);
            tvDropUpAdrsMyBookings = (TextView) itemView.findViewById(R.id.tvDropUpAdrsMyBookings);
            tvDropUpAdrsMyBookings.setTypeface(openSansRegular);
            tvBookingIdMyBookings = (TextView) itemView.findViewById(R.id.tvBookingIdMyBookings);
            tvBookingIdMyBookings.setTypeface(openSansRegular);
            tvTimeMyBookings = (TextView) itemView.findViewById(R.id.tvTimeMyBookings);
            tvTimeMyBookings.setTypeface(openSansRegular);
            tvDurationMyBookings = (TextView) itemView.findViewById(R.id.tvDurationMyBookings);
            tvDurationMyBookings.setTypeface(openSansRegular);
            tvDeliverFeeMyBookings = (TextView) itemView.findViewById(R.id.tvDeliverFeeMyBookings);
            tvDeliverFeeMyBookings.setTypeface(openSansRegular);
            tvDeliveryFeeTitleMyBookings = (TextView) itemView.findViewById(R.id.tvDeliveryFeeTitleMyBookings);
            tvDeliveryFeeTitleMyBookings.setTypeface(openSansRegular);
            tvCartTotalTitleMyBookings = (TextView) itemView.findViewById(R.id.tvCartTotalTitleMyBookings);
            tvCartTotalTitleMyBookings.setTypeface(openSansRegular);
            tvCartTotalMyBookings = (TextView) itemView.findViewById(R.id.tvCartTotalMyBookings);
            tvCartTotalMyBookings.setTypeface(openSansRegular);
            appointmentitemmainlayout = (RelativeLayout) itemView.findViewById(R.id.appointmentitemmainlayout);

        }
    }
}
