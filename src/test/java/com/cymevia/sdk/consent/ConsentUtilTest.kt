/*
 * Checks ConsentUtil against what a consent tool leaves in the default shared preferences, and
 * against GDPR forced by the server's configuration or by an ad page. Each test starts from
 * resetSdk, which also clears the server's forced GDPR value.
 */
package com.cymevia.sdk.consent

import android.app.Activity
import android.preference.PreferenceManager
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.app
import com.cymevia.sdk.SdkTestSupport.bannerPage
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.server
import com.iabtcf.encoder.TCStringEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ConsentUtilTest {

    @Before
    fun setUp() = SdkTestSupport.resetSdk()

    /** What a consent tool stores: whether GDPR applies and the TC string. */
    private fun storeConsent(gdprApplies: Int, vendor: Int) {
        // The encoded TC string gives consent only to the one vendor passed in; the other builder
        // fields are there so the string encodes.
        val tcString = TCStringEncoder.newBuilder().version(2).created(Instant.now()).lastUpdated(Instant.now())
            .cmpId(7).cmpVersion(1).consentScreen(1).consentLanguage("EN").vendorListVersion(100).tcfPolicyVersion(2)
            .isServiceSpecific(true).addPurposesConsent(1).addVendorConsent(vendor).encode()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt(ConsentUtil.IABTCF_gdprApplies, gdprApplies).putString("IABTCF_TCString", tcString).commit()
    }

    @Test
    fun consentFollowsTheTcStringWhereGdprApplies() {
        storeConsent(gdprApplies = 1, vendor = 755)
        assertTrue(ConsentUtil.hasConsent(app, 755))
        assertFalse(ConsentUtil.hasConsent(app, 756))

        storeConsent(gdprApplies = 0, vendor = 755)
        // Where GDPR does not apply, consent is reported for a vendor that is absent from the
        // string.
        assertTrue(ConsentUtil.hasConsent(app, 756))
    }

    @Test
    fun theServerAndThePageCanForceGdpr() {
        // With no forced value and no stored flag, GDPR does not apply.
        assertFalse(ConsentUtil.gdprApplies(app))
        server.forceGdpr = 1
        assertEquals("success", initialize())
        assertTrue(ConsentUtil.gdprApplies(app))

        val page = bannerPage(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The page's setForceGdpr overrides the server's value in both directions, and the next
        // gdprApplies call already sees it.
        page.js.setForceGdpr(0)
        assertFalse(ConsentUtil.gdprApplies(app))
        page.js.setForceGdpr(1)
        assertTrue(ConsentUtil.gdprApplies(app))
    }
}
