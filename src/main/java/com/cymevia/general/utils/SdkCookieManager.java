package com.cymevia.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK Cookie manager singleton class
 *
 */
public class SdkCookieManager {

    /**
     * Class Logging tag
     */
    public static final String TAG = SdkCookieManager.class.getSimpleName();

    /**
     * Constant for sharedPreferences name Widget persistent
     */
    private static final String WIDGET_STORAGE = "widget";

    /**
     * Constant for sharedPreferences name App persistent
     */
    private static final String APP_STORAGE = "app";

    /**
     * Constant for sharedPreferences name Session persistent
     */
    private static final String SESSION_STORAGE = "session";

    /**
     * default private instance
     */
    private static SdkCookieManager instance = null;

    /**
     * Get the a single instance of SdkCookieManager
     *
     * @return A single instance of SdkCookieManager
     */
    public static SdkCookieManager getInstance() {
        // The instance is created at most once, under the class lock.
        if (instance == null) {
            synchronized (SdkCookieManager.class) {
                if (instance == null) {
                    instance = new SdkCookieManager();
                }
                return instance;
            }
        } else {
            return instance;
        }
    }

    /**
     * Save String data to cookie manager
     *
     * @param context
     *         - should be a context that we can use to extract its mapping path and resources
     * @param widgetType
     *         - the type of the widget needed only in the case we choose widget storage lifeTime
     * @param site
     *         - site name
     * @param key
     *         - the key for the given data to be saved
     * @param value
     *         - the data to be saved
     * @param lifeTime
     *         - the data lifeTime storage
     */
    public static void saveData(final Context context, final String widgetType, final String site, final String key, final String value, final StorageLife lifeTime) {
        // Every save, load and reset holds the same class lock, so they are serialized across
        // threads in this process.
        synchronized (SdkCookieManager.class) {
            try {
                // The stored key is the SHA-1 of site and key joined together. For example, site
                // "ab" with key "c" and site "a" with key "bc" address the same entry.
                final String hash = EncoderUtils.SHA1(site + key);
                // A null lifeTime makes the switch throw. The exception is caught and logged, and
                // nothing is saved.
                final String preference = getSharedPreferenceName(widgetType, lifeTime);
                final SharedPreferences sharedpreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(hash, value);
                // apply writes to disk asynchronously, but the new value is visible to loadData
                // immediately in memory.
                editor.apply();
            } catch (Exception ex) {
                KPLogger.e(TAG, "Error when trying to save data to cookie \n" + ex.getMessage());
            }
        }
    }

    /**
     * Load String data from cookie manager
     *
     * @param context
     *         - should be a context that we can use to extract its mapping path and resources
     * @param widgetType
     *         - the type of the widget needed only in the case we choose widget storage lifeTime
     * @param site
     *         - site name
     * @param key
     *         - the key for the given data for getting the value
     *
     * @return the data user saved on this key
     */
    public static String loadData(final Context context, final String widgetType, final String site, final String key) {
        synchronized (SdkCookieManager.class) {
            try {
                final String hash = EncoderUtils.SHA1(site + key);
                // The lookup order is widget, then session, then app, and the first non-null value
                // wins. A widget value therefore shadows the same site and key in the other two.
                String preference = getSharedPreferenceName(widgetType, StorageLife.WIDGET);
                SharedPreferences sharedpreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);

                String value = sharedpreferences.getString(hash, null);

                if (value == null) {
                    //try other persistence layer
                    preference = getSharedPreferenceName(widgetType, StorageLife.SESSION);
                    sharedpreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);

                    value = sharedpreferences.getString(hash, null);

                    if (value == null) {
                        preference = getSharedPreferenceName(widgetType, StorageLife.APP);
                        sharedpreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);

                        value = sharedpreferences.getString(hash, null);
                    }
                }

                return value;
            } catch (Exception ex) {
                KPLogger.e(TAG, "Error when trying to load data to cookie \n" + ex.getMessage());
                // Any failure returns null, the same as a key that is not found.
                return null;
            }
        }
    }

    /**
     * reset the cookie storage for the given type
     *
     * @param context
     *         - should be a context that we can use to extract its mapping path and resources
     * @param widgetType
     *         - the type of the widget needed only in the case we choose widget storage lifeTime
     * @param lifeTime
     *         - the data lifeTime storage
     */
    public static void resetStorage(final Context context, final String widgetType, final StorageLife lifeTime) {
        synchronized (SdkCookieManager.class) {
            try {
                final String preference = getSharedPreferenceName(widgetType, lifeTime);
                final SharedPreferences sharedpreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedpreferences.edit();
                // This clears the whole file, every site and key for that lifetime. For WIDGET,
                // only the given widget type's file is cleared.
                editor.clear();
                editor.apply();
            } catch (Exception ex) {
                KPLogger.e(TAG, "Error when trying to reset  cookie \n" + ex.getMessage());
            }
        }
    }

    /**
     * return the fileName based on type
     *
     * @param widgetType
     *         - the type of the widget needed only in the case we choose widget storage lifeTime
     * @param lifeTime
     *         - the data lifeTime storage
     *
     * @return the shared object fileName
     */
    private static String getSharedPreferenceName(final String widgetType, final StorageLife lifeTime) {
        // Widget files are named per type, for example "banner" becomes "bannerwidget", and a null
        // widgetType gives "nullwidget". APP and SESSION ignore widgetType, so all widgets share
        // them.
        String fileName = null;
        switch (lifeTime) {
            case APP:
                fileName = APP_STORAGE;
                break;
            case SESSION:
                fileName = SESSION_STORAGE;
                break;
            case WIDGET:
                fileName = widgetType + WIDGET_STORAGE;
                break;
        }
        return fileName;
    }
}
