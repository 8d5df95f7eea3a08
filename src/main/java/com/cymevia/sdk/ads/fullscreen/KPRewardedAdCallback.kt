/*
 * A full-screen ad callback that also receives onRewardReceived for rewarded ads.
 */
package com.cymevia.sdk.ads.fullscreen

import com.cymevia.sdk.ads.KPAdCallback

interface KPRewardedAdCallback : KPAdCallback<KPFullScreenAd> {
    fun onRewardReceived(ad: KPFullScreenAd)
}
