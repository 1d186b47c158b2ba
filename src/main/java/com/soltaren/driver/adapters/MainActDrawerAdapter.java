/*
 * Supplies navigation drawer rows, each pairing the icon and the title at the same index, with the
 * title drawn in a light typeface loaded once in the constructor. The values array is handed to
 * ArrayAdapter, which sets the row count, and is also kept for binding, so images needs at least
 * as many entries as values.
 */
package com.soltaren.driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaren.driver.R;

/**
 * <h>MainActDrawerAdapter</h>
 * <p>
 * This adapter will inflate the drawer items list in navigation drawer
 * </p>
 **/
public class MainActDrawerAdapter extends ArrayAdapter {

    Context context;
    String[] value;
    int[] images;
    Typeface oswaldLight;

    public MainActDrawerAdapter(Context context,
                                String[] values, int[] images) {
        super(context, R.layout.dwarer_menu_row, R.id.tvDrawerCellTitle, values);
        this.context = context;
        // The font asset is read once here rather than once for each row.
        this.oswaldLight = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Light.ttf");
        this.images = images;
        this.value = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so no row state
        // carries over between positions.
        View row = inflater.inflate(R.layout.dwarer_menu_row, parent, false);
        ImageView rowImage = (ImageView) row.findViewById(R.id.ivDrawerCellImage);
        TextView tvDrawerCellTitle = (TextView) row.findViewById(R.id.tvDrawerCellTitle);
        tvDrawerCellTitle.setTypeface(oswaldLight);
        rowImage.setImageResource(images[position]);
        tvDrawerCellTitle.setText(value[position]);
        return row;
    }

}
