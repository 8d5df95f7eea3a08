package com.cymevia.sdk.ads.internal.html_view;

import com.cymevia.sdk.KPError;

/**
 * What an HtmlViewWrapper reports from its page. Every event does nothing by default, so a
 * listener overrides only the ones it needs.
 */
public class IOnHtmlWebViewInterface {
    public void onHtmlFinishedLoading() {}

    public void onHtmlStartLoading() {}

    public void onViewReady() {}

    public void onViewReady2() {}

    public void onClose() {}

    public void onAdLoaded(boolean backButtonDisabled) {}

    public void onRewarded() {}

    public void onAdStateChanged(HtmlViewWrapper.AdState adState) {}

    public void onAdFailedToLoad(KPError error) {}

    public void onAdFailedToStart(int errorCode, String errorMessage) {}

    public void onAdStarted() {}

    public void onAdImpression() {}

    public void onErrorReceived(String message) {}

    public void onBidResponse(String bidResponse) {}

    public void onBidRequestError(KPError error) {}

    public void onFinishBidSession() {}

    public void onOpenMaximized() {}

    public void onDonePlayBack() {}

    public void toggleWidgetState(boolean isEnabled) {}
}
