/*
 * A Cordova plugin that lets page script open, slide, navigate and close a second WebView laid
 * over the activity's content area. execute hands each action name to a method. showNativeWebView
 * builds the view on the UI thread, keeps it hidden until its first page finishes, injects an
 * optional script tag and reports "page_laoded" once per opened view. Shared fields hold the
 * single current view, its container, the loading dialog, the options object from the last show
 * call, and two flags behind a one-time analytics request that page script triggers through the
 * "RetrieveValue" bridge. Closing resets the flags and drops the view, so isNativeWebViewOpened
 * then reports "false".
 */
package com.garledor.EmbeddedWebView;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedWebView extends CordovaPlugin {

    /**
     * Created only in onPageStarted, so it stays null until a page starts loading while the view
     * is already visible.
     */
    public ProgressDialog nativeProgress;
    /**
     * The one overlay view; null before the first show and after a close or a load error.
     */
    public WebView wb;
    public FrameLayout currentLayout;
    public JSONObject publicMainObj;
    /**
     * Reset on every show and set after the first onPageFinished, so later navigations don't call
     * success again on the same callback.
     */
    public boolean isFirstOpen = false;
    /**
     * Set once page script reports the covers number, which blocks further analytics requests
     * until closeNativeWebView resets it.
     */
    public boolean bookATableAlreadySentRequest = false;
    /**
     * Once the confirmation url has been seen this stays true, so the confirmation script runs
     * again on every later resource load until a covers report or a close clears it.
     */
    public boolean bookATableStopCheckingUrl = false;

    private static String OPENTABLE_PLATFORM = "opentable";
    private static String BOOKATABLE_PLATFORM = "bookatable";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("lena_native", "printing the action: - " + action);
        // Unknown actions return false, so Cordova answers them with INVALID_ACTION.
        if (action.equals("showNativeWebView")) {
            showNativeWebView(args.getJSONObject(0), callbackContext);
            // Kept in a field because the bridge callback in bookATableJavaScript reads
            // publicMainObj, not the local options object.
            publicMainObj = args.getJSONObject(0);
        } else if (action.equals("closeNativeWebView")) {
            closeNativeWebView(callbackContext);
        } else if (action.equals("moveNativeWebViewToRight")) {
            moveNativeWebViewToRight(callbackContext);
        } else if (action.equals("moveNativeWebViewToLeft")) {
            moveNativeWebViewToLeft(callbackContext);
        } else if (action.equals("androidHistoryBack")) {
            androidHistoryBack(callbackContext);
        } else if (action.equals("isNativeWebViewOpened")) {
            isNativeWebViewOpened(callbackContext);
        } else {
            return false;
        }
        // True only means the action was recognised; results go back through callbackContext, and
        // the two move actions never answer it.
        return true;
    }

    public void showNativeWebView(JSONObject obj, final CallbackContext callbackContext) {
        Log.d("lena_native", "Printing from show web view");
        startCreateNativeWebView(obj, callbackContext);
    }

    public void startCreateNativeWebView(final JSONObject obj, final CallbackContext callbackContext) {
        Log.d("lena_native", "Adding new webView");

        // View creation has to happen on the UI thread; results are delivered later from here or
        // from the client callbacks.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    String websitePlatform = "general";
                    if (obj.has("website_platform")) {
                        websitePlatform = obj.getString("website_platform");
                    }
                    final String currentWebPlatform = websitePlatform;

                    DisplayMetrics displaymetrics = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();

                    currentLayout = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                    // A view still open is replaced, not left stacked under the new one, and the new
                    // view calls back "page_laoded" again.
                    if (wb != null) {
                        currentLayout.removeView(wb);
                        wb.destroy();
                    }
                    isFirstOpen = false;
                    int dpToSub = 118;
                    // The height is the screen height minus 118 dp. On a 1920 px screen at density
                    // 3, 118 dp is 354 px, leaving 1566 px, centred vertically.
                    int altezza = displaymetrics.heightPixels - (int) dpToPx(dpToSub);
                    wb = new WebView(cordova.getActivity());

                    FrameLayout.LayoutParams parametri = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, altezza);
                    parametri.gravity = Gravity.CENTER;
                    wb.setLayoutParams(parametri);
                    currentLayout.addView(wb, parametri);
                    wb.getSettings().setBuiltInZoomControls(true);
                    wb.getSettings().setSupportZoom(true);
                    // Hidden until onPageFinished, which also stops onPageStarted from showing the
                    // dialog during the first load.
                    wb.setVisibility(WebView.INVISIBLE);
                    wb.loadUrl(obj.getString("webview_url"));
                    wb.getSettings().setJavaScriptEnabled(true);
                    // Exposes bookATableJavaScript to pages in this view as window.RetrieveValue.
                    wb.addJavascriptInterface(new bookATableJavaScript(), "RetrieveValue");

                    wb.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                Log.d("bookatable", "Printing the current URL: - " + url);
                                // The snippet is injected again after every finished page, as a
                                // javascript: URL built by getJavascriptFromUrl.
                                if (obj.has("webview_snippet_url"))
                                    view.loadUrl("javascript: " + getJavascriptFromUrl(obj.getString("webview_snippet_url")));
                                view.setVisibility(WebView.VISIBLE);
                                view.requestFocus();
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                                // Booking analytics for the OPENTABLE_PLATFORM value are checked
                                // on each finished page, with the options object and the loaded
                                // url.
                                if(currentWebPlatform.equals(OPENTABLE_PLATFORM)) {
                                    OpenTableAnalytics.checkBookingAnalytics(obj, url);
                                }
                                if(!isFirstOpen) {
                                    callbackContext.success("page_laoded");
                                    isFirstOpen = true;
                                }
                                nativeProgress.dismiss();

                            } catch (Exception t) {
                                Log.d("lena_native", "Error on gettig javascript snippet" + t.toString());
                            }
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            Log.d("lena_spinner", "I m printing from the page started");
                            // A dialog appears only for navigations after the view became visible,
                            // and only when none is already showing.
                            if(view.getVisibility() == WebView.VISIBLE && (nativeProgress == null || !nativeProgress.isShowing())) {
                                nativeProgress = ProgressDialog.show(cordova.getActivity(), "", "Loading...", true);
                            }

                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // The view is removed and wb cleared, so isNativeWebViewOpened then
                            // answers "false" and the calling script gets an error callback.
                            currentLayout.removeView(wb);
                            wb = null;

                            try {
                                nativeProgress.dismiss();
                            } catch (Throwable e) {
                                Log.d("lena_spinner", "The spinner is not on the screen");
                            }
                            callbackContext.error("Erorr while loading the page");
                            Log.d("lena_url", "Lena WebView Error: " + description);
                        }
                        @Override
                        public void onLoadResource(WebView view, String url) {

                            try {

                                //bookatable analytics: once the confirmation url is reached, keep running the confirmation script
                                if(obj.has("track_analytics") && obj.getBoolean("track_analytics") && currentWebPlatform.equals(BOOKATABLE_PLATFORM)) {
                                    // Once the url has matched, bookATableStopCheckingUrl keeps
                                    // this branch firing on every later resource, whatever its
                                    // url.
                                    if (url.equals(obj.getJSONArray("analytics_keys").getJSONObject(0).getString("bookatable_confirmation_url_android")) || bookATableStopCheckingUrl) {
                                        String javascriptString = obj.getJSONArray("analytics_keys").getJSONObject(0).getString("bookatable_confirmation_parameter_android");
                                        // The configured parameter string is loaded into the view
                                        // as a URL.
                                        wb.loadUrl(javascriptString);
                                        bookATableStopCheckingUrl = true;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onReceivedSslError(WebView view,
                                                       SslErrorHandler handler, SslError error) {
                            Log.d("lena_url", "Error ssl su https: - " + error.toString());
                            // Cancelling aborts the load whenever any certificate error occurs.
                            handler.cancel();
                        }

                    });

                    wb.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            Log.d("lena_touch", "Printing on key event: - " + event.toString());
                            boolean handled = false;

                            // Back is consumed even when there is no history, so the key never
                            // reaches the activity while the view has focus; only the press goes
                            // back, not the release.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN)
                                    wb.goBack();
                                handled = true;
                            }
                            return handled;
                        }
                    });

                } catch (Throwable t) {
                    Log.d("lena_native", "Error creating the webview: - " + t.toString());
                    callbackContext.error("Error creating the webview");
                }
            }
        });
    }

    public String getJavascriptFromUrl(String url) {
        // Returns script text that appends a script element to the document head with src set to
        // url, so the page fetches and runs that file.
        return "var headElement = document.getElementsByTagName(\"head\")[0]; var newJssnip = document.createElement(\"script\"); newJssnip.type = \"text/javascript\"; newJssnip.src = \"" + url + "\"; headElement.appendChild(newJssnip);";
    }

    /**
     * Converts with the current display density; for example, 274 dp at density 2 gives 548.0 px.
     */
    public float dpToPx(int dp) {
        Resources r = cordova.getActivity().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public void moveNativeWebViewToRight(final CallbackContext callbackContext) {

        try {
            int dpToAdd = 274;
            // Slides the view right by 274 dp; with no open view wb is null, and the exception is
            // only logged.
            wb.animate().translationX((int) dpToPx(dpToAdd)).withLayer();
        } catch(Throwable t) {
            Log.d("embedded_web_view", "error on moving native webview");
        }
    }

    public void moveNativeWebViewToLeft(final CallbackContext callbackContext) {

        try {
            // A translation of 0 returns the view to its laid-out position.
            wb.animate().translationX(0).withLayer();
        } catch(Throwable t) {
            Log.d("embedded_web_view", "error on moving native webview");
        }
    }

    public void androidHistoryBack(final CallbackContext callbackContext) {
        Log.d("lena_native", "Printing from android back ");
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // goBack does nothing when there is no history, yet success is still reported;
                    // a null wb ends in the catch with no callback.
                    wb.goBack();
                    callbackContext.success("Back in the history");
                } catch (Throwable t) {
                    Log.d("lena_native", "Printing error from android back " + t.toString());
                }
            }
        });
    }

    public void isNativeWebViewOpened(final CallbackContext callbackContext) {

        try {
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The check runs on the UI thread, the same thread on which the client
                    // callbacks and close change wb.
                    if(wb != null) {
                        callbackContext.success("true");
                    } else {
                        callbackContext.success("false");
                    }

                }
            });
        } catch (Throwable t) {
            Log.d("lena_native", "Error from check if native webview opened: - " + t.toString());
        }

    }

    public void closeNativeWebView(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing both flags lets the next opened view send a fresh analytics request.
                bookATableAlreadySentRequest = false;
                bookATableStopCheckingUrl = false;
                currentLayout.removeView(wb);
                if (wb != null)
                    wb.destroy();
                wb = null;
                callbackContext.success("WebView closed");
            }
        });
    }

    /**
     * Methods marked JavascriptInterface run on a WebView background thread, not the UI thread;
     * getCoversNumber sends at most one request until the flags are reset by close.
     */
    public class bookATableJavaScript {
        @JavascriptInterface
        public void getCoversNumber(String coversString) {
            if (!bookATableAlreadySentRequest) {
                BookATableAnalytics.startSendBookATableAnalyticsRequest(publicMainObj, coversString);
                bookATableAlreadySentRequest = true;
                // Clearing the flag stops the confirmation script from re-running once the covers
                // number has arrived.
                bookATableStopCheckingUrl = false;
            }
        }
    }
}
