/*
 * Runs the SDK end to end in one Robolectric test against the local server from AdServerStub:
 * initialize, an interstitial and a rewarded ad through load and show, a banner through load, show
 * and close, an interstitial loaded from a bid, and an interstitial loaded through UnityBridge.
 * Each load call is wrapped in newPage, and the test then calls that page's script entry points in
 * a fixed order: onViewReady, then notifyAdLoaded, then the started, impression and close events.
 * Printer only prints, except that it keeps the loaded ad for the show step. waitFor and idle sit
 * between steps so that queued main-looper work runs before the next call.
 */
package com.cymevia.example

import android.app.Activity
import android.os.Looper
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.KPError
import com.cymevia.sdk.PageShadow
import com.cymevia.sdk.SDKInitializationListener
import com.cymevia.sdk.SdkTestSupport.idle
import com.cymevia.sdk.SdkTestSupport.newPage
import com.cymevia.sdk.SdkTestSupport.waitFor
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.banner.BannerAdCallback
import com.cymevia.sdk.ads.banner.KPBannerView
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPInterstitialAdLoader
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdCallback
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdLoader
import com.cymevia.sdk.platforms.UnityBridge
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import com.cymevia.sdk.utils.TestUtils
import com.cymevia.stubs.AdServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A host app, with Robolectric as its Android: it uses the SDK against the ad-server stand-in and
 * prints each callback it gets. No page script runs here, so where an ad page's script would act,
 * the host plays it through the page's KidozAndroid object; the waits on Robolectric's main looper
 * are the tests' own.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Built with setup, so the activity is created and resumed before any SDK call. It is the
     * context of every load, and showFullScreen reads from it the intent that the SDK starts.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun run() {
        val server = AdServerStub.start()
        // Set before initialize so the SDK is pointed at the local server from its first request.
        TestUtils.setEnvApiUrl(activity, server.apiUrl)

        var initialized = false
        // initialized is set only by onInitSuccess. onInitError only prints, so a failed init
        // leaves the wait below unmet.
        CymeVia.initialize(activity, "5000", "example-token", object : SDKInitializationListener {
            override fun onInitSuccess() { println("init: onInitSuccess"); initialized = true }
            override fun onInitError(error: String) { println("init: onInitError $error") }
        })
        waitFor { initialized }

        val interstitial = Printer("interstitial")
        // The Printer is both the callback and the holder of the loaded ad that showFullScreen
        // shows.
        showFullScreen(interstitial) { KPInterstitialAdLoader.load(activity, interstitial) }

        val rewarded = Printer("rewarded")
        // Printer implements KPRewardedAdCallback, so one class fits both loaders' callback types.
        showFullScreen(rewarded) { KPRewardedAdLoader.load(activity, rewarded) }

        showBanner()

        var bid: KPBid? = null
        // newPage returns the page created while requestBid runs, so the test can answer that
        // page's bid request itself.
        val bidderPage = newPage {
            CymeVia.bidLoader.requestBid(activity, "example", AdType.Interstitial, object : KPBidRequestCallback {
                override fun onBidResponse(response: KPBid) { bid = response; println("bid: price ${response.price} ${response.currency}") }
                override fun onError(error: KPError) { println("bid: onError $error") }
            })
        }
        bidderPage.js.onViewReady()
        idle()
        // A response with one seat holding one bid. onBidResponse stores it in bid.
        bidderPage.js.BidResponse("""{"id":"req-1","bidid":"bid-1","cur":"USD","seatbid":[{"seat":"s1","group":0,"bid":[{"price":1.25,"exp":300}]}]}""")
        // bid!! throws if no response arrived. The win is confirmed before any load uses the bid.
        bid!!.confirmWin(1.0)
        val bidInterstitial = Printer("bid interstitial")
        // Only loaded, never shown.
        loadFullScreen(bidInterstitial) { KPInterstitialAdLoader.load(activity, bid!!, bidInterstitial) }

        val unity = UnityBridge(activity)
        unity.initialize("ExampleGame", "5000", "example-token")
        waitFor { unity.isInitialised }
        idle()
        // A null printer skips loadFullScreen's ad wait; the bridge's own loaded flag is awaited
        // instead.
        loadFullScreen(null) { unity.loadInterstitialAd() }
        waitFor { unity.isInterstitialLoaded }

        server.stop()
    }

    /** Prints every callback of a full-screen ad. */
    private class Printer(val name: String) : KPRewardedAdCallback {
        /**
         * Set only by onAdLoaded, so it stays null when loading fails.
         */
        var ad: KPFullScreenAd? = null
        override fun onAdLoaded(ad: KPFullScreenAd) { this.ad = ad; println("$name: onAdLoaded") }
        override fun onAdFailedToLoad(error: KPError) { println("$name: onAdFailedToLoad $error") }
        override fun onAdShown(ad: KPFullScreenAd) = println("$name: onAdShown")
        override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) = println("$name: onAdFailedToShow $error")
        override fun onAdImpression(ad: KPFullScreenAd) = println("$name: onAdImpression")
        override fun onAdClosed(ad: KPFullScreenAd) = println("$name: onAdClosed")
        override fun onRewardReceived(ad: KPFullScreenAd) = println("$name: onRewardReceived")
    }

    /** Loads, playing the ad page until it has loaded its content. */
    private fun loadFullScreen(printer: Printer?, load: () -> Unit): PageShadow.Page {
        // The page is returned so that showFullScreen can keep driving it after the load.
        val page = newPage(load)
        page.js.onViewReady()
        page.js.notifyAdLoaded(false)
        // Without a printer, there is no ad to wait for here.
        if (printer != null) waitFor { printer.ad != null }
        return page
    }

    /** Loads and shows; the page starts, counts its impression, rewards and closes. */
    private fun showFullScreen(printer: Printer, load: () -> Unit) {
        val page = loadFullScreen(printer, load)
        // ad!! throws if the load failed.
        printer.ad!!.show()
        idle()
        // nextStartedActivity is the intent issued by show. Building CymeViaActivity from it runs
        // onCreate, which finds the ad view through the intent's placement id.
        val adActivity = Robolectric.buildActivity(CymeViaActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        page.js.notifyAdStarted()
        page.js.notifyAdImpression()
        page.js.onRewarded()
        page.js.onInvokeCloseClick()
        idle()
        // Driving the activity to destroy runs its onDestroy, which posts INTERSTITIAL_AD_CLOSE
        // and CLOSED for the placement.
        adActivity.pause().stop().destroy()
        idle()
    }

    private fun showBanner() {
        val banner = KPBannerView(activity)
        // Assigned before load so that no callback is missed.
        banner.mCallback = object : BannerAdCallback {
            override fun onAdLoaded() = println("banner: onAdLoaded")
            override fun onAdFailedToLoad(error: KPError) = println("banner: onAdFailedToLoad $error")
            override fun onAdShown() = println("banner: onAdShown")
            override fun onAdFailedToShow(error: KPError) = println("banner: onAdFailedToShow $error")
            override fun onAdImpression() = println("banner: onAdImpression")
            override fun onAdClosed() = println("banner: onAdClosed")
        }
        val page = newPage { banner.load() }
        page.js.onViewReady()
        // Advances the main looper by a second, so tasks scheduled within that time run before the
        // page reports loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.js.notifyAdLoaded(false)
        idle()
        page.js.notifyAdStarted()
        page.js.notifyAdImpression()
        idle()
        // The banner is closed from the host side first, then the page reports its close click.
        banner.close()
        page.js.onInvokeCloseClick()
        idle()
    }
}
