/*
 * Generic callback for an ad's lifecycle: load result, show result, impression and close, each
 * passing the ad of type T except load failure.
 */
package com.cymevia.sdk.ads

import com.cymevia.sdk.KPError

interface KPAdCallback<T> {

    fun onAdLoaded(ad: T)
    fun onAdFailedToLoad(error: KPError)

    fun onAdShown(ad: T)
    fun onAdFailedToShow(ad: T, error: KPError)

    fun onAdImpression(ad: T)
    fun onAdClosed(ad: T)

}
