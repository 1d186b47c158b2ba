/*
 * Builds a Distance Matrix request URL from two coordinate pairs and, in calculateDistance,
 * fetches it and writes the distance of the first row's first element into a TextView as
 * kilometres. The two are used together: makeURL's result is the url argument of
 * calculateDistance. A reply without that path is logged and leaves the view unchanged.
 */
package com.soltaren.driver.utility;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Road distance between two points from the Google Distance Matrix API.
 */
public class DistanceCalculation {

    private static final String MAPS_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    public static String makeURL(double srcLat, double srcLng, double dstLat, double dstLng) {
        // Each pair is joined as lat,lng with Java's default double formatting, e.g.
        // origins=12.5,77.25.
        return ServiceUrls.MAPS_API_URL + "distancematrix/json?origins=" + srcLat + "," + srcLng
                + "&destinations=" + dstLat + "," + dstLng + "&key=" + MAPS_API_KEY;
    }

    /**
     * Fetches url in the background and writes the distance, in km with two decimals, into
     * tvDistance; the unit has a view of its own.
     */
    public static void calculateDistance(String url, final TextView tvDistance) {
        OkHttp3Connection.doOkHttp3Connection(url, "", OkHttp3Connection.Request_type.URl, null,
                new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject element = new JSONObject(result).getJSONArray("rows").getJSONObject(0)
                                    .getJSONArray("elements").getJSONObject(0);
                            // value is in metres, so 1534 becomes 1.534 km and is shown as "1.53";
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // language.
                            double meters = element.getJSONObject("distance").getDouble("value");
                            tvDistance.setText(String.format(Locale.US, "%.2f", meters / 1000));
                        } catch (JSONException e) {
                            // A reply with an error status, or with no rows or elements, has no
                            // distance and ends up here.
                            Utility.printLog("DistanceCalculation", "no distance in " + result);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Utility.printLog("DistanceCalculation", "onError: " + error);
                    }
                });
    }
}
