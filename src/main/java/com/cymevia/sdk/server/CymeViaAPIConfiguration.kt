/*
 * Builds the parameters and endpoint URLs for the SDK's server calls. getSignalData gathers app,
 * device and consent values, getBasicParameters adds the access token, and the waterfall and web
 * view parameters reuse that basic set unchanged. URLs come from the environment helpers, except
 * that a waterfall domain saved in the stored app properties wins over them.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.cymevia.BuildConfig
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.sdk.consent.ConsentUtil
import com.cymevia.sdk.utils.TestUtils

/**
 * The request settings of this build: who asks (publisher id and token), from which app and
 * device, and the consent state.
 */
class CymeViaAPIConfiguration(private val publisherId: String, private val token: String) : APIConfiguration() {

    override fun getBasicParameters(context: Context): ContentValues {
        // getSignalData returns a new ContentValues on every call, so adding the token here never
        // puts it into the signal data.
        val parameters = getSignalData(context)
        parameters.put("access_token", token)
        return parameters
    }

    override fun getWaterfallParameters(context: Context): ContentValues = getBasicParameters(context)

    override fun getWebViewParameters(context: Context): ContentValues = getBasicParameters(context)

    /**
     * Everything but the token, which stays out of what a publisher's server is handed.
     */
    override fun getSignalData(context: Context): ContentValues {
        val parameters = ContentValues()
        parameters.put("publisher_id", publisherId)
        parameters.put("sdk_version", BuildConfig.SDK_VERSION)
        parameters.put("sdk_type", TestUtils.getCurrentSDKType(context).label)
        parameters.put("package_id", context.packageName)
        parameters.put("os_type", "android")
        parameters.put("os_version", Build.VERSION.RELEASE)
        parameters.put("device_model", Build.MODEL)
        parameters.put("gdpr", ConsentUtil.getIABGdprForServerRequest(context))
        // Sent as 1 or 0, not as a boolean.
        parameters.put("gdpr_applies", if (ConsentUtil.gdprApplies(context)) 1 else 0)
        parameters.put("gdpr_consent", ConsentUtil.getIABConsentString(context))
        setSessionIfa(context, parameters)
        return parameters
    }

    override fun getInitSDKUrl(context: Context): String =
        TestUtils.getEnvApiUrl(context, TestUtils.getCurrentSDKType(context).envUrl)!!

    override fun getWaterfallUrl(context: Context): String {
        val waterfallDomain = ServerConfigStorage.getInstance().loadAppProperties()?.waterfallDomain
        // A null and an empty domain both fall back to the helper's URL, e.g. when no app
        // properties are stored or waterfallDomain is blank.
        return if (waterfallDomain.isNullOrEmpty()) {
            TestUtils.getWaterfallUrl(context, TestUtils.getCurrentSDKType(context).waterfallUrl)!!
        } else waterfallDomain
    }
}
