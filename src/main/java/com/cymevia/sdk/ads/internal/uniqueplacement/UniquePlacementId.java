package com.cymevia.sdk.ads.internal.uniqueplacement;

import java.util.UUID;

/**
 * An id that no other instance has.
 */
public class UniquePlacementId {

    private final String mId = UUID.randomUUID().toString();

    public String getId() {
        return mId;
    }
}
