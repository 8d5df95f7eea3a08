package com.cymevia.general.assets_handling;

import android.content.Context;
import android.text.TextUtils;

import com.cymevia.general.cache.CacheWebViewFactory;
import com.cymevia.general.cache.CustomAsyncExecutor;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.PropertiesObj;

import org.json.JSONObject;

/**
 * Hands the stored config's styles to StyleParser and caches the pages they name.
 */
public final class AssetUtil {

    public interface IOnStyleParsedListener {
        void onStyleParsed(boolean isParsed);
    }

    /**
     * Parses off the main thread and answers on it. A style that is present but could not be
     * stored answers false.
     */
    public static void parseStyleAsync(final Context context, final IOnStyleParsedListener listener) {
        new CustomAsyncExecutor<Void, Boolean>() {
            @Override
            public Boolean executeAsync(Void input) {
                PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
                if (properties == null || properties.getData() == null) {
                    return false;
                }
                JSONObject interstitial = getStyle(properties.getInterstitialViewStyle(), "interstitial");
                JSONObject banner = getStyle(properties.getBannerViewStyle(), "banner");
                boolean result = interstitial == null || StyleParser.parseInterstitialData(context, interstitial);
                result &= banner == null || StyleParser.parseBannerData(context, banner);
                return result & StyleParser.parseGlobalStyleData(context, getStyle(properties.getGlobalPropertiesStyle(), "globalStyleParams"));
            }

            @Override
            public void postExecute(Boolean result) {
                listener.onStyleParsed(result);
            }
        }.execute();
    }

    /**
     * The style's inner object; null when the style or its inner key is missing.
     */
    private static JSONObject getStyle(String style, String innerKey) {
        try {
            return new JSONObject(style).optJSONObject(innerKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caches the page named by data[key], unless the current properties name the same page and it
     * is cached already. True when there is no page to fetch or the page is cached.
     */
    public static boolean loadAsset(Context context, JSONObject current, JSONObject data, String key) {
        String url = data.optString(key);
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        CacheWebViewFactory cacheWebViewFactory = CacheWebViewFactory.getInstance();
        if (current != null && url.equals(current.optString(key)) && cacheWebViewFactory.hasCache(url)) {
            return true;
        }
        return cacheWebViewFactory.addCache(url, url) && cacheWebViewFactory.hasCache(url);
    }
}
