/*
 * Tests UnityBridge, which turns Unity calls into SDK calls and reports results as messages to a
 * named game object. Those messages reach this test as lines on standard output starting with
 * UnitySendMessage. setUp redirects System.out into a buffer and received reads the messages back
 * from it. The helpers play ad pages as their script would, and the tests compare the exact
 * sequence of messages.
 */
package com.cymevia.sdk.platforms

import android.app.Activity
import android.os.Looper
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SdkTestSupport
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.newPage
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.banner.KPBannerView.Position
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {

    private lateinit var activity: Activity
    private lateinit var bridge: UnityBridge
    private val out = ByteArrayOutputStream()
    private val stdout = System.out

    /** What the game object received, as the Unity stand-in printed it. */
    private val received: List<String>
        get() = out.toString().lines().filter { it.startsWith("UnitySendMessage ") }.map { it.removePrefix("UnitySendMessage GameObject.") }

    @Before
    fun setUp() {
        SdkTestSupport.resetSdk()
        // Autoflush puts each printed line into the buffer as it is written, so received sees it
        // during waitFor; tearDown must restore the real stream afterwards.
        System.setOut(PrintStream(out, true))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        bridge = UnityBridge(activity)
    }

    @After
    fun tearDown() = System.setOut(stdout)

    private fun initialized() {
        bridge.initialize("GameObject", "5000", "token")
        // The first message, init success, marks the end of initialization.
        waitFor { received.isNotEmpty() }
    }

    /** Plays a full-screen page up to loaded, then shows it in its activity and starts it. */
    private fun loadAndShow(load: () -> Unit, show: () -> Unit): PageShadow.Page {
        val page = newPage(load)
        page.js.onViewReady()
        page.js.notifyAdLoaded(false)
        // Matching on LoadedCallBack works for both the interstitial and the rewarded message
        // names.
        waitFor { received.last().contains("LoadedCallBack") }
        show()
        idle()
        // The shown message depends on the started activity, so CymeViaActivity is built from the
        // intent the show recorded before the page reports it started.
        Robolectric.buildActivity(CymeViaActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        page.js.notifyAdStarted()
        idle()
        return page
    }

    /** Plays a banner page up to loaded. */
    private fun loadedBanner(autoShow: Boolean) = newPage { bridge.loadBannerAd(autoShow, 1) }.also {
        it.js.onViewReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        it.js.notifyAdLoaded(false)
        idle()
    }

    @Test
    fun unityDrivesEveryAdType() {
        initialized()
        assertTrue(bridge.isInitialised)
        // The version string is fixed here and must be changed together with the SDK's version.
        assertEquals("10.1.3", bridge.sdkVersion)
        loadAndShow({ bridge.loadInterstitialAd() }, { bridge.showInterstitial() })
        loadAndShow({ bridge.loadRewardedAd() }, { bridge.showRewarded() }).js.onRewarded()
        idle()

        val banner = loadedBanner(false)
        bridge.showBannerAd()
        idle()
        banner.js.notifyAdStarted()
        idle()
        bridge.hideBannerAd()
        idle()
        // Hiding sends hideBanner to the page but no message to Unity, so the expected list below
        // ends with bannerShownCallBack.
        assertEquals("javascript:hideBanner();", banner.scripts.last())

        assertEquals(listOf("initSuccessCallback(Init Success)",
            "interstitialLoadedCallBack(Interstitial loaded)", "interstitialShownCallBack(Interstitial Opened)",
            "rewardedLoadedCallBack(Rewarded loaded)", "rewardedShownCallBack(Rewarded Opened)", "rewardedReceivedCallBack(Rewarded Video)",
            "bannerLoadedCallBack(Banner loaded)", "bannerShownCallBack()"), received)
    }

    @Test
    fun aBannerLoadedWithAutoShowShowsItself() {
        initialized()
        val banner = loadedBanner(true)
        assertEquals("javascript:showBanner();", banner.scripts.last())
        banner.js.notifyAdStarted()
        idle()
        // drop(1) skips the init success message.
        assertEquals(listOf("bannerLoadedCallBack(Banner loaded)", "bannerShownCallBack()"), received.drop(1))
    }

    @Test
    fun loadedAdsAnswerAtOnceAndNothingLoadedShowsNothing() {
        initialized()
        bridge.showInterstitial()
        idle()
        // Showing with nothing loaded sends no message, so only the init message is there.
        assertEquals(1, received.size)

        val page = newPage { bridge.loadInterstitialAd() }
        page.js.onViewReady()
        page.js.notifyAdLoaded(false)
        waitFor { received.size == 2 }
        val pages = PageShadow.pages.size
        // A load while an interstitial is already loaded answers at once with a second loaded
        // message and creates no new page.
        bridge.loadInterstitialAd()
        assertEquals(listOf("interstitialLoadedCallBack(Interstitial loaded)", "interstitialLoadedCallBack(Interstitial loaded)"), received.drop(1))
        assertEquals(pages, PageShadow.pages.size)
    }

    @Test
    fun bannerPositionsMapFromUnityIndexes() {
        // Indexes 0 to 5 map in order; out-of-range values such as -1 and 6 fall back to
        // BOTTOM_CENTER.
        assertEquals(listOf(Position.TOP_CENTER, Position.BOTTOM_CENTER, Position.TOP_LEFT, Position.TOP_RIGHT,
            Position.BOTTOM_LEFT, Position.BOTTOM_RIGHT, Position.BOTTOM_CENTER, Position.BOTTOM_CENTER),
            listOf(0, 1, 2, 3, 4, 5, -1, 6).map { bridge.bannerPositionConverter(it) })
    }

    @Test
    fun nothingIsSentWithoutAGameObject() {
        // Initializing the SDK directly instead of through the bridge sets no game object name, so
        // the bridge sends nothing even when an ad loads.
        SdkTestSupport.initialize()
        val page = newPage { bridge.loadInterstitialAd() }
        page.js.onViewReady()
        page.js.notifyAdLoaded(false)
        waitFor { bridge.isInterstitialLoaded }
        assertTrue(received.isEmpty())
    }
}
