/*
 * Keeps the fields of one event record as keys in a single JSONObject instead of separate fields.
 * Each setter puts one key and each getter reads it back with a fixed fallback, so unset values
 * never throw. getStringParams returns the whole object as JSON text, and the String constructor
 * rebuilds a record from such text.
 */
package com.cymevia.general.structure;

import org.json.JSONException;
import org.json.JSONObject;

public class IsEventRecord {

    private static final String PACKAGE_NAME = "packageName";
    private static final String TIME_STAMP = "timeStamp";
    private static final String CONTENT_TYPE ="contentType";
    private static final String POSITION_INDEX = "positionIndex";
    private static final String NAME = "name";
    private static final String ADVERTISING_ID = "advertisingId";
    private static final String STYLE_ID = "styleId";
    private static final String WIDGET_TYPE = "widgetType";

    private JSONObject mJsonObject = new JSONObject();

    /**
     * Malformed text is ignored and leaves the empty object from the field initializer, so every
     * getter then returns its fallback.
     */
    public IsEventRecord(String json) {
        try {
            mJsonObject = new JSONObject(json);
        } catch (JSONException ignore) {}
    }

    public IsEventRecord(){
        mJsonObject = new JSONObject();
    }

    public String getAdvertiserId() {
        return mJsonObject.optString(ADVERTISING_ID, "");
    }

    /**
     * In org.json, put with a null value removes the key, so after a null set the getter returns
     * its fallback again; the same holds for every setter here.
     */
    public void setAdvertiserId(String mAdvertiserId) {
        try {
            mJsonObject.put(ADVERTISING_ID, mAdvertiserId);
        } catch (JSONException ignore) {}
    }

    public String getPackageName() {
        return mJsonObject.optString(PACKAGE_NAME, "");
    }

    public void setPackageName(String mPackageName) {
        try {
            mJsonObject.put(PACKAGE_NAME, mPackageName);
        } catch (JSONException ignore) {}
    }

    public String getTimeStamp() {
        // Returns the text "-1" when no time stamp has been set.
        return mJsonObject.optString(TIME_STAMP, "-1");
    }

    public void setTimeStamp(String mTimeStamp) {
        try {
            mJsonObject.put(TIME_STAMP, mTimeStamp);
        } catch (JSONException ignore) {}
    }

    public String getContentType() {
        return mJsonObject.optString(CONTENT_TYPE, "");
    }

    public void setContentType(String itemType) {
        try {
            mJsonObject.put(CONTENT_TYPE, itemType);
        } catch (JSONException ignore) {}
    }

    public int getPositionIndex() {
        // optInt returns 0 when the key is missing or not numeric, so 0 also stands for unset.
        return mJsonObject.optInt(POSITION_INDEX);
    }

    public void setPositionIndex(int positionIndex) {
        try {
            mJsonObject.put(POSITION_INDEX, positionIndex);
        } catch (JSONException ignore) {}
    }

    public String getName() {
        return mJsonObject.optString(NAME, "");
    }

    public void setName(String name) {
        try {
            mJsonObject.put(NAME, name);
        } catch (JSONException ignore) {}
    }

    public String getStyleId() {
        // Style id and widget type return null when unset, unlike the other text getters, which
        // return an empty string.
        return mJsonObject.optString(STYLE_ID, null);
    }

    public void setStyleId(String styleID) {
        try {
            mJsonObject.put(STYLE_ID, styleID);
        } catch (JSONException ignore) {}
    }

    public String getWidgetType() {
        return mJsonObject.optString(WIDGET_TYPE, null);
    }

    public void setWidgetType(String widgetType) {
        try {
            mJsonObject.put(WIDGET_TYPE, widgetType);
        } catch (JSONException ignore) {}
    }

    public String getStringParams(){
        // The output can be passed to the String constructor to rebuild an equal record.
        return mJsonObject.toString();
    }

}
