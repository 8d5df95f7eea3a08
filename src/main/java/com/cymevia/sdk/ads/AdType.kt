/*
 * Ad formats; the loaders build instance ids from a value's name.
 */
package com.cymevia.sdk.ads

enum class AdType {
    Interstitial, Rewarded, Banner
}
