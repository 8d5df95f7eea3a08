package com.cymevia.general.utils;

import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class representing the SDK configuration properties
 *
 */

public class PropertiesObj {

    private static final String SDK_STYLE_VERSION_KEY = "style";
    private static final String HTML_LOADER_DEFAULT_URL_KEY = "htmlLoaderDefaultURL";
    private static final String INTERSTITIAL_DEFAULT_URL_KEY = "interstitialHTMLURL";
    private static final String RTB_DEFAULT_URL_KEY = "rtb";
    private static final String TIME_TO_WAIT_FOR_INSTALL_EVENT_MINUTES = "timeToWaitForInstallEvent";
    private static final String PANEL_VIEW_STYLE = "panelStyle";
    private static final String FEED_VIEW_STYLE = "feedStyle";
    private static final String FLEXI_VIEW_STYLE = "flexiStyle";
    private static final String INTERSTITIAL_VIEW_STYLE = "interstitialStyle";
    private static final String BANNER_VIEW_STYLE = "bannerStyle";
    private static final String GLOBAL_STYLE = "globalStyle";
    private static final String FEED_API_DOMAIN = "feedApiDomain";
    private static final String WATERFALL_DOMAIN = "waterfallApiDomain";

    //additional formats base links keys
    public static final String BASE_VAST_LINK_KEY = "baseVastLink";
    public static final String BASE_HTML_LINK_KEY = "baseHTMLLink";
    public static final String BASE_MRAID_LINK_KEY = "baseMraidLink";
    public static final String BASE_DOUBLE_CLICK_LINK_KEY = "baseDoubleClickLink";
    private static final String ENABLE_CHROME_DEBUG_KEY = "enableChromeDebug";
    private static final boolean ENABLE_CHROME_DEBUG_DEFAULT = false;
    private static final String MAX_THROTTLE_TIME = "maxThrottleTime";
    private static final int MAX_THROTTLE_TIME_DEFAULT = 30;


    /**
     * to hold the JSON data.
     */
    JSONObject mProperties = new JSONObject();


    /**
     * Default constructor.
     * initialize the object data with result.
     *
     * @param data
     *         - the JSON response from the feed GPS API.
     */
    public PropertiesObj(JSONObject data) {
        // The given object is kept by reference and is what getData and getProperties return. With
        // null, every getter falls back to its default.
        this.mProperties = data;
    }

    public JSONObject getData() {
        return this.mProperties;
    }

    /**
     * helper to access the properties obj of the global style.
     * will only access the value if the exist.
     *
     * @return JSONObject of the global style value.
     *
     * @note will return JSON representing the global property style.
     * @note will return NULL if no such object.
     */
    private JSONObject getGlobalPropertiesObject() {
        // globalStyle is read as text and parsed again on every call. A nested object is read
        // through its JSON text, so both a string value and an embedded object work.
        JSONObject globalStyleParams = null;
        if (this.mProperties.has(GLOBAL_STYLE)) {
            String globalStyle = mProperties.optString(GLOBAL_STYLE);
            // optString returns "" for a missing key, never null. "" fails to parse and ends in
            // the catch, which is treated as having no global params.
            if (globalStyle != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(globalStyle);

                    // Only the nested "globalStyleParams" object is used. If that value is not a
                    // JSON object, the result is null.
                    if (jsonObject.has("globalStyleParams")) {
                        globalStyleParams = jsonObject.optJSONObject("globalStyleParams");
                    }
                } catch (JSONException e) {
                    // invalid global style - treated as no global properties
                }
            }
        }
        return globalStyleParams;
    }

    /**
     * will access the values for max throttle time.
     * will work like this:
     * 1st check the global prop
     * 2nd return DEFAULT
     *
     * @return the max throttle time, or the default when not found.
     *
     * @note - return values are in seconds.
     */
    public int getMaxThrottleTime() {
        // This is read only from globalStyleParams, with no top-level fallback. The value is in
        // seconds and defaults to 30. A non-numeric value also yields 30.
        int result = MAX_THROTTLE_TIME_DEFAULT;
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null) {
                result = propertiesObject.optInt(MAX_THROTTLE_TIME, MAX_THROTTLE_TIME_DEFAULT);
            }
        }
        return (result);
    }

    /**
     * Will return the SDK style version number.
     * will help validate which style to choose when comparing to the content version in the SDK Jar.
     *
     * @return int representing the styles version.
     */
    public int getSdkStyleVersion() {
        // -1 means there is no properties object at all, while 0 means the version key is missing.
        // For example, global {"style_id":5} gives 5, and only top-level "style":3 gives 3.
        int result = -1;
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has("style_id")) {
                result = propertiesObject.optInt("style_id", 0);
            } else {// in case the prop has not been updated in the gps api yet
                result = mProperties.optInt(SDK_STYLE_VERSION_KEY, 0);
            }
        }
        return result;
    }

    /**
     * Indicates if we should enable debug using chrome devtools.
     *
     * @return if value exists -> will return its value
     * if no corresponding value in the GPS API -> will return a default
     *
     * @note default is false
     */
    public boolean getShouldEnableChromeDebug() {
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null) {
                // Only globalStyleParams is consulted. A top-level enableChromeDebug key is
                // ignored.
                return (propertiesObject.optBoolean(ENABLE_CHROME_DEBUG_KEY, ENABLE_CHROME_DEBUG_DEFAULT));
            }
        }
        return (ENABLE_CHROME_DEBUG_DEFAULT);
    }

    /**
     * access the data obj.
     *
     * @return jsonObject in the member var.
     */
    public JSONObject getProperties() {
        return this.mProperties;
    }

    /**
     * Will be used by the Banner loader component to load a default HTML in case of any issues during it ad loading.
     * will only access the value if the exist.
     *
     * @return String value representing the key from the JSONObject.
     */
    public String getHtmlLoaderDefaultLink() {
        // The global params win whenever they contain the key, even with an empty value. Only
        // otherwise is the top-level key read. The result is "" when neither has it.
        String result = "";
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has(HTML_LOADER_DEFAULT_URL_KEY)) {
                result = propertiesObject.optString(HTML_LOADER_DEFAULT_URL_KEY, "");
            } else {
                result = mProperties.optString(HTML_LOADER_DEFAULT_URL_KEY, "");
            }
        }
        return result;
    }

    /**
     * Will be used by the crossContentInterstitial
     * will only access the value if the exist.
     *
     * @return interstitialHTMLURL
     */
    public String getInterstitialHtmlLink() {
        // Same precedence as the HTML loader link: global params first, then the top level, else
        // "".
        String result = "";
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has(INTERSTITIAL_DEFAULT_URL_KEY)) {
                result = propertiesObject.optString(INTERSTITIAL_DEFAULT_URL_KEY, "");
            } else {
                result = mProperties.optString(INTERSTITIAL_DEFAULT_URL_KEY, result);
            }
        }
        return result;
    }

    /**
     * access the bidder html inside the rtb object
     * will only access the value if the exist.
     *
     * @return the inner bidder object.
     */
    public String getRtbBidderHtmlLink() {
        // The path is interstitialStyle.interstitial.rtbBidder. interstitialStyle must be an
        // embedded JSON object here, and a string-encoded value yields "". Global params are not
        // consulted.
        String result = "";
        if (mProperties != null) {
            if (mProperties.has(INTERSTITIAL_VIEW_STYLE)) {
                JSONObject interstitialStyle = mProperties.optJSONObject(INTERSTITIAL_VIEW_STYLE);
                if (interstitialStyle != null) {
                    if (interstitialStyle.has("interstitial")) {
                        JSONObject interstitial = interstitialStyle.optJSONObject("interstitial");
                        if (interstitial != null) {
                            if (interstitial.has("rtbBidder")) {
                                result = interstitial.optString("rtbBidder");
                            }
                        }
                    }
                }
            }
        }
        return (result);
    }

    /**
     * access the rtbPlayer html inside the interstitial object
     * will only access the value if the exist.
     *
     * @return the rtbPlayer object.
     */
    public String getRtbPlayerHtmlLink() {
        // Same path as the bidder link, with "rtbPlayer" as the last key. The result is "" when
        // any level is missing.
        String result = "";
        if (mProperties != null) {
            if (mProperties.has(INTERSTITIAL_VIEW_STYLE)) {
                JSONObject interstitialStyle = mProperties.optJSONObject(INTERSTITIAL_VIEW_STYLE);
                if (interstitialStyle != null) {
                    if (interstitialStyle.has("interstitial")) {
                        JSONObject interstitial = interstitialStyle.optJSONObject("interstitial");
                        if (interstitial != null) {
                            if (interstitial.has("rtbPlayer")) {
                                result = interstitial.optString("rtbPlayer");
                            }
                        }
                    }
                }
            }
        }
        return (result);
    }

    /**
     * access the bidder html inside the banner object
     * will only access the value if the exist.
     *
     * @return the inner bidder object.
     */
    public String getBannerRtbBidderHtmlLink() {
        // The path is bannerStyle.banner.rtbBidder, and the same embedded-object requirement
        // applies.
        String result = "";
        if (mProperties != null) {
            if (mProperties.has(BANNER_VIEW_STYLE)) {
                JSONObject bannerStyle = mProperties.optJSONObject(BANNER_VIEW_STYLE);
                if (bannerStyle != null) {
                    if (bannerStyle.has("banner")) {
                        JSONObject banner = bannerStyle.optJSONObject("banner");
                        if (banner != null) {
                            if (banner.has("rtbBidder")) {
                                result = banner.optString("rtbBidder");
                            }
                        }
                    }
                }
            }
        }
        return (result);
    }

    /**
     * access the data obj.
     * will only access the value if the exist.
     *
     * @return String value representing the key from the JSONObject.
     *
     * @note - will return JSON as a String representing the property style.
     */
    public String getGlobalPropertiesStyle() {
        String result = null;
        if (mProperties != null) {
            // This returns null when the key is missing, unlike the link getters, which return "".
            // An object value comes back as its JSON text.
            result = mProperties.optString(GLOBAL_STYLE, null);
        }
        return result;
    }

    /**
     * access the data obj.
     *
     * @return String value representing the key from the JSONObject.
     *
     * @note - will return JSON as a String representing the property style.
     */
    public String getInterstitialViewStyle() {
        String result = null;
        if (mProperties != null) {
            result = mProperties.optString(INTERSTITIAL_VIEW_STYLE, null);
        }
        return result;
    }

    /**
     * access the data obj.
     * will only access the value if the exist.
     *
     * @return String value representing the key from the JSONObject.
     *
     * @note will return JSON as a String representing the property style.
     */
    public String getBannerViewStyle() {
        String result = null;
        if (mProperties != null) {
            result = mProperties.optString(BANNER_VIEW_STYLE, null);
        }
        return result;
    }

    /**
     * helper to access specific link for type out of the 'interstitial' object
     * will only access the value if the exist.
     * will return null if nothing found.
     *
     * @param typeName
     *         - the type in the interstitial obj that we want to access.
     *         (e.g. rtbBidder, rtbPlayer etc)
     *
     * @return String value representing the resource URI.
     */
    public String getInterstitialDefaultLinkForType(String typeName) {
        String result = null;
        if (mProperties != null) {
            // The top-level key is FullScreenAdManager.TAG, and its value is parsed as JSON text.
            // A missing key gives "", which fails to parse, so the result stays null.
            String interstitialJson = mProperties.optString(FullScreenAdManager.TAG);
            if (interstitialJson != null) {
                try {
                    JSONObject interstitialObj = new JSONObject(interstitialJson);
                    // A typeName that is absent from the parsed object also yields null.
                    result = interstitialObj.optString(typeName, result);
                } catch (Exception e) {
                    //error - nothing to do - nothing found return null
                }
            }
        }
        return result;
    }

    /**
     * Will return the relevant feed domain from the properties obj.
     * will access it only if that key exist in the api response.
     *
     * @return NULL if no prop found or String  representing the URI to access the next feed api with ad operms tables data.
     */
    public String getGPSFeedApiDomain() {
        // The result is null when the key is absent at both levels, so callers must check for
        // null, unlike the link getters.
        String result = null;
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has(FEED_API_DOMAIN)) {
                result = propertiesObject.optString(FEED_API_DOMAIN, "");
            } else {
                result = mProperties.optString(FEED_API_DOMAIN, result);
            }
        }
        return result;
    }

    /**
     * Will return the relevant waterfallApiDomain from the properties obj.
     * will access it only if that key exist in the api response.
     *
     * @return NULL if no prop found or String  representing the URI to access the next api with UTAR waterfall data.
     *
     * @note waterfallApiDomain !Important
     */
    public String getWaterfallDomain() {
        String result = null;
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has(WATERFALL_DOMAIN)) {
                // Same precedence as the feed domain. The result is null only when both levels
                // lack the key.
                result = propertiesObject.optString(WATERFALL_DOMAIN, "");
            } else {
                result = mProperties.optString(WATERFALL_DOMAIN, result);
            }
        }
        return result;
    }

    /**
     * will return the master waiting time between each install event to the other.
     *
     * @return int value representing the time.
     *
     * @note - if the requested value not found will return a default value which equal 24 hours.
     */
    public int getGPSMaxTimeToWaitForInstall() {
        // 86400000 = 24 × 60 × 60 × 1000, which is 24 hours in milliseconds. A configured value is
        // in minutes and is converted to milliseconds.
        int result = 86400000; // 24 hours default
        if (mProperties != null) {
            JSONObject propertiesObject = getGlobalPropertiesObject();
            if (propertiesObject != null && propertiesObject.has(TIME_TO_WAIT_FOR_INSTALL_EVENT_MINUTES)) {
                result = propertiesObject.optInt(TIME_TO_WAIT_FOR_INSTALL_EVENT_MINUTES, result / 60000) * 60000;
            } else {// in case the prop has not been updated in the gps api yet
                result = mProperties.optInt(TIME_TO_WAIT_FOR_INSTALL_EVENT_MINUTES, result / 60000) * 60000;
            }
        }
        return result;
    }
}
