/*
 * Bridges a Unity game to a native ad SDK on Android. Subclasses supply the SDK-specific loading
 * of interstitial, rewarded and banner ads, while this class runs those loads on the UI thread and
 * relays each ad event to Unity. Each event is sent as a UnitySendMessage call to the game object
 * named in mGameObject. Full-screen ads are loaded through the abstract underscore hooks and shown
 * through the objects those hooks leave in mInterstitialAd and mRewardedAd. Banners live in one
 * full-screen FrameLayout, attached to the Activity the first time a banner is loaded; the banner
 * view is positioned after loading, added to that container on show, and removed and cleared on
 * hide.
 */
package com.cymevia.sdk.platforms;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.unity3d.player.UnityPlayer;

public abstract class BaseUnityBridge {
    protected static final String ERROR_ACTIVITY_REQUIRED = "CymeVia requires an Activity context in order to function properly.";
    private static final String TAG = BaseUnityBridge.class.getSimpleName();
    /**
     * Each ON_ string is the method name UnitySendMessage invokes on mGameObject for the matching
     * event, so it has to match a method name in the receiving Unity script exactly.
     */
    private String ON_SDK_INIT_SUCCESS = "initSuccessCallback";
    private String ON_SDK_INIT_ERROR = "initErrorCallback";
    // callback for interstitials
    private String ON_INTERSTITIAL_LOADED = "interstitialLoadedCallBack";
    private String ON_INTERSTITIAL_FAILED_TO_LOAD = "interstitialFailedToLoadCallBack";
    private String ON_INTERSTITIAL_SHOWN = "interstitialShownCallBack";
    private String ON_INTERSTITIAL_FAILED_TO_SHOW = "interstitialFailedToShowCallBack";
    private String ON_INTERSTITIAL_IMPRESSION = "interstitialImpressionCallBack";
    private String ON_INTERSTITIAL_CLOSED = "interstitialClosedCallBack";
    // callback for rewarded ads
    private String ON_REWARDED_LOADED = "rewardedLoadedCallBack";
    private String ON_REWARDED_FAILED_TO_LOAD = "rewardedFailedToLoadCallBack";
    private String ON_REWARDED_SHOWN = "rewardedShownCallBack";
    private String ON_REWARDED_FAILED_TO_SHOW = "rewardedFailedToShowCallBack";
    private String ON_REWARDED_IMPRESSION = "rewardedImpressionCallBack";
    private String ON_REWARDED_RECEIVED = "rewardedReceivedCallBack";
    private String ON_REWARDED_CLOSED = "rewardedClosedCallBack";
    // callback for banner
    private String ON_BANNER_LOADED = "bannerLoadedCallBack";
    private String ON_BANNER_FAILED_TO_LOAD = "bannerFailedToLoadCallBack";
    private String ON_BANNER_SHOWN = "bannerShownCallBack";
    private String ON_BANNER_FAILED_TO_SHOW = "bannerFailedToShowCallBack";
    private String ON_BANNER_IMPRESSION = "bannerImpressionCallBack";
    private String ON_BANNER_CLOSED = "bannerClosedCallBack";

    /**
     * Position indices as passed in from Unity. TOP and BOTTOM share the values 0 and 1 with
     * TOP_CENTER and BOTTOM_CENTER, so either spelling selects the same position.
     */
    private static final int BANNER_POSITION_TOP = 0;
    private static final int BANNER_POSITION_BOTTOM = 1;
    private static final int BANNER_POSITION_TOP_CENTER = 0;
    private static final int BANNER_POSITION_BOTTOM_CENTER = 1;
    private static final int BANNER_POSITION_TOP_LEFT = 2;
    private static final int BANNER_POSITION_TOP_RIGHT = 3;
    private static final int BANNER_POSITION_BOTTOM_LEFT = 4;
    private static final int BANNER_POSITION_BOTTOM_RIGHT = 5;
    /**
     * Used by getGravityForPosition for any index outside 0 to 5.
     */
    private static final int BANNER_DEFAULT_GRAVITY = Gravity.BOTTOM;

    /**
     * Read and written only inside the UI-thread runnable of addContainerIfNeeded, so the
     * container is added to the Activity content at most once; a view that already has a parent
     * cannot be added again.
     */
    private boolean isContainerAdded = false;

    // The host Activity, used for UI-thread work and the banner container.
    protected Activity mActivity;

    protected KPFullScreenAd mInterstitialAd;
    protected KPFullScreenAd mRewardedAd;
    protected KPBannerView mBannerView;

    // The game object that will receive the callbacks.
    protected String mGameObject;

    // flag to indicate whether to show ad as soon as banner is loaded
    protected boolean mAutoShowBanner;

    /**
     * Full-screen overlay that holds the banner view; mBannerView is added to and removed from it
     * by showBannerAd and hideBannerAd.
     */
    private FrameLayout mContainer;

    public BaseUnityBridge(Activity activity) {
        this.mActivity = activity;
        // Created here so it is never null afterwards, but it is not on screen until
        // addContainerIfNeeded attaches it.
        mContainer = new FrameLayout(mActivity);
    }

    //region SDK Initialisation
    protected void onSDKInitSuccess() {
        // While no game object is set, the event is dropped, not queued; every sender below uses
        // the same guard.
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_SDK_INIT_SUCCESS, "Init Success");
        }
    }

    protected void onSDKInitError(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_SDK_INIT_ERROR, "Init Error: " + errorMsg);
        }
    }

    public abstract String getSDKVersion();

    public abstract boolean isInitialised();

    //endregion

    //region Interstitial
    public void loadInterstitialAd() {
        // If an ad is already loaded, no new request is made and the loaded event is sent at once
        // on the calling thread, so Unity receives the same callback either way.
        if (getIsInterstitialLoaded()) {
            // An interstitial is already loaded, return its value.
            onInterstitialLoaded();
        } else {
            // The subclass hook runs on the UI thread; getIsInterstitialLoaded only turns true
            // once the hook has stored an ad in mInterstitialAd whose isLoaded() is true.
            mActivity.runOnUiThread(this::loadInterstitialAd_);
        }
    }

    protected abstract void loadInterstitialAd_();

    public boolean getIsInterstitialLoaded() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public void showInterstitial() {
        // A call before the ad is loaded is ignored and sends nothing back to Unity.
        if (getIsInterstitialLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * This will send a callback when the request was successful.
     */
    protected void onInterstitialLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_LOADED,
                    "Interstitial loaded");
        }
    }

    protected void onInterstitialFailedToLoad(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_FAILED_TO_LOAD, error);
        }
    }

    protected void onInterstitialShown() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_SHOWN, "Interstitial Opened");
        }
    }

    protected void onInterstitialFailedToShow(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_FAILED_TO_SHOW, error);
        }
    }

    protected void onInterstitialImpression() {
        if (mGameObject != null) {
            // Impression events carry an empty string as the message.
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_IMPRESSION, "");
        }
    }

    protected void onInterstitialClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_CLOSED,
                    "Interstitial Closed");
        }
    }

    //endregion

    //region Rewarded Video
    public void loadRewardedAd() {
        // Same short-circuit as loadInterstitialAd: an already loaded ad answers with
        // onRewardedLoaded on the calling thread.
        if (getIsRewardedLoaded()) {
            // a rewarded video is already loaded, return its value.
            onRewardedLoaded();
        } else {
            mActivity.runOnUiThread(this::loadRewardedAd_);
        }
    }

    protected abstract void loadRewardedAd_();

    public boolean getIsRewardedLoaded() {
        return mRewardedAd != null && mRewardedAd.isLoaded();
    }

    public void showRewarded() {
        if (mRewardedAd != null) {
            mRewardedAd.show();
        }
    }

    protected void onRewardedLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_LOADED, "Rewarded loaded");
        }
    }

    protected void onRewardedFailedToLoad(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_FAILED_TO_LOAD, error);
        }
    }

    protected void onRewardedShown() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_SHOWN, "Rewarded Opened");
        }
    }

    protected void onRewardedFailedToShow(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_FAILED_TO_SHOW, error);
        }
    }

    /**
     * Sent to Unity with a fixed message; no reward amount or type is passed through here.
     */
    protected void onRewardedReceived() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_RECEIVED, "Rewarded Video");
        }
    }

    protected void onRewardedImpression() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_IMPRESSION, "");
        }
    }

    protected void onRewardedClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_CLOSED, "Rewarded Closed");
        }
    }

    //endregion

    //region Banner

    public void setBannerPosition(int bannerPosition) {

        // The index is converted by bannerPositionConverter, so 3 becomes TOP_RIGHT. With no
        // banner view, because none was loaded or hideBannerAd cleared it, nothing changes.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.setBannerPosition(bannerPositionConverter(bannerPosition));
                }
            }
        });

    }

    /**
     * Loads a banner ad and places it at the given position.
     *
     * @param autoShowOnLoad whether the banner should be shown once loaded
     * @param bannerPosition position index, see bannerPositionConverter
     */
    public void loadBannerAd(boolean autoShowOnLoad, int bannerPosition) {
        // Kept in the protected field where subclasses can read it; this class does not read it.
        mAutoShowBanner = autoShowOnLoad;
        // runOnUiThread runs the task at once on the UI thread and otherwise posts it in call
        // order. Either way, the container is attached before the load block below runs.
        addContainerIfNeeded();
        mActivity.runOnUiThread(() -> {
            // The hook has to assign mBannerView, because the next three lines call methods on it
            // without a null check.
            loadBannerAd_();
            mBannerView.setBannerPosition(bannerPositionConverter(bannerPosition));
            // The view's own auto-show is switched off, so the banner becomes visible only through
            // showBannerAd.
            mBannerView.setAutoShow(false);
            mBannerView.load();
        });
    }


    protected abstract void loadBannerAd_();

    public void showBannerAd() {
        KPLogger.d(TAG, "showBannerAd");
        mActivity.runOnUiThread(() -> {
            try {
                // The check uses identity, so a view that is already a child is not added twice.
                // After hideBannerAd, a newly loaded view is not yet in the container and gets
                // added here.
                if (!isChildViewExistsInContainer(mBannerView)) {
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    mContainer.addView(mBannerView, layoutParams);
                    mBannerView.bringToFront();
                }
                if (mBannerView != null) {
                    mBannerView.bringToFront();
                    KPLogger.d(TAG, "BasePlatformBridge | showBannerAd() | showing..");
                    mBannerView.show();
                }
            } catch (Throwable e) {
                KPLogger.e(TAG, "Failed to show banner " + e.getMessage());
                onBannerFailedToShow("Failed to show banner " + e.getMessage());
            }
        });
    }

    public void hideBannerAd() {
        KPLogger.d(TAG, "BasePlatformBridge | hideBannerAd()");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    KPLogger.d(TAG, "BasePlatformBridge | hideBannerAd() | hiding..");
                    // The view is closed, detached and then dropped, so a later showBannerAd needs
                    // a fresh loadBannerAd to create a new view first.
                    mBannerView.close();

                    if (isChildViewExistsInContainer(mBannerView)) {
                        mContainer.removeView(mBannerView);
                    }
                    mBannerView = null;
                }
            }
        });
    }

    protected void onBannerLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_LOADED, "Banner loaded");
        }
    }

    protected void onBannerFailedToLoad(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_FAILED_TO_LOAD, error);
        }
    }

    protected void onBannerShown() {
        if (mGameObject != null) {
            // Shown events carry an empty string as the message.
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_SHOWN, "");
        }
    }

    protected void onBannerFailedToShow(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_FAILED_TO_SHOW, error);
        }
    }

    protected void onBannerImpression() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_IMPRESSION, "");
        }
    }

    protected void onBannerClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_CLOSED, "Banner Close");
        }
    }


    /**
     * A linear identity scan of the container's direct children; an empty container gives false.
     */
    private boolean isChildViewExistsInContainer(View view) {
        boolean exists = false;
        if (mContainer != null && mContainer.getChildCount() > 0) {
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                if (mContainer.getChildAt(i) == view) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    private void addContainerIfNeeded() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isContainerAdded) {
                    // MATCH_PARENT in both directions makes the overlay cover the whole content
                    // area, and bringToFront keeps it above the views already there.
                    mActivity.addContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    isContainerAdded = true;
                    mContainer.bringToFront();
                }
            }
        });
    }

    /**
     * Maps a Unity index to a banner position: 0 gives TOP_CENTER, 2 gives TOP_LEFT and 5 gives
     * BOTTOM_RIGHT. Any other value, such as -1 or 6, falls back to BOTTOM_CENTER.
     */
    protected KPBannerView.Position bannerPositionConverter(int bannerPosition) {
        switch (bannerPosition) {
            case BANNER_POSITION_TOP_CENTER:
                return KPBannerView.Position.TOP_CENTER;
            case BANNER_POSITION_BOTTOM_CENTER:
                return KPBannerView.Position.BOTTOM_CENTER;
            case BANNER_POSITION_TOP_LEFT:
                return KPBannerView.Position.TOP_LEFT;
            case BANNER_POSITION_TOP_RIGHT:
                return KPBannerView.Position.TOP_RIGHT;
            case BANNER_POSITION_BOTTOM_LEFT:
                return KPBannerView.Position.BOTTOM_LEFT;
            case BANNER_POSITION_BOTTOM_RIGHT:
                return KPBannerView.Position.BOTTOM_RIGHT;
            default:
                return KPBannerView.Position.BOTTOM_CENTER;
        }
    }

    /**
     * Same indices mapped to Gravity flags: 4 gives BOTTOM combined with LEFT, and an index like 9
     * falls back to BANNER_DEFAULT_GRAVITY.
     */
    private int getGravityForPosition(int bannerPosition) {
        switch (bannerPosition) {
            case BANNER_POSITION_TOP_CENTER:
                return Gravity.TOP;
            case BANNER_POSITION_BOTTOM_CENTER:
                return Gravity.BOTTOM;
            case BANNER_POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case BANNER_POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case BANNER_POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case BANNER_POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return BANNER_DEFAULT_GRAVITY;
        }
    }

    //endregion

    public void printToastLog(String log) {
        // The Toast is created and shown inside a UI-thread runnable, so callers on other threads,
        // such as Unity's, can use this method directly.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, log, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
