package com.cymevia.sdk.ads.fullscreen

import android.content.Context
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.rtb.KPBid

/**
 * Loads rewarded ads, one at a time for the waterfall, and from bids; the callback also hears of rewards.
 */
object KPRewardedAdLoader : KPFullScreenAdLoader() {

    @JvmStatic
    fun load(context: Context, callback: KPRewardedAdCallback) {
        loadFullScreenAd(context, generateInstanceIdFromString(AdType.Rewarded.name), "", callback)
    }

    @JvmStatic
    fun load(context: Context, bid: KPBid, callback: KPRewardedAdCallback) = loadFromBid(context, bid, callback)

    override fun getNewAdInstance(context: Context, instanceId: String, rtbResponse: String) =
        KPFullScreenAd(context, instanceId, rtbResponse, CymeVia.apiManager!!, CymeVia.omService, AdType.Rewarded)
}
