/*
 * Receives the result of one bid request: either a bid or an error.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError

interface KPBidRequestCallback {
    fun onBidResponse(bid: KPBid)
    fun onError(error: KPError)
}
