/*
 * Connects a Unity game to the SDK. initialize records the target game object and then starts the
 * SDK. Each load method builds a new loader callback that stores the loaded ad in a field shared
 * with the base class and forwards every event to the matching base method, passing failures on as
 * the error's toString text. The interstitial and rewarded ads are kept in mInterstitialAd and
 * mRewardedAd, and the banner view in mBannerView.
 */
package com.cymevia.sdk.platforms;

import android.app.Activity;

import com.cymevia.sdk.CymeVia;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.SDKInitializationListener;
import com.cymevia.sdk.ads.KPAdCallback;
import com.cymevia.sdk.ads.banner.BannerAdCallback;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.cymevia.sdk.ads.fullscreen.KPInterstitialAdLoader;
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdCallback;
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdLoader;

/**
 * The bridge that Unity's side creates with its Activity. Every SDK event goes on to the game
 * object through the base's messages.
 */
public class UnityBridge extends BaseUnityBridge {

    public UnityBridge(Activity activity) {
        super(activity);
    }

    public void initialize(String gameObject, String publisherId, String token) {
        // This is set before the SDK call, so it is already in place when the init callbacks run,
        // even if they run straight away.
        mGameObject = gameObject;
        CymeVia.initialize(mActivity, publisherId, token, new SDKInitializationListener() {
            @Override
            public void onInitSuccess() {
                onSDKInitSuccess();
            }

            @Override
            public void onInitError(String error) {
                onSDKInitError(error);
            }
        });
    }

    @Override
    public String getSDKVersion() {
        return CymeVia.SDK_VERSION;
    }

    /**
     * Reads the SDK's global state, so it reports true even when another caller started the
     * initialization.
     */
    @Override
    public boolean isInitialised() {
        return CymeVia.isInitialized();
    }

    @Override
    protected void loadInterstitialAd_() {
        // Each load creates a fresh callback. mInterstitialAd is replaced only when the new ad
        // arrives, so until then the previous ad stays stored.
        KPInterstitialAdLoader.load(mActivity, new KPAdCallback<KPFullScreenAd>() {
            @Override
            public void onAdLoaded(KPFullScreenAd ad) {
                // The ad is stored before the base is notified, so it is already in place when the
                // loaded event goes on.
                mInterstitialAd = ad;
                onInterstitialLoaded();
            }

            @Override
            public void onAdFailedToLoad(KPError error) {
                onInterstitialFailedToLoad(error.toString());
            }

            @Override
            public void onAdShown(KPFullScreenAd ad) {
                onInterstitialShown();
            }

            @Override
            public void onAdFailedToShow(KPFullScreenAd ad, KPError error) {
                onInterstitialFailedToShow(error.toString());
            }

            @Override
            public void onAdImpression(KPFullScreenAd ad) {
                onInterstitialImpression();
            }

            @Override
            public void onAdClosed(KPFullScreenAd ad) {
                onInterstitialClosed();
            }
        });
    }

    @Override
    protected void loadRewardedAd_() {
        // Follows the same shape as the interstitial load, plus onRewardReceived, which reaches
        // the game as its own event, separate from close.
        KPRewardedAdLoader.load(mActivity, new KPRewardedAdCallback() {
            @Override
            public void onAdLoaded(KPFullScreenAd ad) {
                mRewardedAd = ad;
                onRewardedLoaded();
            }

            @Override
            public void onAdFailedToLoad(KPError error) {
                onRewardedFailedToLoad(error.toString());
            }

            @Override
            public void onAdShown(KPFullScreenAd ad) {
                onRewardedShown();
            }

            @Override
            public void onAdFailedToShow(KPFullScreenAd ad, KPError error) {
                onRewardedFailedToShow(error.toString());
            }

            @Override
            public void onAdImpression(KPFullScreenAd ad) {
                onRewardedImpression();
            }

            @Override
            public void onAdClosed(KPFullScreenAd ad) {
                onRewardedClosed();
            }

            @Override
            public void onRewardReceived(KPFullScreenAd ad) {
                onRewardedReceived();
            }
        });
    }

    @Override
    protected void loadBannerAd_() {
        // Each banner load builds a new KPBannerView and replaces mBannerView, so this class no
        // longer holds the previous view.
        mBannerView = new KPBannerView(mActivity);
        mBannerView.setMCallback(new BannerAdCallback() {
            @Override
            public void onAdLoaded() {
                onBannerLoaded();
                // With auto-show on, the banner is shown right after its load is reported, with no
                // separate show call from the game.
                if (mAutoShowBanner) {
                    showBannerAd();
                }
            }

            @Override
            public void onAdFailedToLoad(KPError error) {
                onBannerFailedToLoad(error.toString());
            }

            @Override
            public void onAdShown() {
                onBannerShown();
            }

            @Override
            public void onAdFailedToShow(KPError error) {
                onBannerFailedToShow(error.toString());
            }

            @Override
            public void onAdImpression() {
                onBannerImpression();
            }

            @Override
            public void onAdClosed() {
                onBannerClosed();
            }
        });
    }
}
