package com.OBREBEX.mp3;

import android.content.Context;

// Screen measures for ColumnGridLayoutManager.
final class ScreenUtils {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ScreenUtils() {
    }

    // A tablet is a screen whose smallest side is at least 600dp, the line the sw600dp resources use.
    static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so the answer stays the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The display's current width in pixels (it changes with the orientation).
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
