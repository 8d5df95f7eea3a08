/*
 * Package-private interface with getters for the corner-overlap flag, compat-padding flag, radius
 * and background, plus setters for shadow padding and background.
 */
package com.cymevia.general.parentalLock.CustomCardView;

import android.graphics.drawable.Drawable;

interface KPCardViewDelegate {

    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);

    void setBackgroundDrawable(Drawable background);

    Drawable getBackground();

    boolean getUseCompatPadding();

    float getRadius();
}
