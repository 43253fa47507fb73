package com.fennotix.m56c64613ae404b35ae56d277cff9de85;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, not a test (mvn test leaves it out): launches CordovaApp from
 * the launcher intent and prints what it shows. Run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        CordovaApp app = CordovaAppTest.launch(new Intent());
        CordovaWebView appView = CordovaAppTest.appView(app);
        System.out.println("Started " + app.getComponentName().flattenToShortString() + " (" + app.getTitle() + ")");
        System.out.println("Main web view loads: " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        // This throws a NullPointerException if no plug-in named EmbeddedWebView is registered.
        System.out.println("Plug-in EmbeddedWebView: " + appView.getPluginManager().getPlugin("EmbeddedWebView").getClass().getName());
        System.out.println("Prefs: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }
}
