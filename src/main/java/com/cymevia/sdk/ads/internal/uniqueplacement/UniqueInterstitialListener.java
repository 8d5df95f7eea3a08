/*
 * Receives a single event, the close of an interstitial.
 */
package com.cymevia.sdk.ads.internal.uniqueplacement;

public interface UniqueInterstitialListener {
    void onInterstitialClose();
}
