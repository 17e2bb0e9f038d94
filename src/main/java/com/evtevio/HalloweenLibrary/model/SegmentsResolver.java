package com.evtevio.HalloweenLibrary.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells which of a wallpaper's 8x8 foreground segments exist, by id. Index i * 8 + j, row i = 0
 * on top; the foreground stands on the lower rows.
 */
public class SegmentsResolver {
    private static final int N = 8;
    private static final int FIRST_FOREGROUND_ROW = 5;

    public static final Map<String, boolean[]> segmentsMap = new HashMap<String, boolean[]>();

    static {
        for (String id : new String[]{"fox", "owl", "wolf", "bear"}) {
            segmentsMap.put(id, lowerRows(FIRST_FOREGROUND_ROW));
        }
    }

    private static boolean[] lowerRows(int firstRow) {
        boolean[] segments = new boolean[N * N];
        for (int k = firstRow * N; k < N * N; k++) {
            segments[k] = true;
        }
        return segments;
    }
}
