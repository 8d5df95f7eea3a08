/*
 * Runs one real-time bid for a single ad type through an HTML web view. load() checks that the
 * view is ready, starts a deadline and loads the bidder page. The view's ready callback then
 * requests a bid, and the decoded response goes to the listener. A single BidState field is
 * changed by load(), the confirm methods and the web view listener, and it decides which calls go
 * ahead. A call made in an unexpected state logs, reports an error or closes the bid. After
 * BID_LOADED, the caller settles the bid with confirmWin or confirmLoss.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface
import com.cymevia.sdk.server.APIManager
import java.util.Timer
import java.util.TimerTask

/**
 * No path leads back to NOT_INITIALIZED, so load() can proceed at most once per instance.
 */
internal class KPBidManager(
    internal val adType: AdType,
    context: Context,
    apiManager: APIManager,
    private var callback: BidManagerListener,
) {
    private val TAG = KPBidManager::class.java.simpleName
    /**
     * On failures, onError is followed by clearBidSession, because the shared error path ends in
     * close().
     */
    interface BidManagerListener {
        fun onBidResponse(bidResponse: KPBidResponse)
        fun onError(error: KPError)
        fun clearBidSession()
    }

    enum class BidState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        REQUESTING_BID,
        BID_LOADED,
        WON,
        LOST,
        CLOSED,
        ;

        /**
         * The same text is used in log lines and as the message of errors reported when a call
         * arrives in the wrong state.
         */
        fun errorMessage(): String =
            when(this) {
                NOT_INITIALIZED -> "is not initialized"
                INITIALIZING -> "is initializing"
                INITIALIZED -> "is initialized"
                REQUESTING_BID -> "is requesting bid"
                BID_LOADED -> "bid loaded"
                WON -> "is won"
                LOST -> "is lost"
                CLOSED -> "is closed"
            }
    }

    private var bidState: BidState = BidState.NOT_INITIALIZED
    /**
     * The wrapper is created with the instance, but load() refuses to proceed unless its
     * webViewInitialized flag is already set.
     */
    private var webViewWrapper: HtmlViewWrapper = HtmlViewWrapper(context, apiManager, false)

    // default 10 second
    private var timeOutTimer: Timer? = null
    internal var contextId: Int = 0

    init {
        // Only the hash of the context is kept; the context itself goes to the web view wrapper.
        contextId = context.hashCode()
        webViewWrapper.setHtmlWebViewListener(object : IOnHtmlWebViewInterface() {
            override fun onViewReady() {
                KPLogger.d(TAG, "initialized")
                // The state must be INITIALIZED before onWebViewInitialized runs, because that
                // method only requests a bid from this state.
                bidState = BidState.INITIALIZED
                onWebViewInitialized()
            }

            override fun onBidResponse(bidResponseStr: String) {
                val bidResponse = KPBidResponse.decode(bidResponseStr)
                if (bidResponse != null) {
                    bidState = BidState.BID_LOADED
                    callback.onBidResponse(bidResponse)
                } else {
                    // A null from decode means the JSON was invalid or lacked a required field;
                    // the bid is closed and the error path tears down the web view.
                    bidState = BidState.CLOSED
                    onError(KPError(KPError.LOAD_ERROR, "Failed to decode bid response"))
                }
            }

            override fun onErrorReceived(message: String) {
                onError(KPError(KPError.LOAD_ERROR, message))
            }

            override fun onBidRequestError(error: KPError) {
                onError(error)
            }

            // The web view is torn down in every state, but only a lost bid is moved to CLOSED
            // here, so a won bid stays WON.
            override fun onFinishBidSession() {
                clearWebSession()
                if (bidState == BidState.LOST) {
                    bidState = BidState.CLOSED
                }
            }
        })
    }

    fun load() {
        KPLogger.d(TAG, "Start biding for $adType")

        when(bidState) {
            BidState.INITIALIZING,
            BidState.INITIALIZED,
            BidState.REQUESTING_BID,
            BidState.BID_LOADED,
            BidState.WON,
            BidState.LOST,
            BidState.CLOSED -> {
                KPLogger.d(TAG, bidState.errorMessage())
                callback.onError(KPError(KPError.GENERAL_ERROR, bidState.errorMessage()))
            }

            BidState.NOT_INITIALIZED -> {
                if (webViewWrapper.webViewInitialized) {
                    bidState = BidState.INITIALIZING
                    // Arms a ten-second deadline; if onViewReady has not stopped it by then, the
                    // bid fails with a TimeOut error.
                    transitionBidState(BidState.INITIALIZING, BidState.INITIALIZED)
                    // The bidder page address comes from stored server configuration.
                    val rtbLink = ServerConfigStorage.getInstance().loadAppProperties().getRtbBidderHtmlLink()
                    webViewWrapper.loadHtml(rtbLink)
                } else {
                    // Without a ready web view, the bid is closed at once, so this instance can
                    // never be loaded.
                    callback.onError(KPError(KPError.Type.loadFailedWebViewInit))
                    close()
                }
            }
        }
    }

    /**
     * Cancels the load deadline first, so nothing times out the bid request itself; completion
     * depends on onBidResponse or an error callback.
     */
    private fun onWebViewInitialized() {
        KPLogger.d(TAG, "request bid")
        stopTimeOut()
        if (bidState == BidState.INITIALIZED) {
            bidState = BidState.REQUESTING_BID
            webViewWrapper.requestBid(adType)

        } else {
            onError(KPError(KPError.INSTANCE_ALREADY_LOADING, bidState.errorMessage()))
        }
    }

    /**
     * The listener hears the error first, then teardown is posted and close() marks the bid CLOSED
     * and calls clearBidSession.
     */
    fun onError(error: KPError) {
        callback.onError(error)
        clearWebSession()
        close()
    }

    /**
     * Only a loaded bid can be won, and the next highest price is forwarded to the page; repeats
     * and other states only log.
     */
    fun confirmWin(nextHighestPrice: Double) {
        KPLogger.d(TAG, "confirmWin $nextHighestPrice bidState $bidState")
        if (bidState == BidState.BID_LOADED) {
            bidState = BidState.WON
            webViewWrapper.confirmWin(nextHighestPrice)
            KPLogger.d(TAG, "Confirm win")
        } else {
            KPLogger.d(TAG, bidState.errorMessage())
        }
    }

    /**
     * A loaded bid becomes LOST and the listener's session is cleared at once, while the web view
     * lives until the page calls onFinishBidSession. A loss on a won bid closes it without telling
     * the page.
     */
    fun confirmLoss(winningPrice: Double, lostReason: Int) {
        when(bidState) {
            BidState.BID_LOADED -> {
                bidState = BidState.LOST
                webViewWrapper.confirmLoss(winningPrice, lostReason)
                callback.clearBidSession()
                KPLogger.d(TAG, "Confirm loss")
            }
            BidState.WON -> {
                KPLogger.e(TAG, "Confirm loss on a won Bid")
                close()
            }
            else -> { KPLogger.d(TAG, bidState.errorMessage()) }
        }
    }

    /**
     * Does not destroy the web view; teardown happens only through onError, onFinishBidSession or
     * deinit.
     */
    fun close() {
        bidState = BidState.CLOSED
        callback.clearBidSession()
    }

    /**
     * Stays true once load() has started, including after CLOSED.
     */
    fun isInitialized(): Boolean = bidState != BidState.NOT_INITIALIZED
    fun isLoaded(): Boolean = bidState== BidState.BID_LOADED
    fun isWon(): Boolean = bidState== BidState.WON
    fun isLost(): Boolean = bidState== BidState.LOST
    fun isClosed(): Boolean = bidState== BidState.CLOSED

    private fun clearWebSession() {
        timeOutTimer?.cancel()
        // destroy() is posted to the main looper because this can be reached from web view
        // callbacks on the page's own thread.
        Handler(Looper.getMainLooper()).post {
            webViewWrapper.destroy()
        }
    }

    /**
     * Sets up a one-shot deadline in milliseconds, so the default of 10 gives 10000 ms.
     */
    private fun transitionBidState(from: BidState, to: BidState, timeoutSeconds: Long = 10) {
        stopTimeOut()
        // A new Timer is created each time because a cancelled Timer cannot schedule again. The
        // local reference lets the posted check tell whether this timer is still current.
        val timer = Timer()
        timeOutTimer = timer
        timeOutTimer?.schedule(object: TimerTask() {
            // The check runs on the main looper, where the state changes. A timer stopped before
            // that, or a view that became ready before the deadline, does not raise TimeOut.
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    if (timeOutTimer === timer && bidState != to) {
                        onError(KPError(KPError.LOAD_ERROR, "TimeOut"))
                    }
                }
            }
        }, timeoutSeconds * 1000)
    }

    /**
     * Nulling the field as well as cancelling it makes an already posted check see a different
     * timer and skip the TimeOut.
     */
    private fun stopTimeOut() {
        timeOutTimer?.cancel()
        timeOutTimer = null
    }

    /**
     * Tears down the web view without changing the state or notifying the listener.
     */
    fun deinit() {
        KPLogger.d(TAG, "deinit")
        clearWebSession()
    }
}
