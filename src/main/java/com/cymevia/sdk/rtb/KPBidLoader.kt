/*
 * Keeps one KPBid per instance id and reports results through a callback. requestBid runs on the
 * main thread. It reuses an unexpired bid that is loaded or won, and rejects a new request while
 * that bid is still loading. Otherwise it builds a KPBidManager wired to a
 * BidRequestDelegateWrapper, stores the new bid, then starts loading. The wrapper sends the
 * manager's events back by looking up the instance id, so once a session is cleared, late
 * responses and errors are only logged.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.server.APIManager
import java.util.concurrent.ConcurrentHashMap

abstract class KPBidLoader protected constructor(private val apiManager: APIManager) {

    val TAG = KPBidLoader::class.java.simpleName

    /**
     * A var so resetSession can replace the whole map; wrappers read it through bidLoader on each
     * event, so they see the new map.
     */
    var bidInstances = ConcurrentHashMap<String, KPBid>()

    internal abstract fun getNewBidInstance(bidManager: KPBidManager): KPBid

    fun requestBid(
        context: Context,
        instanceId: String,
        adType: AdType,
        delegate: KPBidRequestCallback,
    ) {
        // Check and store happen in a single main-looper task, so requests for the same id posted
        // from any thread are decided one at a time.
        Handler(Looper.getMainLooper()).post {
            val bid = bidInstances[instanceId]
            // An absent or expired bid is replaced by a fresh request under the same instance id.
            if (bid != null && !bid.isExpired) {
                if (bid.isLoaded || bid.isWon) {
                    delegate.onBidResponse(bid)
                } else {
                    delegate.onError(KPError(KPError.INSTANCE_ALREADY_LOADING, "Instance $instanceId bid already requested"))
                }
            } else {
                val bidLoadWrapper = BidRequestDelegateWrapper(this, instanceId, delegate)
                val bidManager = KPBidManager(
                    adType,
                    context,
                    apiManager,
                    bidLoadWrapper
                )

                val newBid = this.getNewBidInstance(bidManager)
                // Stored before loading starts so the wrapper can find the bid when the response
                // arrives.
                bidInstances[instanceId] = newBid
                newBid.requestBid()
            }
        }
    }

    fun clearBidSession(instanceId: String) {
        bidInstances.remove(instanceId)
        KPLogger.d(TAG, "Removed bid with instanceId: $instanceId")
    }

    fun resetSession() {
        bidInstances = ConcurrentHashMap()
    }

    fun clearActivitySession(contextId: Int) {
        // Removing entries while walking the keys is allowed here because ConcurrentHashMap
        // iterators are weakly consistent.
        bidInstances.keys.forEach { key ->
            bidInstances[key]?.let {
                if (it.contextId == contextId) {
                    clearBidSession(key)
                }
            }
        }
    }

    class BidRequestDelegateWrapper(
        private val bidLoader: KPBidLoader,
        private val instanceId: String,
        private val callback: KPBidRequestCallback,
    ) : KPBidManager.BidManagerListener {

        override fun clearBidSession() {
            KPLogger.d("KPBidLoader", "clearBidSession")
            bidLoader.clearBidSession(instanceId)
        }

        override fun onBidResponse(bidResponse: KPBidResponse) {
            // If the session was cleared before the response came, the response is dropped with a
            // log and the callback is never called.
            val bid = bidLoader.bidInstances[instanceId]
            if (bid != null) {
                bid.setBidResponse(bidResponse)
                callback.onBidResponse(bid)
            } else {
                KPLogger.d("KPBidLoader", "onBidResponse No bid found for instanceId: $instanceId")
            }
        }

        override fun onError(error: KPError) {
            // Errors reach the callback only while the instance is still in the map.
            val bid = bidLoader.bidInstances[instanceId]
            if (bid != null) {
                callback.onError(error)
            } else {
                KPLogger.d("KPBidLoader", "onError No bid found for instanceId: $instanceId")
            }
        }
    }
}
