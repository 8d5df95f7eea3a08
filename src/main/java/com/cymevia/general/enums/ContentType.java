/*
 * Maps each content kind to an integer code and back through two hand-kept tables that must mirror
 * each other.
 */
package com.cymevia.general.enums;

import java.util.HashMap;
import java.util.Map;

public enum ContentType {
	NONE,
	GOOGLE_PLAY_APPLICATION,
	PROMOTED_PLAY_APPLICATION,
	WEB_GAME_URL,
	WEBSITE_URL,
	STREAMING_VIDEO,
	VIMEO_VIDEO,
	EXTERNAL_BROWSER_URL,
	HTML,
	ROVIO_ITEM;

	private static final Map<ContentType, Integer> lookup = new HashMap<>();
	private static final Map<Integer, ContentType> reverseLookup = new HashMap<>();

    static {
        // The codes are not contiguous: NONE is -1, 8 and 9 are unassigned, and HTML is 10.
        lookup.put(NONE, -1);
        lookup.put(GOOGLE_PLAY_APPLICATION, 1);
		lookup.put(PROMOTED_PLAY_APPLICATION, 2);
        lookup.put(WEB_GAME_URL, 3);
		lookup.put(WEBSITE_URL, 4);
        lookup.put(STREAMING_VIDEO, 5);
        lookup.put(VIMEO_VIDEO, 6);
        lookup.put(EXTERNAL_BROWSER_URL, 7);
        lookup.put(HTML, 10);
        lookup.put(ROVIO_ITEM, 11);

        // Each entry reverses one lookup entry, so a new constant needs an entry in both maps.
        reverseLookup.put(-1, NONE);
        reverseLookup.put(1, GOOGLE_PLAY_APPLICATION);
        reverseLookup.put(2, PROMOTED_PLAY_APPLICATION);
        reverseLookup.put(3, WEB_GAME_URL);
        reverseLookup.put(4, WEBSITE_URL);
		reverseLookup.put(5, STREAMING_VIDEO);
        reverseLookup.put(6, VIMEO_VIDEO);
        reverseLookup.put(7, EXTERNAL_BROWSER_URL);
        reverseLookup.put(10, HTML);
        reverseLookup.put(11, ROVIO_ITEM);
	}

    /**
     * Unboxes the map value, so a constant missing from lookup would throw NullPointerException
     * here.
     */
    public static int getValueFromType(final ContentType inVal) {
        return lookup.get(inVal);
    }

    /**
     * Returns null for unmapped codes such as 0, 8 or 12.
     */
    public static ContentType getTypeByValue(final int value) {
        return reverseLookup.get(value);
    }

}
