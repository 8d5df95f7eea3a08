/*
 * Drives one interstitial or rewarded ad placement through load, show and close, and records its
 * progress in a VIEW_STATE field. A load takes one of two paths. On the waterfall path,
 * ContentLogicLoader delivers a content list whose items are tried in order in an HtmlViewWrapper.
 * On the RTB path, the player page is loaded and the stored response is handed to it. The web
 * view's callbacks move the state forward and post EventMessage events, each tagged with the
 * placement id, on the default EventBus. Consecutive load failures turn on a throttle that rejects
 * new loads for an exponentially growing, capped number of seconds, and an OM session runs from
 * the end of HTML loading until close or failure.
 */
package com.cymevia.sdk.ads.fullscreen.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.structure.ContentData;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.SdkCookieManager;
import com.cymevia.general.utils.StorageLife;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniqueInterstitialListener;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniquePlacementHelper;
import com.cymevia.sdk.omid.OMService;
import com.cymevia.sdk.omid.OMSessionAdapter;
import com.cymevia.sdk.server.APIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * General wrapper class for interstitial main flow
 */

public class IntrstWrapper {
    /**
     * Null until the first load. load sets LOADING, onAdLoaded sets LOADED, show sets SHOW, and
     * openView sets SHOWING once the activity has started. Closes and failures set CLOSED.
     */
    public enum VIEW_STATE {
        CLOSED,
        LOADING,
        LOADED,
        SHOW,
        SHOWING
    }

    /**
     * Reason for the most recent failed load. When the throttle blocks a later load, it is
     * replayed to listeners.
     */
    private enum LastError {
        LOAD_FAILED,
        NO_OFFERS
    }

    protected static final int REQUEST_FILTER_TIMEOUT = 5000;

    private final String mInstanceId;
    /**
     * When this is empty, load uses the waterfall path; otherwise the web view receives this
     * response in onViewReady.
     */
    private final String mRtbResponse;
    private final APIManager apiManager;
    private final OMService omidService;
    /**
     * Non-null only while an OM session is running, so safeStartOMSession can tell that a session
     * already exists.
     */
    private OMSessionAdapter omSessionAdapter;

    private VIEW_STATE mViewState;
    protected static IntrstWrapper mInstance = null;
    protected ContentLogicLoader mContentLogicLoader;
    protected Context mContext;
    private ArrayList<ContentItem> mContentList = new ArrayList<>();
    /**
     * Starts as "10" and is replaced by the stored "style_id" on INIT_SDK. optString gives an
     * empty string when the key is absent. It is sent with the waterfall request and in the
     * activity intent.
     */
    protected String mStyleId = "10";
    protected boolean mIsInitializationFinished = false;
    protected JSONObject mProperties;
    /**
     * Index into mContentList of the item now loading. onDataReady and load reset it to 0, and
     * loadNextInterstitial advances it.
     */
    private int mCurrentIndex;
    private UniquePlacementHelper mUniquePlacementHelper;
    private String uniquePlacementId;
    /**
     * openView uses tryLock, so a launch that overlaps another one is skipped rather than waiting
     * for it.
     */
    protected Lock mLaunchLock;
    protected InnerHelperInterface mInnerHelperInterface;
    protected AdType mAdRequestType = AdType.Interstitial;
    protected HtmlViewWrapper webView;
    protected boolean mBackButtonDisabled;
    /**
     * A local request shows itself as soon as it loads. It skips READY, the throttle reset,
     * ON_AD_SHOWN from onAdOpen, and the final load failure in onAdFailedToLoad.
     */
    private boolean mIsLocal = false;

    /**
     * Throttle cap in seconds. canBlockCall overwrites it from the server config on every call.
     */
    private int MAX_TIME_TO_BLOCK = 30;//seconds
    private long lastTryRequestTimeStamp = 0;
    /**
     * Number of consecutive failed loads since the last success. The block window is 2 to this
     * power, in seconds.
     */
    private long requestTryNum = 0;
    private LastError error;
    protected ContentData mContentData;

    /**
     * Current time in whole seconds, so elapsed time can be compared directly with the block
     * window in seconds.
     */
    private long getTimeStamp() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Replays a blocked load's outcome 500 ms later through a Handler bound to the calling
     * thread's Looper. Both cases post LOAD_FAILED and differ only in the KPError type. A null
     * reason is reported as loadFailed.
     */
    private void sendErrorResponse(LastError error) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (error != null) {
                    switch (error) {
                        case LOAD_FAILED:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                            KPLogger.w("blocking waterfall" + " " + "LOAD_FAILED" + " " + "try = " + requestTryNum);
                            break;
                        case NO_OFFERS:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.noOffer));
                            KPLogger.w("blocking waterfall" + " " + "NO_OFFERS" + " " + "try = " + requestTryNum);
                            break;
                    }
                } else {
                    sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                    KPLogger.w("blocking waterfall" + " " + "LOAD_FAILED" + " " + "try = " + requestTryNum);
                }
            }
        }, 500);

    }

    /**
     * Returns true, and replays the last error, while the window after the latest failure is still
     * open. Example with a cap of 30: after 3 failures the window is 2^3 = 8 s, so a load 5 s
     * after the last failure is blocked and one at 8 s passes. After 5 failures, 32 s is cut to
     * 30. A cap of zero or less turns throttling off.
     */
    private synchronized boolean canBlockCall() {
        MAX_TIME_TO_BLOCK = getMaxThrottleTime();
        if (MAX_TIME_TO_BLOCK > 0) {
            try {
                // No failure has been recorded since the last success, so there is nothing to wait
                // out.
                if (requestTryNum == 0 || lastTryRequestTimeStamp == 0) {
                    KPLogger.w("not blocking waterfall");
                    return false;
                }

                long currentTimeStamp = getTimeStamp();
                long timeLapsed = currentTimeStamp - lastTryRequestTimeStamp;
                long timeToBlock = (long) Math.pow(2, requestTryNum);

                if (timeToBlock > MAX_TIME_TO_BLOCK)
                    timeToBlock = MAX_TIME_TO_BLOCK;

                if (timeLapsed >= timeToBlock) {
                    return false;
                } else {
                    sendErrorResponse(error);
                    return true;
                }
            } catch (Exception e) {
                // On any exception the counters are reset and the load is allowed.
                requestTryNum = 0;
                lastTryRequestTimeStamp = 0;
                KPLogger.w(e.toString());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every load-failure path calls this, so each one extends the next block window and stores the
     * reason to replay.
     */
    private synchronized void setNegativeResponse(LastError error) {
        requestTryNum++;
        lastTryRequestTimeStamp = getTimeStamp();
        this.error = error;
    }

    /**
     * Called after a successful non-local load, which clears the throttle.
     */
    private synchronized void setPositiveResponse() {
        requestTryNum = 0;
        lastTryRequestTimeStamp = 0;
    }

    /**
     * Registers this object on the default EventBus, so destroy must be called to unregister it.
     */
    public IntrstWrapper(Context context, String instanceId, String rtbResponse, APIManager apiManager, OMService omidService) {
        mContext = context;
        mInstanceId = instanceId;
        mRtbResponse = rtbResponse;
        this.apiManager = apiManager;
        this.omidService = omidService;
        mUniquePlacementHelper = new UniquePlacementHelper();
        uniquePlacementId = mUniquePlacementHelper.getUniqueId();
        // Runs when the placement helper reports a close. It ends any OM session, marks the state
        // closed and clears the widget's stored cookies.
        mUniquePlacementHelper.setInternalInterstitialListener(new UniqueInterstitialListener() {
            @Override
            public void onInterstitialClose() {
                safeFinishOMSession();
                setStateClosed();
                if (mInnerHelperInterface != null)
                    mInnerHelperInterface.onAdClose();
            }
        });
        // The registration is guarded so the same object is never registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mLaunchLock = new ReentrantLock();

        // onAdOpen posts ON_AD_SHOWN for non-local requests. onAdClose resets widget-lifetime
        // cookie storage for the rewarded widget type when the request is Rewarded, and for the
        // plain interstitial type otherwise.
        mInnerHelperInterface = new InnerHelperInterface() {

            @Override
            public void onAdOpen() {
                if (!mIsLocal)
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
            }

            @Override
            public void onAdClose() {
                if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                    SdkCookieManager.resetStorage(mContext, WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(),
                            StorageLife.WIDGET);
                } else {
                    SdkCookieManager.resetStorage(mContext, WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(),
                            StorageLife.WIDGET);
                }
            }
        };

        // The waterfall result replaces the content list, and loading always starts from the first
        // item. The item's own URL is used first, then the type default, then the generic
        // interstitial link. If none yields a URL, the load fails.
        mContentLogicLoader = new ContentLogicLoader(apiManager, new ContentLogicLoader.IOnContentDataReadyCallback() {

            @Override
            public void onDataReady(ContentData contentData) {
                // With an empty item list neither branch runs, no event is posted and the state
                // stays LOADING.
                mContentData = contentData;
                // A new list replaces the previous one, so mCurrentIndex always points into the
                // current response.
                mContentList = new ArrayList<>();
                mContentList.addAll(contentData.getContentDataItems());
                if (mContentList.size() > 0) {
                    mCurrentIndex = 0;
                    ContentItem contentItem = mContentList.get(mCurrentIndex);
                    String urlToLoad = getUrlFromContent(contentItem);
                    PropertiesObj appConfig = ServerConfigStorage.getInstance().loadAppProperties();
                    if (urlToLoad == null && appConfig != null) {
                        urlToLoad = appConfig.getInterstitialHtmlLink();
                    }
                    if (urlToLoad != null && !urlToLoad.isEmpty()) {
                        boolean res = prepareWebViewWithLink(urlToLoad);
                        if (!res) {
                            onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
                        }
                    } else {
                        onLoadFailed(new KPError(KPError.Type.loadFailed));
                    }
                }
            }

            @Override
            public void onLoadContentFailed(KPError error) {
                // A content load failure counts toward the throttle just like a web view failure.
                setNegativeResponse(LastError.LOAD_FAILED);
                sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
                setStateClosed();
            }

            @Override
            public void onNoContentOffers() {
                // Having no offers also counts toward the throttle, but it posts NO_OFFERS instead
                // of LOAD_FAILED.
                setNegativeResponse(LastError.NO_OFFERS);
                sendEventToEventBusWithError(EventMessage.MessageType.NO_OFFERS,
                        new KPError(KPError.Type.noOffer));
                setStateClosed();
            }
        });
    }

    /**
     * After this call getPlacementHelper returns null, and helper close events no longer reach
     * this object.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        mUniquePlacementHelper.destroy();
        mUniquePlacementHelper = null;
    }

    /**
     * Returns 30 seconds when there is no context or no stored app config; otherwise returns the
     * configured value.
     */
    private int getMaxThrottleTime() {
        int res = 30;
        if (mContext == null) {
            return res;
        }
        PropertiesObj appConfig = ServerConfigStorage.getInstance().loadAppProperties();
        if (appConfig != null)
            res = appConfig.getMaxThrottleTime();
        return res;
    }

    public InnerHelperInterface getHelperInterface() {
        return mInnerHelperInterface;
    }

    /**
     * Intent for changed parameters on properties will go here
     */
    private void validateLayoutAndAssets() {
        //validate parsing of json
        mProperties = ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG);

        // Missing properties are recorded as a failed load for the throttle, and LOAD_FAILED is
        // posted without an error object. mViewState is left unchanged.
        if (mProperties != null) {
            //get style_id
            mStyleId = mProperties.optString("style_id");
        } else {
            setNegativeResponse(LastError.LOAD_FAILED);
            sendEventToEventBus(EventMessage.MessageType.LOAD_FAILED);
        }
    }

    /**
     * Replaces webView with a fresh view tied to this placement id.
     */
    protected void generateHtmlView() {
        webView = HtmlManager.initIntrstDefaultHtmlView(mContext, uniquePlacementId, apiManager);
    }

    /**
     * The page loaded here comes from the app config. The RTB response itself is passed to the
     * page later, in onViewReady.
     */
    private synchronized void loadFromRtbResponse() {
        PropertiesObj appConfig = ServerConfigStorage.getInstance().loadAppProperties();
        if (appConfig == null) {
            onLoadFailed(new KPError(KPError.Type.loadFailed));
            return;
        }
        String rtbLink = appConfig.getRtbPlayerHtmlLink();
        boolean res = prepareWebViewWithLink(rtbLink);
        if (!res) {
            onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
        }
    }

    /**
     * A new view is created and its listener attached only when none exists or the existing one
     * failed to initialize; otherwise the wired view is reused. It returns the initialized flag
     * read after loadHtml, and callers turn false into loadFailedWebViewInit.
     */
    private synchronized boolean prepareWebViewWithLink(String url) {
        if (webView == null || !webView.webViewInitialized) {
            generateHtmlView();
            webView.setHtmlWebViewListener(new IOnHtmlWebViewInterface() {
                @Override
                public void onHtmlFinishedLoading() {
                    safeStartOMSession();
                    super.onHtmlFinishedLoading();
                }

                @Override
                public void onErrorReceived(String message) {
                    // The state decides how an error is handled: a close while showing, a show
                    // failure while waiting to show, a load failure while loading, and otherwise a
                    // generic ERROR_RECEIVED followed by a close.
                    if (isStateShowing()) {
                        onClose();
                    } else if (isStateShow()) {
                        onShowFailed(new KPError(KPError.SHOW_ERROR, message));
                    } else if (isStateLoading()) {
                        safeFinishOMSession();
                        onLoadFailed(new KPError(KPError.LOAD_ERROR, message));
                    } else {
                        sendEventToEventBusWithError(EventMessage.MessageType.ERROR_RECEIVED, new KPError(KPError.LOAD_ERROR, message));
                        safeFinishOMSession();
                        setStateClosed();
                    }
                }

                @Override
                public void onAdLoaded(boolean backButtonDisabled) {

                    // The back-button flag is stored here so openView can pass it to the activity
                    // as "disableBack".
                    mBackButtonDisabled = backButtonDisabled;
                    setStateLoaded();
                    if (!mIsLocal) {
                        setPositiveResponse();
                        sendEventToEventBus(EventMessage.MessageType.READY);
                    } else {
                        show();
                    }

                    // The widget type is set again after loading, based on the request type at
                    // that moment.
                    if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                }

                @Override
                public void onAdFailedToLoad(KPError error) {
                    safeFinishOMSession();
                    // On the waterfall path the next item is tried. For example, with 3 items a
                    // failure at index 2 ends the load with LOAD_FAILED.
                    if (hasAnotherInterstitial()) {
                        loadNextInterstitial();
                    } else {
                        if (!mIsLocal) {
                            onLoadFailed(error);
                        }
                    }

                    if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    // The current item's JSON and the response's key map are sent to the page as
                    // strings. The size check keeps mCurrentIndex inside the list.
                    if (mRtbResponse.isEmpty()) {
                        if (mContentList.size() > mCurrentIndex) {
                            ContentItem contentItem = mContentList.get(mCurrentIndex);
                            HashMap<String, Integer> keysMap = mContentData.getKeysMap();
                            String item = contentItem.getJSONitem().toString();
                            String map = new JSONObject(keysMap).toString();
                            webView.loadContent(map, item);
                        }
                    } else {
                        webView.loadFromRtb(mRtbResponse);
                    }

                    // Set after content is handed over on either path.
                    mIsInitializationFinished = true;
                }

                @Override
                public void onAdFailedToStart(int errorCode, String errorStr) {
                    onShowFailed(new KPError(errorCode, errorStr));
                }

                @Override
                public void onClose() {
                    // A close from the page reports a normal close, with the show-failed flag
                    // false.
                    closeFullScreenAd(false);
                }

                @Override
                public void onRewarded() {
                    super.onRewarded();
                    sendEventToEventBus(EventMessage.MessageType.REWARDED);
                }

                @Override
                public void onAdImpression() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_IMPRESSION);
                }

                @Override
                public void onAdStarted() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
                }
            });
        }

        // The widget type is set before loadHtml on every call, including when the view is reused.
        if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
        } else {
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
        }
        webView.loadHtml(url);
        return webView.webViewInitialized;
    }

    /**
     * The flag travels on CLOSE_FULL_SCREEN_AD, so listeners can tell a failed show from a user
     * close.
     */
    private void closeFullScreenAd(boolean isShowFailed) {
        safeFinishOMSession();
        setStateClosed();
        sendEventToEventBus(EventMessage.MessageType.CLOSE_FULL_SCREEN_AD, isShowFailed);
    }

    private void sendEventToEventBus(EventMessage.MessageType message) {
        sendEventToEventBus(message, false);
    }

    /**
     * Every event carries uniquePlacementId, which lets listeners shared across placements pick
     * out their own events.
     */
    private void sendEventToEventBus(EventMessage.MessageType message, boolean isShowFailed) {
        EventMessage eventMessage = new EventMessage(message);
        eventMessage.setAdditionalParam(uniquePlacementId);
        eventMessage.setFlag(isShowFailed);
        EventBus.getDefault().post(eventMessage);
    }

    private void sendEventToEventBusWithError(EventMessage.MessageType message, KPError error) {
        EventMessage eventMessage = new EventMessage(message);
        eventMessage.setAdditionalParam(uniquePlacementId);
        eventMessage.setError(error);
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * Resolves the URL the same way onDataReady does. The only shown caller checks
     * hasAnotherInterstitial first, which keeps the incremented index in range.
     */
    private void loadNextInterstitial() {
        mCurrentIndex++;
        ContentItem contentItem = mContentList.get(mCurrentIndex);
        String urlToLoad = getUrlFromContent(contentItem);
        PropertiesObj appConfig = ServerConfigStorage.getInstance().loadAppProperties();
        if (urlToLoad == null && appConfig != null) {
            urlToLoad = appConfig.getInterstitialHtmlLink();
        }
        if (urlToLoad != null && !urlToLoad.isEmpty()) {
            boolean res = prepareWebViewWithLink(urlToLoad);
            if (!res) {
                onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
            }
        } else {
            onLoadFailed(new KPError(KPError.Type.loadFailed));
        }
    }

    /**
     * Records the failure for the throttle, posts LOAD_FAILED with the given error and returns the
     * state to CLOSED, so load can run again.
     */
    private void onLoadFailed(KPError error) {
        setNegativeResponse(LastError.LOAD_FAILED);
        sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
        setStateClosed();
    }

    /**
     * Posts two events: ON_AD_FAILED_TO_SHOW with the error, then CLOSE_FULL_SCREEN_AD with the
     * flag true.
     */
    private void onShowFailed(KPError error) {
        sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, error);
        closeFullScreenAd(true);
    }

    /**
     * Example: with 3 items, index 1 gives true and index 2 gives false. For an empty list, 0 < -1
     * is false.
     */
    private boolean hasAnotherInterstitial() {
        return mCurrentIndex < mContentList.size() - 1;
    }

    public void setAdType(AdType adType) {
        this.mAdRequestType = adType;
    }

    public AdType getAdType() {
        return mAdRequestType;
    }

    /**
     * Runs only before the first load or once the last one closed; otherwise the call returns
     * without loading. The throttle check comes before the ad type is stored, so a blocked call
     * leaves mAdRequestType unchanged.
     */
    public synchronized void load(AdType type) {
        if (mViewState != null && mViewState != VIEW_STATE.CLOSED) {
            return;
        }
        if (canBlockCall()) {
            return;
        }

        mAdRequestType = type;
        // Set first, so that a failure reported at once leaves the state closed.
        setStateLoading();

        // Any type other than Interstitial requests the rewarded widget, and the third argument is
        // "0" or "1" to match.
        if (mRtbResponse.isEmpty()) {
            if (mAdRequestType == AdType.Interstitial) {
                mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(), mStyleId, "0");
            } else {
                mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(), mStyleId, "1");
            }
            // This assignment runs after loadWaterfall returns. If the callback already ran
            // synchronously, onDataReady has already set the index to 0.
            mCurrentIndex = 0;
        } else {
            loadFromRtbResponse();
        }
    }

    /**
     * Each call logs its result, including calls made through isInterstitialLoaded.
     */
    private boolean isStateLoaded() {
        if (mViewState == VIEW_STATE.LOADED) {
            KPLogger.w("FullScreenAdManager", "isStateLoaded = true");
            return true;
        } else {
            KPLogger.w("FullScreenAdManager", "isStateLoaded = false"
            );
            return false;
        }
    }

    private boolean isStateLoading() {
        if (mViewState == VIEW_STATE.LOADING) {
            KPLogger.w("FullScreenAdManager", "isStateLoading = true");
            return true;
        } else {
            KPLogger.w("FullScreenAdManager", "isStateLoading = false");
            return false;
        }
    }

    private boolean isStateShow() {
        if (mViewState == VIEW_STATE.SHOW) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isStateShowing() {
        if (mViewState == VIEW_STATE.SHOWING) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isStateClosed() {
        if (mViewState == VIEW_STATE.CLOSED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * CLOSED is the only non-null state from which load proceeds.
     */
    private void setStateClosed() {
        KPLogger.w("FullScreenAdManager", "setStateClosed");
        mViewState = VIEW_STATE.CLOSED;
    }

    private void setStateShow() {
        KPLogger.w("FullScreenAdManager", "setStateShow");
        mViewState = VIEW_STATE.SHOW;
    }

    private void setStateShowing() {
        KPLogger.w("FullScreenAdManager", "setStateShowing");
        mViewState = VIEW_STATE.SHOWING;
    }

    private void setStateLoaded() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateLoaded");
        mViewState = VIEW_STATE.LOADED;
    }

    private void setStateLoading() {
        KPLogger.w("FullScreenAdManager", "setStateLoading");
        mViewState = VIEW_STATE.LOADING;
    }

    //the public show
    public synchronized void show() {
        // Calling this in any other state, including LOADING or SHOWING, posts
        // ON_AD_FAILED_TO_SHOW and a close event and sets the state to CLOSED.
        if (isStateLoaded()) {
            if (!isStateShow()) {
                setStateShow();
                openView();
            }
        } else {
            onShowFailed(new KPError(KPError.SHOW_ERROR, "Interstitial Ad is not loaded"));
            KPLogger.w("FullScreenAdManager", "Interstitial Ad is not loaded! Please call loadAd() first.");
        }
    }

    public boolean isInterstitialLoading() {
        return isStateLoading();
    }

    public boolean isInterstitialLoaded() {
        return isStateLoaded();
    }

    /**
     * True from the moment show is accepted until openView finishes starting the activity.
     */
    public boolean isInterstitialShowRequested() {
        return isStateShow();
    }

    public boolean isInterstitialShowing() {
        return isStateShowing();
    }

    public boolean isInterstitialClosed() {
        return isStateClosed();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. The state becomes
     * SHOWING as soon as startActivity returns. If launching fails, the state goes to CLOSED and
     * ON_AD_FAILED_TO_SHOW is posted without a close event.
     */
    protected synchronized void openView() {
        if (mLaunchLock.tryLock()) {
            try {
                Intent intent = new Intent(mContext, CymeViaActivity.class);
                intent.putExtra("styleId", mStyleId);
                intent.putExtra("unique_placement_id_key", uniquePlacementId);
                intent.putExtra("disableBack", mBackButtonDisabled);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(intent);
                setStateShowing();
            } catch (Exception e) {
                if (e != null) {
                    String message = e.getMessage();
                    Log.e("FullScreenAdManager", String.valueOf(message));
                }
                setStateClosed();
                sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, new KPError(KPError.SHOW_ERROR, "Failed to launch activity"));
            } finally {
                mLaunchLock.unlock();
            }
        }
    }

    @Subscribe
    public void onHandleEvent(EventMessage event) {
        // Only INIT_SDK is handled: it reloads the stored properties and style id. All other
        // messages are ignored.
        if (event.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            validateLayoutAndAssets();
        }

    }

    /**
     * Uses the item's own URL first. If there is none, it takes the config default for the item's
     * HTML type, and other types stay null. Any exception leaves whatever value was already set,
     * and callers then fall back to the generic interstitial link.
     */
    private String getUrlFromContent(ContentItem contentItem) {
        String defUrl = null;
        try {
            PropertiesObj appConfig = ServerConfigStorage.getInstance().loadAppProperties();
            defUrl = contentItem.getHTMLUrl();
            if (defUrl == null && appConfig != null) {
                switch (contentItem.getHtmlType()) {
                    case VAST:
                        defUrl = appConfig.getInterstitialDefaultLinkForType("vast");
                        break;
                    case MRAID:
                        defUrl = appConfig.getInterstitialDefaultLinkForType("mraid");
                        break;
                    case DOUBLE_CLICK:
                        defUrl = appConfig.getInterstitialDefaultLinkForType("double_click");
                        break;
                    case SUPER_AWESOME:
                        defUrl = appConfig.getInterstitialDefaultLinkForType("super_awesome");
                        break;
                    case JAVASCRIPT:
                        defUrl = appConfig.getInterstitialDefaultLinkForType("javascript");
                        break;
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return defUrl;
    }

    /**
     * Should be set before load, because onAdLoaded and onAdFailedToLoad read it when their
     * callbacks run.
     */
    public void setIsLocalRequest(boolean isLocal) {
        mIsLocal = isLocal;
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }

    public UniquePlacementHelper getPlacementHelper() {
        return mUniquePlacementHelper;
    }

    /**
     * Hooks that the full-screen side calls when the ad opens and closes, obtained through
     * getHelperInterface.
     */
    public interface InnerHelperInterface {
        void onAdOpen();

        void onAdClose();
    }

    /**
     * Runs when HTML finishes loading. The null check allows at most one session, and if
     * createSession returns null no session starts.
     */
    private void safeStartOMSession() {
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");

        if (omSessionAdapter != null) {
            return;
        }

        omSessionAdapter = omidService.createSession(webView.mWebView);

        if (omSessionAdapter != null) {
            omSessionAdapter.start();
        }
    }

    /**
     * Clears the adapter after finishing it, so the next page load can start a new session.
     */
    private void safeFinishOMSession() {
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");

        if (omSessionAdapter != null) {
            omSessionAdapter.finish();
            omSessionAdapter = null;
        }
    }
}
