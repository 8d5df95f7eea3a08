/*
 * The interstitial side of KPFullScreenAdLoader. Waterfall loads use an instance id generated from
 * the name Interstitial and an empty RTB response, and bid loads go to loadFromBid.
 * getNewAdInstance builds each KPFullScreenAd with CymeVia's APIManager and OM service.
 */
package com.cymevia.sdk.ads.fullscreen

import android.content.Context
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.KPAdCallback
import com.cymevia.sdk.rtb.KPBid

/**
 * Loads interstitial ads, one at a time for the waterfall, and from bids.
 */
object KPInterstitialAdLoader : KPFullScreenAdLoader() {

    @JvmStatic
    fun load(context: Context, callback: KPAdCallback<KPFullScreenAd>) {
        loadFullScreenAd(context, generateInstanceIdFromString(AdType.Interstitial.name), "", callback)
    }

    @JvmStatic
    fun load(context: Context, bid: KPBid, callback: KPAdCallback<KPFullScreenAd>) = loadFromBid(context, bid, callback)

    /**
     * apiManager!! throws if called before CymeVia.initialize.
     */
    override fun getNewAdInstance(context: Context, instanceId: String, rtbResponse: String) =
        KPFullScreenAd(context, instanceId, rtbResponse, CymeVia.apiManager!!, CymeVia.omService, AdType.Interstitial)
}
