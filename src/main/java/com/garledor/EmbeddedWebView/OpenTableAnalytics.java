package com.garledor.EmbeddedWebView;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Checks each finished OpenTable page for the booking confirmation and hands its covers count to
 * BookATableAnalytics, which sends the request for both platforms.
 */
public class OpenTableAnalytics {

    /**
     * Called for each finished page. A request goes out only when track_analytics is true and url
     * starts with the confirmation prefix from the first analytics_keys entry.
     */
    public static void checkBookingAnalytics(JSONObject obj, String url) {
        try {
            if (obj.optBoolean("track_analytics")) {
                JSONObject keys = obj.getJSONArray("analytics_keys").getJSONObject(0);
                if (url.startsWith(keys.getString("opentable_confirmation_url_android"))) {
                    // The configured parameter name picks the covers value, so "...?id=1&covers=3"
                    // gives "3". A confirmation page without that parameter sends nothing.
                    String coversString = Uri.parse(url).getQueryParameter(keys.getString("opentable_confirmation_parameter_android"));
                    if (coversString != null) {
                        BookATableAnalytics.startSendBookATableAnalyticsRequest(obj, coversString);
                    }
                }
            }
        } catch (Throwable t) {
            // Missing keys or an empty analytics_keys array end here with a log line.
            Log.d("booking_analytics", "Error checking the opentable booking: - " + t.toString());
        }
    }
}
