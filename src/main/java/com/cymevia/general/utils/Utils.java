package com.cymevia.general.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;

import java.util.UUID;

/**
 * General helpers: device values, url fixes and view ids.
 */
public class Utils {

    /**
     * Taken once in preInitiate, so it can be read later from any thread.
     */
    private static String sDefaultUserAgent = System.getProperty("http.agent");

    public static void preInitiate(Context context) {
        try {
            sDefaultUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            KPLogger.e("Utils", "Error when trying to read the user agent: " + e.getMessage());
        }
    }

    public static String getDefaultUserAgent() {
        return sDefaultUserAgent;
    }

    /**
     * A new random id on every call; callers keep it for as long as their session lasts.
     */
    public static String getSessionId(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * Trims the link and gives a scheme-relative link ("//host/a") the https scheme.
     */
    public static String fixUrlLink(String link) {
        if (link == null) {
            return null;
        }
        link = link.trim();
        return link.startsWith("//") ? "https:" + link : link;
    }

    public static String getCacheBuster() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The whole display with isRealSize, else the part apps may use.
     */
    public static Point getScreenSizeTemp(Activity activity, boolean isRealSize) {
        Point point = new Point();
        if (isRealSize) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        } else {
            activity.getWindowManager().getDefaultDisplay().getSize(point);
        }
        return point;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A handler on the given looper; users override handleMessage.
     */
    public static class StaticHandler extends Handler {
        public StaticHandler(Looper looper) {
            super(looper);
        }
    }
}
