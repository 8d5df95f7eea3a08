/*
 * Keeps test and multi-environment settings in a private SharedPreferences file: the current SDK
 * type, the API and waterfall URLs, an override waterfall URL and an RTB test flag. setEnvironment
 * picks the kidoz or prado URL set of an Environments entry, then writes the SDK type and all
 * three URLs, so later getters return that environment's values. setCampaignIds fills the stored
 * test waterfall template with the given IDs to make the override URL, or clears the override on
 * empty input. Every setter uses commit, so the write has finished when it returns.
 */
package com.cymevia.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import com.cymevia.general.utils.ConstantDef
import com.cymevia.sdk.SDKContext

object TestUtils {
    /**
     * All keys below live in this one preference file, separate from the one PreferenceUtils uses.
     */
    private const val MULTI_ENV_PREFS = "MULTI_ENV_SHARED_PREFS_NAME"
    private const val SDK_TYPE_KEY = "SDK_TYPE_KEY"
    private const val API_URL_KEY = "API_URL_KEY"
    private const val WATERFALL_URL_KEY = "WATERFALL_URL_KEY"
    private const val OVERRIDE_WATERFALL_URL_KEY = "OVERRIDE_WATERFALL_URL_KEY"
    private const val TEST_WATERFALL_URL_KEY = "TEST_WATERFALL_URL_KEY"
    private const val RTB_TEST_MODE_KEY = "RTB_TEST_MODE_KEY"

    /**
     * Token in every testWaterfallUrl template, replaced by setCampaignIds.
     */
    private const val OFFER_IDS_PLACEHOLDER ="{offer_id_placeholder}"

    fun getCurrentSDKType(context: Context): SDKContext.SDKType {
        // Falls back to the kidoz name when nothing is stored, and the string is then mapped by
        // SDKType.fromString.
        return SDKContext.SDKType.fromString(getSharedPreference(context).getString(SDK_TYPE_KEY, SDKContext.SDKType.kidoz.name)!!)
    }

    fun setCurrentSDKType(context: Context, sdkType: SDKContext.SDKType) {
        getSharedPreference(context).edit().putString(SDK_TYPE_KEY, sdkType.name).commit()
    }

    /**
     * Returns defaultValue until setEnvApiUrl or setEnvironment stores a value; with
     * SharedPreferences, putting a null string removes the key.
     */
    fun getEnvApiUrl(context: Context, defaultValue: String?): String? {
        return getSharedPreference(context).getString(API_URL_KEY, defaultValue)
    }

    fun setEnvApiUrl(context: Context, apiUrl: String?) {
        getSharedPreference(context).edit().putString(API_URL_KEY, apiUrl).commit()
    }

    fun getWaterfallUrl(context: Context, defaultValue: String?): String? {
        return getSharedPreference(context).getString(WATERFALL_URL_KEY, defaultValue)
    }

    /**
     * Private, so setEnvironment is the only writer of this key.
     */
    private fun setWaterfallUrl(context: Context, waterfallUrl: String?) {
        getSharedPreference(context).edit().putString(WATERFALL_URL_KEY, waterfallUrl).commit()
    }

    fun getOverrideWaterfallUrl(context: Context, defaultValue: String?): String? {
        return getSharedPreference(context).getString(OVERRIDE_WATERFALL_URL_KEY, defaultValue)
    }

    /**
     * setCampaignIds passes null here to remove the override, after which getOverrideWaterfallUrl
     * returns its default again.
     */
    fun setOverrideWaterfallUrl(context: Context, waterfallUrl: String?) {
        getSharedPreference(context).edit().putString(OVERRIDE_WATERFALL_URL_KEY, waterfallUrl).commit()
    }

    /**
     * Private and read only by setCampaignIds as the template source.
     */
    private fun getTestWaterfallUrl(context: Context, defaultValue: String?): String? {
        return getSharedPreference(context).getString(TEST_WATERFALL_URL_KEY, defaultValue)
    }

    fun setTestWaterfallUrl(context: Context, waterfallUrl: String?) {
        getSharedPreference(context).edit().putString(TEST_WATERFALL_URL_KEY, waterfallUrl).commit()
    }

    @JvmStatic
    fun setEnvironment(context: Context, sdkType: String, environment: String?) {
        // String overload for Java callers; an unknown environment name falls back to production
        // through Environments.fromString.
        setEnvironment(context, SDKContext.SDKType.fromString(sdkType), Environments.fromString(environment))
    }

    fun setEnvironment(context: Context, sdkType: SDKContext.SDKType, environment: Environments) {
        setCurrentSDKType(context, sdkType)
        // Any SDK type other than kidoz gets the prado URL set.
        val target = if(sdkType == SDKContext.SDKType.kidoz) environment.kidozUrls else environment.pradoUrls
        setEnvApiUrl(context, target.apiUrl)
        setWaterfallUrl(context, target.waterfallUrl)
        setTestWaterfallUrl(context, target.testWaterfallUrl)
    }

    /**
     * Makes the same kidoz or prado choice as setEnvironment but only returns the API URL, without
     * touching preferences.
     */
    fun getEnvUrlBySdkType(sdkType: SDKContext.SDKType, environment: Environments) : String{
        return if(sdkType == SDKContext.SDKType.kidoz) environment.kidozUrls.apiUrl else environment.pradoUrls.apiUrl
    }

    fun isRTBTestMode(context: Context): Boolean {
        return getSharedPreference(context).getBoolean(RTB_TEST_MODE_KEY, false)
    }

    fun setRTBTestMode(context: Context, isRTBTestMode: Boolean) {
        getSharedPreference(context).edit().putBoolean(RTB_TEST_MODE_KEY, isRTBTestMode).commit()
    }

    @JvmStatic
    fun setCampaignIds(context: Context, value: String?) {
        // Both null and "" clear the override.
        if(TextUtils.isEmpty(value)){
            setOverrideWaterfallUrl(context, null)
        }
        else{
            // Takes the stored test template, or the production kidoz one by default, and replaces
            // every placeholder: value "12,34" yields a URL ending in offer_id=12,34&.
            setOverrideWaterfallUrl(context, getTestWaterfallUrl(context, Environments.production.kidozUrls.testWaterfallUrl)!!.replace(OFFER_IDS_PLACEHOLDER, value!!))
        }
    }

    private fun getSharedPreference(context: Context): SharedPreferences {
        return context.getSharedPreferences(MULTI_ENV_PREFS, Context.MODE_PRIVATE)
    }

    @JvmStatic
    val isMultiEnv: Boolean
        get() {
            return ConstantDef.isMultiEnv()
        }

    @JvmStatic
    val isTestApp: Boolean
        get() {
            // True in multi-environment builds even when ConstantDef.isTestApp is false.
            return isMultiEnv || ConstantDef.isTestApp()
        }

    @JvmStatic
    fun getBundleVersion(activity: Activity): String {
        // Stays empty if the package is not found; otherwise it is versionCode as decimal text, so
        // 42 gives "42".
        var version = ""
        try {
            val pInfo = activity.packageManager.getPackageInfo(
                activity.packageName, 0)
            version += pInfo.versionCode

        } catch (e: PackageManager.NameNotFoundException) {}
        return version
    }

    /**
     * Each environment has a display label and two URL sets, one for kidoz and one for prado.
     */
    enum class Environments constructor(var label: String, var kidozUrls: EnvironmentUrls, var pradoUrls: EnvironmentUrls)
    {
        /**
         * Production takes its API and waterfall URLs from the SDKType entries, while its test
         * templates are literal.
         */
        production("Prod", EnvironmentUrls(SDKContext.SDKType.kidoz.envUrl, SDKContext.SDKType.kidoz.waterfallUrl, "https://v.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"),
                        EnvironmentUrls(SDKContext.SDKType.prado.envUrl, SDKContext.SDKType.prado.waterfallUrl, "https://v.adnet-two.example/api/test-waterfall?offer_id={offer_id_placeholder}&")),
        qa("QA", EnvironmentUrls("https://sdk-api-test.adnet-one.example", "https://vast-test.adnet-one.example/api/waterfall", "https://prebid-adapter-test.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"),
                    EnvironmentUrls("https://sdk-api-test.adnet-one.example", "https://vast-test.adnet-two.example/api/waterfall", "https://prebid-adapter-test.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&")),
        ext_qa("Ext. QA", EnvironmentUrls("https://sdk-api-utest.adnet-one.example", "https://vast-utest.adnet-one.example/api/waterfall", "https://prebid-adapter-utest.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"),
                            EnvironmentUrls("https://sdk-api-utest.adnet-one.example", "https://vast-utest.adnet-one.example/api/waterfall", "https://prebid-adapter-utest.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&")),
        dev("Dev", EnvironmentUrls("https://sdk-api.devenv.adnet-one.example", "https://devenv.adnet-one.example/api/waterfall", "https://prebid-adapter.devenv.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"),
            EnvironmentUrls("https://sdk-api.devenv.adnet-one.example", "https://devenv.adnet-one.example/api/waterfall", "https://prebid-adapter.devenv.adnet-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"))
        ;
        companion object{
            /**
             * Rebuilt on each access in declaration order: Prod, QA, Ext. QA, Dev.
             */
            val envLabels: ArrayList<String>
                get() {
                    val result = ArrayList<String>()
                    for (env in values()) {
                        result.add(env.label)
                    }
                    return result
                }

            fun fromString(key: String?): Environments {
                // Matches constant names, not labels: "qa" gives qa, while "QA" or null falls back
                // to production.
                return try { valueOf(key!!) } catch (ex: Exception){ production }
            }
        }
    }
    /**
     * Holds an API base URL, a waterfall URL and a test waterfall template containing
     * OFFER_IDS_PLACEHOLDER.
     */
    class EnvironmentUrls constructor(var apiUrl: String, var waterfallUrl: String, var testWaterfallUrl: String)

}
