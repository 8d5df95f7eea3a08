/*
 * Tests interstitial and rewarded ads from load to close by acting as the ad page. loadedPage
 * plays the page until the SDK hands the callback an ad. show() calls the ad's show and builds
 * CymeViaActivity from the intent the host activity started. Each test then drives the page object
 * and compares the events RecordingAdCallback recorded. Besides the normal paths, it covers the
 * waterfall of items, the no-offer answer, repeated loads, bids without configuration,
 * serialization of waterfall data, replaced callbacks, the back key and the host's lifecycle.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cymevia.general.structure.ContentData
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.KPError
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.RecordingAdCallback
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.initialize
import com.cymevia.sdk.SdkTestSupport.newPage
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.server.APIResultCallback
import com.cymevia.sdk.server.ResultData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {

    /**
     * The host is kept as a controller so tests can pause, stop and destroy it and read the
     * activities it started.
     */
    private lateinit var host: ActivityController<Activity>

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize())
        host = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** Plays the page until it reports the ad loaded; the page must have been given [itemId]. */
    private fun loadedPage(callback: RecordingAdCallback, itemId: String, backDisabled: Boolean = false,
                           load: () -> Unit): PageShadow.Page {
        val page = newPage(load)
        page.js.onViewReady()
        idle()
        // This confirms the SDK asked the page to load the expected item before the page reports
        // it loaded.
        assertTrue(page.scripts.any { it.startsWith("javascript:loadContent(") && itemId in it })
        page.js.notifyAdLoaded(backDisabled)
        // waitFor idles repeatedly until onAdLoaded has stored the ad, since one idle pass is not
        // relied on here.
        waitFor { callback.ad != null }
        return page
    }

    /** Shows the loaded ad and starts the activity it asks for. */
    private fun show(callback: RecordingAdCallback): ActivityController<CymeViaActivity> {
        callback.ad!!.show()
        idle()
        // The ad's show displays nothing itself; it starts an activity from the host, and
        // Robolectric only records that intent, so the test builds CymeViaActivity from it.
        val intent = shadowOf(host.get()).nextStartedActivity
        return Robolectric.buildActivity(CymeViaActivity::class.java, intent).setup()
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        val callback = RecordingAdCallback()
        val page = loadedPage(callback, "com.example.puzzle") { KPInterstitialAdLoader.load(host.get(), callback) }

        val activity = show(callback)
        // The ad activity shows the same page object the SDK created, as the first child of its
        // content view.
        assertSame(page.js, activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertTrue("javascript:startAd();" in page.scripts)
        page.js.notifyAdStarted()
        page.js.notifyAdImpression()
        page.js.onInvokeCloseClick()
        idle()
        // onInvokeCloseClick finishes the activity. The closed event is checked only after the
        // activity has been destroyed, and by then the ad no longer counts as loaded.
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()
        idle()

        assertEquals(listOf("loaded", "shown", "impression", "closed"), callback.events)
        assertFalse(callback.ad!!.isLoaded)
    }

    @Test
    fun rewardedAdRewards() {
        val callback = RecordingAdCallback()
        val page = loadedPage(callback, "com.example.race") { KPRewardedAdLoader.load(host.get(), callback) }
        show(callback)
        page.js.notifyAdStarted()
        page.js.onRewarded()
        idle()
        assertEquals(listOf("loaded", "shown", "rewarded"), callback.events)
    }

    @Test
    fun noOffersFailWith10404() {
        SdkTestSupport.resetSdk()
        // Publisher 5001 gets no offers from the server, so a load fails with 10404 and the
        // message No offers.
        assertEquals("success", initialize(publisherId = "5001"))
        val callback = RecordingAdCallback()
        KPInterstitialAdLoader.load(host.get(), callback)
        waitFor { callback.events.isNotEmpty() }
        assertEquals(listOf("failedToLoad:10404:No offers"), callback.events)
    }

    @Test
    fun failedPagesMoveDownTheWaterfallAndAFailedAdIsReplaced() {
        val callback = RecordingAdCallback()
        val page = newPage { KPInterstitialAdLoader.load(host.get(), callback) }
        // The first failure moves the waterfall on, so the same page is next asked to load
        // com.example.paint. The failure of that item is what the callback hears, with its own
        // message.
        page.js.notifyAdFailedToLoad(10400, "no fill")
        idle()
        page.js.onViewReady()
        idle()
        assertTrue(page.scripts.last().startsWith("javascript:loadContent(") && "com.example.paint" in page.scripts.last())
        page.js.notifyAdFailedToLoad(10400, "no fill either")
        waitFor { callback.events.isNotEmpty() }
        assertEquals(listOf("failedToLoad:10400:no fill either"), callback.events)

        val next = RecordingAdCallback()
        // A later load starts from com.example.puzzle again, so the failed ad is replaced rather
        // than reused.
        loadedPage(next, "com.example.puzzle") { KPInterstitialAdLoader.load(host.get(), next) }
        assertEquals(listOf("loaded"), next.events)
    }

    @Test
    fun aClosedAdLoadedAgainIsAnsweredByTheBackoff() {
        SdkTestSupport.resetSdk()
        assertEquals("success", initialize(publisherId = "5001"))
        val errors = mutableListOf<String>()
        // The ad is built directly instead of through a loader so the same object can be loaded
        // twice. The second load also fails with No offers within 500 ms of fake time.
        val ad = KPFullScreenAd(host.get(), "again", "", CymeVia.apiManager!!, CymeVia.omService, AdType.Interstitial)
        ad.setInternalFullScreenEventListener(object : FullScreenAdManager.IOnInterstitialEventListener {
            override fun onFailedToLoad(error: KPError) { errors.add(error.message) }
            override fun onClosed() {}
            override fun onAdShown() {}
            override fun onAdLoaded() {}
            override fun onErrorReceived(error: KPError) {}
            override fun onAdFailedToShow(error: KPError) {}
            override fun onAdImpression() {}
        }, false)
        ad.load()
        waitFor { errors.isNotEmpty() }
        ad.load()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("No offers", "No offers"), errors)
    }

    @Test
    fun aBidsAdBeforeTheServerGaveItsConfigurationFailsEachTime() {
        SdkTestSupport.resetSdk()
        // With an empty token the server answers 401 and initialization fails. A load from a bid
        // then fails with Load failed, and repeat(2) checks that the second try fails the same
        // way.
        assertEquals("Server response:401", initialize(token = ""))
        val bid = KPBid("""{"id":"req-1","bidid":"bid-1","cur":"USD","seatbid":[{"seat":"s1","group":0,"bid":[{"price":1.25,"exp":300}]}]}""")
        repeat(2) {
            val fromBid = RecordingAdCallback()
            KPInterstitialAdLoader.load(host.get(), bid, fromBid)
            idle()
            assertEquals(listOf("failedToLoad:10400:Load failed"), fromBid.events)
        }
    }

    @Test
    fun waterfallContentSurvivesSerialization() {
        var content: ContentData? = null
        CymeVia.apiManager!!.loadWaterfall("10", "interstitial", "0", object : APIResultCallback<ContentData> {
            override fun onServerResult(data: ResultData<*>) { content = data.data as ContentData }
            // onFailed fails the test with the code, so a server failure does not leave waitFor
            // running until its timeout.
            override fun onFailed(code: Int) = fail("waterfall $code")
        })
        waitFor { content != null }
        // The content is written and read back through Java serialization; the items' JSON text
        // and every item's htmlUrl must come back unchanged.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(content) } }
        val copy = ObjectInputStream(bytes.toByteArray().inputStream()).readObject() as ContentData
        assertEquals(content!!.itemsJsonArray.toString(), copy.itemsJsonArray.toString())
        assertEquals(content!!.contentDataItems.map { it.htmlUrl }, copy.contentDataItems.map { it.htmlUrl })
    }

    @Test
    fun aNewerLoadReplacesTheCallbackAndALoadedAdIsReused() {
        val first = RecordingAdCallback()
        val second = RecordingAdCallback()
        loadedPage(second, "com.example.puzzle") {
            // Both loads happen before any page event. The second replaces the first callback,
            // which gets 10414, while the page reports to the second.
            KPInterstitialAdLoader.load(host.get(), first)
            KPInterstitialAdLoader.load(host.get(), second)
        }
        assertEquals(listOf("failedToLoad:10414:A newer load request is processed"), first.events)

        val third = RecordingAdCallback()
        KPInterstitialAdLoader.load(host.get(), third)
        // No idle comes before this assert, so with an ad already loaded the third load answers
        // onAdLoaded right away, with the same KPFullScreenAd.
        assertEquals(listOf("loaded"), third.events)
        assertSame(second.ad, third.ad)
    }

    @Test
    fun aPageErrorAfterLoadingClosesTheAdAndShowingItThenFails() {
        val callback = RecordingAdCallback()
        val page = loadedPage(callback, "com.example.puzzle") { KPInterstitialAdLoader.load(host.get(), callback) }
        // A page error after loading reaches the callback as a load failure. The ad can no longer
        // be shown, so show() fails with 10500.
        page.js.resize(0f, 0f)
        waitFor { callback.events.size == 2 }
        callback.ad!!.show()
        idle()
        assertEquals(listOf("loaded", "failedToLoad:10400:JS called resize with width = 0.0, height = 0.0", "failedToShow:10500"),
            callback.events)
    }

    @Test
    fun theBackKeyClosesUnlessThePageDisablesIt() {
        val callback = RecordingAdCallback()
        // backDisabled passed through notifyAdLoaded makes the ad activity ignore the back key.
        // Destroying it lets the next load get a fresh ad, whose activity does finish on back.
        loadedPage(callback, "com.example.puzzle", backDisabled = true) { KPInterstitialAdLoader.load(host.get(), callback) }
        val activity = show(callback)
        activity.get().onBackPressed()
        assertFalse(activity.get().isFinishing)
        activity.destroy()
        idle()

        val next = RecordingAdCallback()
        loadedPage(next, "com.example.puzzle") { KPInterstitialAdLoader.load(host.get(), next) }
        val nextActivity = show(next)
        nextActivity.get().onBackPressed()
        assertTrue(nextActivity.get().isFinishing)
    }

    @Test
    fun destroyingTheActivityThatLoadedAnAdDropsIt() {
        val callback = RecordingAdCallback()
        loadedPage(callback, "com.example.puzzle") { KPInterstitialAdLoader.load(host.get(), callback) }
        // Destroying the host that loaded the ad unloads it. The next load, from a new activity,
        // does not get that ad at once: it creates a new page, and no event is heard yet.
        host.pause().stop().destroy()
        assertFalse(callback.ad!!.isLoaded)

        val next = RecordingAdCallback()
        newPage { KPInterstitialAdLoader.load(Robolectric.buildActivity(Activity::class.java).setup().get(), next) }
        assertTrue(next.events.isEmpty())
    }
}
