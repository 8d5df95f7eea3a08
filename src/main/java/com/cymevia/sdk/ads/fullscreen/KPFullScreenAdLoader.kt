/*
 * Caches one full-screen ad per instance id and, on each load request, reuses, replaces or rejects
 * the cached ad depending on its state. Subclasses supply the concrete ad through
 * getNewAdInstance. Entries are held by weak reference, so an ad the app no longer keeps counts as
 * absent and is loaded again. Each ad gets an internal listener that turns manager events into
 * KPAdCallback calls with the ad attached. Loading from a bid hashes the response into the
 * instance id, so an identical response maps to the same cache entry.
 */
package com.cymevia.sdk.ads.fullscreen

import android.content.Context
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.KPAdCallback
import com.cymevia.sdk.rtb.KPBid
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

abstract class KPFullScreenAdLoader {

    /**
     * Weak values mean the cache never keeps an ad alive on its own; it is a var so resetSession
     * can swap in an empty map.
     */
    private var adInstances: ConcurrentHashMap<String, WeakReference<KPFullScreenAd>> =
        ConcurrentHashMap()

    protected var TAG: String = javaClass.simpleName

    /**
     * Synchronized so two loads for one id can't both find an empty slot and create two ads.
     * Branches are tested in order, so once the first branch is passed, every later one sees a
     * live, unclosed ad.
     */
    @Synchronized
    protected fun loadFullScreenAd(
        context: Context,
        instanceId: String,
        rtbResponse: String,
        callback: KPAdCallback<KPFullScreenAd>
    ) {
        val weakAdReference = adInstances[instanceId]
        val currentAd = weakAdReference?.get()

        when {
            currentAd == null || currentAd.isClosed -> {
                // Destroys the old ad if it is still reachable before a new one takes its slot.
                removeAdInstance(instanceId)
                loadNewAdInstance(context, instanceId, rtbResponse, callback)
            }

            // No second load starts; the running load's listeners are replaced by ones for the new
            // callback.
            currentAd.isLoading -> {
                // The replaced callbacks are told that a newer load request took over
                setInternalListeners(
                    currentAd,
                    callback,
                    true
                )?.forEach {
                    it?.onFailedToLoad(KPError(KPError.Type.newerLoadRequest))
                }
            }

            // Listeners are added without replacing, and the caller is told at once, with no new
            // load.
            currentAd.isLoaded -> {
                setInternalListeners(currentAd, callback)
                callback.onAdLoaded(currentAd)
            }

            // The entry is dropped without destroy, so the ad on screen keeps running while a
            // fresh ad loads under the same id.
            currentAd.isShowing -> {
                adInstances.remove(instanceId)
                loadNewAdInstance(context, instanceId, rtbResponse, callback)
            }

            else -> {
                // Any other state of a live ad rejects the request.
                callback.onAdFailedToLoad(KPError(KPError.Type.instanceAlreadyLoading))
            }
        }
    }

    /**
     * Loads the ad of a won or server-to-server bid; any other bid's error goes to the callback.
     */
    protected fun loadFromBid(context: Context, bid: KPBid, callback: KPAdCallback<KPFullScreenAd>) {
        // The success value becomes both the response and, through SHA-256, the instance id; the
        // cast assumes every failure is a KPError.
        bid.processLoadFromBid()
            .onSuccess { loadFullScreenAd(context, generateInstanceIdFromString(it), it, callback) }
            .onFailure { callback.onAdFailedToLoad(it as KPError) }
    }

    private fun loadNewAdInstance(
        context: Context,
        instanceId: String,
        rtbResponse: String,
        callback: KPAdCallback<KPFullScreenAd>
    ) {
        val ad = getNewAdInstance(context, instanceId, rtbResponse)
        // Listeners are attached before load() so events raised by the load reach the callback.
        setInternalListeners(ad, callback)
        adInstances[instanceId] = WeakReference(ad)
        ad.load()
    }

    private fun setInternalListeners(
        ad: KPFullScreenAd,
        callback: KPAdCallback<KPFullScreenAd>,
        replace: Boolean = false
    ): List<FullScreenAdManager.IOnInterstitialEventListener?>? {
        // Every event is forwarded with the ad attached; load failures and errors received after
        // loading both surface as onAdFailedToLoad.
        val previousCallbacks = ad.setInternalFullScreenEventListener(object :
            FullScreenAdManager.IOnInterstitialEventListener {

            override fun onAdLoaded() {
                callback.onAdLoaded(ad)
            }

            override fun onFailedToLoad(error: KPError) {
                callback.onAdFailedToLoad(error)
            }

            override fun onAdShown() {
                callback.onAdShown(ad)
            }

            override fun onAdFailedToShow(error: KPError) {
                callback.onAdFailedToShow(ad, error)
            }

            // The page failed after the ad loaded: the ad is closed and can't be shown.
            override fun onErrorReceived(error: KPError) {
                callback.onAdFailedToLoad(error)
            }

            override fun onAdImpression() {
                callback.onAdImpression(ad)
            }

            override fun onClosed() {
                callback.onAdClosed(ad)
            }

        }, replace)

        // For rewarded ads the callback is cast to KPRewardedAdCallback when a reward arrives, so
        // rewarded loads must pass that type.
        if (ad.isRewarded) {
            ad.setRewardedEventListener(object :
                FullScreenAdManager.IOnInterstitialRewardedEventListener {

                override fun onRewardReceived() {
                    (callback as KPRewardedAdCallback).onRewardReceived(ad)
                }

            })
        }

        // The listeners the manager handed back; only the isLoading branch notifies them.
        return previousCallbacks
    }

    private fun removeAdInstance(instanceId: String) {
        val fullScreenAdWeakReference =
            adInstances.remove(instanceId)

        val fullScreenAd = fullScreenAdWeakReference?.get()
        fullScreenAd?.destroy()
    }

    /**
     * Drops the cache without destroying the ads it held.
     */
    fun resetSession() {
        adInstances = ConcurrentHashMap()
    }

    /**
     * Destroys every still-reachable ad whose context hash matches; removing while iterating is
     * allowed because ConcurrentHashMap key views are weakly consistent.
     */
    fun clearActivitySession(contextId: Int) {
        for (instanceKey in adInstances.keys) {
            val fullScreenAd = adInstances[instanceKey]?.get()
            fullScreenAd?.let {
                if (contextId == it.contextId) {
                    removeAdInstance(it.instanceId)
                }
            }
        }
    }

    protected abstract fun getNewAdInstance(
        context: Context,
        instanceId: String,
        rtbResponse: String
    ): KPFullScreenAd

    companion object {

        /**
         * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; %02x keeps leading zeros
         * and formats negative bytes unsigned, so 10 becomes 0a and -1 becomes ff.
         */
        fun generateInstanceIdFromString(key: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(key.toByteArray())
            return hash.joinToString("") { "%02x".format(it) }
        }

    }
}
