/*
 * Screen helpers for column layout: a resource switch and the display's shorter side in pixels.
 */
package com.moe.anasheed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isColumnAdjustmentEnabled(Context context) {
        // A boolean resource, so its value can differ by resource qualifiers such as screen size.
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The shorter side of the display in pixels, so that a screen turned sideways gets more
     * columns.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 2340 display gives 1080 in both portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
