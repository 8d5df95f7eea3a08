/*
 * Builds and sends the SDK's server calls: SDK init and waterfall loading, plus two locally built
 * payloads (web view parameters as JSON, signal data as Base64 JSON). All parameter sets come from
 * the injected APIConfiguration. Init goes straight to startServerConnection. A waterfall load
 * first runs WaterfallParamsTask, which assembles and signs the parameters in doInBackground and
 * only then, in onPostExecute, starts the connection. Every connection is run by a
 * RequestAsyncTask with one reconnect on failure and GDPR header reading on.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Base64

import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.EncoderUtils
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.extensions.toJsonString
import com.cymevia.sdk.utils.TestUtils

import org.json.JSONObject

class APIManager(private val context: Context,
                 private val apiConfiguration: APIConfiguration,
                 val publisherId: String,
                 val token: String
) {

    companion object {
        /**
         * Response header name that HttpClient matches case-insensitively to read a forced GDPR
         * flag.
         */
        const val GDPR_APPLIES_HEADER_KEY = "kdz-force-gdpr"
    }

    private val TAG = APIManager::class.java.simpleName

    /**
     * Parameter that tells the server which method a request targets: "initSDK" or "waterfall".
     */
    private val METHOD_NAME_KEY = "method_name"

    fun initSDK(resultCallback: APIResultCallback<PropertiesObj>) {
        val parameters = apiConfiguration.getBasicParameters(context)
        parameters.put(METHOD_NAME_KEY, "initSDK")
        startServerConnection(context, apiConfiguration.getInitSDKUrl(context), HttpClient.RequestType.GET, APIRequestType.INIT_SDK,
            parameters, 1, resultCallback, true)
    }

    fun loadWaterfall(
        styleId: String?, widgetType: String?, rewarded: String?,
        resultCallback: APIResultCallback<ContentData>?
    ) {
        val request = WaterfallParamsTask(styleId, widgetType, rewarded, resultCallback)
        request.execute()
    }

    fun getWebViewParameters(widgetType: String): String {
        val parameters = apiConfiguration.getWebViewParameters(context)
        val params: MutableMap<String, Any?> = HashMap()
        // Copies the ContentValues into a plain map so JSONObject can serialize it. "cb" and
        // "widget_type" are written after the copy, so they replace any configuration values with
        // the same keys.
        for (key in parameters.keySet()) {
            params[key] = parameters[key]
        }
        params["cb"] = Utils.getCacheBuster()
        params["widget_type"] = widgetType
        // Only in test apps, a non-empty override URL is added as "waterfall_url".
        if (TestUtils.isTestApp) {
            val overrideUrl = TestUtils.getOverrideWaterfallUrl(context, null)
            if (!TextUtils.isEmpty(overrideUrl)) {
                params["waterfall_url"] = overrideUrl!!
            }
        }
        return JSONObject(params).toString()
    }

    /**
     * Generate a hash for given request parameters
     *
     * @param parameters requested to generate hash for
     * @param timeStamp  of request
     * @param token      needed to sign the request
     * @return a string representing the sha1 hash
     */
    private fun generateRequestHash(
        parameters: ContentValues,
        timeStamp: Long,
        token: String
    ): String {
        // Sorting the keys makes the hash independent of ContentValues iteration order. Values are
        // joined with no separators, then the timestamp and token are appended. For example,
        // {b="2", a="1"} with ts 100 and token "t" hashes the string "12100t".
        val keySet = parameters.keySet()
        val sortedKeys = ArrayList<String>()
        sortedKeys.addAll(keySet)
        sortedKeys.sort()
        val hashableString = StringBuilder()
        for (key in sortedKeys) {
            hashableString.append(parameters.getAsString(key))
        }
        hashableString.append(timeStamp)
        hashableString.append(token)
        return EncoderUtils.SHA1(hashableString.toString())
    }

    private fun startServerConnection(
        context: Context, serverUrl: String,
        type: HttpClient.RequestType, requestType: APIRequestType, parameters: ContentValues,
        numOfReconnectsOnFail: Int, resultCallback: APIResultCallback<*>?, readGDPRHeaders: Boolean
    ) {
        // outside multi environment builds, only HTTPS requests are allowed
        if (!TestUtils.isMultiEnv && serverUrl.startsWith("http://")) {
            return
        }
        val request = RequestAsyncTask(
            context,
            serverUrl, type, requestType, parameters,
            numOfReconnectsOnFail, resultCallback, readGDPRHeaders
        )
        request.execute()
    }

    fun getSignalData(widgetType: String): String {
        val signalData = apiConfiguration.getSignalData(context)
        signalData.put("widget_type", widgetType)
        // NO_WRAP gives a single-line Base64 string with no embedded newlines.
        val signalBytes = signalData.toJsonString(false).toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(signalBytes, Base64.NO_WRAP)
    }

    inner class WaterfallParamsTask(
        private val styleId: String?,
        private val widgetType: String?,
        private val rewarded: String?,
        private val resultCallback: APIResultCallback<*>?
    ) : KPAsyncTask<ContentValues>() {
        /**
         * The hash is computed after style_id, widget_type, is_rewarded and ts are put but before
         * User-Agent, so ts is signed and User-Agent is not. Null arguments are stored as null
         * values and enter the hash as the text "null".
         */
        override fun doInBackground(): ContentValues {
            val parameters = apiConfiguration.getWaterfallParameters(context)
            parameters.put(METHOD_NAME_KEY, "waterfall")
            parameters.put("style_id", styleId)
            parameters.put("widget_type", widgetType)
            parameters.put("is_rewarded", rewarded)
            // Seconds, not milliseconds; this same value is both sent as "ts" and used in the
            // hash.
            val timeStamp = System.currentTimeMillis() / 1000
            parameters.put("ts", timeStamp)
            parameters.put("hash", generateRequestHash(parameters, timeStamp, token))
            parameters.put("User-Agent", Utils.getDefaultUserAgent())
            return parameters
        }

        /**
         * Receives the signed parameters returned by doInBackground and sends them as a GET
         * request to the waterfall URL.
         */
        override fun onPostExecute(result: ContentValues) {
            startServerConnection(
                context, apiConfiguration.getWaterfallUrl(context),
                HttpClient.RequestType.GET,
                APIRequestType.LOAD_WATERFALL,
                result,
                1,
                resultCallback,
                true
            )
        }

    }
}
