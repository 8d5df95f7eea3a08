/*
 * Holds one content entry built from a single row array whose column positions come from a
 * name-to-index map. The constructor copies each known column into a field with opt* fallbacks,
 * passes thumbnail links through Utils.fixUrlLink, maps the numeric type to ContentType and
 * derives a background colour from bg_color or, failing that, from the type. The ext column
 * supplies an object that getHtmlType and getHTMLUrl read on demand. The raw row and the ext
 * object are transient and travel through serialization as JSON text.
 */
package com.cymevia.general.structure;

import android.graphics.Color;

import com.cymevia.general.enums.ContentType;
import com.cymevia.general.enums.HtmlType;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.Utils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements Serializable {

    private static final String DATA_KEY = "data";
    private static final String TITLE_KEY = "title";
    private static final String THUMB_KEY = "thumb";
    private static final String SEC_THUMB_KEY = "sec_thumb";
    private static final String ID_KEY = "id";
    private static final String PROMOTED_KEY = "promoted";
    private static final String LANG_KEY = "lang";
    private static final String CONTENT_TYPE_KEY = "type";
    private static final String ADVERTISER_KEY = "advertiser_id";
    private static final String BG_COLOR_KEY = "bg_color";
    private static final String IMAGE_RATIO_KEY = "img_ratio";
    private static final String EXTERNAL_PARAMETERS_KEY = "ext";
    private static final String THIRD_PARTY_IMPRESSION_URL = "impUrl";

    private String mId;
    private String mThumb;
    public String mSecThumb;
    private ContentType mContentType = ContentType.NONE;
    private String mData;
    private String mTitle;
    private String mLang;
    private boolean mPromoted;
    private String mImpUrl =null;

    public void setAdvertiserID(String mAdvertiserID) {
        this.mAdvertiserID = mAdvertiserID;
    }

    private String mAdvertiserID;
    /**
     * Position among the parent list's kept items, assigned by ContentData after all rows are
     * parsed; it is not read from the row.
     */
    private int mRealViewIndex;
    // org.json's types are not serializable: written as their JSON text
    private transient JSONArray mJSONitem = new JSONArray();
    /**
     * Stays an empty object when the row has no ext column, but becomes null if that column exists
     * and is not a JSON object; getHtmlType and getHTMLUrl check for null.
     */
    private transient JSONObject mExtraParameters = new JSONObject();
    private int[] mMainThumbSize;
    /**
     * Used when img_ratio is absent; if the column exists but is not numeric, optDouble yields
     * NaN.
     */
    public float mMainThumbImageRatio = 0.5f;
    /**
     * White doubles as the no-colour marker: the constructor swaps it for a type-based colour, so
     * an explicit #ffffff is replaced too.
     */
    private int mPaletteBgColor = Color.WHITE;
    private int mPaletteTextColor = Color.parseColor("#484848");


    /**
     * Reads a field only if keysMap names its column, so missing columns keep the declaration
     * defaults; keysMap must be non-null whenever jsonArray is. A null row leaves every field at
     * its default.
     */
    public ContentItem(JSONArray jsonArray, HashMap<String, Integer> keysMap){
        if (jsonArray != null) {
            mJSONitem = jsonArray;
            if(keysMap.containsKey(ID_KEY)){
                // optString returns the fallback also when the index is past the end of the row,
                // so short rows do not throw.
                mId = jsonArray.optString(keysMap.get(ID_KEY),"");
            }

            if(keysMap.containsKey(THUMB_KEY)){
                mThumb = jsonArray.optString(keysMap.get(THUMB_KEY),"");
                mThumb = Utils.fixUrlLink(mThumb);
            }

            if(keysMap.containsKey(SEC_THUMB_KEY)){
                mSecThumb = jsonArray.optString(keysMap.get(SEC_THUMB_KEY),"");
                mSecThumb = Utils.fixUrlLink(mSecThumb);
            }

            if(keysMap.containsKey(CONTENT_TYPE_KEY)){
                try {
                    // A missing or non-numeric type gives -1, which goes to
                    // ContentType.getTypeByValue; any exception there falls back to NONE.
                    int val = jsonArray.optInt(keysMap.get(CONTENT_TYPE_KEY), -1);
                    mContentType = ContentType.getTypeByValue(val);
                } catch (Exception e) {
                    KPLogger.e("Error parsing single content item Action : \n" + e.getMessage());
                    mContentType = ContentType.NONE;
                }
            }


            if(keysMap.containsKey(DATA_KEY)){
                mData = jsonArray.optString(keysMap.get(DATA_KEY),"");
            }

            if(keysMap.containsKey(TITLE_KEY)){
                mTitle = jsonArray.optString(keysMap.get(TITLE_KEY),"");
            }

            if(keysMap.containsKey(LANG_KEY)){
                mLang = jsonArray.optString(keysMap.get(LANG_KEY),"");
            }

            if(keysMap.containsKey(ADVERTISER_KEY)){
                // Unlike the other text columns, a missing value here falls back to "0" rather
                // than an empty string.
                mAdvertiserID = jsonArray.optString(keysMap.get(ADVERTISER_KEY),"0");
            }

            if(keysMap.containsKey(PROMOTED_KEY)){
                // Only the integer 1 marks an item promoted; 0, other numbers or a missing value
                // leave it unpromoted.
                int val = jsonArray.optInt(keysMap.get(PROMOTED_KEY),0);
                mPromoted = (val == 1);
            }

            if (keysMap.containsKey(BG_COLOR_KEY)) {
                String color = jsonArray.optString(keysMap.get(BG_COLOR_KEY), "#ffffff");
                if (color != null) {
                    // Color.parseColor throws on unrecognised text; the empty catch keeps the
                    // previous colour, white.
                    try {
                        mPaletteBgColor = Color.parseColor(color);
                    } catch (Exception e) {
                    }
                }
            }

            // Runs when bg_color was absent, unparseable or white: external browser and web game
            // URLs share one fixed colour, website URLs get another, both Play application types a
            // third, and every other type stays white.
            if (mPaletteBgColor == Color.WHITE && mContentType != null) {
                try {
                    if (mContentType == ContentType.EXTERNAL_BROWSER_URL ||
                            mContentType == ContentType.WEB_GAME_URL) {
                        mPaletteBgColor = Color.parseColor("#b0d63a");
                    } else if (mContentType == ContentType.WEBSITE_URL) {
                        mPaletteBgColor = Color.parseColor("#f8a850");
                    } else if (mContentType == ContentType.GOOGLE_PLAY_APPLICATION || mContentType == ContentType.PROMOTED_PLAY_APPLICATION) {
                        mPaletteBgColor = Color.parseColor("#4aaed3");
                    }
                } catch (Exception ignored) {
                }
            }

            if (keysMap.containsKey(IMAGE_RATIO_KEY)) {
                mMainThumbImageRatio = (float) jsonArray.optDouble(keysMap.get(IMAGE_RATIO_KEY));
            }

            if(keysMap.containsKey(EXTERNAL_PARAMETERS_KEY)){
                mExtraParameters = jsonArray.optJSONObject(keysMap.get(EXTERNAL_PARAMETERS_KEY));
            }

            if(keysMap.containsKey(THIRD_PARTY_IMPRESSION_URL)){
                // The null fallback keeps mImpUrl null when the row has no value at that index.
                mImpUrl = jsonArray.optString(keysMap.get(THIRD_PARTY_IMPRESSION_URL),null);
            }
        }
    }

    /***************************************************************************************
     *****************************  GETTERS & SETTERS **************************************
     ******************************************************************************************/

    public ContentItem(){

    }

    public String getId() {
        return mId;
    }

    public void setId(String setId) {
        this.mId = setId;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    /**
     * Returns the title column value; setName writes the same field.
     */
    public String getName() {
        return mTitle;
    }

    public void setName(String name) {
        this.mTitle = name;
    }

    public boolean isPromoted() {
        return mPromoted;
    }

    public void setContentType(ContentType contentType){
        this.mContentType = contentType;
    }

    public int getRealViewIndex() {
        return mRealViewIndex;
    }

    public void setRealViewIndex(int viewIndex) {
        this.mRealViewIndex = viewIndex;
    }

    public JSONArray getJSONitem() {
        return mJSONitem;
    }

    public JSONObject getExtraParameters(){
        return mExtraParameters;
    }

    /**
     * Reads html_type from the ext object, defaulting to the number HtmlType maps NONE to, and
     * converts it back through HtmlType.getTypeByValue; with no ext object the result is NONE.
     */
    public HtmlType getHtmlType(){
        HtmlType type = HtmlType.NONE;
        if( mExtraParameters != null ){
            type = HtmlType.getTypeByValue( mExtraParameters.optInt("html_type", HtmlType.getValueFromType(HtmlType.NONE)));
        }
        return type;
    }

    /**
     * Null when there is no ext object or it has no html_url entry.
     */
    public String getHTMLUrl(){
        String url = null;
        if( mExtraParameters != null ){
           url = mExtraParameters.optString("html_url", null);
        }
        return url;
    }

    public void setIsPromoted(boolean isPromoted) {
        mPromoted = isPromoted;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Must match the read order in readObject: row text first, then the ext text or null.
        out.writeObject(mJSONitem.toString());
        out.writeObject(mExtraParameters == null ? null : mExtraParameters.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            mJSONitem = new JSONArray((String) in.readObject());
            String extraParameters = (String) in.readObject();
            // Null text restores a null ext object, matching an item whose ext column was not an
            // object.
            mExtraParameters = extraParameters == null ? null : new JSONObject(extraParameters);
        } catch (JSONException e) {
            // Unparseable text fails deserialization with InvalidObjectException instead of
            // leaving a half-built item.
            throw new InvalidObjectException(e.getMessage());
        }
    }

}
