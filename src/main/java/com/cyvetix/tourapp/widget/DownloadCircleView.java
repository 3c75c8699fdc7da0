/*
 * Draws a download progress ring. setProgress stores a percent and invalidates the view. onDraw
 * then draws a full grey ring, a blue arc from twelve o'clock sized to the percent, and the
 * percent text in the center.
 */
package com.cyvetix.tourapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvetix.tourapp.R;

/**
 * Circular download progress: a grey ring, a blue arc for the percent done and the percent text.
 */
public class DownloadCircleView extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public DownloadCircleView(Context context) {
        this(context, null);
    }

    public DownloadCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp: multiplying by density gives a 4 dp stroke and 16 dp text. Because
        // density is used, the text ignores the user's font scale.
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * density);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * density);
    }

    /**
     * Expects a value from 0 to 100; the value is not clamped.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by the stroke width keeps the ring's stroke inside the view's bounds.
        float inset = mRingPaint.getStrokeWidth();
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mRingPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        mRingPaint.setColor(getContext().getColor(R.color.normalBlue));
        // An angle of -90 starts the arc at the top. The 100f keeps the division in floats, so 33
        // percent sweeps 118.8 degrees rather than a truncated 118.
        canvas.drawArc(mOval, -90, mProgress * 360 / 100f, false, mRingPaint);
        // ascent is negative and descent is positive. Subtracting their mean from the vertical
        // center puts the middle of the text on that center.
        float baseline = getHeight() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        canvas.drawText(mProgress + "%", getWidth() / 2f, baseline, mTextPaint);
    }
}
