/*
 * Reports each waterfall reply through one of the callback's three events. The loader keeps only
 * the API manager and that callback, so one instance can serve repeated loads with different
 * widget types and styles.
 */
package com.cymevia.sdk.ads.fullscreen.internal;

import com.cymevia.general.structure.ContentData;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.server.APIManager;
import com.cymevia.sdk.server.APIResultCallback;
import com.cymevia.sdk.server.ResultData;

/**
 * Asks the waterfall for content and sorts the answer: items to show, no offers, or a failure.
 */
public class ContentLogicLoader {

    private final APIManager mApiManager;
    private final IOnContentDataReadyCallback mCallback;

    public interface IOnContentDataReadyCallback {
        void onDataReady(ContentData contentData);

        void onLoadContentFailed(KPError error);

        void onNoContentOffers();
    }

    public ContentLogicLoader(APIManager apiManager, IOnContentDataReadyCallback callback) {
        mApiManager = apiManager;
        mCallback = callback;
    }

    public void loadWaterfall(String widgetType, String styleId, String rewarded) {
        // The API manager takes the style id before the widget type, the reverse of this method's
        // own parameter order.
        mApiManager.loadWaterfall(styleId, widgetType, rewarded, new APIResultCallback<ContentData>() {
            @Override
            public void onServerResult(ResultData<?> data) {
                ContentData contentData = (ContentData) data.getData();
                // A reply with no data is treated like one with nothing to show, so it reports no
                // offers and not a failure; only onFailed reaches onLoadContentFailed.
                if (contentData != null && contentData.isHasContentToShow()) {
                    mCallback.onDataReady(contentData);
                } else {
                    mCallback.onNoContentOffers();
                }
            }

            @Override
            public void onFailed(int code) {
                // The message ends with the bare code, e.g. a code of 500 gives "Waterfall server
                // response:500".
                mCallback.onLoadContentFailed(new KPError(KPError.LOAD_ERROR, "Waterfall server response:" + code));
            }
        });
    }
}
