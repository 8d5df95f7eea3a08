/*
 * Static readers of display metrics and configuration. convertDpToPixel uses the system resources'
 * density, while the other methods use the given context's resources.
 */
package com.cymevia.general.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures in pixels, dpi and inches.
 */
public class ScreenUtils {

    public static float convertDpToPixel(float dp) {
        // Unrounded; for example, 16dp at density 2.625 is 42px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static double getDeviceScreenSizeInInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        // The diagonal from the pixels per inch on each axis. For example, 1080/420 ≈ 2.57 and
        // 1920/420 ≈ 4.57 give about 5.24 inches.
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static boolean getIsTablet(Context context) {
        // Based on the smallest width in dp, so the result does not change with orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
