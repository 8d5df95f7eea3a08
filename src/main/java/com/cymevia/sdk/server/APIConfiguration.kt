/*
 * Declares what a server configuration must supply: parameter sets and endpoint URLs, built per
 * context. It also keeps a session identifier, fetched once and cached, that subclasses can write
 * into any parameter set as the "ifa" value.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context

import com.cymevia.general.utils.Utils

abstract class APIConfiguration {

    var mSessionId: String? = null

    abstract fun getBasicParameters(context: Context): ContentValues

    abstract fun getWaterfallParameters(context: Context): ContentValues

    abstract fun getWaterfallUrl(context: Context): String

    abstract fun getInitSDKUrl(context: Context): String

    abstract fun getWebViewParameters(context: Context): ContentValues

    abstract fun getSignalData(context: Context): ContentValues

    /**
     * Puts the cached session id under "ifa" and marks "ifa_type" as "sessionid", so the parameter
     * set records which kind of identifier it carries.
     */
    protected fun setSessionIfa(context: Context, parameters: ContentValues) {
        parameters.put("ifa", getSessionId(context))
        parameters.put("ifa_type", "sessionid")
    }

    /**
     * Calls Utils only while mSessionId is null, then returns the cached value on every later
     * call; the !! assumes Utils returns a non-null id.
     */
    protected fun getSessionId(context: Context): String {
        if (mSessionId == null) {
            mSessionId = Utils.getSessionId(context)
        }
        return mSessionId!!
    }
}
