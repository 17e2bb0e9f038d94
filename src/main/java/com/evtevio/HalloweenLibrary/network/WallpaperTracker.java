/*
 * Sends Google Analytics data through EasyTracker: one-off events with category, action and label,
 * and activity start and stop calls that an Activity should make from its matching lifecycle
 * methods.
 */
package com.evtevio.HalloweenLibrary.network;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class WallpaperTracker {

    public static void trackEvent(Context activity, String category, String action, String label) {
        EasyTracker easyTracker = EasyTracker.getInstance(activity);
        // The event value is left null, so only category, action and label are recorded.
        easyTracker.send(MapBuilder
                .createEvent(category, action, label, /*value*/null)
                .build()
        );
    }

    public static void trackActivityStop(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity); // Log Analytics data when Activity stops
    }

    public static void trackActivityStart(Activity activity) {
        EasyTracker.getInstance(activity).activityStart(activity); // Log Analytics data when Activity starts
    }

}
