package com.cymevia.general.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sdk cookie local storage enum
 *
 */
public enum StorageLife {
    // Internal enumeration values start with 0
    WIDGET, SESSION, APP;

    /**
     * Organize the mapping between the enumeration internal values and the external values.
     */
    private static final Map<StorageLife, Integer> lookup = new HashMap<>();


    /**
     * Organize the mapping between the enumeration external values and the internal values.
     */
    private static final Map<Integer, StorageLife> reverseLookup = new HashMap<>();

    static {
        // external values start with 0
        lookup.put(WIDGET, 0);
        // The external values equal the current declaration order. These maps keep 0, 1 and 2
        // fixed even if the constants are reordered.
        lookup.put(SESSION, 1);
        lookup.put(APP, 2);

        // internal values start with 0
        reverseLookup.put(0, WIDGET);
        reverseLookup.put(1, SESSION);
        reverseLookup.put(2, APP);
    }

    /**
     * call the inner getValue that will return the mapped value.
     *
     * @param inVal
     *         Internal value of the enum
     *
     * @return Mapped external value of the enum
     */
    public static int getValueFromType(StorageLife inVal)
    {
        // A null input finds no mapping, and unboxing the null result throws a
        // NullPointerException.
        return lookup.get(inVal);
    }

    /**
     * call to return the corresponding enum type
     *
     * @param val
     *         the external value
     *
     * @return the enumerated type
     */
    public static StorageLife getTypeByValue(int val) {
        // This returns null for any value outside 0 to 2.
        return reverseLookup.get(val);
    }
}
