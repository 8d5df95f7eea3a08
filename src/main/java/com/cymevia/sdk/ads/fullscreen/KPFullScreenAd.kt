/*
 * Public handle for one full-screen ad that owns a FullScreenAdManager. Apps get show(), isLoaded
 * and isRewarded, while loading, listeners, the other state flags and destroy stay internal for
 * the loader. It records the creating context's hash so a loader can find and destroy the ads tied
 * to one activity. After destroy() the manager is null: show() logs an error and the flags report
 * false, except isClosed, which reports true.
 */
package com.cymevia.sdk.ads.fullscreen

import android.content.Context
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.server.APIManager

open class KPFullScreenAd(
    context: Context, val instanceId: String, rtbResponse: String,
    apiManager: APIManager, omidService: OMService, private val adType: AdType,
) {

    /**
     * Only the context's hashCode is kept, not the context; clearActivitySession compares it to
     * decide which ads to destroy.
     */
    internal val contextId = context.hashCode()

    private var fullScreenAdManager: FullScreenAdManager? = FullScreenAdManager(
        context, instanceId, rtbResponse,
        apiManager, omidService, adType
    )

    val isRewarded: Boolean
        get() = AdType.Rewarded == adType

    internal fun setInternalFullScreenEventListener(
        listener: FullScreenAdManager.IOnInterstitialEventListener?,
        replace: Boolean
    ): List<FullScreenAdManager.IOnInterstitialEventListener?>? {
        return fullScreenAdManager?.setOnInterstitialEventListener(listener, replace)
    }

    internal fun setRewardedEventListener(callback: FullScreenAdManager.IOnInterstitialRewardedEventListener?) {
        fullScreenAdManager?.setOnInterstitialRewardedEventListener(callback)
    }

    internal fun load() {
        fullScreenAdManager?.loadAd()
    }

    fun show() {
        // The elvis branch runs only when the manager is null, i.e. after destroy(), because
        // show() otherwise yields Unit.
        fullScreenAdManager?.show() ?: KPLogger.e("Show called on a destroyed ${this.javaClass.simpleName}")
    }

    internal val isLoading: Boolean
        get() = fullScreenAdManager?.isLoading() ?: false

    val isLoaded: Boolean
        get() = fullScreenAdManager?.isLoaded() ?: false

    internal fun isShowRequested(): Boolean {
        return fullScreenAdManager?.isShowRequested() ?: false
    }

    internal val isShowing: Boolean
        get() = fullScreenAdManager?.isShowing() ?: false

    internal val isClosed: Boolean
        get() = fullScreenAdManager?.isClosed() ?: true

    internal fun destroy() {
        fullScreenAdManager?.destroy()
        fullScreenAdManager = null
    }

}
