/*
 * Prepares a WebView so ad pages can run scripts, keep DOM storage and start media without a tap.
 * A page can later change a few settings through a JSON object, and visibility reports go through
 * a wrapper that is created on first use. Teardown stops the load, swaps in a blank page and
 * pauses the view without destroying it.
 */
package com.cymevia.sdk.ads.internal.html_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cymevia.general.IViewVisibilityEventListener;
import com.cymevia.general.ViewVisibilityEventListener;

import org.json.JSONObject;

/**
 * The WebView that runs the ad pages: JavaScript and DOM storage on.
 */
public class HtmlFiveWebView extends WebView {

    private ViewVisibilityEventListener mViewVisibilityEventListener;

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlFiveWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Autoplay is allowed from the start, and a page can turn the gesture requirement back on
        // through applyProperties.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * A null listener stops the reports.
     */
    public void setWebViewVisibilityListener(IViewVisibilityEventListener listener) {
        // The wrapper is built once and kept, so later calls only hand the new listener to that
        // same wrapper.
        if (mViewVisibilityEventListener == null) {
            mViewVisibilityEventListener = new ViewVisibilityEventListener(this);
        }
        mViewVisibilityEventListener.setViewVisibilityEventListener(listener);
    }

    /**
     * Applies the page's settings that it names; other keys are left alone.
     */
    public void applyProperties(JSONObject properties) {
        WebSettings settings = getSettings();
        if (properties.has("useWideViewPort")) settings.setUseWideViewPort(properties.optBoolean("useWideViewPort"));
        if (properties.has("loadWithOverviewMode")) settings.setLoadWithOverviewMode(properties.optBoolean("loadWithOverviewMode"));
        if (properties.has("mediaPlaybackRequiresUserGesture")) settings.setMediaPlaybackRequiresUserGesture(properties.optBoolean("mediaPlaybackRequiresUserGesture"));
        // One key drives both scroll bars, so a page can't enable just one direction.
        if (properties.has("scrollBarsEnabled")) {
            setVerticalScrollBarEnabled(properties.optBoolean("scrollBarsEnabled"));
            setHorizontalScrollBarEnabled(properties.optBoolean("scrollBarsEnabled"));
        }
    }

    public void stopAndReleaseWebView() {
        stopLoading();
        // Loading a blank page after stopLoading replaces the ad page, which ends its scripts and
        // media.
        loadUrl("about:blank");
        onPause();
    }
}
