/*
 * Drives the EmbeddedWebView plug-in inside a launched CordovaApp, with a new activity, plug-in
 * and server for each test. exec calls an action from a separate thread and then drains the main
 * looper, so any UI work the plug-in posted has run before the assertions. No page really loads,
 * so tests call the registered WebViewClient's callbacks by hand through the shadow. They then
 * check the view in the content frame, the callbacks recorded by Callback, and the analytics POSTs
 * queued by a local HTTP server.
 */
package com.garledor.EmbeddedWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fennotix.m56c64613ae404b35ae56d277cff9de85.CordovaApp;
import com.fennotix.m56c64613ae404b35ae56d277cff9de85.CordovaAppTest;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewTest {
    /**
     * Never fetched; it is only compared with recorded loads and passed to client callbacks.
     */
    private static final String PAGE = "https://booking.example/start";

    private CordovaApp app;
    private EmbeddedWebView plugin;
    private FrameLayout content;
    private HttpServer server;
    /**
     * The server's handler thread fills the queue and the test thread polls it. A poll that times
     * out returns null, which tests use to prove that no further request came.
     */
    private final BlockingQueue<String> analytics = new LinkedBlockingQueue<>();

    /** Records what the plug-in sends back to the page's callbacks. */
    static class Callback extends CallbackContext {
        /**
         * Each entry is "ok:" or "error:" plus the message, in the order sent. Tests compare the
         * whole list, so a repeated callback fails them.
         */
        final List<String> results = new ArrayList<>();

        Callback() {
            // No web view is passed because the overriding sendPluginResult only records results.
            super("EmbeddedWebView0", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Any status other than OK, NO_RESULT included, is recorded as an error.
            String status = result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok:" : "error:";
            results.add(status + result.getStrMessage());
        }
    }

    @Before
    public void launch() throws Exception {
        app = CordovaAppTest.launch(new Intent());
        plugin = (EmbeddedWebView) CordovaAppTest.appView(app).getPluginManager().getPlugin("EmbeddedWebView");
        content = app.findViewById(android.R.id.content);
        // Port 0 lets the system pick a free port, which options reads back into analytics_url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                analytics.add(exchange.getRequestMethod() + " " + new String(body.readAllBytes(), "UTF-8"));
            }
            // A length of -1 sends the 200 with no body, so the plug-in's getResponseCode returns
            // without waiting for content.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Calls the action from a thread of its own, as Cordova's bridge does, then lets the UI thread run. */
    private Callback exec(String action, JSONObject options) throws Exception {
        Callback callback = new Callback();
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        boolean[] handled = new boolean[1];
        Thread bridge = new Thread(() -> {
            try {
                handled[0] = plugin.execute(action, new JSONArray().put(options), callback);
            } catch (Exception e) {
                // Ends only the bridge thread; handled stays false, so the assertion below fails
                // and names the action.
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        bridge.join();
        // Runs after join, so the UI tasks posted by execute have all been queued before the
        // looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(action + " is handled", handled[0]);
        return callback;
    }

    private JSONObject options(String platform, boolean track) throws Exception {
        // analytics_keys is an array whose first element holds the keys, the shape
        // OpenTableAnalytics reads. Both platforms use the same confirmation URL. For one platform
        // the parameter is a query name; for the other it is a javascript: URL that the plug-in
        // loads.
        return new JSONObject().put("webview_url", PAGE).put("website_platform", platform).put("track_analytics", track)
                .put("analytics_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/analytics")
                .put("analytics_keys", new JSONArray().put(new JSONObject()
                        .put("bookatable_confirmation_url_android", "https://booking.example/confirmed")
                        .put("bookatable_confirmation_parameter_android", "javascript:RetrieveValue.getCoversNumber(covers)")
                        .put("opentable_confirmation_url_android", "https://booking.example/confirmed")
                        .put("opentable_confirmation_parameter_android", "covers")));
    }

    private WebView embedded() {
        // The content frame's one existing child is at index 0 and the plug-in adds its view after
        // it; a count of 2 also proves that only one embedded view exists.
        assertEquals(2, content.getChildCount());
        return (WebView) content.getChildAt(1);
    }

    private void finish(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void showLaysLoadedViewOverContentAndCallsBackOnceWhenFinished() throws Exception {
        Callback shown = exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        // Display height minus 118 dp. For example, a 640 px display at density 1.5 gives 640 −
        // 177 = 463.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels - (int) plugin.dpToPx(118), params.height);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(shown.results.isEmpty());

        finish(view, PAGE);
        assertEquals(View.VISIBLE, view.getVisibility());
        // A second finish must not add a second result.
        finish(view, PAGE + "?next");
        assertEquals(List.of("ok:page_laoded"), shown.results);
    }

    @Test
    public void laterPagesShowLoadingDialogAndGetTheSnippet() throws Exception {
        exec("showNativeWebView", options("general", false).put("webview_snippet_url", "https://cdn.example/s.js"));
        WebView view = embedded();
        finish(view, PAGE);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript: "));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("newJssnip.src = \"https://cdn.example/s.js\""));

        // Only pages after the first show the loading dialog, and their finish hides it.
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE + "/2", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finish(view, PAGE + "/2");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadErrorRemovesViewAndCallsErrorCallback() throws Exception {
        Callback shown = exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", PAGE);
        assertEquals(1, content.getChildCount());
        assertEquals(List.of("error:Erorr while loading the page"), shown.results);
        assertEquals(List.of("ok:false"), exec("isNativeWebViewOpened", null).results);
    }

    @Test
    public void backKeyGoesBackOnePagePerPress() throws Exception {
        exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        // View has no getter for its key listener, so the listener is read from View's private
        // listener holder.
        Field listenerInfo = View.class.getDeclaredField("mListenerInfo");
        listenerInfo.setAccessible(true);
        Object info = listenerInfo.get(view);
        Field onKey = info.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        View.OnKeyListener listener = (View.OnKeyListener) onKey.get(info);
        for (int page = 1; page <= 3; page++) {
            shadowOf(view).pushEntryToHistory(PAGE + "/" + page);
        }

        // Both the down and up events are consumed, but only one goBack is counted, so three
        // history entries move back one page per press.
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void closeRemovesViewAndReopenedViewCallsBackAgain() throws Exception {
        Callback first = exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        finish(view, PAGE);
        assertEquals(List.of("ok:true"), exec("isNativeWebViewOpened", null).results);

        assertEquals(List.of("ok:WebView closed"), exec("closeNativeWebView", null).results);
        assertEquals(1, content.getChildCount());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals(List.of("ok:false"), exec("isNativeWebViewOpened", null).results);

        Callback second = exec("showNativeWebView", options("general", false));
        finish(embedded(), PAGE);
        // The first show's callback still holds a single entry after the second show finishes.
        assertEquals(List.of("ok:page_laoded"), first.results);
        assertEquals(List.of("ok:page_laoded"), second.results);
    }

    @Test
    public void showWhileOpenReplacesTheOpenView() throws Exception {
        exec("showNativeWebView", options("general", false));
        WebView old = embedded();
        finish(old, PAGE);

        Callback second = exec("showNativeWebView", options("general", false));
        assertTrue(shadowOf(old).wasDestroyCalled());
        finish(embedded(), PAGE);
        assertEquals(List.of("ok:page_laoded"), second.results);
    }

    @Test
    public void moveSlidesViewRightAndBack() throws Exception {
        exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        exec("moveNativeWebViewToRight", null);
        // Advancing the clock lets the slide animation finish before the offset is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) plugin.dpToPx(274), view.getTranslationX(), 0);

        exec("moveNativeWebViewToLeft", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, view.getTranslationX(), 0);
    }

    @Test
    public void historyBackGoesBackOnePageAndIsHarmlessWithoutView() throws Exception {
        // Without an open view, the action is handled but sends no result.
        assertTrue(exec("androidHistoryBack", null).results.isEmpty());

        exec("showNativeWebView", options("general", false));
        WebView view = embedded();
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory(PAGE + "/2");
        assertEquals(List.of("ok:Back in the history"), exec("androidHistoryBack", null).results);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        assertFalse(plugin.execute("openSomething", new JSONArray(), new Callback()));
    }

    @Test
    public void bookATableSendsCoversOncePerOpenedView() throws Exception {
        exec("showNativeWebView", options("bookatable", true));
        WebView view = embedded();
        // The confirmation resource makes the plug-in load the configured javascript: URL; the
        // test then calls the registered interface directly, as the page script would.
        shadowOf(view).getWebViewClient().onLoadResource(view, "https://booking.example/confirmed");
        assertEquals("javascript:RetrieveValue.getCoversNumber(covers)", shadowOf(view).getLastLoadedUrl());

        EmbeddedWebView.bookATableJavaScript page = (EmbeddedWebView.bookATableJavaScript) shadowOf(view).getJavascriptInterface("RetrieveValue");
        page.getCoversNumber("4");
        assertEquals("POST website_platform=bookatable&covers=4", analytics.poll(10, TimeUnit.SECONDS));
        page.getCoversNumber("4");
        // A second call on the same view sends nothing within the wait.
        assertNull(analytics.poll(500, TimeUnit.MILLISECONDS));

        exec("closeNativeWebView", null);
        // A freshly shown view may send its covers again.
        exec("showNativeWebView", options("bookatable", true));
        ((EmbeddedWebView.bookATableJavaScript) shadowOf(embedded()).getJavascriptInterface("RetrieveValue")).getCoversNumber("2");
        assertEquals("POST website_platform=bookatable&covers=2", analytics.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void openTableSendsCoversOfConfirmationPageOnly() throws Exception {
        exec("showNativeWebView", options("opentable", true));
        WebView view = embedded();
        // Covers on a URL without the confirmation prefix are ignored; the empty poll below also
        // proves that covers=5 was never sent.
        finish(view, PAGE + "?covers=5");
        finish(view, "https://booking.example/confirmed?id=1&covers=3");
        assertEquals("POST website_platform=opentable&covers=3", analytics.poll(10, TimeUnit.SECONDS));
        assertNull(analytics.poll(500, TimeUnit.MILLISECONDS));

        exec("closeNativeWebView", null);
        // With tracking off, even the confirmation page sends nothing.
        exec("showNativeWebView", options("opentable", false));
        finish(embedded(), "https://booking.example/confirmed?covers=3");
        assertNull(analytics.poll(500, TimeUnit.MILLISECONDS));
    }
}
