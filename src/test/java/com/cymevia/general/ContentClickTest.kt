/*
 * Checks how banner-page clicks reach the system. An item click and a store redirect each start a
 * view intent for their market link, and a link the page navigates to goes out as an intent.
 * Clicks are throttled, and plain http links open nothing. The tests clear
 * ContentExecutionHandler.mLastClickActionTimeStamp to get past the throttle without waiting.
 */
package com.cymevia.general

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.bannerPage
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContentClickTest {

    private lateinit var activity: Activity
    /**
     * One header row and one data row; this item is expected to open the market page for its id.
     */
    private val storeItem = """[["id","type","data"],["com.example.puzzle",1,""]]"""

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun nextIntent(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun pageClicksOpenTheStoreOrTheBrowser() {
        bannerPage(activity).js.simulateClick(storeItem, 0)
        idle()
        // The item's id becomes the package in a market details link.
        assertEquals("market://details?id=com.example.puzzle", nextIntent()!!.dataString)

        // Clearing the timestamp lets the next action pass the 1700 ms click throttle.
        ContentExecutionHandler.mLastClickActionTimeStamp = 0
        bannerPage(activity).js.forwardToGooglePlay("7", "com.example.paint", "market://details?id=com.example.paint", "banner", "20", "0")
        idle()
        val intent = nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.example.paint", intent.dataString)

        val page = bannerPage(activity)
        // A true return means the WebView doesn't load the https link itself; the link is started
        // as an intent instead.
        assertTrue(shadowOf(page.js.mWebView).webViewClient.shouldOverrideUrlLoading(page.js.mWebView, "https://example.com/page"))
        assertEquals("https://example.com/page", nextIntent()!!.dataString)
    }

    @Test
    fun clicksAreThrottled() {
        val page = bannerPage(activity)
        page.js.simulateClick(storeItem, 0)
        idle()
        bannerPage(activity).js.simulateClick(storeItem, 0)
        idle()
        assertEquals("market://details?id=com.example.puzzle", nextIntent()!!.dataString)
        assertNull("a click within 1700 ms is dropped", nextIntent())

        ContentExecutionHandler.mLastClickActionTimeStamp = 0
        page.js.simulateClick(storeItem, 0)
        idle()
        // Clearing the timestamp isn't enough: after a click, the page stays blocked until delayed
        // main-looper work, run here by idling 3000 ms, restores it.
        assertNull("the page's clicks wait for the restore", nextIntent())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        ContentExecutionHandler.mLastClickActionTimeStamp = 0
        page.js.simulateClick(storeItem, 0)
        idle()
        assertEquals("market://details?id=com.example.puzzle", nextIntent()!!.dataString)
    }

    @Test
    fun plainHttpLinksAreRefused() {
        val page = bannerPage(activity)
        // A plain http store link starts nothing. A plain http navigation is still claimed by the
        // client, so the WebView doesn't load it either.
        page.js.forwardToGooglePlay("7", "com.example.paint", "http://example.com/paint", "banner", "20", "0")
        assertTrue(shadowOf(page.js.mWebView).webViewClient.shouldOverrideUrlLoading(page.js.mWebView, "http://example.com/page"))
        idle()
        assertNull(nextIntent())
    }
}
