/*
 * Sorts the device's screen into one of four size codes and one of six density codes read from the
 * resource configuration, then joins their names into a relative path such as "NORMAL/xhdpi/"
 * through resolveResourcePath. Values are captured once per instance, and get builds a fresh
 * instance on every call, so each call re-reads the current configuration.
 */
package com.evtevio.HalloweenLibrary.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceInfo {

    public static final int SMALL = 0;
    public static final int NORMAL = 1;
    public static final int LARGE = 2;
    public static final int XLARGE = 3;

    public static final int LDPI = 0;
    public static final int MDPI = 1;
    public static final int HDPI = 2;
    public static final int XHDPI = 3;
    public static final int XXHDPI = 4;
    public static final int XXXHDPI = 5;

    public final int density;
    public final int screenSize;

    private DeviceInfo(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int.
        final int screenLayout = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = XLARGE;
                break;
            // Undefined or unrecognised sizes are treated as NORMAL.
            default:
                screenSize = NORMAL;
            }

        final int densityValue = context.getResources().getDisplayMetrics().densityDpi;
        // Only exact bucket values match, so an in-between density such as 420 dpi, or anything
        // above xxhdpi, takes the MDPI default, and the constructor never yields XXXHDPI.
        switch (densityValue) {
            case DisplayMetrics.DENSITY_LOW:
                density = LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = MDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = XXHDPI;
                break;
            default:
                density = MDPI;
        }
    }

    public static DeviceInfo get(Context context) {
        return new DeviceInfo(context);
    }

    private String densityToString() {
        switch (density) {
            case LDPI:
                return "ldpi";
            case MDPI:
                return "mdpi";
            case HDPI:
                return "hdpi";
            case XHDPI:
                return "xhdpi";
            case XXHDPI:
                return "xxhdpi";
            case XXXHDPI:
                return "xxxhdpi";
        }
        // The constructor always assigns one of the listed codes, so this return is not reached.
        return null;
    }

    private String sizeToString() {
        switch (screenSize) {
            case SMALL:
                return "SMALL";
            case NORMAL:
                return "NORMAL";
            case LARGE:
                return "LARGE";
            case XLARGE:
                return "XLARGE";
        }
        return null;
    }

    /**
     * A large xhdpi tablet gives "LARGE/xhdpi/": size names are upper case and density names lower
     * case.
     */
    public String resolveResourcePath() {
        return sizeToString() + "/" + densityToString() + "/";
    }
}
