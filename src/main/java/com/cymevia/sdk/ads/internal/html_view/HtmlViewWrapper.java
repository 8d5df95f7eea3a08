/*
 * An Android RelativeLayout that hosts an HTML5 web view with a centered loading spinner, and
 * carries calls between native code and page script in both directions. Native calls go out as
 * "javascript:" strings through invokeJSfunction, which posts them to the main looper and
 * evaluates them in the web view. The page calls back through the methods this object exposes
 * under JS_OBJECT_NAME; these run off the main thread, so they hand work to the main thread,
 * either as Message codes to mEventHandler or as Runnables on mExecutionHandler. mEventHandler
 * messages reach the IOnHtmlWebViewInterface listener through onHandleLocalUiThreadedEvents, while
 * the banner interfaces, once set, receive load and show results directly. Click, store and
 * orientation paths read the activity stored by setInFocusActivityContext.
 */
package com.cymevia.sdk.ads.internal.html_view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cymevia.general.ContentExecutionHandler;
import com.cymevia.general.cache.CacheWebViewFactory;
import com.cymevia.general.enums.ContentType;
import com.cymevia.general.loading_progress_view.LoadingProgressView;
import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.ScreenUtils;
import com.cymevia.general.utils.SdkCookieManager;
import com.cymevia.general.utils.StorageLife;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.consent.ConsentUtil;
import com.cymevia.sdk.server.APIManager;
import com.cymevia.sdk.utils.TestUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlViewWrapper extends RelativeLayout implements HtmlJavaScriptInterface{

    /* MEMBERS */
    protected static final String TAG = HtmlViewWrapper.class.getSimpleName();
    /**
     * Name under which page script sees this object; the resize script in onPageFinished calls it
     * by this exact name, so the two must match.
     */
    private static final String JS_OBJECT_NAME = "KidozAndroid";

    /**
     * Fraction of the smaller side used for the square spinner; on a 1080 by 1920 screen the side
     * is 1080 * 0.35 = 378 pixels.
     */
    protected static final float LOADING_PROGRESS_DEFAULT_RATIO = 0.35f;

    /**
     * Used as a storage key for local parameters, sent with clicks to ContentExecutionHandler, and
     * passed to apiManager in getParams.
     */
    protected String mWidgetType = "";
    public HtmlFiveWebView mWebView;
    /**
     * Lets one simulated click through at a time: invokeOnSimulateClick clears it before handling
     * a click, and onRestoreClick sets it again.
     */
    protected boolean mAllowClickHandling = true;
    protected ContentItem mContentItem;
    /**
     * Page URL used by reloadHtml, and part of the key under which onRequestStoreLocalParam and
     * onGetLocalParam save and read values.
     */
    protected String mHtmlPageUrl;
    /**
     * Last URL seen by shouldOverrideUrlLoading; loadHtml resets it when it loads an uncached
     * page.
     */
    private String mLastOverloadUrl = "";
    protected String mStyleId;
    protected IOnHtmlWebViewInterface mHtmlWebViewListener;
    protected IOnInitFinishedListener mSdkInitListener;
    /**
     * Starts true, but setAndApplyExternalProperties sets it to false whenever the extra
     * parameters lack "showClose".
     */
    protected boolean mIsShowClose = true;
    protected LoadingProgressView mLoadingProgressView;
    /**
     * Message what codes for mEventHandler; they must stay distinct from one another because
     * onHandleLocalUiThreadedEvents switches on them.
     */
    protected static final int ON_LOAD_FINISHED = 0;
    protected static final int ON_LOAD_STARTED = 1;
    protected static final int ON_VIEW_READY = 2;
    protected static final int ON_VIEW_READY_2 = 10;
    protected static final int ON_CLOSE = 3;
    /**
     * Both handlers run on the main looper: mEventHandler takes Message codes and routes them to
     * the listener, while mExecutionHandler runs posted Runnables, including every script call
     * from invokeJSfunction.
     */
    protected Handler mEventHandler;
    protected Handler mExecutionHandler;
    /**
     * Held softly, so the wrapper does not keep the activity alive on its own; get() can return
     * null once it is collected, which is why readers check it.
     */
    protected SoftReference<Context> mInFocusActivityContext;
    protected static final int ON_AD_LOADED = 5;
    protected static final int ON_AD_FAILED_TO_LOAD = 9;
    protected static final int ON_REWARDED = 6;
    protected static final int ON_REWARDED_STARTED = 7;
    protected static final int ON_AD_STATE_CHANGE = 8;
    protected static final int ON_AD_STARTED = 11;
    protected static final int ON_AD_FAILED_TO_START = 12;
    protected static final int ON_AD_IMPRESSION = 13;
    /**
     * Changed only by ON_AD_STATE_CHANGE messages, which index AdState by ordinal.
     */
    protected AdState mAdState = AdState.AD_STOPED;
    /**
     * Supplies the JSON returned to the page by getParams.
     */
    private final APIManager apiManager;
    /**
     * Orientation the activity requested at the time setInFocusActivityContext stored it.
     */
    private int mPreviousOrientation;

    /**
     * Forwards the host's lifecycle to the web view; after destroy mWebView is null and this does
     * nothing.
     */
    public void pauseWebView() {
        if (mWebView != null) mWebView.onPause();
    }

    public void resumeWebView() {
        if (mWebView != null) mWebView.onResume();
    }

    /**
     * Order matters: the page sends a state as an index, so 0 means AD_PLAYING and 1 means
     * AD_STOPED.
     */
    public enum AdState{
        AD_PLAYING,
        AD_STOPED
    }

    /**
     * Fired at most once, on the first finished page load, after which the field holding it is
     * cleared.
     */
    public interface IOnInitFinishedListener {
        void onInitFinished();
    }

    /* PUBLIC METHODS */
    public void setWidgetType (String widgetType){
        mWidgetType = widgetType;
    }

    public String getWidgetType (){
        return mWidgetType;
    }

    public void setStyleID(final String styleID){
        mStyleId = styleID;
    }

    /**
     * Takes the item's data as the page URL and applies its extra parameters at once, but loads
     * nothing; loadHtml or reloadHtml must follow. Web view properties apply only if the web view
     * was created.
     */
    public void setData(ContentItem contentItem){
        mContentItem = contentItem;
        mHtmlPageUrl = contentItem.getData();
        setAndApplyExternalProperties(contentItem.getExtraParameters());
    }

    /* HtmlViewWrapper methods */
    public HtmlViewWrapper(Context context, APIManager apiManager, boolean clearCache) {
        super(context);
        // Created before initView so that everything set up there can already post to it.
        this.mExecutionHandler = new Handler(Looper.getMainLooper());
        this.apiManager = apiManager;
        // Any failure in setup is swallowed; webViewInitialized then stays false, and mWebView may
        // be null or without the spinner beside it.
        try {
            initView(clearCache);
            webViewInitialized = true;
        }catch (Exception ignored){}
    }

    /**
     * Stores the activity currently in focus together with its requested orientation.
     */
    public void setInFocusActivityContext (Context aContext){
        try {
            // A context that is not an Activity is ignored and the previously stored activity is
            // kept.
            if ((aContext != null) && (aContext instanceof Activity)){
                final Activity activity = (Activity)aContext;
                mPreviousOrientation = activity.getRequestedOrientation();
                mInFocusActivityContext = new SoftReference<Context>(aContext);
            }
        }catch (Exception e){
            Log.d(TAG, "setInFocusActivityContext | exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * A "webview_properties" object is passed on to the web view, and "showClose" defaults to
     * false when the key is missing; null params leave both settings untouched.
     */
    private void setAndApplyExternalProperties(JSONObject params){
        if (params != null) {
            if (params.has("webview_properties") && !params.isNull("webview_properties")) {
                JSONObject webViewProperties = params.optJSONObject("webview_properties");
                if (webViewProperties != null && mWebView != null) {
                    mWebView.applyProperties(webViewProperties);
                }
            }
            mIsShowClose = params.optBoolean("showClose", false);
        }
    }

    /**
     * Reloads whatever mHtmlPageUrl holds, following the same cached or uncached path as loadHtml.
     */
    public void reloadHtml() {
        loadHtml(mHtmlPageUrl);
    }

    /**
     * Loads the page into the webView from the cache if it is cached,
     * otherwise caches it in the background and loads the URL directly.
     *
     * @param link The URL.
     */
    public void loadHtml(String link) {
        // Each load starts with clicks unblocked, so a block set by the earlier page does not
        // carry over.
        setBlockClick(false);
        try {
            CacheWebViewFactory cacheWebViewFactory = CacheWebViewFactory.getInstance();
            // An uncached link starts caching in the background and is loaded straight from the
            // network; the next call for the same link can then use the cached copy.
            if (!cacheWebViewFactory.hasCache(link)) {

                cacheWebViewFactory.addCacheAsync(link, link, null);
                mLastOverloadUrl = "";
                mHtmlPageUrl = link;
                if (TestUtils.isMultiEnv() || !link.startsWith("http://")) {
                    if (mHtmlPageUrl != null) {
                        if (mWebView != null) mWebView.loadUrl(link);
                    }
                }
            } else {
                // Cached HTML is loaded with its stored URL as the base, so relative resources
                // resolve as if fetched from that URL; this branch leaves mHtmlPageUrl and
                // mLastOverloadUrl as they were.
                if (mWebView != null)
                    mWebView.loadDataWithBaseURL(cacheWebViewFactory.getCache(link).getWebUrl(), cacheWebViewFactory.getCache(link).getWebViewContent(), "text/html", "utf-8", null);
            }
        } catch (Exception ignore) {}
    }

    /**
     * While set, the next load failure goes to onBidRequestError instead of the ad load paths;
     * BidResponse or that first failure clears it.
     */
    private boolean isRequestingBid =false;

    /**
     * The flag is set before the switch, so an ad type with no case still marks a bid as pending
     * while calling nothing in the page.
     */
    public void requestBid(AdType adType) {
        isRequestingBid = true;
        switch (adType) {
            case Interstitial:
                invokeJSfunction("javascript:sendInterstitialBidRequest();");
                break;
            case Rewarded:
                invokeJSfunction("javascript:sendRewardedBidRequest();");
                break;
            case Banner:
                invokeJSfunction("javascript:sendBannerBidRequest();");
                break;

            default:
                break;
        }
    }

    public void confirmWin(double nextHighestPrice) {
        // The price is appended with Java's double formatting, so 1.5 becomes "confirmWin(1.5);"
        // and 0.0001 becomes "confirmWin(1.0E-4);", which script also reads as a number.
        invokeJSfunction("javascript:confirmWin(" + nextHighestPrice + ");");
    }

    public void confirmLoss(double winningPrice, int lostReason){
        invokeJSfunction("javascript:confirmLoss(" + winningPrice + "," + lostReason +");");
    }

    public void loadFromRtb(String rtbResponse) {
        // The response is inserted unquoted, so it must itself be valid script, such as JSON
        // object text.
        invokeJSfunction("javascript:loadFromBid(" + rtbResponse + ");");
    }

    /* PRIVATE METHODS */
    /**
     * Inits the object.
     */
    private void initView(boolean clearCache) throws Exception{
        // Order matters: the handler must exist before web view callbacks send to it, and the
        // spinner is added after the web view so it is drawn on top of it.
        initHandler();
        initWebView(clearCache);
        initProgressLoadingView();
    }

    /**
     * Inits the handler for local communication of events between different threads in this class.
     */
    private void initHandler() {
        // Bound to the main looper, so listener callbacks run on the UI thread whichever thread
        // sent the message, including the script bridge thread.
        mEventHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onHandleLocalUiThreadedEvents(msg);
            }
        };
    }

    /**
     * Override this method in order to add more cases to the switch clause.
     *
     * @param msg Message received from mEventHandler
     */
    protected void onHandleLocalUiThreadedEvents(Message msg) {
        // Subclasses extend this switch; codes with no case here are ignored.
        switch (msg.what) {
            case ON_LOAD_FINISHED: {
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onHtmlFinishedLoading();

                // Notified only once: clearing the field keeps later page loads from calling it
                // again.
                if (mSdkInitListener != null) {
                    mSdkInitListener.onInitFinished();
                    mSdkInitListener = null;
                }
                break;
            }
            case ON_LOAD_STARTED: {
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onHtmlStartLoading();
                break;
            }
            case ON_VIEW_READY: {
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onViewReady();
                break;
            }

            case ON_VIEW_READY_2:{
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onViewReady2();
                break;
            }

            case ON_CLOSE: {
                if (mHtmlWebViewListener != null) mHtmlWebViewListener.onClose();
                // The cache and history are cleared after the listener is told, so a closed page
                // is not reused from the cache.
                clearCache();
                break;
            }

            case ON_AD_LOADED:{
                // arg1 is 1 when notifyAdLoaded was passed true for backButtonDisabled.
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onAdLoaded(msg.arg1 == 1);
                break;
            }

            case ON_REWARDED:{
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onRewarded();
                break;
            }
            case ON_AD_STATE_CHANGE: {
                try {
                    // arg1 indexes AdState; an out-of-range value such as 2 throws, is ignored,
                    // and the listener is then told the unchanged state.
                    mAdState = AdState.values()[msg.arg1];
                }catch (Exception ignored) {}
                if (mHtmlWebViewListener != null)
                    mHtmlWebViewListener.onAdStateChanged(mAdState);
                break;
            }
            case ON_AD_FAILED_TO_LOAD:{
                // arg1 carries the error code and obj the message text.
                if (mHtmlWebViewListener != null) mHtmlWebViewListener.onAdFailedToLoad(new KPError(msg.arg1, (String) msg.obj));
                break;
            }
            case ON_AD_FAILED_TO_START:{
                if (mHtmlWebViewListener != null) mHtmlWebViewListener.onAdFailedToStart(msg.arg1, (String)msg.obj);
                // A failed start also clears the web view's cache and history.
                clearCache();
                break;
            }
            case ON_AD_STARTED:{
                mHtmlWebViewListener.onAdStarted();
                break;
            }
            case ON_AD_IMPRESSION:{
                mHtmlWebViewListener.onAdImpression();
                break;
            }
        }
    }

    /**
     * Inits the WebView.
     */
    private void initWebView(boolean clearCache) throws Exception{
        try {
            mWebView = new HtmlFiveWebView(getContext());
            // mWebView is already assigned at this point, so clearCache acts on the new view.
            if(clearCache) {
                clearCache();
            }

            // Tells the page to focus when the view becomes visible and to blur when it is hidden.
            mWebView.setWebViewVisibilityListener(isVisible -> {
                if (isVisible) {
                    invokeJSfunction("javascript:focus()");
                }else {
                    invokeJSfunction("javascript:blur()");
                }
            });

            // The bridge is registered before any page loads, so page script finds the object on
            // its first load.
            applyJavaScriptInterfaces();
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if(!TestUtils.isMultiEnv() && url.startsWith("http://")) {
                        return new WebResourceResponse(null, null, null);
                    }
                    else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Load start and finish go through mEventHandler, so the listener hears of
                    // them on the main thread.
                    mEventHandler.sendEmptyMessage(ON_LOAD_STARTED);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mEventHandler.sendEmptyMessage(ON_LOAD_FINISHED);

                    // When allowed, the page is asked to report its body's bounding box to resize,
                    // which then sizes this layout to the page's content.
                    if (mAllowJSResize) {
                        KPLogger.d("HtmlViewWrapper | onPageFinished | calling js.resize");
                        mWebView.loadUrl("javascript:KidozAndroid.resize(document.body.getBoundingClientRect().width, document.body.getBoundingClientRect().height)");
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView aView, String url) {
                    if (blockClick) return true;
                    if(!TestUtils.isMultiEnv() && url.startsWith("http://")) return true;
                    mLastOverloadUrl = url;
                    KPLogger.d("HtmlViewWrapper | shouldOverrideUrlLoading | url: " + url);
                    // Items of the content type checked here are left for the web view to load
                    // itself.
                    if ((mContentItem != null) && (mContentItem.getContentType() != null) && (mContentItem.getContentType() == ContentType.ROVIO_ITEM)) {
                        //if this is a Rovio item, let webview handle the load.
                        return super.shouldOverrideUrlLoading(aView, url);
                    }
                    // Every other URL goes to handleOverrideUrlLoading, which by default opens it
                    // outside the web view.
                    return handleOverrideUrlLoading(aView, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Load errors are reported as ad load failures, so they follow the same bid,
                    // message or banner routing as failures the page reports.
                    KPLogger.d("HtmlViewWrapper | onReceivedError: " + errorCode + ", description: " + description);
                    onAdFailedToLoad(errorCode,description);
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Only this wrapper's own view is handled: it is destroyed, since a web view
                    // whose renderer is gone cannot be used again, and returning true tells the
                    // system the app has dealt with it.
                    boolean forMyWebView = view != null && view.equals(mWebView);
                    if (forMyWebView) {
                        String message = "WebView called onRenderProcessGone";
                        Log.e(TAG, message);
                        mHtmlWebViewListener.onErrorReceived(message);
                        destroy();
                        return true;
                    }
                    // Returning false for any other web view leaves the system's default handling
                    // in place.
                    return false;
                }
            });

            // Add the mWebView member which is already set to the proper layout parameters.
            addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            // Catching Throwable in any exception, so any crash is avoided.
            // Catching exception doesn't catch crashes which inherit from throwable and not from exception.
            String message = "Failed to init WebView " + t.getMessage();
            Log.e(TAG, "**************************************************************");
            Log.e(TAG, message);
            Log.e(TAG, "**************************************************************");
            // Rethrown as a checked Exception so that initView stops before the spinner is added
            // and the constructor leaves webViewInitialized false.
            throw new Exception(message);
        }
    }

    @SuppressLint("JavascriptInterface")
    protected void applyJavaScriptInterfaces() {
        // Only methods marked @JavascriptInterface on this object can be called by page script;
        // subclasses override this method to register other objects.
        mWebView.addJavascriptInterface(this, JS_OBJECT_NAME);
    }

    /**
     * Called when the webView is about to load a new url.
     * Override this method for handling different types of url.
     * <p>
     * Return True if you override and as consumed it.
     * Return False if you didn't and want to handle it.
     *
     * @param aView the webView loading the url.
     * @param url   the url to be loaded.
     */
    protected boolean handleOverrideUrlLoading(WebView aView, String url) {
        // By default every intercepted URL is opened through openGooglePlayStore and reported as
        // consumed.
        openGooglePlayStore(url);
        return true;
    }

    /**
     * Open google play store for the application set to be promoted by this banner.
     *
     * @param link The link to be opened.
     */
    protected void openGooglePlayStore(String link) {
        try {
            if ((mContentItem != null) && (mContentItem.getContentType() != null)) {

                // Promoted play applications always open in the background; HTML items read a
                // "cpi_play" flag from the JSON object at index 11 of the item's array; everything
                // else, and any failure while reading, opens in the foreground.
                switch (mContentItem.getContentType()) {
                    case PROMOTED_PLAY_APPLICATION:
                        openGooglePlayInBackground(link);
                        break;
                    case HTML:
                        if (mContentItem.getJSONitem() != null) {
                            //if content type is html, check if cpi_play = true.
                            try {
                                JSONArray jsonArray = mContentItem.getJSONitem();
                                JSONObject extraJsonObject = jsonArray.getJSONObject(11);
                                if (extraJsonObject.optBoolean("cpi_play", false)) {
                                    openGooglePlayInBackground(link);
                                } else {
                                    openGooglePlayInForeground(link);
                                }
                            } catch (Exception ex) {
                                openGooglePlayInForeground(link);
                            }
                        } else {
                            openGooglePlayInForeground(link);
                        }
                        break;
                    default:
                        openGooglePlayInForeground(link);
                        break;
                }
            } else {
                openGooglePlayInForeground(link);
            }
        }catch (Exception ex){
            KPLogger.e(TAG, "Error when trying to open google start for promoted app: \n" + ex.getMessage());
        }
    }

    protected void openGooglePlayInForeground (final String link){
        // Uses the stored activity, falling back to this view's context once the soft reference
        // has been cleared.
        Context context = mInFocusActivityContext.get();
        if (context == null) {
            context = getContext();
        }
        final Context finalContext = context;
        // With a parental lock active, the link opens only after a correct password; with no lock,
        // it opens at once.
        ContentExecutionHandler.checkForParentalLock(context, new ContentExecutionHandler.IOnParentalLockStatusListener() {
            @Override
            public void onLockActive(boolean isPasswordCorrect) {
                if (isPasswordCorrect) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves the intent to be resolved only by
                    // its action, data and browsable category.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (finalContext != null) {
                        // NEW_TASK lets startActivity work when the fallback context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        finalContext.startActivity(intent);
                    }
                }
            }

            @Override
            public void onLockNotActive() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (finalContext != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finalContext.startActivity(intent);
                }
            }
        });
    }

    protected void openGooglePlayInBackground (String link){
        Context context = mInFocusActivityContext.get();
        if (context == null) {
            context = getContext();
        }
        // A fresh promoted item carries the link and the current item's id, and goes to
        // ContentExecutionHandler with position 0 and no click listener.
        ContentItem contentItem = new ContentItem();
        contentItem.setContentType(ContentType.PROMOTED_PLAY_APPLICATION);
        contentItem.setData(link);
        contentItem.setId(mContentItem.getId());
        ContentExecutionHandler.handleContentItemClick(context, contentItem, mWidgetType, mStyleId, 0, false, null);
    }

    /**
     * Creates the loading progress view, centered in this layout.
     */
    private void initProgressLoadingView() {
        mLoadingProgressView = new LoadingProgressView(getContext());

        Point point = Utils.getScreenSize(getContext());
        // The initial size comes from the whole screen; onSizeChanged later recomputes it from
        // this layout's own size.
        int size = (int) (Math.min(point.x, point.y) * LOADING_PROGRESS_DEFAULT_RATIO);

        RelativeLayout.LayoutParams prParams = new RelativeLayout.LayoutParams(size, size);
        // Centered in the layout, over the web view added before it.
        prParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(mLoadingProgressView, prParams);
    }

    /* JavaScript-Native communication methods */
    protected void invokeOnImpressionServed (final String item_id, final String item_name, final String ad_id, final String view_index){
        // Parses view_index on the main thread; a value such as "a" is logged and leaves the
        // position at 0.
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                int positionIndexAsInteger = 0;
                try {
                    positionIndexAsInteger = Integer.parseInt(view_index);
                }catch (Exception ex){
                    KPLogger.e(TAG, "Error when trying to parse positionIndex: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * The JSON is an array whose element 0 lists key names and whose element 1 lists values;
     * [["id","name"],["42","Game"]] maps id to 0 and name to 1, and the ContentItem is built from
     * the value array.
     */
    protected void invokeOnSimulateClick (final String json, final int positionIndex){
        if (json != null) {
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    ContentItem item = null;
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        if ((jsonArray != null) && (jsonArray.length() > 1)) {
                            JSONArray keysArray = jsonArray.getJSONArray(0);
                            // A LinkedHashMap keeps the keys in order; a key name that appears
                            // twice keeps its later index.
                            HashMap<String, Integer> keysMap = new LinkedHashMap<>();

                            if ((keysArray != null) && (keysArray.length() > 0)) {
                                for (int x= 0; x < keysArray.length();x++){
                                    keysMap.put(keysArray.getString(x), x);
                                }
                            }
                            if (!keysMap.isEmpty() && (jsonArray.getJSONArray(1) != null)) {
                                item = new ContentItem(jsonArray.getJSONArray(1), keysMap);
                            }
                        }
                    } catch (JSONException e) {
                        String errorMsg = e.getLocalizedMessage();
                        if ((e != null)&& (!TextUtils.isEmpty(errorMsg))) {
                            KPLogger.e(errorMsg);
                        }
                    }
                    // The click gate is closed before the click is handed off and reopens only
                    // when the handler calls onRestoreClick, so clicks in between are ignored.
                    if ((item != null) && (mAllowClickHandling)) {
                        mAllowClickHandling = false;
                        if (mInFocusActivityContext != null) {
                            if ((mInFocusActivityContext.get() != null)) {
                                ContentExecutionHandler.handleContentItemClick(mInFocusActivityContext.get(), item, mWidgetType, mStyleId, positionIndex, true, new ContentExecutionHandler.IOnHandleClickListener() {
                                    @Override
                                    public void onRestoreClick() {
                                        mAllowClickHandling = true;
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted because the dialog must be opened on the main thread, while bridge calls arrive on
     * another.
     */
    protected void invokeParentalClick (){
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                startParentalLockDialog();
            }
        });
    }

    protected void invokeMaximizedClick (){
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHtmlWebViewListener != null) mHtmlWebViewListener.onOpenMaximized();
            }
        });
    }

    /**
     * This method will be called by javascript in order to set different default parameters of the webView.
     * @param properties A JSON string which contains the required properties keys.
     */
    protected void invokeInitiateWebViewProperties (final String properties){
        // Malformed property JSON is ignored and the web view keeps its current settings.
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.applyProperties(new JSONObject(properties));
                } catch (JSONException e) { }
            }
        });
    }

    /**
     * Each of the three values is parsed on its own, so one bad value is logged and left at 0
     * without stopping the others.
     */
    protected void onInvokeConversionServed(final String item_id, final String item_name, final String ad_id, final String view_index, final String rewardKey, final String rewardValue){
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                int positionIndexAsInteger = 0;
                int rewardKeyAsInteger = 0;
                int rewardValueAsInteger = 0;
                try {
                    positionIndexAsInteger = Integer.parseInt(view_index);
                }catch (Exception ex){
                    KPLogger.e(TAG, "Error when trying to parse positionIndex: " + ex.getMessage());
                }
                try {
                    rewardKeyAsInteger = Integer.parseInt(rewardKey);
                }catch (Exception ex){
                    KPLogger.e(TAG, "Error when trying to parse rewardKey: " + ex.getMessage());
                }
                try {
                    rewardValueAsInteger = Integer.parseInt(rewardValue);
                }catch (Exception ex){
                    KPLogger.e(TAG, "Error when trying to parse rewardValue: " + ex.getMessage());
                }
            }
        });
    }

    protected void onRequestStoreLocalParam (final String key, final String value, final String scope_type){
        // An unknown scope throws here, to the caller's catch, and nothing is stored.
        final StorageLife storageLife = StorageLife.valueOf(scope_type);
        // Saved on the main thread, keyed by widget type and page URL, so each page keeps its own
        // values.
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkCookieManager.saveData(getContext(), mWidgetType, mHtmlPageUrl, key, value, storageLife);
            }
        });
    }

    protected void onGetLocalParam (String function, final String key){
        // The value is read on the bridge thread, and the reply is posted to the page afterwards.
        final String value = SdkCookieManager.loadData(getContext(), mWidgetType, mHtmlPageUrl, key);
        // With no function name the reply goes to ReturnedValue.
        final String defaultName = (function != null) ? function : "ReturnedValue";

        mEventHandler.post(new Runnable (){

            @Override
            public void run() {
                // Quotes, backslashes and line breaks in the value are escaped for the script's string.
                String jsValue = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // With function null, key "k" and value "it's", this sends
                // "javascript:ReturnedValue('k','it\'s'  );"; a missing value is sent as the text
                // "null".
                invokeJSfunction("javascript:"+defaultName +"('" + key + "','" + jsValue + "'  );");
            }
        });
    }

    /**
     * Posted so the listener is told on the main thread.
     */
    private void onGetDonePlayback(){
        mExecutionHandler.post(new Runnable (){
            @Override
            public void run() {
                if (mHtmlWebViewListener != null) mHtmlWebViewListener.onDonePlayBack();
            }
        });
    }

    /**
     * The lock state is read on the bridge thread and passed to the named function as the string
     * 'true' or 'false'; a null function name sends nothing.
     */
    private void onGetParentalLockState (final String function){
        if (function != null){
            final boolean isLockActive = ParentalLockDialog.isParentalLockActive(getContext());
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    invokeJSfunction("javascript:" +function + "('" + isLockActive + "');");
                }
            });
        }
    }

    protected void onForwardToGooglePlay (final String advertiserID, final String appID, final String googlePlayLink, final String widgetType, final String styleID, final String itemIndex){
        if(!TestUtils.isMultiEnv() && googlePlayLink.startsWith("http://")) return;
        mExecutionHandler.post(new Runnable() {
            @Override
            public void run() {
                int itemIndexAsInteger = 0;
                try {
                    itemIndexAsInteger = Integer.parseInt(itemIndex);
                }catch (Exception ex){
                    KPLogger.e(TAG, "Error when trying to parse item index: " + ex.getMessage());
                }
                // The item takes its widget type and style from the page's arguments, not from
                // this wrapper's fields, and is handled only while an activity is stored.
                ContentItem contentItem = new ContentItem();
                contentItem.setId(appID);
                contentItem.setName("");
                contentItem.setData(googlePlayLink);
                contentItem.setContentType(ContentType.PROMOTED_PLAY_APPLICATION);
                contentItem.setAdvertiserID(advertiserID);
                contentItem.setIsPromoted(true);

                if ((mInFocusActivityContext != null) && (mInFocusActivityContext.get() != null)) {
                    ContentExecutionHandler.handleContentItemClick(mInFocusActivityContext.get(), contentItem, widgetType, styleID, itemIndexAsInteger, false, null);
                }
            }
        });
    }

    protected void invokeSetDeviceOrientation (final int orientation){
        mExecutionHandler.post(() -> {
            if ((mInFocusActivityContext != null) && (mInFocusActivityContext.get() != null)) {
                if (mInFocusActivityContext.get() instanceof Activity) {
                    int requestedOrientation = orientation;
                    // 0 is ActivityInfo's fixed landscape value and is widened to sensor
                    // landscape, so either landscape side is allowed; other values pass through
                    // unchanged, such as 1 for portrait.
                    if(requestedOrientation == 0){
                        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    }

                    ((Activity)mInFocusActivityContext.get()).setRequestedOrientation(requestedOrientation);
                }
            }
        });
    }

    protected void onInvokeSendEvent (final String type, final String category, final String action, final String label, final String jsonData){
        // Events without a category or action are dropped; the rest are only logged, on the main
        // thread.
        if ((category != null) && (action != null)) {
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    KPLogger.d("DEBUG_EVENT", "type = " + type);
                    KPLogger.d("DEBUG_EVENT", "category = " + category);
                    KPLogger.d("DEBUG_EVENT", "action = " + action);
                    KPLogger.d("DEBUG_EVENT", "label = " + label);
                    KPLogger.d("DEBUG_EVENT", "jsonData = " + jsonData);
                    KPLogger.d("DEBUG_EVENT", "mStyleId = " + mStyleId);
                    KPLogger.d("DEBUG_EVENT", "mWidgetType = " + mWidgetType);
                }
            });
        }
    }

    protected void onToggleLoadingState (final boolean isLoading){
        // Nothing happens when there is no spinner; otherwise the animation change is posted to
        // the main thread.
        if (mLoadingProgressView != null) {
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isLoading) {
                        mLoadingProgressView.startLoadingAnimation();
                    } else {
                        mLoadingProgressView.stopLoadingAnimation();
                    }
                }
            });
        }
    }

    /**
     * Set lock state for parental lock. Parental lock is accessed from JS.
     *
     * @param isLocked Indicate whether the parental lock is active.
     */
    protected void setParentalLockState (boolean isLocked){
        // The state reaches the page as the quoted string 'true' or 'false', not as a boolean.
        invokeJSfunction("javascript:kidozOnParentalLockStateChanged('" + isLocked + "');");
    }

    /**
     * Called when user clicked on parental lock icon.
     * Start parental lock dialog in order to allow user to set the parental lock.
     */
    protected void startParentalLockDialog (){
        // The page's lock icon is refreshed right after the dialog opens, and again when it closes
        // or a password is entered.
        if ((mInFocusActivityContext != null) && (mInFocusActivityContext.get() != null)) {
            ParentalLockDialog.startParentalDialog(mInFocusActivityContext.get(), false, 0.5f, 0.5f, new ParentalLockDialog.IOnParentalDialogListener() {
                @Override
                public void onCloseDialog() {
                    updateLockIcon();
                }

                @Override
                public void onInputPass(boolean isCorrectPass) {
                    updateLockIcon();
                }
            });

            updateLockIcon();
        }
    }

    /**
     * Called everytime we need update the parental lock icon.
     */
    protected void updateLockIcon (){
        try {
            // Either branch sends the current lock state to the page through setParentalLockState.
            boolean isLockActive = ParentalLockDialog.isParentalLockActive(getContext());
            if (isLockActive) {
                setParentalLockState(true);
            } else {
                setParentalLockState(false);
            }
        } catch (Exception ex) {
            KPLogger.e(TAG, "Error when trying to load parental lock image: " + ex.getMessage());
        }
    }

    private boolean mAllowJSResize = false;

    /* PUBLIC METHODS */

    /**
     * This method will inform the webViewJS on focus on event.
     *
     * @param aIsFullScreen will indicate whether the activity is on full screen for not.
     */
    public void requestFocusOn (boolean aIsFullScreen) {
        // The page hears of the foreground first; item details follow only when a content item is
        // set.
        invokeJSfunction("javascript:toonsWebApi.appForeground()");
        if (mContentItem != null) {
            JSONArray jsonArray = mContentItem.getJSONitem();
            try {
                // Double quotes are stripped from element 1 and written back into the array from
                // getJSONitem before it is serialized; if element 1 is missing, the array is sent
                // unchanged.
                String itemName = jsonArray.getString(1);
                itemName = itemName.replace("\"", "");
                jsonArray.put(1, itemName);
            } catch (Exception ignored) {

            }

            String json = jsonArray.toString();
            invokeJSfunction("javascript:kidozOnFocusOn('" + mContentItem.getId() + "','" + json + "','" + aIsFullScreen + "','" + mWidgetType + "','" + mContentItem.getRealViewIndex() + "');");
        }
    }

    /**
     * This method will inform the webViewJS on focus off event.
     */
    public void requestFocusOff () {
        // The page hears of the background first; the item's own focus-off call needs a content
        // item.
        invokeJSfunction("javascript:toonsWebApi.appBackground()");
        if (mContentItem != null) {
            invokeJSfunction("javascript:kidozOnFocusOff('" + mContentItem.getId() + "');");
        }
    }

    /**
     * This method will inform the webViewJS that it has to maximize itself.
     */
    public void requestMaximize (){
        invokeJSfunction("javascript:kidozOnMaximize();");
    }

    public void requestMinimize() {
        invokeJSfunction("javascript:kidozOnMinimize();");
    }
    /**
     * This method will inform the webViewJS to close a specific widget it refers to.
     *
     * @param widgetType The widget type to be closed.
     */
    public void requestWidgetClose (String widgetType){
        // A null widget type sends nothing.
        if (widgetType != null){
            invokeJSfunction("javascript:kidozOnWidgetClose('" + widgetType + "');");
        }
    }

    /**
     * This method will start request for specific video ad.
     */
    public void requestVastAds (int adType) {
        // The ad type reaches the page as a quoted string, so 2 is sent as '2'.
        invokeJSfunction("javascript:requestAds('" + adType + "');");
    }

    /**
     * This method will start playing VastAd.
     */
    public void startVastAd (){
        invokeJSfunction("javascript:startVastAd();");
    }

    /**
     * This method will start playing regular ad.
     */
    public void startAd (){
        invokeJSfunction("javascript:startAd();");
    }

    /**
     * This method will stop playing VastAd.
     */
    public void stopVastAd(){
        invokeJSfunction("javascript:stopVastAd();");
    }

    /**
     * This method will stop playing ad.
     */
    public void stopAd(){
        invokeJSfunction("javascript:stopAd();");
    }

    /**
     * This method will pause playing VastAd.
     */
    public void pauseVastAd (){
        invokeJSfunction("javascript:pauseVastAd();");
    }

    /**
     * This method will resume playing VastAd.
     */
    public void resumeVastAd (){
        invokeJSfunction("javascript:resumeVastAd();");
    }

    /**
     * This method will trigger generating content html.
     */
    public void loadContent (String map, String content) {
        invokeJSfunction("javascript:loadContent('" + map + "','" + content + "');");
    }

    /**
     * This method will try and load blank url in order to clean the webView....
     */
    public void clearHtmlView (){
        // Loads an empty URL in place of the current page.
        mWebView.loadUrl("");
    }

    public void destroy() {
        try {
            // The visibility listener is detached first, so teardown does not post focus or blur
            // calls.
            mWebView.setWebViewVisibilityListener(null);
            removeView(mWebView);
            mWebView.destroy();
        } catch (Throwable t) {
            KPLogger.e(TAG, t.getMessage());
        } finally {
            // The fields are cleared even when teardown throws; null-checked methods such as
            // invokeJSfunction then do nothing.
            mWebView = null;
            mInFocusActivityContext = null;
        }
    }

    /**
     * The main receiver for events dispatched through mEventHandler.
     */
    public void setHtmlWebViewListener(IOnHtmlWebViewInterface htmlWebViewListener) {
        mHtmlWebViewListener = htmlWebViewListener;
    }

    /**
     * Called once, on the first finished page load, and then cleared.
     */
    public void setSdkInitListener(IOnInitFinishedListener listener) {
        mSdkInitListener = listener;
    }

    //region Additional Methods when running on Banner (providing API callbacks back to the publisher)

    private BannerLoadJSInterface mBannerLoadJSInterface;
    /**
     * Once set, the show listener takes started, failed-to-start and impression events in place of
     * the message path, and stays set for later calls.
     */
    private BannerShowJSInterface mBannerShowJSInterface;
    private BannerInvokeUrlInterface mBannerInvokeUrlInterface;
    /**
     * When true, navigation in shouldOverrideUrlLoading and forwardToGooglePlay calls are dropped;
     * the page sets it and loadHtml clears it.
     */
    private boolean blockClick = false;
    /**
     * Set only when the constructor's whole setup finished without an exception.
     */
    public boolean webViewInitialized = false;

    /**
     * A load listener set here takes loaded and load-failed results instead of mEventHandler,
     * unless a bid request is pending.
     */
    public interface BannerLoadJSInterface {
        void onSuccess();
        void onError(KPError error);
    }

    public interface BannerShowJSInterface {
        void onSuccess();
        void onError(int errorCode, String errorDescription);
        void onImpression();
    }

    public interface BannerInvokeUrlInterface {
        void onResponse(String response);
    }

    public void loadBanner(JSONObject bannerData, BannerLoadJSInterface bannerJSInterface) {
        mBannerLoadJSInterface = bannerJSInterface;
        // The JSONObject's text is inserted unquoted, so the page receives it as an object
        // literal.
        invokeJSfunction("javascript:loadBanner(" + bannerData + ");");
    }

    public void loadBanner(final String rtbResponse, final BannerLoadJSInterface bannerJSInterface){
        mBannerLoadJSInterface = bannerJSInterface;
        // The RTB variant keeps the same listener and hands the response to loadFromRtb.
        loadFromRtb(rtbResponse);
    }

    public void showBanner(BannerShowJSInterface bannerJSInterface) {
        mBannerShowJSInterface = bannerJSInterface;
        invokeJSfunction("javascript:showBanner();");
    }

    public void hideBanner() {
        invokeJSfunction("javascript:hideBanner();");
    }

    @JavascriptInterface
    public void notifyAdLoaded(boolean backButtonDisabled) {
        // Without a banner listener the event becomes a message with arg1 set to 1 or 0; with one,
        // onSuccess is posted instead and backButtonDisabled goes unused.
        if (mBannerLoadJSInterface == null) {
            Message message = Message.obtain();
            message.what = ON_AD_LOADED;
            message.arg1 = backButtonDisabled? 1 : 0;
            mEventHandler.sendMessage(message);
        } else {
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBannerLoadJSInterface.onSuccess();
                }
            });
        }
    }

    @JavascriptInterface
    public void notifyAdFailedToLoad(int errorCode, String errorMessage) {
        // Page-reported failures share onAdFailedToLoad with web view load errors.
        onAdFailedToLoad(errorCode, errorMessage);
    }

    /**
     * Public method which can invoke a webView JS function from outside the webView.
     */
    public void invokeUrl (String willInvoke, BannerInvokeUrlInterface bannerInvokeUrlInterface){
        // Only the latest callback is kept; the page answers through onInvokeUrlResponse.
        mBannerInvokeUrlInterface = bannerInvokeUrlInterface;
        invokeJSfunction("javascript:" + willInvoke);
    }

    @JavascriptInterface
    public void onInvokeUrlResponse(String response) {
        // Called on the bridge thread and not posted, so the callback runs off the main thread.
        if (mBannerInvokeUrlInterface != null) mBannerInvokeUrlInterface.onResponse(response);
    }

    //endregion

    public void invokeJSfunction (final String function){
        // Posted, so any thread may call this. The "javascript:" prefix reads as a script label,
        // so evaluateJavascript still runs the code after it; if evaluation throws, loadUrl is
        // tried instead. Calls made after destroy are dropped.
        try {
            mExecutionHandler.post(new Runnable (){
                @Override
                public void run() {
                    try {
                        if(mWebView != null) {
                            mWebView.evaluateJavascript(function, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    KPLogger.d("HtmlViewWrapper invokeJSfunction ("+ function + ") | evaluateJS return value = " + value);
                                }
                            });
                        }
                    }catch (Exception e) {
                        if(mWebView != null) mWebView.loadUrl(function);
                    }

                }
            });
        }catch (Exception ex){
            if (ex != null){
                KPLogger.d("HtmlViewWrapper | invokeJS exception: " + ex.getLocalizedMessage());
            }
        }
    }

    public boolean isShowClose() {
        // Reflects the last "showClose" value applied, or true when none was applied.
        return mIsShowClose;
    }

    public void showLoadingProgressView() {
        // Both spinner methods do nothing when the spinner was not created.
        if (mLoadingProgressView != null) {
            mLoadingProgressView.startLoadingAnimation();
        }
    }

    public void hideLoadingProgressView() {
        if (mLoadingProgressView != null) {
            mLoadingProgressView.stopLoadingAnimation();
        }
    }

    public void stopAndReleaseWebView() {
        // Stopping and releasing is left to the web view; this wrapper keeps its reference to it.
        if (mWebView != null) {
            mWebView.stopAndReleaseWebView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the spinner at 35% of this layout's smaller side, so a 320 by 50 layout gets a 17
        // pixel spinner.
        int size = (int) (Math.min(w, h) * LOADING_PROGRESS_DEFAULT_RATIO);
        if (mLoadingProgressView != null) {
            mLoadingProgressView.getLayoutParams().height = size;
            mLoadingProgressView.getLayoutParams().width = size;
            mLoadingProgressView.setCircleWidthRelativeToSize(size);
        }
    }

    public void clearCache() {
        if (mWebView!= null) {
            // true also removes the cache's disk files; the back-forward history is cleared as
            // well.
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
    }

    //region implements HtmlJavaScriptInterface

    @Override
    @JavascriptInterface
    public void notifyAdStarted() {
        // With a show listener set, the start goes to it on the main thread; otherwise it is sent
        // as a message.
        if (mBannerShowJSInterface != null) {
            mExecutionHandler.post(() -> mBannerShowJSInterface.onSuccess());
        } else {
            mEventHandler.sendEmptyMessage(ON_AD_STARTED);
        }
    }

    @Override
    @JavascriptInterface
    public void notifyAdFailedToStart(int code, String errorMessage) {
        if (mBannerShowJSInterface != null) {
            // The code and message reach the show listener as they are, or travel in arg1 and obj
            // of the message.
            mExecutionHandler.post(() -> mBannerShowJSInterface.onError(code, errorMessage));
        } else {
            Message message = Message.obtain();
            message.what = ON_AD_FAILED_TO_START;
            message.arg1 = code;
            message.obj = errorMessage;
            mEventHandler.sendMessage(message);
        }
    }

    @Override
    @JavascriptInterface
    public void notifyAdImpression() {
        if (mBannerShowJSInterface != null) {
            // Impressions follow the same listener-or-message choice as started events.
            mExecutionHandler.post(() -> mBannerShowJSInterface.onImpression());
        } else {
            mEventHandler.sendEmptyMessage(ON_AD_IMPRESSION);
        }
    }

    @Override
    @JavascriptInterface
    public void setForceGdpr(int value) {
        // The page's value is stored through ConsentUtil as the forced consent setting.
        ConsentUtil.setForceGdprApplies(getContext(), value);
    }

    @JavascriptInterface
    public String getParams(){
        // Returned straight to the page's call, computed on the bridge thread.
        return apiManager.getWebViewParameters(mWidgetType);
    }

    @Override
    @JavascriptInterface
    public void onViewReady(){
        // Both ready events reach the listener through mEventHandler on the main thread.
        mEventHandler.sendEmptyMessage(ON_VIEW_READY);
    }

    @Override
    @JavascriptInterface
    public void onViewReady2(){
        mEventHandler.sendEmptyMessage(ON_VIEW_READY_2);
    }

    @Override
    @JavascriptInterface
    public void simulateClick(String contentItemJson, int positionIndex){
        try {
            // Any exception from setting up the click is logged and not passed back to the page.
            invokeOnSimulateClick(contentItemJson, positionIndex);
        }catch (Exception e){
            String errorMsg = e.getLocalizedMessage();
            if ((e != null)&& (!TextUtils.isEmpty(errorMsg))) {
                KPLogger.e(errorMsg);
            }
        }
    }

    @Override
    @JavascriptInterface
    public void onSendImpressionEvent(String item_id, String item_name, String ad_id, String view_index){
        try {
            // Errors are logged only when they carry a message.
            invokeOnImpressionServed(item_id, item_name, ad_id, view_index);
        }catch (Exception e){
            if ((e != null)&& (!TextUtils.isEmpty(e.getLocalizedMessage()))) {
                String errorMsg = e.getLocalizedMessage();
                KPLogger.e("onSendImpressionEvent: " + errorMsg);
            }
        }
    }

    @Override
    @JavascriptInterface
    public void onInvokeParentalClick() {
        //Invoked when user clicks to open parental lock dialog.
        invokeParentalClick();
    }

    @Override
    @JavascriptInterface
    public void onInvokeCloseClick() {
        // Closing goes through mEventHandler, which also clears the cache after notifying the
        // listener.
        mEventHandler.sendEmptyMessage(ON_CLOSE);
    }

    @Override
    @JavascriptInterface
    public void toggleWidgetState(final boolean isEnabled){
        // A delay of 0 just runs the toggle on the main thread after messages already queued.
        mEventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHtmlWebViewListener != null){
                    mHtmlWebViewListener.toggleWidgetState(isEnabled);
                }
            }
        },0);
    }

    @Override
    @JavascriptInterface
    public void onInvokeMaximize (){
        //User want to open maximized widget.
        invokeMaximizedClick();
    }

    @Override
    @JavascriptInterface
    public void onInitWebViewWithProperties (String properties){
        try {
            // Properties are applied on the main thread by invokeInitiateWebViewProperties.
            invokeInitiateWebViewProperties(properties);
        }catch (Exception e){
            if ((e != null)&& (!TextUtils.isEmpty(e.getLocalizedMessage()))) {
                String errorMsg = e.getLocalizedMessage();
                KPLogger.e("onInitWebViewWithProperties error: " + errorMsg);
            }
        }
    }

    @Override
    @JavascriptInterface
    public void onSendConversionEvent (String item_id, String item_name, String ad_id, String view_index, String rewardKey, String rewardValue){
        try {
            onInvokeConversionServed(item_id, item_name, ad_id, view_index, rewardKey, rewardValue);
        }catch (Exception e){
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void onStoreLocalParameter (String key, String value, String scope_type){
        try {
            // An unknown scope_type throws in onRequestStoreLocalParam and is logged here.
            onRequestStoreLocalParam(key, value, scope_type);
        }catch (Exception e){
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void getLocalParameter (String function, String key){
        try {
            onGetLocalParam(function, key);
        }catch (Exception e){
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }
    @Override
    @JavascriptInterface
    public void onDone (){
        try {
            onGetDonePlayback();
        }catch (Exception e){
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }
    @Override
    @JavascriptInterface
    public void getParentalLockStatus (String function){
        try {
            // A null function name makes this call do nothing.
            onGetParentalLockState(function);
        }catch (Exception e){
            Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void forwardToGooglePlay (final String advertiserID, final String appID, final String googlePlayLink, final String widgetType, final String styleID, final String itemIndex){
        // Blocked clicks drop the forward before any link check.
        if (blockClick) return;
        onForwardToGooglePlay(advertiserID, appID,  googlePlayLink,  widgetType,  styleID, itemIndex);
    }

    @Override
    @JavascriptInterface
    public void toggleLoadingState (String isLoading){
        try {
            // Only "true", in any letter case, gives true; "yes" or a null string gives false.
            boolean isLoadingAsBoolean = Boolean.parseBoolean(isLoading);
            onToggleLoadingState(isLoadingAsBoolean);
        }catch (Exception ex){
            KPLogger.e(TAG, "Error when trying to parse isLoading parameter: " + ex.getMessage());
        }
    }

    @Override
    @JavascriptInterface
    public void onRewarded(){
        Message message = Message.obtain();
        message.what = ON_REWARDED;
        // Reaches the listener's onRewarded through mEventHandler on the main thread.
        mEventHandler.sendMessage(message);
    }

    @Override
    @JavascriptInterface
    public void onRewardedVideoStarted(){
        Message message = Message.obtain();
        message.what = ON_REWARDED_STARTED;
    }

    @Override
    @JavascriptInterface
    public void onAdStateChanged(int state){
        Message message = Message.obtain();
        message.what = ON_AD_STATE_CHANGE;
        // The state is an AdState ordinal, checked when the message is handled.
        message.arg1 = state;
        mEventHandler.sendMessage(message);
    }

    @Override
    @JavascriptInterface
    public void setDeviceOrientation(int orientation){
        invokeSetDeviceOrientation(orientation);
    }

    @Override
    @JavascriptInterface
    public void setBlockClick(boolean blockClick) {
        // Also reset by every loadHtml call.
        this.blockClick = blockClick;
    }

    @JavascriptInterface
    public void resize(final float width, final float height) {
        mExecutionHandler.post(new Runnable(){
            @Override
            public void run() {
                KPLogger.d("HtmlViewWrapper", "resize: w= " + width + ", h= " + height);
                // Sizes from the page are taken as dp and converted to pixels; a zero width or
                // height changes nothing and is reported to the listener as an error.
                if(width!=0.0f && height!=0.0f) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = (int) ScreenUtils.convertDpToPixel(width);
                    params.height = (int) ScreenUtils.convertDpToPixel(height);

                    setLayoutParams(params);
                    postInvalidate();
                }
                else {
                    String message = "JS called resize with width = " + width + ", height = " + height;
                    mHtmlWebViewListener.onErrorReceived(message);
                    KPLogger.e(TAG, message);
                }
            }
        });
    }

    private void onAdFailedToLoad(int errorCode, String errorMessage) {
        // Routing order: a pending bid request takes the failure first and clears the flag;
        // otherwise it becomes a message when no banner listener is set, or goes to that listener.
        if (isRequestingBid) {
            isRequestingBid = false;
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHtmlWebViewListener.onBidRequestError(new KPError(errorCode,errorMessage));
                }
            });
        } else if (mBannerLoadJSInterface == null) {
            Message message = Message.obtain();
            message.what = ON_AD_FAILED_TO_LOAD;
            message.arg1 = errorCode;
            message.obj = errorMessage;
            mEventHandler.sendMessage(message);
        } else {
            mExecutionHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBannerLoadJSInterface.onError(new KPError(errorCode,errorMessage));
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void BidResponse(final String bidResponse){
        // Clears the pending bid before the listener is called, on the bridge thread rather than
        // the main thread.
        isRequestingBid = false;
        mHtmlWebViewListener.onBidResponse(bidResponse);
    }

    @Override
    @JavascriptInterface
    public void FinishBidSession(){
        // Called on the bridge thread, not posted.
        mHtmlWebViewListener.onFinishBidSession();
    }

    //endregion

    public interface BidManagerCallback {
        void onReady();
        void onBidResponse(String bidResponse);
        void onError(int kpErrorCode, String kpErrorMessage);
        void onFinishWebBidSession();
    }

    public void setAllowJSResize(boolean allowJSResize) {
        // Must be set before a page finishes loading for that page's size to be requested.
        mAllowJSResize = allowJSResize;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
