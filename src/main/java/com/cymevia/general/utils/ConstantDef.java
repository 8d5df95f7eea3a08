package com.cymevia.general.utils;

/**
 * Class with compile time global params of the SDK
 */

public final class ConstantDef {

    /**
     * Content version in the sdk jar.
     * will hold the number of last update.
     */
    public final static String SDK_CONTENT_VERSION = "4";

    /**
     * Option is a compile dependent flag.
     * Compared against the test app flavor in isTestApp().
     */
    private static final String SDK_FLAVOR = "androidNative";

    /**
     * Temporary folder name to use both with extractOnTheFly and the static content files
     */
    final public static String TEMPORARY_SDK_SD_FOLDER_NAME = "KsdkTemp";

    /**
     * debug flag global
     */
    public static boolean DEBUG_MODE = false;

    /**
     * set the global flag of DEBUG_MODE
     * once set also sets the KPLogger debug flag
     *
     * @param debugMode sets the global DEBUG_MODE flag
     */
    static public void setDebugMode(final boolean debugMode) {
        // KPLogger copies DEBUG_MODE only once, when that class loads, so the logger flag must be
        // set here as well. Assigning DEBUG_MODE directly leaves logging unchanged.
        DEBUG_MODE = debugMode;
        // set the logger class value
        KPLogger.IS_DEBUG_MODE = DEBUG_MODE;
    }

    /**
     * Multienv check.
     *
     * @return always false in this build
     */
    static public boolean isMultiEnv() {
        return false;
    }

    /**
     * check if build is a test app.
     *
     * @return - true if build by test app.
     */
    static public boolean isTestApp() {
        // SDK_FLAVOR is the constant "androidNative", so this returns false in this build.
        return (SDK_FLAVOR.equals("adops_test_app"));
    }
}
