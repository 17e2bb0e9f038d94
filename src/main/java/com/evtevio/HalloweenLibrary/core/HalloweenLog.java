/*
 * Discards every debug message, since d has an empty body and callers still build their strings.
 */
package com.evtevio.HalloweenLibrary.core;

public class HalloweenLog {

    public static void d(String tag, String msg) {
    }
}
