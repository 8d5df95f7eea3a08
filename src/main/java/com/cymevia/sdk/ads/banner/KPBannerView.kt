/*
 * Hosts an HTML banner ad inside a RelativeLayout that must be built with an Activity context,
 * with the ad's web view wrapper nested in an inner FrameLayout. load() posts work to the UI
 * thread that builds a fresh KPBannerPresenter and HtmlViewWrapper, wires presenter events through
 * bannerListener to the BannerAdCallback, and starts loading. When the presenter reports ready, or
 * when the view is attached or becomes visible, handleAutoShow may call show(), which hands the
 * wrapper to the presenter. By default the view runs as an overlay: nativeShow adds it full screen
 * to the activity content, and hideInternal parks the wrapper at zero size.
 * setLayoutWithoutShowing switches to embedding in the caller's own hierarchy, while
 * setHtmlViewWrapperLPs sizes and aligns the inner frame from the fixed or smart-banner dimensions
 * and the chosen Position.
 */
package com.cymevia.sdk.ads.banner

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.cymevia.general.WidgetType
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.ScreenUtils
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.CymeVia
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.internal.banner.KPBannerListener
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.server.APIManager
import kotlin.math.max
import kotlin.math.min

open class KPBannerView : RelativeLayout {
    /**
     * setHtmlViewWrapperLPs turns each value into RelativeLayout alignment rules on the inner
     * frame, and CENTER_HORIZONTAL is added in every case; a null position adds only
     * CENTER_HORIZONTAL.
     */
    enum class Position {
        CENTER, TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER
    }

    val TAG: String = KPBannerView::class.java.simpleName
    /**
     * Chooses smartBannerDimensions over the fixed 320x50 dp size, and makes every layout change
     * of this view recompute the frame size.
     */
    private var mSmartBanner = false
    private val ACTIVITY_CONTEXT_REQUIRED = "Banner | requires Activity context to show a banner."
    private val ERROR_REQUESTED_LOAD_EMPTY_URL = "Banner | banner requested to load empty url."
    private val VIEW_HIERARCHY_MODE_WITHOUT_FLAG =
        "Unable to add overlay banner. If you're trying to add this banner to your view hierarchy, please call setLayoutWithoutShowing() first."
    /**
     * Width-to-height ratio of a banner: 320 / 6.4 = 50, matching the fixed 320x50 dp size.
     */
    private val BANNER_RATIO = 6.4f
    /**
     * Applied as the wrapper's background colour; 0 as an ARGB int is fully transparent.
     */
    private var BANNER_BACKGROUND_COLOR = 0
    private var mHtmlViewWrapper: HtmlViewWrapper? = null
    private var mActivity: Activity? = null
    private var frameLayout: FrameLayout? = null
    private var kpBannerPresenter: KPBannerPresenter? = null
    private var mBannerPosition: Position? = null
    /**
     * False is overlay mode, where nativeShow adds this view to the activity content; true means
     * the caller places the view in its own layout.
     */
    private var mLayoutWithoutShowing = false
    var mCallback: BannerAdCallback? = null
    var apiManager: APIManager? = null
    var mAutoShow = true
    /**
     * Last value of isShown() seen by the attach and global-layout listeners, so only a
     * hidden-to-shown change triggers an auto-show.
     */
    private var isViewVisible = false

    /**
     * Passed to the presenter each time load() creates one, so it stays in use for later plain
     * load() calls until replaced.
     */
    private var mRtbResponse: String? = null
    /**
     * Kept so the next createBannerWebView can remove it before adding a new one.
     */
    private var layoutChangeListener: OnLayoutChangeListener? = null

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    /**
     * Only an Activity context sets mActivity and frameLayout and registers the listeners;
     * otherwise the error is logged, and load() and show() do nothing because they check
     * mActivity.
     */
    fun init(context: Context?) {
        if (context != null && context is Activity) {
            mActivity = context
            mLayoutWithoutShowing = false
            frameLayout = FrameLayout(context)
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // View is now attached to a window
                    KPLogger.d(TAG, "Banner was added to the view hierarchy")
                    // The ad may have finished loading before the view entered a window, so
                    // attaching refreshes visibility and retries the auto-show.
                    isViewVisible = isShown()
                    handleAutoShow()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    KPLogger.d(TAG, "Banner was removed from the view hierarchy")
                    isViewVisible = isShown()
                }
            })

            // Also observe visibility changes
            viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val nowIsShown = isShown()
                        // Layout passes that leave visibility unchanged are ignored, so repeated
                        // layouts while visible do not call show() again.
                        if (nowIsShown != isViewVisible) {
                            isViewVisible = nowIsShown
                            if (isViewVisible) {
                                Log.d(TAG, "Banner became visible: $nowIsShown")
                                handleAutoShow()
                            }
                        }
                    }
                })

            contentDescription = "kp_banner_view"
        } else {
            KPLogger.e(ACTIVITY_CONTEXT_REQUIRED)
        }
    }

    private fun handleAutoShow() {
        KPLogger.d(
            TAG,
            "handleAutoShow visibility::" + isShown + " isAttachedToWindow::" + this.isAttachedToWindow()
        )
        if (mAutoShow) {
            // Needs a loaded presenter; in overlay mode it shows at once, while an embedded banner
            // (mLayoutWithoutShowing true) shows only when it is both attached and isShown(). For
            // example, an embedded banner still in a hidden container waits for the global-layout
            // listener.
            if (kpBannerPresenter != null && kpBannerPresenter!!.isLoaded
                    && ((this.isShown && this.isAttachedToWindow()) || !mLayoutWithoutShowing)) show()
        }
    }

    /**
     * The lock only covers posting the Runnable; the work runs later on the UI thread, and each
     * call replaces the presenter and wrapper.
     */
    @Synchronized
    fun load() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread(Runnable {
                // The presenter is created first so createBannerWebView can give the new wrapper
                // the presenter's htmlWebViewInterface.
                createBannerPresenter()
                createBannerWebView()
                kpBannerPresenter?.init()
                kpBannerPresenter?.setBannerListener(bannerListener)
                // A wrapper whose web view did not initialise is reported as loadFailedWebViewInit
                // and the presenter is never asked to load.
                if (mHtmlViewWrapper != null && mHtmlViewWrapper!!.webViewInitialized) {
                    kpBannerPresenter?.load(mHtmlViewWrapper)
                } else {
                    if (mCallback != null) mCallback!!.onAdFailedToLoad(
                        KPError(KPError.Type.loadFailedWebViewInit)
                    )
                }
            })
        }
    }

    // Loads the banner from an RTB response supplied by the caller
    fun load(rtbResponse: String) {
        // Stored before load() because createBannerPresenter reads this field when the posted
        // Runnable runs.
        mRtbResponse = rtbResponse
        load()
    }

    /**
     * Load banner ad from a bid.
     * Uses KPBid to process the RTB response before loading.
     *
     * @param bid        - KPBid object containing RTB response
     */
    fun load(bid: KPBid) {
        // On failure, only a KPError is forwarded to the callback; any other Throwable ends the
        // call with no callback.
        val result = bid.processLoadFromBid()

        if (result.isSuccess) {
            this.mRtbResponse = bid.rtbResponse
            this.load()
        } else {
            val error: Throwable? = result.exceptionOrNull()
            if (error is KPError) {
                mCallback?.onAdFailedToLoad(error)
            }
        }
    }

    /**
     * Runs on the UI thread; whether the ad is actually displayed is up to the presenter.
     */
    @Synchronized
    fun show() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread(Runnable {
                kpBannerPresenter?.show(mHtmlViewWrapper)
            })
        }
    }

    @Synchronized
    fun close() {
        // Detaching the views comes before the presenter's close, and runs on the calling thread
        // rather than being posted.
        hideInternal()
        kpBannerPresenter?.close(mHtmlViewWrapper)
    }

    @Synchronized
    protected fun setBannerAdCallback(callback: BannerAdCallback) {
        mCallback = callback
    }

    fun setAutoShow(autoShow: Boolean) {
        mAutoShow = autoShow
    }

    @Synchronized
    fun setBannerPosition(bannerPosition: Position?) {
        mBannerPosition = bannerPosition
        setHtmlViewWrapperLPs()
    }

    /**
     * Must be called before the banner is shown for nativeShow to skip adding the view to the
     * activity content; only init sets the flag back to false.
     */
    fun setLayoutWithoutShowing() {
        mLayoutWithoutShowing = true
    }

    fun hideInternal() {
        // Does nothing in embedded mode or before a wrapper exists.
        if (!mLayoutWithoutShowing && mHtmlViewWrapper != null) {
            val parentView = parent
            if (parentView != null) {
                (parentView as ViewGroup).removeView(this)
            }

            // remove from original parent
            val parent = mHtmlViewWrapper?.getParent() as ViewGroup?
            if (parent != null) {
                parent.removeView(mHtmlViewWrapper)
            }

            // Keep the web view attached to the activity with a zero size
            val zeroSizeParams = ViewGroup.LayoutParams(
                0, 0
            )

            // Re-adding the wrapper at 0x0 keeps it in the activity's window while nothing of it
            // is visible; it has to be removed from its old parent first or the add would throw.
            mActivity?.addContentView(mHtmlViewWrapper, zeroSizeParams)
        }
    }

    /**
     * Note: Must be called from UI thread.
     */
    fun nativeShow() {
        KPLogger.d("KPBannerPresenter | nativeShow() 0")

        // Overlay mode adds this view full screen to the activity content. If
        // it already has a parent, addContentView throws IllegalStateException, which is only
        // logged. layout() runs in both modes.
        if (!mLayoutWithoutShowing) {
            KPLogger.d("KPBannerPresenter | nativeShow() 1")
            try {
                KPLogger.d("KPBannerPresenter | nativeShow() 2")
                val generalBannerLPs =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Made visible before being added, in case an earlier hide left it invisible.
                setVisibility(VISIBLE)

                mActivity?.addContentView(this, generalBannerLPs)
            } catch (ise: IllegalStateException) {
                KPLogger.d("KPBannerPresenter | nativeShow() 3")
                KPLogger.e(TAG, VIEW_HIERARCHY_MODE_WITHOUT_FLAG)
            }
        }
        // Runs even when the overlay add failed, so an embedded banner still gets the wrapper
        // placed in its frame.
        layout()
    }

    /**
     * Rebuilds the child tree as this view, then frameLayout, then the wrapper filling the frame,
     * so the frame's layout params alone decide the banner's size and position.
     */
    private fun layout() {
        // Clearing first lets frameLayout be added again; adding a view that already has a parent
        // throws IllegalStateException.
        removeAllViews()
        addView(frameLayout)

        // remove from original parent
        val parent = mHtmlViewWrapper?.getParent() as ViewGroup?
        if (parent != null) parent.removeView(mHtmlViewWrapper)

        frameLayout?.addView(
            mHtmlViewWrapper,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private fun setBannerBackground() {
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.setBackgroundColor(
            BANNER_BACKGROUND_COLOR
        )
    }

    private fun createBannerWebView() {
        // A caller-set apiManager takes precedence over CymeVia.apiManager.
        mHtmlViewWrapper = HtmlViewWrapper(mActivity, apiManager ?: CymeVia.apiManager, true)
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.setInFocusActivityContext(mActivity)
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.setAllowJSResize(false)
        // Gives frameLayout its size and position rules before anything is laid out.
        setHtmlViewWrapperLPs()
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.setHtmlWebViewListener(
            kpBannerPresenter?.htmlWebViewInterface
        )
        setBannerBackground()

        // Each load replaces the listener of the one before.
        removeOnLayoutChangeListener(layoutChangeListener)
        layoutChangeListener = object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Only the smart size depends on the screen, so the fixed-size banner skips the
                // recalculation.
                if (mSmartBanner) setHtmlViewWrapperLPs()
            }
        }
        this.addOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * The params go on frameLayout, not on the wrapper, which layout() stretches to fill the
     * frame.
     */
    private fun setHtmlViewWrapperLPs() {
        val dimensions: Point = if (mSmartBanner) smartBannerDimensions
        else realBannerDimensions
        val width = dimensions.x
        val height = dimensions.y

        val bannerWebViewLayoutParams: RelativeLayout.LayoutParams
        if (frameLayout != null && frameLayout!!.getLayoutParams() != null) {
            // Existing params are reused, so the five position rules are cleared with a value of 0
            // so that an earlier Position does not linger after a new one is set.
            bannerWebViewLayoutParams =
                frameLayout!!.getLayoutParams() as RelativeLayout.LayoutParams
            //reset required rules!
            bannerWebViewLayoutParams.addRule(ALIGN_PARENT_TOP, 0)
            bannerWebViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM, 0)
            bannerWebViewLayoutParams.addRule(CENTER_VERTICAL, 0)
            bannerWebViewLayoutParams.addRule(ALIGN_PARENT_LEFT, 0)
            bannerWebViewLayoutParams.addRule(ALIGN_PARENT_RIGHT, 0)
            bannerWebViewLayoutParams.width = width
            bannerWebViewLayoutParams.height = height
        } else {
            // First call, before frameLayout has params: new params start with no rules.
            bannerWebViewLayoutParams = RelativeLayout.LayoutParams(width, height)
        }

        bannerWebViewLayoutParams.addRule(CENTER_HORIZONTAL)
        if (mBannerPosition != null) {
            when (mBannerPosition) {
                Position.CENTER -> bannerWebViewLayoutParams.addRule(CENTER_VERTICAL)
                Position.TOP_CENTER -> bannerWebViewLayoutParams.addRule(ALIGN_PARENT_TOP)
                Position.TOP_LEFT -> {
                    bannerWebViewLayoutParams.addRule(ALIGN_PARENT_TOP)
                    bannerWebViewLayoutParams.addRule(

                        ALIGN_PARENT_LEFT
                    )
                }

                Position.TOP_RIGHT -> {
                    bannerWebViewLayoutParams.addRule(ALIGN_PARENT_TOP)
                    bannerWebViewLayoutParams.addRule(

                        ALIGN_PARENT_RIGHT
                    )
                }

                Position.BOTTOM_LEFT -> {
                    bannerWebViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
                    bannerWebViewLayoutParams.addRule(

                        ALIGN_PARENT_LEFT
                    )
                }

                Position.BOTTOM_RIGHT -> {
                    bannerWebViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
                    bannerWebViewLayoutParams.addRule(

                        ALIGN_PARENT_RIGHT
                    )
                }

                Position.BOTTOM_CENTER -> bannerWebViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
                else -> {}
            }
        }

        // With no frameLayout, which happens after a non-Activity init, the computed params are
        // dropped.
        if (frameLayout != null) frameLayout!!.setLayoutParams(bannerWebViewLayoutParams)
    }

    val bannerDimensions: Point
        get() {
            // Uses the shorter screen side, so the result is the same in both orientations: a
            // 1080x2340 screen gives width 1080 and height 1080 / 6.4 = 168.75, truncated to 168.
            val realPoint = Utils.getScreenSizeTemp(mActivity, true)
            val width = min(realPoint.x, realPoint.y)

            val height: Int = (width / BANNER_RATIO).toInt()

            return Point(width, height)
        }

    private val realBannerDimensions: Point
        get() {
            // Fixed 320x50 dp converted to pixels for the current density.
            val width = ScreenUtils.convertDpToPixel(320f).toInt()
            val height = ScreenUtils.convertDpToPixel(50f).toInt()

            return Point(width, height)
        }

    private val smartBannerDimensions: Point
        get() {
            val realPoint = Utils.getScreenSizeTemp(mActivity, true)
            // Width is the full screen width already in pixels; only the height goes through the
            // dp conversion at the end.
            val width = realPoint.x
            var height = (width / BANNER_RATIO).toInt()

            val densityDpi = ScreenUtils.getDensityDpi(getContext()).toInt()
            // These density bands cover every integer, so from here the height is 32, 50 or 90 dp
            // before the minimums below.
            if (densityDpi <= 400) height = 32
            if (401 <= densityDpi && densityDpi < 721) height = 50
            if (densityDpi > 720) height = 90

            val sizeInch = ScreenUtils.getDeviceScreenSizeInInches(context)
            val screenOrientation = ScreenUtils.getScreenOrientation(context as Activity)

            val isTablet = ScreenUtils.getIsTablet(context)

            // Tablets get larger minimums: an 8-inch portrait tablet at 320 dpi starts at 32 and
            // ends at max(90, 32) = 90 dp, while a landscape tablet under 7 inches keeps its
            // density value.
            if (isTablet) {
                when (screenOrientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        if (sizeInch >= 7.0 && sizeInch < 10.0) {
                            height = max(90, height)
                        } else if (sizeInch >= 10.0) {
                            height = max(90, height)
                        }
                    }

                    Configuration.ORIENTATION_LANDSCAPE -> if (sizeInch < 7.0) {
                    } else if (sizeInch >= 7.0 && sizeInch < 10.0) {
                        height = max(50, height)
                    } else if (sizeInch >= 10.0) {
                        height = max(90, height)
                    }
                }
            } else {
                when (screenOrientation) {
                    // Phones get a 50 dp minimum in portrait and 32 dp in landscape; for example,
                    // 420 dpi portrait gives max(50, 50) = 50 dp.
                    Configuration.ORIENTATION_PORTRAIT -> height = max(50, height)
                    Configuration.ORIENTATION_LANDSCAPE -> height = max(32, height)
                }
            }

            // Converts the dp height to pixels to match the pixel width.
            height = ScreenUtils.convertDpToPixel(height.toFloat()).toInt()

            return Point(width, height)
        }

    private fun createBannerPresenter() {
        // Captures the current mRtbResponse, which is null if no RTB response was ever supplied.
        kpBannerPresenter = KPBannerPresenter(this, mRtbResponse)
    }

    val activity: Activity?
        get() = mActivity

    fun startBannerWebLogic(url: String?) {
        // TextUtils.isEmpty is true for both null and "", so neither one reaches the wrapper.
        if (TextUtils.isEmpty(url)) {
            KPLogger.e(ERROR_REQUESTED_LOAD_EMPTY_URL)
            return
        }

        // The widget type is set before loadHtml so the wrapper has it when the page loads.
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.setWidgetType(WidgetType.WIDGET_TYPE_BANNER.stringValue)
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.loadHtml(url)
    }

    fun invokeUrlInWebView(
        url: String?,
        bannerInvokeUrlInterface: HtmlViewWrapper.BannerInvokeUrlInterface?
    ) {
        // Does nothing until load() has created a wrapper.
        if (mHtmlViewWrapper != null) mHtmlViewWrapper!!.invokeUrl(url, bannerInvokeUrlInterface)
    }

    /**
     * Re-runs layout() to place the wrapper in the frame again; the frame's params are not
     * recalculated here.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (mHtmlViewWrapper != null) {
            layout()
        }
    }

    /**
     * Relays each presenter event to mCallback when it is set; onBannerReady also tries an
     * auto-show, after the callback has already received onAdLoaded.
     */
    private val bannerListener: KPBannerListener = object : KPBannerListener {
        override fun onBannerShowSuccess() {
            if (mCallback != null) mCallback!!.onAdShown()
        }

        override fun onBannerShowFailed(error: KPError) {
            if (mCallback != null) mCallback!!.onAdFailedToShow(error)
        }

        override fun onBannerReady() {
            if (mCallback != null) mCallback!!.onAdLoaded()
            handleAutoShow()
        }

        override fun onBannerLoadFailed(error: KPError) {
            if (mCallback != null) mCallback!!.onAdFailedToLoad(error)
        }

        override fun onBannerClose() {
            if (mCallback != null) mCallback!!.onAdClosed()
        }

        override fun onBannerImpression() {
            if (mCallback != null) mCallback!!.onAdImpression()
        }
    }
}
