package com.cymevia.sdk.ads.internal.banner;

import com.cymevia.sdk.KPError;

/**
 * What a KPBannerPresenter reports to its banner view.
 */
public interface KPBannerListener {
    void onBannerShowSuccess();

    void onBannerShowFailed(KPError error);

    void onBannerReady();

    void onBannerLoadFailed(KPError error);

    void onBannerClose();

    void onBannerImpression();
}
