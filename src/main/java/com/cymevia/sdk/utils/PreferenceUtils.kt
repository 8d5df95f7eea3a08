/*
 * Stores integer values in the app's private SharedPreferences file named by PREFS. setInt writes
 * with commit, which finishes the disk write before returning, and getInt returns defaultValue for
 * a missing key.
 */
package com.cymevia.sdk.utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    private const val PREFS = "PreferenceUtils"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getInt(context: Context,key: String, defaultValue: Int): Int {
        return getSharedPreferences(context).getInt(key, defaultValue)
    }

    fun setInt(context: Context,key: String, value: Int) {
        getSharedPreferences(context).edit().putInt(key, value).commit()
    }
}
