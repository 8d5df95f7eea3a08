/*
 * Banner counterpart of the lifecycle callback with the same six events, none of which carries an
 * ad object.
 */
package com.cymevia.sdk.ads.banner

import com.cymevia.sdk.KPError

interface BannerAdCallback {

    fun onAdLoaded()
    fun onAdFailedToLoad(error: KPError)

    fun onAdShown()
    fun onAdFailedToShow(error: KPError)

    fun onAdImpression()
    fun onAdClosed()

}
