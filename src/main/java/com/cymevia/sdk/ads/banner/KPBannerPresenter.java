/*
 * Drives one banner ad through load, show and close by keeping a VIEW_STATE and moving it on
 * callbacks from an HtmlViewWrapper and the web view, passing each outcome to the caller's
 * KPBannerListener. init() reads the stored server properties and takes the banner HTML URL from
 * them, then has the KPBannerView start its web logic with that URL; if the SDK is not yet
 * initialized, this waits for an INIT_SDK event on EventBus. load() waits until the web view
 * reports onViewReady, polling on a main-looper Handler, and then asks the wrapper to load either
 * the RTB response or the properties. show() and close() also go through the wrapper, and their
 * asynchronous results set the state that later calls check.
 */
package com.cymevia.sdk.ads.banner;

import android.os.Handler;
import android.text.TextUtils;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.CymeVia;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.internal.banner.KPBannerListener;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class KPBannerPresenter {
    public static final String TAG = "KPBannerPresenter";

    private final static String BANNER_LOAD_FAILED_EMPTY_URL = "Cannot load banner content. Configuration url is empty.";
    private final static String BANNER_LOAD_FAILED_STYLE_ERROR = "Cannot load banner content. Style parsing failed.";

    private final static String VIEW_ALREADY_LOADING = "Banner already loading, please wait.";
    private final static String VIEW_ALREADY_LOADED = "banner already loaded, no need to load again.";
    private final static String VIEW_NOT_LOADED_PLEASE_LOAD = "Banner not loaded, please load before showing.";
    private final static String VIEW_STILL_LOADING_PLEASE_WAIT = "Banner is still loading, please wait for load to finish.";
    private final static String VIEW_ALREADY_SHOWING = "Banner is already showing";
    private final static String SDK_NOT_INIT = "SDK not initialized";
    private final static String VIEW_NOTHING_TO_HIDE = "Banner not shown, there is nothing to hide.";
    private final static String VIEW_IN_ERROR_STATE_CANNOT_SHOW = "Cannot show banner, banner is in ERROR state.";
    private final static String VIEW_INIT_FAILED = "Banner init timeout";

    /**
     * Starts as CLOSED, and init() sets it back to CLOSED; load(), show() and close() each decide
     * what to do from this value alone.
     */
    private VIEW_STATE mViewState = VIEW_STATE.CLOSED;
    /**
     * Holds what ServerConfigStorage returned for this TAG; null means the style step failed.
     */
    private JSONObject mProperties;
    private String mBannerHtmlUrl;

    private IOnHtmlWebViewInterface mHtmlWebViewListener;
    private KPBannerListener mKPBannerListener;

    /**
     * Set only by the onViewReady callback and never cleared here; it decides whether load() goes
     * straight to internalLoad or polls first.
     */
    private boolean mDidGetOnViewReady;
    /**
     * True while a poll retry is pending, so a second load() call in that time is treated as
     * already loading.
     */
    private boolean mWaitingForViewReady;
    /**
     * When non-null, internalLoad sends this to the wrapper instead of mProperties.
     */
    private String mRtbResponse;
    /**
     * Bound to the activity's main looper, so the poll retries and the delayed destroy run on the
     * UI thread.
     */
    Handler mHandler;

    private KPBannerView bannerView;

    /**
     * The view must already have an activity here, because the Handler is built from that
     * activity's main looper.
     */
    public KPBannerPresenter(KPBannerView kpBannerView, String rtbResponse) {
        this.bannerView = kpBannerView;

        this.mDidGetOnViewReady = false;

        this.mRtbResponse = rtbResponse;

        mHandler = new Handler(kpBannerView.getActivity().getMainLooper());
    }

    public void init() {
        mViewState = VIEW_STATE.CLOSED;

        KPLogger.d("KPBannerPresenter | banner init()");

        // Built before the SDK was initialized: INIT_SDK's handler calls init() again.
        if (!CymeVia.isInitialized()) {
            EventBus.getDefault().register(this);
            return;
        }

        validateSDKAndStartBannerWebLogic();
    }

    public boolean isLoaded() {
        return mViewState == VIEW_STATE.LOADED;
    }

    /**
     * The properties load and the listener calls below happen synchronously on the calling thread.
     */
    private void validateSDKAndStartBannerWebLogic() {
        validateAndLoadAssets(new BannerStyleListener() {

            @Override
            public void onStyleSuccess() {
                extractParamsFromConfig();

                // An empty or missing URL sets ERROR without notifying the listener (unlike
                // onStyleError), so the failure appears only when show() later reports the error
                // state.
                if (TextUtils.isEmpty(mBannerHtmlUrl)) {
                    KPLogger.e(BANNER_LOAD_FAILED_EMPTY_URL);
                    mViewState = VIEW_STATE.ERROR;
                } else {
                    startBannerWebLogic();
                }
            }

            private void startBannerWebLogic() {
                KPLogger.d(TAG, "view.load(" + mBannerHtmlUrl + ")");

                // The view loads the content from this URL; the web view's readiness arrives later
                // through onViewReady in getHtmlWebViewInterface.
                KPBannerPresenter.this.bannerView.startBannerWebLogic(mBannerHtmlUrl);
            }

            @Override
            public void onStyleError() {
                KPLogger.e(BANNER_LOAD_FAILED_STYLE_ERROR);
                mViewState = VIEW_STATE.ERROR;
                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerLoadFailed(new KPError(KPError.LOAD_ERROR, BANNER_LOAD_FAILED_STYLE_ERROR));
                }
            }
        });
    }

    public void load(final HtmlViewWrapper htmlViewWrapper) {
        // A showing banner, or one whose show is pending, is reported as a load failure rather
        // than being reloaded underneath the user.
        if (mViewState == VIEW_STATE.SHOWING || mViewState == VIEW_STATE.SHOW_REQUESTED) {
            KPLogger.d(VIEW_ALREADY_SHOWING);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerLoadFailed(new KPError(KPError.LOAD_ERROR, VIEW_ALREADY_SHOWING));
            }
            return;
        }

        // A load still waiting for the web view counts as loading.
        if (mViewState == VIEW_STATE.LOADING || mWaitingForViewReady) {
            KPLogger.d(VIEW_ALREADY_LOADING);
            return;
        }

        KPLogger.d("KPBannerPresenter | Load 6");

        // A repeat load of a loaded banner fires onBannerReady again, so the caller still gets its
        // callback.
        if (mViewState == VIEW_STATE.LOADED) {
            KPLogger.d(VIEW_ALREADY_LOADED);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerReady();
            }
            return;
        }

        // For example, if onViewReady has not arrived yet, polling starts with 10 retries, which
        // gives up after about ten seconds.
        if (mDidGetOnViewReady) {
            internalLoad(htmlViewWrapper);
        } else {
            waitForViewReady(htmlViewWrapper, 10);
        }
    }

    // Polls once per second until the web view reports ready, then loads; fails after the retries run out.
    private void waitForViewReady(HtmlViewWrapper htmlViewWrapper, final int numOfRetries) {
        // Each tick either loads, if the view became ready, or reposts with one retry fewer. With
        // 10, the checks run at about 1 s through 10 s; the call made at 0 clears the flag and
        // reports the init timeout as a LOAD_ERROR.
        mWaitingForViewReady = numOfRetries > 0;
        if (numOfRetries> 0) {
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mDidGetOnViewReady) {
                        mWaitingForViewReady = false;
                        internalLoad(htmlViewWrapper);
                    } else {
                        waitForViewReady(htmlViewWrapper, numOfRetries - 1);
                    }
                }
            }, 1000);
        } else if (mKPBannerListener != null) {
            mKPBannerListener.onBannerLoadFailed(
                    new KPError(KPError.LOAD_ERROR, VIEW_INIT_FAILED)
            );
        }
    }

    private boolean isSDKConfigRelevantParsingDone() {
        return mProperties != null;
    }

    /**
     * The checks run in order. Only LOADED, or a HIDDEN state, reaches the actual show request.
     */
    public void show(HtmlViewWrapper htmlViewWrapper) {
        if (mViewState == VIEW_STATE.ERROR) {
            KPLogger.d(VIEW_IN_ERROR_STATE_CANNOT_SHOW);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerShowFailed(new KPError(KPError.SHOW_ERROR, VIEW_IN_ERROR_STATE_CANNOT_SHOW));
            }
            return;
        }

        if (mViewState == VIEW_STATE.CLOSED) {
            KPLogger.d(VIEW_NOT_LOADED_PLEASE_LOAD);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerShowFailed(
                        new KPError(KPError.SHOW_ERROR, VIEW_NOT_LOADED_PLEASE_LOAD));
            }
            return;
        }

        if (mViewState == VIEW_STATE.LOADING) {
            KPLogger.d(VIEW_STILL_LOADING_PLEASE_WAIT);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerShowFailed(
                        new KPError(KPError.SHOW_ERROR, VIEW_STILL_LOADING_PLEASE_WAIT));
            }

            return;
        }

        // A repeated show is ignored without any listener callback.
        if (mViewState == VIEW_STATE.SHOWING || mViewState == VIEW_STATE.SHOW_REQUESTED) {
            KPLogger.d(VIEW_ALREADY_SHOWING);
            return;
        }

        // Set before the asynchronous request, so a second show() while waiting is ignored and
        // onErrorReceived reports a show failure instead of a load failure.
        mViewState = VIEW_STATE.SHOW_REQUESTED;

        htmlViewWrapper.showBanner(new HtmlViewWrapper.BannerShowJSInterface() {
            @Override public void onSuccess() {
                KPLogger.d("KPBannerPresenter | Show onSuccess()");
                mViewState = VIEW_STATE.SHOWING;
                // The native view is made visible only after the web content confirms the show.
                bannerView.nativeShow();

                notifyBannerShown();
            }

            @Override public void onError(int errorCode, String errorMsg) {
                KPLogger.e("KPBannerPresenter | Show onError: " + errorMsg);
                mViewState = VIEW_STATE.ERROR;

                notifyBannerShowFailed(errorCode, errorMsg);
            }

            // Impressions only notify the listener and do not change the state.
            @Override public void onImpression() {
                KPLogger.d("KPBannerPresenter | Show onImpression()");

                notifyBannerImpression();
            }
        });
    }

    /**
     * Acts only while SHOWING. The state is not changed here; it becomes CLOSED when the web
     * view's onClose callback arrives.
     */
    public void close(HtmlViewWrapper htmlViewWrapper) {
        if (mViewState != VIEW_STATE.SHOWING) {
            KPLogger.d(VIEW_NOTHING_TO_HIDE);
            return;
        }

        htmlViewWrapper.requestWidgetClose(WidgetType.WIDGET_TYPE_BANNER.getStringValue());
        htmlViewWrapper.hideBanner();

        // The wrapper is destroyed one second later on the main looper, after the close and hide
        // requests have been issued.
        mHandler.postDelayed(() -> htmlViewWrapper.destroy(), 1000);
    }

    private void internalLoad(HtmlViewWrapper htmlViewWrapper) {
        // Set before the wrapper is called, so an overlapping load() returns early and show()
        // reports that loading is still in progress.
        mViewState = VIEW_STATE.LOADING;

        KPLogger.d(TAG, "internalLoad() | calling html.loadBanner, mProperties = " + mProperties);

        HtmlViewWrapper.BannerLoadJSInterface bannerJSInterface = new HtmlViewWrapper.BannerLoadJSInterface() {
            @Override public void onSuccess() {
                KPLogger.d(TAG, "internalLoad() | onSuccess()");
                mViewState = VIEW_STATE.LOADED;

                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerReady();
                }
            }

            @Override public void onError(KPError error) {
                KPLogger.e(TAG, "internalLoad() | error: = " + error);

                mViewState = VIEW_STATE.ERROR;

                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerLoadFailed(error);
                }
            }
        };

        // An RTB response supplied to the constructor takes precedence over the stored properties.
        if (mRtbResponse != null) {
            htmlViewWrapper.loadBanner(mRtbResponse, bannerJSInterface);
        } else {
            htmlViewWrapper.loadBanner(mProperties, bannerJSInterface);
        }
    }

    /**
     * Calls exactly one of the listener's two methods, depending on whether properties were found
     * for this TAG.
     */
    private void validateAndLoadAssets(BannerStyleListener bannerStyleListener) {
        KPLogger.d(TAG, "validateAndLoadAssets() | start");

        mProperties = ServerConfigStorage.getInstance().loadProperties(TAG);

        if (mProperties != null) {
            if (bannerStyleListener != null) {
                KPLogger.d(TAG, "validateAndLoadAssets() | parse success");
                bannerStyleListener.onStyleSuccess();
            }
        } else {
            KPLogger.d(TAG, "validateAndLoadAssets() | parse failed");
            if (bannerStyleListener != null) {
                bannerStyleListener.onStyleError();
            }
        }
    }

    private void extractParamsFromConfig() {
        if (mProperties != null) {
            // optString returns an empty string when "html_url" is absent, which sends
            // onStyleSuccess down its empty-URL error path.
            mBannerHtmlUrl = mProperties.optString("html_url");
        }
    }

    protected void notifyBannerShown() {
        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerShowSuccess();
        }
    }

    protected void notifyBannerImpression() {
        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerImpression();
        }
    }

    /**
     * The code and message from the web side are logged, then passed unchanged into a KPError.
     */
    protected void notifyBannerShowFailed(int errorCode, String errorMessage) {
        KPLogger.e(errorCode + "::" + errorMessage);

        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerShowFailed(new KPError(errorCode, errorMessage));
        }
    }

    /**
     * Created lazily and cached, so every caller gets the same instance, and its callbacks change
     * this presenter's fields.
     */
    public IOnHtmlWebViewInterface getHtmlWebViewInterface() {

        if (mHtmlWebViewListener == null) {
            mHtmlWebViewListener = new IOnHtmlWebViewInterface() {

                @Override public void onHtmlFinishedLoading() {
                    super.onHtmlFinishedLoading();
                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onHtmlFinishedLoading()");
                }

                @Override public void onViewReady() {
                    super.onViewReady();

                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onViewReady()");

                    mDidGetOnViewReady = true;
                }

                // The error is reported in the form that matches the current step: a load failure,
                // a show failure, or a close of a banner that was showing. In other states the
                // listener gets nothing. The state is then set to CLOSED in every case, so show()
                // reports not loaded and load() can start again.
                @Override public void onErrorReceived(String message) {
                    if (mKPBannerListener != null) {
                        switch (mViewState) {
                            case LOADING:
                                mKPBannerListener.onBannerLoadFailed(new KPError(KPError.LOAD_ERROR, message));
                                break;
                            case SHOW_REQUESTED:
                                mKPBannerListener.onBannerShowFailed(new KPError(KPError.SHOW_ERROR, message));
                                break;
                            case SHOWING:
                                mKPBannerListener.onBannerClose();
                                break;
                        }
                    }

                    mViewState = VIEW_STATE.CLOSED;

                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onErrorReceived()");
                }

                @Override public void onClose() {
                    super.onClose();

                    // CLOSED is set before the view is hidden and the listener is told, so a
                    // load() called from onBannerClose is not rejected as already showing.
                    mViewState = VIEW_STATE.CLOSED;

                    bannerView.hideInternal();

                    if (mKPBannerListener != null) {
                        mKPBannerListener.onBannerClose();
                    }
                }
            };
        }

        return mHtmlWebViewListener;
    }

    public KPBannerListener getBannerListener() {
        return mKPBannerListener;
    }

    public void setBannerListener(KPBannerListener bannerListener) {
        this.mKPBannerListener = bannerListener;
    }

    public enum VIEW_STATE {
        LOADING, LOADED, SHOW_REQUESTED, SHOWING, CLOSED, ERROR, HIDDEN
    }


    private interface BannerStyleListener {
        void onStyleSuccess();

        void onStyleError();
    }

    /**
     * Events other than INIT_SDK are ignored. Unregistering before init() means this presenter
     * gets no further events, so a repeated INIT_SDK cannot run init again.
     */
    @Subscribe public void onHandleEvent(EventMessage event) {
        if (event.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            KPLogger.d("Banner | SDK wasn't init when presenter was built. calling init() from eventbus after sdk init");
            init();
        }
    }
}
