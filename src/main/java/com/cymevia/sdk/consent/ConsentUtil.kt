/*
 * Decides whether the SDK may act for a vendor, using the consent values kept in the app's default
 * shared preferences plus a separate force flag. gdprApplies merges the stored flag and the force
 * flag. hasConsent decodes the consent string only when GDPR applies, and otherwise grants consent
 * at once.
 */
package com.cymevia.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.cymevia.general.utils.KPLogger
import com.iabtcf.decoder.TCString
import com.cymevia.sdk.utils.PreferenceUtils

object ConsentUtil {

    private const val KP_GDPR_APPLIES = "kpGdprApplies"

    val TAG: String = ConsentUtil::class.java.simpleName

    const val IABTCF_gdprApplies = "IABTCF_gdprApplies"

    /**
     * Returns true straight away when GDPR does not apply; the consent string is read first but
     * only used in the GDPR branch.
     */
    fun hasConsent(context: Context, vendorId: Int): Boolean {
        val IABTCFConsent = getIABConsentString(context)
        return if (gdprApplies(context)) hasGdprConsentForVendor(
            IABTCFConsent,
            vendorId
        ) else true
    }

    fun gdprApplies(context: Context): Boolean {
        // Either source must be exactly 1 to turn GDPR on; any other value, including a missing
        // key read as 0, leaves it off.
        return getIABGdprApplies(context) == 1 || getForceGdprApplies(context) == 1
    }

    /**
     * Needs both the vendor's consent bit and either purpose 1 consent or the
     * purpose-one-treatment flag. Example: vendor 42 listed, purpose 1 absent and no treatment
     * flag gives false.
     */
    private fun hasGdprConsentForVendor(iabConsentString: String?, vendorId: Int): Boolean {
        var result = false
        // With a null string, or on API levels below O, result stays false, so under GDPR consent
        // is denied.
        if (iabConsentString != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val consent = TCString.decode(iabConsentString)
                KPLogger.d(TAG, "TCString version:: ${consent.version}")
                result = consent.vendorConsent.contains(vendorId) &&
                        (consent.purposesConsent.contains(1) || consent.purposeOneTreatment)
            } catch (t: Throwable) {
                KPLogger.e(
                    TAG,
                    t.message ?: "Failed to parse consent string"
                )
            }
        }

        return result
    }

    fun getIABConsentString(context: Context): String? {
        return sharedPreferences(context).getString("IABTCF_TCString", "")
    }

    /**
     * Keeps "unset" apart from "0": an absent key gives an empty string, otherwise the stored int
     * as text, for example "1".
     */
    fun getIABGdprForServerRequest(context: Context): String {
        val settings = sharedPreferences(context)
        return if (settings.contains(IABTCF_gdprApplies)) {
            getIABGdprApplies(context).toString()
        } else {
            ""
        }
    }

    fun getIABGdprApplies(context: Context): Int {
        val settings = sharedPreferences(context)
        return settings.getInt(IABTCF_gdprApplies, 0)
    }

    /**
     * Read with default 0, so the force flag stays off until setForceGdprApplies stores 1.
     */
    fun getForceGdprApplies(context: Context): Int {
        return PreferenceUtils.getInt(context, KP_GDPR_APPLIES, 0)
    }

    @JvmStatic
    fun setForceGdprApplies(context: Context, value: Int) {
        PreferenceUtils.setInt(context, KP_GDPR_APPLIES, value)
    }

    private fun sharedPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
