/*
 * Draws an open arc of 270 degrees, starting at 0 degrees, in one stroke colour. The view is
 * visible only between startLoadingAnimation, which rotates it through SdkAnimationsUtils, and
 * stopLoadingAnimation, which clears that animation and hides it again.
 */
package com.cymevia.general.loading_progress_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cymevia.general.utils.SdkAnimationsUtils;

/**
 * A three-quarter ring that spins while loading and is hidden otherwise.
 */
public class LoadingProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public LoadingProgressView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#4aaed3"));
        mPaint.setStrokeWidth(10);
        // Starts hidden, so nothing shows until a load begins.
        setVisibility(INVISIBLE);
    }

    public void startLoadingAnimation() {
        setVisibility(VISIBLE);
        SdkAnimationsUtils.animateRotate(this);
    }

    public void stopLoadingAnimation() {
        clearAnimation();
        setVisibility(INVISIBLE);
    }

    /**
     * The ring is a tenth of the view's size wide.
     */
    public void setCircleWidthRelativeToSize(int size) {
        // For example, size 30 gives a 3px stroke, and size 5 gives 0.5, which is raised to 1.
        mPaint.setStrokeWidth(Math.max(1, size / 10f));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so the stroke's outer edge stays inside the view. With a stroke
        // of 10, a 100x100 view draws its arc within 5 to 95.
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 270, false, mPaint);
    }
}
