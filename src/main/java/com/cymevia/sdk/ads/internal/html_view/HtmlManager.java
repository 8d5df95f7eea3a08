package com.cymevia.sdk.ads.internal.html_view;

import android.content.Context;

import com.cymevia.sdk.server.APIManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the full-screen ad views and finds them again by placement id for the activity that
 * shows them. Views are held weakly: their ad keeps them alive.
 */
public class HtmlManager {

    private static final Map<String, WeakReference<HtmlViewWrapper>> sHtmlViews = new HashMap<>();

    public static synchronized HtmlViewWrapper initIntrstDefaultHtmlView(Context context, String placementId, APIManager apiManager) {
        HtmlViewWrapper htmlViewWrapper = new HtmlViewWrapper(context, apiManager, true);
        sHtmlViews.put(placementId, new WeakReference<>(htmlViewWrapper));
        return htmlViewWrapper;
    }

    public static synchronized HtmlViewWrapper getHtmlView(String placementId) {
        WeakReference<HtmlViewWrapper> reference = sHtmlViews.get(placementId);
        return reference != null ? reference.get() : null;
    }
}
