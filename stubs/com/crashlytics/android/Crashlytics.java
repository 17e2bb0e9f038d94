package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which is not served here. It reports nothing.
 */
public class Crashlytics {
    public static void start(Context context) {
    }
}
