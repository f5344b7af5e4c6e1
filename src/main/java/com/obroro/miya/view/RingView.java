/*
 * Draws a 270 degree arc and turns it by redrawing itself on every frame.
 */
package com.obroro.miya.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning ring: an open arc redrawn a little further round on every frame while it shows.
 */
public class RingView extends View {
    private static final float STROKE = 8;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mAngle = 0;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE);
        mPaint.setColor(Color.rgb(3, 145, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so the stroke, centred on the oval's edge, stays inside the
        // view.
        mOval.set(STROKE, STROKE, getWidth() - STROKE, getHeight() - STROKE);
        canvas.drawArc(mOval, mAngle, 270, false, mPaint);
        // Six degrees per frame: a full turn takes 60 frames, about one second at 60 frames a
        // second.
        mAngle = (mAngle + 6) % 360;
        // Asks for the next frame, so the loop runs only as long as the view keeps being drawn.
        postInvalidateOnAnimation();
    }
}
