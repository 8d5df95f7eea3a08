/*
 * Maps each HTML ad format to an integer code and back through two hand-kept tables. Codes run
 * from 0 to 5 in declaration order.
 */
package com.cymevia.general.enums;

import java.util.HashMap;
import java.util.Map;

public enum HtmlType {
    NONE,
    VAST,
    MRAID,
    DOUBLE_CLICK,
    SUPER_AWESOME,
    JAVASCRIPT;

    private static final Map<HtmlType, Integer> lookup = new HashMap<>();
    private static final Map<Integer, HtmlType> reverseLookup = new HashMap<>();

    static {
        lookup.put(NONE, 0);
        lookup.put(VAST, 1);
        lookup.put(MRAID, 2);
        lookup.put(DOUBLE_CLICK, 3);
        lookup.put(SUPER_AWESOME, 4);
        lookup.put(JAVASCRIPT, 5);

        // Must mirror lookup; a new constant needs an entry in both maps.
        reverseLookup.put(0, NONE);
        reverseLookup.put(1, VAST);
        reverseLookup.put(2, MRAID);
        reverseLookup.put(3, DOUBLE_CLICK);
        reverseLookup.put(4, SUPER_AWESOME);
        reverseLookup.put(5, JAVASCRIPT);
    }

    public static int getValueFromType(final HtmlType type) {
        return lookup.get(type);
    }

    /**
     * Returns null for codes outside 0 to 5, such as -1 or 6.
     */
    public static HtmlType getTypeByValue(final int value) {
        return reverseLookup.get(value);
    }

}
