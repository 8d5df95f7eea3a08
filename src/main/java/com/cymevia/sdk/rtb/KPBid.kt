/*
 * Holds one bid's lifecycle. State queries and win or loss reports go to a KPBidManager, and the
 * decoded KPBidResponse supplies id, price, currency and raw JSON. A bid built from a manager gets
 * its response later through setBidResponse, which also starts its expiry clock. A bid built from
 * a response string is in server-to-server mode, with no manager and no expiry. processLoadFromBid
 * is the gate that hands out the raw response of a won or server-to-server bid.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class KPBid {

    private var bidResponse: KPBidResponse? = null
    private var bidManager: KPBidManager? = null
    private var s2sBidMode: Boolean = false
    /**
     * Absolute expiry in epoch seconds, fractional; null until setBidResponse runs, so such a bid
     * never reports expired.
     */
    private var expirationTimestamp: Double? = null

    internal val contextId: Int
        get() = bidManager?.contextId ?: 0

    val id: String
        get() = bidResponse?.bidid ?: ""
    val price: Double
        get() = bidResponse?.price ?: 0.0
    val currency: String
        get() = bidResponse?.cur ?: ""
    val adType: String
        get() = bidManager?.adType?.name ?: ""
    val rtbResponse: String
        get() = bidResponse?.jsonStr ?: ""

    /**
     * Example: exp 300 set at 1000.0 s gives 1300.0; from 1300.0 s on the bid is expired.
     */
    val isExpired: Boolean
        get() = expirationTimestamp?.let {
            val currentTimeSeconds = System.currentTimeMillis() / 1000.0
            currentTimeSeconds >= it
        } ?: false

    constructor()
    internal constructor(bidManager: KPBidManager) {
        this.bidManager = bidManager
    }

    constructor(bidResponseStr: String) {
        bidResponse = KPBidResponse.decode(bidResponseStr)
        s2sBidMode = true
    }

    internal fun isS2SBidMode(): Boolean {
        return s2sBidMode
    }

    internal val isLoaded: Boolean
        get() = bidManager?.isLoaded() ?: false

    /**
     * A win only counts while the bid is unexpired, so an expired won bid fails processLoadFromBid
     * with BID_EXPIRED.
     */
    internal val isWon: Boolean
        get() = (bidManager?.isWon() ?: false) && !isExpired

    internal val isLost: Boolean
        get() = bidManager?.isLost() ?: false

    private val isClosed: Boolean
        get() = bidManager?.isClosed() ?: false

    internal fun expirationDate(): Date? {
        return expirationTimestamp?.let { Date((it * 1000).toLong()) }
    }

    internal fun expirationDateStr(): String {
        return expirationDate()?.let {
            // Uses the device's default locale and time zone; with no expiry the result is "---".
            val formatter = SimpleDateFormat("MMM dd, yyyy, hh:mm:ss a", Locale.getDefault())
            formatter.timeZone = TimeZone.getDefault()
            return formatter.format(it)
        } ?: "---"
    }

    internal fun requestBid() {
        bidManager?.load()
    }

    internal fun close() {
        bidManager?.close()
    }

    fun processLoadFromBid(): Result<String> {
        // Server-to-server bids skip the win check because they have no manager; close then does
        // nothing for them.
        if (isWon || isS2SBidMode()) {
            close()
            return Result.success(rtbResponse)
        } else {
            // Checks run in this order, so an expired bid reports BID_EXPIRED even if it is also
            // loaded or closed.
            val error = when {
                isExpired -> KPError.BID_EXPIRED to "Bid expired"

                isLoaded -> KPError.BID_WIN_NOT_CONFIRMED to "Bid win not confirmed"

                isClosed -> KPError.BID_CLOSED to "Bid session closed. Ad was either loaded already or bid was lost."

                else -> KPError.LOAD_ERROR to "Bid load error"
            }

            return Result.failure(KPError(error.first, error.second))
        }
    }

    internal fun setBidResponse(bidResponse: KPBidResponse) {
        this.bidResponse = bidResponse
        // exp is counted in seconds from the moment the response is set, not from when the bid was
        // requested.
        this.expirationTimestamp = (System.currentTimeMillis() / 1000.0) + bidResponse.exp
    }

    fun confirmWin(nextHighestPrice: Double) {
        bidManager?.confirmWin(nextHighestPrice)
    }

    fun confirmLoss(winningPrice: Double, lossReason: Int) {
        bidManager?.confirmLoss(winningPrice, lossReason)
    }

    override fun toString(): String {
        return "\nid: $id,\nprice: $price,\ncurrency: $currency,\nexpiration: ${expirationDateStr()}"
    }

    /**
     * Loss reason codes with readable descriptions; confirmLoss takes a raw Int, and fromCode maps
     * a code back to its entry.
     */
    enum class LostReason(val code: Int, val description: String) {
        IMPRESSION_OPPORTUNITY_EXPIRED(2, "Impression Opportunity Expired"),
        MISSING_BID_PRICE(9, "Missing Bid Price"),
        MISSING_MINIMUM_CREATIVE_APPROVAL_DATA(
            10,
            "Missing Minimum Creative Approval Data"
        ),
        BID_BELOW_AUCTION_FLOOR(100, "Bid was Below Auction Floor"),
        BID_BELOW_DEAL_FLOOR(101, "Bid was Below Deal Floor"),
        LOST_TO_HIGHER_BID(102, "Lost to Higher Bid"),
        LOST_TO_PMP_BID(103, "Lost to a Bid for a PMP Deal"),
        BUYER_SEAT_BLOCKED(104, "Buyer Seat Blocked");

        companion object {
            /**
             * Returns null for a code not in the list, for example 1.
             */
            fun fromCode(code: Int): LostReason? {
                return LostReason.entries.find { it.code == code }
            }
        }
    }
}
