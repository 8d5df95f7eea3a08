/*
 * Wraps one IntrstWrapper built from a bid response and forwards load, show, state queries and
 * listener registration to it. The ad type is set on the wrapper when it is built and passed back
 * to it on each load. Listeners are registered on the wrapper's placementHelper, and the two
 * interfaces below are what callers implement to receive its events. Once destroy() runs, the
 * wrapper is dropped, so later calls do nothing and each state query answers false.
 */
package com.cymevia.sdk.ads.fullscreen

import android.content.Context
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.internal.IntrstWrapper
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.server.APIManager

class FullScreenAdManager(
    context: Context,
    instanceId: String,
    rtbResponse: String,
    apiManager: APIManager,
    omidService: OMService,
    adType: AdType
) {

    private var mInterstitialView: IntrstWrapper? =
        IntrstWrapper(context, instanceId, rtbResponse, apiManager, omidService)

    init {
        // The wrapper is created non-null, so these init calls always reach it; the local-request
        // flag is cleared here and again before every load.
        mInterstitialView?.adType = adType
        mInterstitialView?.setIsLocalRequest(false)
    }

    /**
     * Both loadAd and show synchronize on this manager, so a load and a show from two threads
     * can't run at the same time.
     */
    @Synchronized
    fun loadAd() {
        mInterstitialView?.setIsLocalRequest(false)
        // Loads with the type stored on the wrapper, which is the adType set in init.
        mInterstitialView?.load(mInterstitialView?.adType)
    }

    @Synchronized
    fun show() {
        mInterstitialView?.show()
    }

    fun isLoading(): Boolean {
        return mInterstitialView?.isInterstitialLoading() ?: false
    }

    fun isLoaded(): Boolean {
        return mInterstitialView?.isInterstitialLoaded() ?: false
    }

    fun isShowRequested(): Boolean {
        return mInterstitialView?.isInterstitialShowRequested() ?: false
    }

    fun isShowing(): Boolean {
        return mInterstitialView?.isInterstitialShowing() ?: false
    }

    fun isClosed(): Boolean {
        return mInterstitialView?.isInterstitialClosed() ?: false
    }

    fun destroy() {
        mInterstitialView?.destroy()
        // With the field null, the state getters fall back to false and every other method becomes
        // a no-op.
        mInterstitialView = null
    }

    /**
     * Returns the list given back by setExternalInterstitialListener, or null once destroyed; the
     * loader treats that list as the listeners displaced when replace is true.
     */
    fun setOnInterstitialEventListener(
        listener: IOnInterstitialEventListener?,
        replace: Boolean
    ): MutableList<IOnInterstitialEventListener?>? {
        return mInterstitialView?.placementHelper?.setExternalInterstitialListener(
            listener,
            replace
        )
    }

    fun setOnInterstitialRewardedEventListener(listener: IOnInterstitialRewardedEventListener?) {
        mInterstitialView?.placementHelper?.setExternalRewardedListener(listener)
    }

    interface IOnInterstitialEventListener {

        fun onClosed()

        fun onAdShown()

        fun onAdLoaded()

        fun onFailedToLoad(error: KPError)

        fun onErrorReceived(error: KPError)

        fun onAdFailedToShow(error: KPError)

        fun onAdImpression()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardReceived()
    }

    companion object {
        @JvmField
        var TAG: String = FullScreenAdManager::class.java.simpleName
    }
}
