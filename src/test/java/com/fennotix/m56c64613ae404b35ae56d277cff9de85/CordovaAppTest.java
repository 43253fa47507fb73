/*
 * Starts CordovaApp under Robolectric and checks what its launch does. It checks which page the
 * main web view loads, how a folder named in lastVersion.json wins over the bundled page and how
 * an unreadable record falls back to it. It also checks which preferences the launch writes. Tests
 * write files under the app's data directory first, then read results from the web view's shadow
 * or the default SharedPreferences. A test may launch twice, and the second launch sees the first
 * one's preferences.
 */
package com.fennotix.m56c64613ae404b35ae56d277cff9de85;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    public static final String PKG = "com.fennotix.m56c64613ae404b35ae56d277cff9de85";
    static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";
    /**
     * Absolute host path; the downloaded-version test expects the app to resolve its files folder
     * to this same directory.
     */
    private static final File APP_DATA = new File("/data/data/" + PKG);
    private static final File FILES = new File(APP_DATA, "files");

    /** Launches CordovaApp from the manifest's launcher intent, with the given extras, as Android does. */
    public static CordovaApp launch(Intent extras) {
        // The manifest's launcher intent. putExtras copies only the given intent's extras, so an
        // empty Intent adds nothing. setup() runs create, start and resume, so the page load has
        // been requested when it returns.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
        return Robolectric.buildActivity(CordovaApp.class, intent.putExtras(extras)).setup().get();
    }

    public static CordovaWebView appView(CordovaApp app) throws Exception {
        // getDeclaredField only searches the class it is called on, so the field must be looked up
        // on CordovaActivity, which declares it.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(app);
    }

    private static String loadedUrl(CordovaApp app) throws Exception {
        return shadowOf((WebView) appView(app).getView()).getLastLoadedUrl();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parents, so a nested path such as www_3/js/app.js can be written.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @After
    public void removeAppData() {
        CordovaApp.deleteDirectory(APP_DATA);
    }

    @Test
    public void launchLoadsBundledPageWithoutLastVersion() throws Exception {
        assertEquals(LAUNCH_PAGE, loadedUrl(launch(new Intent())));
    }

    @Test
    public void launchLoadsDownloadedVersion() throws Exception {
        write(new File(FILES, "lastVersion.json"), "{\"last_update\":{\"www_folder\":\"www_7\"}}");
        assertEquals("file:///data/data/" + PKG + "/files/www_7/index.html", loadedUrl(launch(new Intent())));
    }

    @Test
    public void unreadableLastVersionFallsBackToLaunchPage() throws Exception {
        write(new File(FILES, "lastVersion.json"), "not json");
        assertEquals(LAUNCH_PAGE, loadedUrl(launch(new Intent())));
    }

    @Test
    public void markedOldVersionIsDeletedBeforeLoading() throws Exception {
        write(new File(FILES, "lastVersion.json"), "{\"last_update\":{\"www_folder\":\"www_7\"}}");
        write(new File(FILES, "www_3/js/app.js"), "old");
        launch(new Intent());
        // The folder stays while no pref names it; once the pref holds its number, the next launch
        // removes it.
        assertTrue("nothing is deleted without the pref", new File(FILES, "www_3").exists());

        prefs().edit().putString("versionFolderToDelete", "3").commit();
        launch(new Intent());
        assertFalse(new File(FILES, "www_3").exists());
    }

    @Test
    public void storeIsAmazonOnlyForAnAmazonInstaller() {
        launch(new Intent());
        assertEquals("google", prefs().getString("currentAppStore", null));

        // Only the installer package name changes between the two launches, so the second stored
        // value depends on it alone.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(PKG, "com.amazon.venezia");
        launch(new Intent());
        assertEquals("amazon", prefs().getString("currentAppStore", null));
    }

    @Test
    public void pushDataSetsRedirectFlag() {
        launch(new Intent());
        assertFalse(prefs().contains("redirectOnPushNotifications"));

        // The extra carries the push payload as a JSON string, and the pref is stored as the
        // string "true", not as a boolean.
        launch(new Intent().putExtra("com.parse.Data", "{\"alert\":\"hi\"}"));
        assertEquals("true", prefs().getString("redirectOnPushNotifications", null));
    }
}
