/*
 * Static helpers for activities and services. They build a bitmap memory cache, format byte
 * counts, show a one-button alert and check for a connected network. They also fire ACTION_VIEW
 * intents for this app's store listing or for a URL held in a string resource. No helper keeps
 * state between calls.
 */
package com.evtevio.HalloweenLibrary.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.evtevio.HalloweenLibrary.R;

import org.apache.commons.io.FileUtils;

/**
 * Shared helpers for the library's screens and services.
 */
public class Utils {

    /**
     * A cache of an eighth of the app's memory, measured in bitmap bytes.
     */
    public static LruCache<String, Bitmap> createMemoryCache() {
        // maxMemory is in bytes, so a 256 MB heap limit gives a cache budget of 32 MB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in bytes to match the byte budget; for example, a 100x100
                // ARGB_8888 bitmap has 400 row bytes and counts as 40000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static String byteCountToDisplaySize(long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }

    public static void showAlert(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With a null title, the dialog shows only its message.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null listener means OK just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void openGooglePlay(Activity activity) {
        // Builds a market: details URI from the app's own package name, so every app that uses
        // this library points at its own listing.
        startView(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void startUserVoice(Activity activity) {
        startView(activity, activity.getString(R.string.user_voice_url));
    }

    private static void startView(Activity activity, String uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
