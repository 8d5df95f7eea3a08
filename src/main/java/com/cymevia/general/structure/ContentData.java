/*
 * Parses a server response into a list of ContentItem rows and keeps the raw items array and the
 * column-name map beside it. The response is laid out like a table: the first element of
 * content_items holds column names, and each later element is one row of values that ContentItem
 * reads by those column indexes. Items get their list position as view index only after parsing,
 * so skipped rows leave no gaps.
 */
package com.cymevia.general.structure;

import com.cymevia.general.utils.KPLogger;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentData implements Serializable {

    private static String DATA_KEY = "data";
    private static String CONTENT_ITEMS_KEY = "content_items";

    /**
     * Null until decodeResponse sees a content_items key or setContentItems is called;
     * isHasContentToShow treats null and empty the same.
     */
    private ArrayList<ContentItem> mItems;
    // org.json's types are not serializable: written as their JSON text
    private transient JSONArray mItemsJsonArray = new JSONArray();

    private String mWidgetType = null;
    private String mStyleID = null;

    /**
     * Column name to column index, taken from the header row of content_items; replaced only when
     * that row yields at least one name.
     */
    private HashMap<String, Integer> mKeysMap;

    public boolean isHasContentToShow() {
        return (mItems != null && !mItems.isEmpty());
    }

    public ArrayList<ContentItem> getContentDataItems() {
        return mItems;
    }

    /**
     * Does nothing unless the response has success true. Any exception, such as a header element
     * that is not an array, is logged and leaves mItems holding whatever was built so far.
     */
    public void decodeResponse(String data) {
        try {

            JSONObject contentData = new JSONObject(data);

            boolean isSuccess = contentData.optBoolean("success");
            if (isSuccess) {
                /*  get data   */
                JSONObject genDataObj = contentData.optJSONObject(DATA_KEY);
                if (genDataObj != null && genDataObj.has(CONTENT_ITEMS_KEY)) {
                    mItems = new ArrayList<>();
                    mItemsJsonArray = genDataObj.optJSONArray(CONTENT_ITEMS_KEY);

                    if (mItemsJsonArray != null && mItemsJsonArray.length() > 0) {
                        // Keeps column order: for [["id","title"],["7","A"]] this maps id to 0 and
                        // title to 1; a repeated name keeps its last index.
                        HashMap<String, Integer> keysMap = new LinkedHashMap<>();
                        JSONArray keysArray = mItemsJsonArray.getJSONArray(0);
                        if (keysArray != null && keysArray.length() > 0) {
                            for (int i = 0; i < keysArray.length(); i++) {
                                keysMap.put(keysArray.getString(i), i);
                            }
                        }

                        if (!keysMap.isEmpty()) {
                            mKeysMap = keysMap;
                            // Starts at 1 because element 0 is the header row. A row that is not
                            // an array is logged and dropped without stopping the others.
                            for (int i = 1; i < mItemsJsonArray.length(); i++) {
                                try {
                                    ContentItem item = new ContentItem(mItemsJsonArray.getJSONArray(i), keysMap);
                                    mItems.add(item);
                                } catch (JSONException e) {
                                    KPLogger.d("Error parsing Content data item!");
                                }
                            }
                        }
                    }
                    // Numbered after parsing so indexes follow the kept items: if the second of
                    // three rows fails, the other two get 0 and 1.
                    for (int i = 0; i < mItems.size(); i++) {
                        mItems.get(i).setRealViewIndex(i);
                    }
                }
            }
        } catch (Exception e) {
            KPLogger.d("Error parsing Content data object!\n" + e.getMessage());
        }

    }

    /********************************* GETTERS & SETTERS **********/
    public void setWidgetType(String widgetType) {
        this.mWidgetType = widgetType;
    }

    public String getStyleID() {
        return mStyleID;
    }

    public void setStyleID(String styleID) {
        this.mStyleID = styleID;
    }

    public void setContentItems(ArrayList<ContentItem> contentItems) {
        mItems = contentItems;
    }

    public JSONArray getItemsJsonArray() {
        return mItemsJsonArray;
    }

    public HashMap<String, Integer> getKeysMap() {
        return mKeysMap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Null is written explicitly so readObject can always read exactly one extra object after
        // the default fields.
        out.writeObject(mItemsJsonArray == null ? null : mItemsJsonArray.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String items = (String) in.readObject();
        try {
            // Unparseable text fails deserialization with InvalidObjectException instead of
            // leaving a half-built object.
            mItemsJsonArray = items == null ? null : new JSONArray(items);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
