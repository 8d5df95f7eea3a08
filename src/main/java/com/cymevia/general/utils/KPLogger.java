package com.cymevia.general.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * SDK centralized logger class
 *
 */
public class KPLogger {

    /**
     * SDK general tag to distinct logs message from other apps or process log message in a Logcat filter.
     */
    public final static String GENERAL_TAG = "[CymeVia SDK]";

    /**
     * it will help reduce coding complexity and to help centralized all logging into a single area.
     * set by sync copy of the outer class flag for ease of use.
     */
    protected static boolean IS_DEBUG_MODE = ConstantDef.DEBUG_MODE;

    /**
     * Default logging message that indicates to the developer that there was a attempt to print empty log message.
     */
    private final static String EMPTY_LOG_MSG = "Empty log message";

    /**
     * INFO level log with tag= KPLogger.GENERAL_TAG
     *
     * @param msgToPrint String that will be printed to the log with entered message
     */
    public static void i(final String msgToPrint){
        // Each single-argument overload delegates to the tagged one, so the empty-message rule and
        // debug gating live in one place per level.
        i(GENERAL_TAG,msgToPrint);
    }

    /**
     * INFO level log with custom tag
     *
     * @param tag - the custom tag that will be printed with the message
     * @param msgToPrint - String that will be printed to the log with entered message
     */
    public static void i(final String tag, String msgToPrint){
        // handle the case when string is null or empty
        if (TextUtils.isEmpty(msgToPrint)) {
            // Both null and "" are replaced, so the log shows that an empty message was attempted
            // rather than printing a blank line.
            msgToPrint = EMPTY_LOG_MSG;
        }

        // Output depends only on IS_DEBUG_MODE. It is false unless ConstantDef.setDebugMode(true) has
        // run, and all four levels, errors included, are silenced the same way.
        if (IS_DEBUG_MODE)
        {
            // call the android Log function
            Log.i(tag,msgToPrint);
        }
    }

    /**
     * DEBUG level log with tag= KPLogger.GENERAL_TAG
     *
     * @param msgToPrint String that will be printed to the log with entered message
     */
    public static void d(String msgToPrint){
        // Same delegation as i(String), with DEBUG priority.
        d(GENERAL_TAG,msgToPrint);
    }

    /**
     * DEBUG level log with custom tag
     *
     * @param tag - the custom tag that will be printed with the message
     * @param msgToPrint - String that will be printed to the log with entered message
     */
    public static void d(String tag, String msgToPrint){
        // handle the case when string is null or empty
        if (TextUtils.isEmpty(msgToPrint)) {
            // Null or empty messages get the same placeholder as the other levels.
            msgToPrint = EMPTY_LOG_MSG;
        }
        // DEBUG output is gated by the same flag as INFO.
        if (IS_DEBUG_MODE)
        {
            // call the android Log function
            Log.d(tag,msgToPrint);
        }
    }

    /**
     * WARNING level log with tag= KPLogger.GENERAL_TAG
     *
     * @param msgToPrint String that will be printed to the log with entered message
     */
    public static void w(String msgToPrint){
        // Same delegation, with WARN priority.
        w(GENERAL_TAG,msgToPrint);
    }

    /**
     * WARNING level log with custom tag
     *
     * @param tag - the custom tag that will be printed with the message
     * @param msgToPrint - String that will be printed to the log with entered message
     */
    public static void w(String tag, String msgToPrint){
        // handle the case when string is null or empty
        if (TextUtils.isEmpty(msgToPrint)) {
            // Same placeholder rule as the other levels.
            msgToPrint = EMPTY_LOG_MSG;
        }
        // if debug flag was enabled
        if (IS_DEBUG_MODE)
        {
            // call the android Log function
            Log.w(tag,msgToPrint);
        }
    }

    /**
     * ERROR level log with tag= KPLogger.GENERAL_TAG
     *
     * @param msgToPrint String that will be printed to the log with entered message
     */
    public static void e(String msgToPrint){
        // Same delegation, with ERROR priority.
        e(GENERAL_TAG,msgToPrint);
    }

    /**
     * ERROR level log with custom tag
     *
     * @param tag - the custom tag that will be printed with the message
     * @param msgToPrint - String that will be printed to the log with entered message
     */
    public static void e(String tag, String msgToPrint){
        // handle the case when string is null or empty
        if (TextUtils.isEmpty(msgToPrint)) {
            // Same placeholder rule. Note that errors are also dropped when debug mode is off.
            msgToPrint = EMPTY_LOG_MSG;
        }
        // if debug flag was enabled
        if (IS_DEBUG_MODE)
        {
            // call the android Log function
            Log.e(tag,msgToPrint);
        }
    }

}
