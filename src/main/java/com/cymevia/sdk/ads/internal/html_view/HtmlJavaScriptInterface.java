/*
 * Declares the calls an ad page can make into the app: lifecycle reports, clicks and store
 * redirects, impression and conversion events, local storage, parental lock, layout state and
 * bidding. Calls that take a function name, such as getLocalParameter and getParentalLockStatus,
 * answer by running that script function with the value.
 */
package com.cymevia.sdk.ads.internal.html_view;

/**
 * The calls a page's script makes on the object it knows as KidozAndroid.
 */
public interface HtmlJavaScriptInterface {
    void notifyAdStarted();

    void notifyAdFailedToStart(int code, String errorMessage);

    void notifyAdImpression();

    void setForceGdpr(int value);

    void onViewReady();

    void onViewReady2();

    void simulateClick(String contentItemJson, int positionIndex);

    void onSendImpressionEvent(String itemId, String itemName, String adId, String viewIndex);

    void onInvokeParentalClick();

    void onInvokeCloseClick();

    void toggleWidgetState(boolean isEnabled);

    void onInvokeMaximize();

    void onInitWebViewWithProperties(String properties);

    void onSendConversionEvent(String itemId, String itemName, String adId, String viewIndex, String rewardKey, String rewardValue);

    /**
     * scopeType is matched exactly: WIDGET, SESSION and APP store values, while another spelling
     * such as "Widget" stores nothing.
     */
    void onStoreLocalParameter(String key, String value, String scopeType);

    void getLocalParameter(String function, String key);

    void onDone();

    void getParentalLockStatus(String function);

    void forwardToGooglePlay(String advertiserID, String appID, String googlePlayLink, String widgetType, String styleID, String itemIndex);

    void toggleLoadingState(String isLoading);

    void onRewarded();

    void onRewardedVideoStarted();

    void onAdStateChanged(int state);

    void setDeviceOrientation(int orientation);

    void setBlockClick(boolean blockClick);

    void BidResponse(String bidResponse);

    void FinishBidSession();
}
