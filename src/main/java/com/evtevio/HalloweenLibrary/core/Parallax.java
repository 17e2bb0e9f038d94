/*
 * Tuning constants for the wallpaper's parallax: the foreground layer factors, the tilt range
 * fraction and the sensor smoothing weight.
 */
package com.evtevio.HalloweenLibrary.core;

public class Parallax {
    public static final float FOREGROUND_SENSOR_MAGIC_NUMBER = 0.7f;
    public static final float FOREGROUND_OFFSET_MAGIC_NUMBER = 0.3f;
    public static final float SENSOR_OFFSET_PART = 0.15f;
    public static final float FILTER_K = 0.95f;
    public static final boolean REVERSE_FOREGROUND_LAYER = false;
}
