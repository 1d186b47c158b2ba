/*
 * Lists past bookings in a ListView, using the same cell layout and fields as the RecyclerView
 * adapter and reusing inflated rows through a view holder. A holder with the looked-up text views
 * is stored as the row's tag and read back when the row is recycled, so lookups and typeface calls
 * happen once per inflated row. getCount and getItem read the list kept here. getTimeFormat turns
 * a seconds string into an hours, minutes and seconds text.
 */
package com.soltaren.driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.Utility;

import java.util.ArrayList;

public class MyBookingsLVA extends ArrayAdapter<Orderdata> {

    //Data
    private ArrayList<Orderdata> orderdatas;

    //Fonts
    private Typeface openSansRegular;

    //Context
    private Context mContext;


    public MyBookingsLVA(Context context, int textViewResourceId, ArrayList<Orderdata> items) {
        super(context, R.layout.frag_my_bookings_cell, items);
        mContext = context;
        orderdatas = items;
        openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    /**
     * Count and items come from the kept list, so changes the caller makes to that list show after
     * the adapter is told the data changed.
     */
    @Override
    public int getCount() {
        return orderdatas.size();
    }

    @Override
    public Orderdata getItem(int position) {
        return orderdatas.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Orderdata orderdata = orderdatas.get(position);

        // Used to create a new view or fetch one from recycle bin
        ViewHolder viewHolder;

        // View is already present in recycle bin
        if (convertView != null && convertView.getTag() != null) {

            // A recycled row without a tag falls through to the else branch, so a filled holder
            // always exists before binding.
            viewHolder = (ViewHolder) convertView.getTag();

        } else {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.frag_my_bookings_cell, parent, false);
            viewHolder.tvStoreNameMyBookings = (TextView) convertView.findViewById(R.id.tvStoreNameMyBookings);
            viewHolder.tvStoreNameMyBookings.setTypeface(openSansRegular);
            viewHolder.tvStoreAdrsMyBookings = (TextView) convertView.findViewById(R.id.tvStoreAdrsMyBookings);
            viewHolder.tvStoreAdrsMyBookings.setTypeface(openSansRegular);
            viewHolder.tvDropUpAdrsMyBookings = (TextView) convertView.findViewById(R.id.tvDropUpAdrsMyBookings);
            viewHolder.tvDropUpAdrsMyBookings.setTypeface(openSansRegular);
            viewHolder.tvBookingIdMyBookings = (TextView) convertView.findViewById(R.id.tvBookingIdMyBookings);
            viewHolder.tvBookingIdMyBookings.setTypeface(openSansRegular);
            viewHolder.tvTimeMyBookings = (TextView) convertView.findViewById(R.id.tvTimeMyBookings);
            viewHolder.tvTimeMyBookings.setTypeface(openSansRegular);
            viewHolder.tvDurationMyBookings = (TextView) convertView.findViewById(R.id.tvDurationMyBookings);
            viewHolder.tvDurationMyBookings.setTypeface(openSansRegular);
            viewHolder.tvDeliverFeeMyBookings = (TextView) convertView.findViewById(R.id.tvDeliverFeeMyBookings);
            viewHolder.tvDeliverFeeMyBookings.setTypeface(openSansRegular);
            viewHolder.tvDeliveryFeeTitleMyBookings = (TextView) convertView.findViewById(R.id.tvDeliveryFeeTitleMyBookings);
            viewHolder.tvDeliveryFeeTitleMyBookings.setTypeface(openSansRegular);
            viewHolder.tvCartTotalTitleMyBookings = (TextView) convertView.findViewById(R.id.tvCartTotalTitleMyBookings);
            viewHolder.tvCartTotalTitleMyBookings.setTypeface(openSansRegular);
            viewHolder.tvCartTotalMyBookings = (TextView) convertView.findViewById(R.id.tvCartTotalMyBookings);
            viewHolder.tvCartTotalMyBookings.setTypeface(openSansRegular);
            // Tagging the row here is what lets the first branch skip the lookups for reused rows.
            convertView.setTag(viewHolder);

        }

        //bind the elements with data

        viewHolder.tvStoreNameMyBookings.setText(orderdata.getStoreName());
        viewHolder.tvStoreAdrsMyBookings.setText(orderdata.getStoreaddress());
        viewHolder.tvDropUpAdrsMyBookings.setText(orderdata.getAddress1());
        viewHolder.tvBookingIdMyBookings.setText(mContext.getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());
        viewHolder.tvTimeMyBookings.setText(Utility.convertDateTo12HourFormat(orderdata.getStartedDate()));
        Log.d("mura", "getView: " + orderdata.getDeliveredDate());
        // The duration text is derived by Utility from the started and delivered dates.
        viewHolder.tvDurationMyBookings.setText(Utility.calculateTimeDifference(orderdata.getStartedDate(), orderdata.getDeliveredDate()));
        viewHolder.tvDeliverFeeMyBookings.setText(" " + mContext.getString(R.string.currency) + " " + Utility.getFormattedPrice(orderdata.getDeliverycharge()));
        // Here the fee always shows the delivery charge, because no free-delivery flag is checked.
        // getSubtotal_amount must be non-null because toString is called on it.
        viewHolder.tvCartTotalMyBookings.setText(" " + mContext.getString(R.string.currency) + " " + Utility.getFormattedPrice(orderdata.getSubtotal_amount().toString()));
        return convertView;
    }

    /**
     * Splits the input, in seconds, into h/m/s; zero or negative values are returned as given.
     */
    public String getTimeFormat(String time) {
        String date = time;
        // The cast drops any fraction, so "59.9" counts as 59 seconds. A non-numeric string makes
        // parseDouble throw NumberFormatException.
        long time_sec = (long) Double.parseDouble(date);
        if (time_sec > 0) {
            // Example: 3725 gives 3725 % 60 = 5 s, 3725 / 60 = 62 and 62 % 60 = 2 m, and 3725 /
            // 3600 = 1 h, for "1 h 2 m 5 s " with a trailing space. Hours are not wrapped, so
            // 90000 gives 25 h.
            long seconds = time_sec % 60;
            long minutes = (time_sec / 60) % 60;
            long hours = time_sec / (60 * 60);

            date = hours + " h " + minutes + " m " + seconds + " s ";
        }

        return date;
    }

    /**
     * Caches the cell's text views so a recycled row skips findViewById. The two title views get
     * the typeface but no text from getView.
     */
    private class ViewHolder {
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
    }
}
