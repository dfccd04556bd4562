/*
 * Static helpers that read screen facts from a Context's resources.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
public final class DeviceUtils {

    /**
     * Private, so the class is used only through its static methods.
     */
    private DeviceUtils() {
    }

    /**
     * A tablet is a device whose screen is at least 600 dp wide whichever way it is held.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp measures the shorter side in dp, so rotating the device does not
        // change the answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels when held upright, its shorter side: 1200 for a 1600 x 1200
     * tablet in landscape.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
