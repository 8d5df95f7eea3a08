/*
 * A FrameLayout with a solid rounded background that clips its children to that rounded outline.
 * Its KPCardViewDelegate methods report the radius, apply shadow padding as plain padding, and
 * return fixed flags.
 */
package com.cymevia.general.parentalLock.CustomCardView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.cymevia.general.utils.Utils;

/**
 * A container drawn as a rounded card.
 */
public class KPCardView extends FrameLayout implements KPCardViewDelegate {

    private final float mRadius;

    public KPCardView(Context context) {
        super(context);
        // In pixels; Utils.dpToPx rounds, so at density 2 this is 24.
        mRadius = Utils.dpToPx(context, 12);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#2b5f9e"));
        background.setCornerRadius(mRadius);
        setBackground(background);
        // The outline comes from the rounded background, so children are cut to its corners.
        setClipToOutline(true);
    }

    @Override
    public boolean getPreventCornerOverlap() {
        return true;
    }

    @Override
    public void setShadowPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    @Override
    public boolean getUseCompatPadding() {
        return false;
    }

    @Override
    public float getRadius() {
        return mRadius;
    }
}
