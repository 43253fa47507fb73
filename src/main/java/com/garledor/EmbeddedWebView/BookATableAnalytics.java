package com.garledor.EmbeddedWebView;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends the booking analytics request of the embedded web view: one form-encoded POST to the
 * options' analytics_url, on a thread of its own so the JavaScript bridge and the UI thread never
 * wait for the network.
 */
public class BookATableAnalytics {

    /**
     * Each call starts a new thread and returns at once. obj must hold website_platform and
     * analytics_url; if either is missing, the thread only logs it and the caller never sees an
     * exception.
     */
    public static void startSendBookATableAnalyticsRequest(final JSONObject obj, final String coversString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both values are URL-encoded, so a covers value such as "4&x=1" stays one
                    // form field. An example body is "website_platform=bookatable&covers=4".
                    String body = "website_platform=" + URLEncoder.encode(obj.getString("website_platform"), "UTF-8")
                            + "&covers=" + URLEncoder.encode(coversString, "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(obj.getString("analytics_url")).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = connection.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    // getResponseCode sends the request and waits for the status. The response
                    // body is never read.
                    Log.d("booking_analytics", "Analytics response code: - " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Throwable t) {
                    // Any failure ends here, such as a bad URL, no network or a missing key.
                    // Nothing is retried.
                    Log.d("booking_analytics", "Error sending the analytics request: - " + t.toString());
                }
            }
        }).start();
    }
}
