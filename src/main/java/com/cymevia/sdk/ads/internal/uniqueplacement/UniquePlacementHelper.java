/*
 * Filters event bus messages down to those tagged with this helper's own generated placement id.
 * Each match goes to three kinds of listener: one internal close listener, a list of interstitial
 * listeners and a list of rewarded listeners. The constructor registers the instance on the
 * default event bus, so destroy must be called to unregister it and drop the listeners once the
 * placement is done.
 */
package com.cymevia.sdk.ads.internal.uniqueplacement;

import android.text.TextUtils;

import com.cymevia.general.EventMessage;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Owns a unique placement id and forwards only the event bus messages tagged with that id
 * to the internal and external listeners registered on this helper.
 */
public class UniquePlacementHelper {
    private UniquePlacementId mUniquePlacementId;
    private UniqueInterstitialListener mUniqueInterstitialListener;
    private final List<FullScreenAdManager.IOnInterstitialEventListener> interstitialListeners
            = new ArrayList<>();
    private final List<FullScreenAdManager.IOnInterstitialRewardedEventListener> rewardedListeners
            = new ArrayList<>();

    public UniquePlacementHelper() {
        mUniquePlacementId = new UniquePlacementId();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onHandleEvent(EventMessage event) {
        String placementId = event.getAdditionalParam();
        // Messages with no additional param, or tagged with another placement's id, are dropped
        // before any listener sees them.
        if (TextUtils.isEmpty(placementId) || !placementId.equals(mUniquePlacementId.getId()))
            return;

        // The internal listener reacts only to INTERSTITIAL_AD_CLOSE; every other type falls
        // through the empty default.
        if (mUniqueInterstitialListener != null) {
            switch (event.getMessageType()) {
                case INTERSTITIAL_AD_CLOSE:
                    mUniqueInterstitialListener.onInterstitialClose();
                    break;
                default:
            }
        }

        for (FullScreenAdManager.IOnInterstitialEventListener interstitialListener : interstitialListeners) {
            switch (event.getMessageType()) {
                case READY:
                    interstitialListener.onAdLoaded();
                    break;
                case LOAD_FAILED:
                    interstitialListener.onFailedToLoad(event.getError());
                    break;
                // NO_OFFERS carries no error of its own, so a noOffer error is built here and
                // reported through the same load-failure callback as LOAD_FAILED.
                case NO_OFFERS:
                    interstitialListener.onFailedToLoad(new KPError(KPError.Type.noOffer));
                    break;
                case ERROR_RECEIVED:
                    interstitialListener.onErrorReceived(event.getError());
                    break;
                case ON_AD_SHOWN:
                    interstitialListener.onAdShown();
                    break;
                case ON_AD_FAILED_TO_SHOW:
                    interstitialListener.onAdFailedToShow(event.getError());
                    break;
                case ON_AD_IMPRESSION:
                    interstitialListener.onAdImpression();
                    break;
                case CLOSED:
                    interstitialListener.onClosed();
                    break;
                default:
            }
        }

        for (FullScreenAdManager.IOnInterstitialRewardedEventListener rewardedListener : rewardedListeners) {
            switch (event.getMessageType()) {
                case REWARDED:
                    rewardedListener.onRewardReceived();
                    break;
                default:
            }
        }

    }

    public String getUniqueId() {
        return mUniquePlacementId.getId();
    }

    public void setInternalInterstitialListener(UniqueInterstitialListener interstitialListener) {
        mUniqueInterstitialListener = interstitialListener;
    }

    /**
     * Returns a copy of the interstitial listeners as they were before this call, so the caller
     * can see who was replaced. A null or already registered listener changes nothing. With
     * oneInterstitialAdInstancePerPlacement set, a new listener replaces all existing ones;
     * otherwise it is appended. Example: the list holds A, and adding B with the flag true returns
     * [A] and leaves [B].
     */
    public List<FullScreenAdManager.IOnInterstitialEventListener> setExternalInterstitialListener(final FullScreenAdManager.IOnInterstitialEventListener externalInterstitialListener,
                                                                                                  final boolean oneInterstitialAdInstancePerPlacement) {
        final List<FullScreenAdManager.IOnInterstitialEventListener> currentList = new ArrayList<>(interstitialListeners);

        if (externalInterstitialListener != null && !interstitialListeners.contains(externalInterstitialListener)) {
            if (oneInterstitialAdInstancePerPlacement)
                interstitialListeners.clear();
            interstitialListeners.add(externalInterstitialListener);
        }

        return currentList;
    }

    public void setExternalRewardedListener(final FullScreenAdManager.IOnInterstitialRewardedEventListener externalRewardedListener) {
        // Null and duplicate listeners are ignored, so each listener object appears once in the
        // list and gets one onRewardReceived per REWARDED message.
        if (externalRewardedListener != null && !rewardedListeners.contains(externalRewardedListener))
            rewardedListeners.add(externalRewardedListener);
    }

    /**
     * After this the helper gets no more bus messages and holds no listeners, while getUniqueId
     * still returns the same id.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        rewardedListeners.clear();
        interstitialListeners.clear();
        mUniqueInterstitialListener = null;
    }

}
