/*
 * Routes style sections of the server config JSON into shared storage, each method handling one
 * section and reporting back with a boolean. Interstitial data is stored under the full-screen ad
 * manager's tag. Banner data is stored only after AssetUtil.loadAsset succeeds for its html_url
 * asset. Global style data only sets the parental lock default. Storing relies on
 * ServerConfigStorage already holding app properties.
 */
package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import org.json.JSONObject;

/**
 * Purpose :	handles style assets data to appropriate classes
 */
public final class StyleParser {

	public static final String STYLE_ID = "style_id";
	public static final String BANNER_HTML_URL = "html_url";
	public static final String CHILD_LOCK_DEFAULT_STATE = "enableParentalLockByDefault";

	/**
	 * Returns true only when data is non-null and was stored; null data, or an exception while
	 * storing, gives false and logs the message.
	 */
	public static boolean parseInterstitialData(Context context, JSONObject data) {
		boolean dataParsed = false;
		if (data != null) {
			try {
				ServerConfigStorage.getInstance().insertProperties(FullScreenAdManager.TAG, data);
				dataParsed = true;
			} catch (Exception e) {
				KPLogger.e("", "Error when trying to parse interstitial view properties" + e.getMessage());
			}
		}
		return dataParsed;
	}


	public static boolean parseBannerData(Context context, JSONObject data) {
		boolean loadAssets = false;
		if (data != null) {
			try {
				// The stored banner section, or null when none exists yet, is passed to loadAsset
				// as the current properties alongside the new data.
				JSONObject currentPropObj = ServerConfigStorage.getInstance().loadProperties("KPBannerPresenter");
				// The new data is only stored once its asset has been loaded
				loadAssets = AssetUtil.loadAsset(context, currentPropObj, data, BANNER_HTML_URL);
				if (loadAssets) {
					ServerConfigStorage.getInstance().insertProperties("KPBannerPresenter", data);
				}
			} catch (Exception e) {
				loadAssets = false;
				KPLogger.e("KPBannerPresenter", "Error when trying to parse banner properties: " + e.getMessage());
			}
		}
		return loadAssets;
	}


	public static boolean parseGlobalStyleData(Context context, JSONObject data) {
		boolean result = true;

		if (data != null) {
			try {
				// Only key presence gates this; optInt yields 0 for a non-numeric value, so only a
				// value of 1 enables the lock (2 disables it).
				if (data.has(CHILD_LOCK_DEFAULT_STATE)) {
					// A lock state the user has already changed is never overwritten by the server
					// default.
					if (!ParentalLockDialog.isLockStateChanged(context)) {
						ParentalLockDialog.
								saveParentalLockState(context,
										data.optInt(CHILD_LOCK_DEFAULT_STATE, 0) == 1);
					}
				}
			} catch (Exception e) {
				KPLogger.e("", "Error when trying to parse global style properties" + e.getMessage());
			}
		}

		// result is never set to false, so the method returns true even for null data or a thrown
		// exception.
		return result;
	}


}
