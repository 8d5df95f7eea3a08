package com.cymevia.sdk

import android.app.Activity
import android.content.Context
import com.cymevia.BuildConfig
import com.cymevia.general.MemoryManager
import com.cymevia.sdk.ads.fullscreen.KPInterstitialAdLoader
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdLoader
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidLoader
import com.cymevia.sdk.rtb.KPBidManager
import com.cymevia.sdk.server.APIManager
import com.cymevia.sdk.server.CymeViaAPIConfiguration

/**
 * The SDK's entry point: the host initializes it once with its publisher id and token.
 */
object CymeVia : MemoryManager {

    const val SDK_VERSION = BuildConfig.SDK_VERSION

    internal val sdkContext = SDKContext(this)
    internal val omService = OMService()

    /**
     * The APIManager of the last valid initialize call; null before one.
     */
    internal var apiManager: APIManager? = null
        private set

    /**
     * Bad arguments throw. The listener hears once whether the server accepted the SDK.
     */
    @JvmStatic
    fun initialize(context: Context, publisherId: String, token: String, listener: SDKInitializationListener) {
        val apiManager = APIManager(context.applicationContext, CymeViaAPIConfiguration(publisherId, token), publisherId, token)
        sdkContext.initialize(context, apiManager, listener)
        this.apiManager = apiManager
        // An initialized SDK keeps its bid loader and the bids in it.
        if (!isInitialized()) {
            bidLoader = object : KPBidLoader(apiManager) {
                override fun getNewBidInstance(bidManager: KPBidManager) = KPBid(bidManager)
            }
        }
    }

    /**
     * Requests bids; created with the APIManager at initialize.
     */
    @JvmStatic
    lateinit var bidLoader: KPBidLoader
        private set

    /**
     * Base64 JSON of this app's signal data for the widget type, for server-to-server bidding.
     */
    @JvmStatic
    fun getSignalData(widgetType: String): String = apiManager!!.getSignalData(widgetType)

    @JvmStatic
    fun isInitialized(): Boolean = sdkContext.isInitialized()

    override fun onActivityDestroyed(activity: Activity) {
        KPInterstitialAdLoader.clearActivitySession(activity.hashCode())
        KPRewardedAdLoader.clearActivitySession(activity.hashCode())
        bidLoader.clearActivitySession(activity.hashCode())
    }

    override fun resetSession() {
        KPInterstitialAdLoader.resetSession()
        KPRewardedAdLoader.resetSession()
        if (::bidLoader.isInitialized) bidLoader.resetSession()
    }
}
