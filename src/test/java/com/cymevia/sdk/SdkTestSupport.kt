package com.cymevia.sdk

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.cymevia.general.ContentExecutionHandler
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.ConstantDef
import com.cymevia.sdk.ads.banner.KPBannerView
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdCallback
import com.cymevia.sdk.utils.TestUtils
import com.cymevia.stubs.AdServerStub
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the SDK's tests: one ad server stand-in, a clean SDK, and waiting on the main looper. */
object SdkTestSupport {
    val server: AdServerStub by lazy { AdServerStub.start() }
    private val defaultConfig by lazy { server.config }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Forgets what an earlier test left in the SDK's singletons and points it at the stand-in. */
    fun resetSdk() {
        CymeVia.sdkContext.state = SDKContext.SDKState.notInitialized
        CymeVia.sdkContext.listeners.clear()
        ServerConfigStorage.getInstance().insertAppProperties(null)
        ConstantDef.setDebugMode(false)
        PageShadow.pages.clear()
        ContentExecutionHandler.mLastClickActionTimeStamp = 0
        server.config = defaultConfig
        server.forceGdpr = null
        TestUtils.setEnvApiUrl(app, server.apiUrl)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, failing after the timeout. */
    fun waitFor(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(5)
        }
    }

    /** Runs the call and returns the page it makes the SDK create. */
    fun newPage(call: () -> Unit): PageShadow.Page {
        val before = PageShadow.pages.size
        call()
        waitFor { PageShadow.pages.size > before }
        return PageShadow.pages.last()
    }

    /** The page of a banner loading in the activity: the page a host's screen shows. */
    fun bannerPage(activity: Activity) = newPage { KPBannerView(activity).load() }

    /** Initializes through the start and returns what the listener heard. */
    fun initialize(publisherId: String = "5000", token: String = "token"): String {
        val result = RecordingInitListener()
        CymeVia.initialize(app, publisherId, token, result)
        waitFor { result.events.isNotEmpty() }
        return result.events.single()
    }

    class RecordingInitListener : SDKInitializationListener {
        val events = mutableListOf<String>()
        override fun onInitSuccess() { events.add("success") }
        override fun onInitError(error: String) { events.add(error) }
    }

    class RecordingAdCallback : KPRewardedAdCallback {
        val events = mutableListOf<String>()
        var ad: KPFullScreenAd? = null
        override fun onAdLoaded(ad: KPFullScreenAd) { this.ad = ad; events.add("loaded") }
        override fun onAdFailedToLoad(error: KPError) { events.add("failedToLoad:${error.code}:${error.message}") }
        override fun onAdShown(ad: KPFullScreenAd) { events.add("shown") }
        override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) { events.add("failedToShow:${error.code}") }
        override fun onAdImpression(ad: KPFullScreenAd) { events.add("impression") }
        override fun onAdClosed(ad: KPFullScreenAd) { events.add("closed") }
        override fun onRewardReceived(ad: KPFullScreenAd) { events.add("rewarded") }
    }
}
