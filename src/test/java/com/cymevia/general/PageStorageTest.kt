/*
 * Checks the storage a page's script reaches through onStoreLocalParameter and getLocalParameter.
 * WIDGET values belong to one page's widget, SESSION values last until the SDK is reset and
 * initialized again, and APP values outlive that. A missing value reads back as the text null, and
 * closing an interstitial's activity clears that interstitial's widget values.
 */
package com.cymevia.general

import android.app.Activity
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.RecordingAdCallback
import com.cymevia.sdk.SdkTestSupport.bannerPage
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.newPage
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import com.cymevia.sdk.ads.fullscreen.KPInterstitialAdLoader
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageStorageTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** What the page's getLocalParameter hands back to its script. */
    private fun read(page: PageShadow.Page, key: String): String {
        // The answer arrives as a javascript: URL that calls the named function, so the page's
        // last script holds the value.
        page.js.getLocalParameter("onValue", key)
        idle()
        return page.scripts.last()
    }

    @Test
    fun pagesStoreForTheirWidgetTheSessionOrTheApp() {
        val banner = bannerPage(activity)
        banner.js.onStoreLocalParameter("level", "3", "WIDGET")
        banner.js.onStoreLocalParameter("visits", "2", "SESSION")
        banner.js.onStoreLocalParameter("name", "Ann", "APP")
        idle()
        // The value is quoted as a string and the call text ends with two spaces before the
        // parenthesis, so these asserts compare the exact text.
        assertEquals("javascript:onValue('level','3'  );", read(banner, "level"))
        assertEquals("javascript:onValue('visits','2'  );", read(banner, "visits"))
        assertEquals("javascript:onValue('name','Ann'  );", read(banner, "name"))
        // a scope the SDK doesn't know stores nothing
        banner.js.onStoreLocalParameter("level", "4", "Widget")
        idle()
        assertEquals("javascript:onValue('level','3'  );", read(banner, "level"))

        // A reset and a new init end the session, so SESSION values read back as null while APP
        // values remain.
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        assertEquals("javascript:onValue('visits','null'  );", read(banner, "visits"))
        assertEquals("javascript:onValue('name','Ann'  );", read(banner, "name"))

        // an interstitial's close clears its widget storage, not the banner's
        val callback = RecordingAdCallback()
        val interstitial = newPage { KPInterstitialAdLoader.load(activity, callback) }
        // The page reports ready and then loaded; only after that does the loader's callback
        // receive the ad that waitFor waits on.
        interstitial.js.onViewReady()
        interstitial.js.notifyAdLoaded(false)
        waitFor { callback.ad != null }
        interstitial.js.onStoreLocalParameter("level", "9", "WIDGET")
        idle()
        assertEquals("javascript:onValue('level','9'  );", read(interstitial, "level"))
        callback.ad!!.show()
        idle()
        // The full-screen activity is built from the intent that show started and taken through
        // pause, stop and destroy, which stands for the user closing it.
        Robolectric.buildActivity(CymeViaActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            .pause().stop().destroy()
        idle()
        assertEquals("javascript:onValue('level','null'  );", read(interstitial, "level"))
        assertEquals("javascript:onValue('level','3'  );", read(banner, "level"))
    }
}
