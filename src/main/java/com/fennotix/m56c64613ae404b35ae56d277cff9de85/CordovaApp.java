/*
 * Starts the Cordova activity and picks the first page to show. It first stores two values in
 * default shared preferences: which store the app counts as installed from, and whether it was
 * opened with a push-notification payload. Both writes finish before any page loads. When
 * files/lastVersion.json in the app's private data directory can be read, it removes the folder
 * named by the "versionFolderToDelete" preference and loads index.html from the "www_folder" given
 * under "last_update". Any failure on that path falls back to launchUrl.
 */
package com.fennotix.m56c64613ae404b35ae56d277cff9de85;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class CordovaApp extends CordovaActivity {
    private static final String AMAZON_APP_STORE = "amazon";
    private static final String GOOGLE_PLAY_APP_STORE = "google";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init sets up the Cordova web view that the loadUrl calls below drive, so it must run
        // before them.
        super.init();

        //set if the app is from google play or amazon play store
        checkFromWhichAppStore();

        //Add parse check for redirect
        Bundle extras = getIntent().getExtras();
        // Only whether the "com.parse.Data" extra is present matters; its content is never parsed,
        // and a null extras bundle counts as no push.
        checkPushNotificationRedirect(extras != null ? extras.getString("com.parse.Data") : null);

        //check which url to load
        String JsonString = loadJsonFromFile();

        // Null means the version file was missing or unreadable, so the start page from launchUrl
        // is used.
        if (JsonString == null) {
            loadUrl(launchUrl);
        } else {
            // Deletion runs before parsing, so the old folder is removed even when the JSON later
            // turns out to be malformed; malformed JSON, missing keys and deletion errors all land
            // in the catch and load launchUrl.
            try {
                checkForFolderToDelete();
                JSONObject oldObj = new JSONObject(JsonString);
                JSONObject currentJSON = oldObj.getJSONObject("last_update");
                String FolderPath = currentJSON.getString("www_folder");
                String pgName = getApplicationContext().getPackageName();
                String FullIndexPath = "file:///data/data/" + pgName + "/files/" + FolderPath + "/index.html";
                loadUrl(FullIndexPath);
            } catch (Throwable e) {
                loadUrl(launchUrl);
            }
        }

    }

    //checks whether the app was installed from the amazon app store
    private Boolean getIsAppFromAmazonStore() {

        final PackageManager pckManager = getPackageManager();
        // getInstallerPackageName returns null when no installer is recorded for the package, and
        // that case counts as not from AMAZON_APP_STORE.
        final String currentStore = pckManager.getInstallerPackageName(getPackageName());

        Log.d("lena_store", "Printing in the call: - " + currentStore);

        if (currentStore == null) {
            return false;
        } else if (currentStore.contains(AMAZON_APP_STORE)) {
            return true;
        } else {
            return false;
        }
    }

    private String getStoreName() {

        if (getIsAppFromAmazonStore()) {
            return AMAZON_APP_STORE;
        } else {
            // When the installer check fails, an os.name of "qnx" still maps to AMAZON_APP_STORE;
            // every other value maps to GOOGLE_PLAY_APP_STORE.
            String osName = System.getProperty("os.name");
            if (osName.equals("qnx")) {
                return AMAZON_APP_STORE;
            } else {
                return GOOGLE_PLAY_APP_STORE;
            }
        }
    }

    private void checkFromWhichAppStore() {
        final String currentAppStore = getStoreName();
        Log.d("lena_store", "Printing after the call: - " + currentAppStore);

        // sharedpref.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor keyEditor = preferences.edit();
        keyEditor.putString("currentAppStore", currentAppStore);
        // commit writes synchronously, so the value is already stored when onCreate goes on to
        // load a page.
        keyEditor.commit();
    }


    //reading json from the document
    public String loadJsonFromFile() {
        String json = null;
        try {
            String pgName = getApplicationContext().getPackageName();
            String fullPath = "/data/data/" + pgName + "/files/lastVersion.json";
            InputStream is = new FileInputStream(fullPath);
            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    //set the shared preferences to redirect
    public void checkPushNotificationRedirect(String parseObj) {

        if (parseObj != null) {
            Log.d("lena_push", "I m in the function to save from push");

            // sharedpref.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor keyEditor = preferences.edit();
            // The flag is stored as the string "true" and is not cleared anywhere in this class.
            keyEditor.putString("redirectOnPushNotifications", "true");
            keyEditor.commit();
            Log.d("lena_push", "push saved");
        }
    }

    public void checkForFolderToDelete() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The empty default means nothing is deleted when the key was never set.
        String folderToDelete = prefs.getString("versionFolderToDelete", "");
        String pgName = getApplication().getPackageName();
        String fullPath = "/data/data/" + pgName + "/files/";

        Log.d("lena_debug", "PRINTING THE FOLDER TO DELETE: - " + folderToDelete);

        //delete the folder
        if (folderToDelete != null && folderToDelete.isEmpty() == false) {
            // The stored value is only a suffix: "7" targets files/www_7.
            fullPath += "www_" + folderToDelete;
            File filePath = new File(fullPath);

            Log.d("lena_debug", "printing fullpath: - " + fullPath);

            if (deleteDirectory(filePath)) {
                Log.d("lena_debug", "folder deleted");
            } else {
                Log.d("lena_debug", "felder not deleted");
            }
        }

    }

    /**
     * Deletes children depth-first and then the path itself, returning only the result of that
     * last delete, so failures on children are ignored. A missing path returns the delete result;
     * a path whose listFiles gives null returns true without deleting anything.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();

            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

}
