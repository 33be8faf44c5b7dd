/*
 * Static helpers that read the screen's size class and its pixel size from the context's
 * resources.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A tablet's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // `smallestScreenWidthDp` does not change with rotation, so a device gets the same answer
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same whichever way the device is held; for example, both
        // 1080x2340 and 2340x1080 give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
