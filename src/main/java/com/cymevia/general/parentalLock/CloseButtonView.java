/*
 * Draws an X from two diagonal lines in one colour. It always measures to the width and height
 * passed to its constructor, ignoring the parent's measure specs.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A fixed-size button that draws an X in its colour.
 */
public class CloseButtonView extends View {

    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButtonView(Context context, int width, int height, int color) {
        super(context);
        mWidth = width;
        mHeight = height;
        mPaint.setColor(color);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // An eighth of the smaller side, but at least 2; for example, 48x48 gives 6.
        mPaint.setStrokeWidth(Math.max(2, Math.min(width, height) / 8f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ends are inset by a full stroke width, so the round caps stay inside the bounds.
        float inset = mPaint.getStrokeWidth();
        canvas.drawLine(inset, inset, mWidth - inset, mHeight - inset, mPaint);
        canvas.drawLine(mWidth - inset, inset, inset, mHeight - inset, mPaint);
    }
}
