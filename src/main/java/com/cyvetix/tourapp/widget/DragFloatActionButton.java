/*
 * Moves itself inside its parent by following the finger's raw screen coordinates. DOWN records
 * the start point. MOVE begins a drag once the touch slop is passed and shifts the view by each
 * step's change. UP calls the listener only if no drag happened.
 */
package com.cyvetix.tourapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Floating image button that the user drags within its parent; a tap without a drag calls the
 * OnClickListener set with setOnClickListener(DragFloatActionButton.OnClickListener).
 */
public class DragFloatActionButton extends ImageView {

    /**
     * A separate no-argument listener type. The setter below overloads View's setter; it does not
     * replace it.
     */
    private OnClickListener mOnClickListener;
    private float mDownX, mDownY;
    private boolean mDragging;

    public DragFloatActionButton(Context context) {
        super(context);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Raw coordinates are used because the view itself moves, which would shift event-local
        // coordinates under the finger.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = rawX;
                mDownY = rawY;
                mDragging = false;
                // Returning true claims the gesture, so the MOVE and UP events that follow reach
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once set, mDragging stays true until the next DOWN, so later small moves still
                // drag.
                if (mDragging || Math.abs(rawX - mDownX) > slop || Math.abs(rawY - mDownY) > slop) {
                    mDragging = true;
                    View parent = (View) getParent();
                    // Position is clamped to the parent. In a 1080-pixel-wide parent, a 150-pixel
                    // button stays between x 0 and 930.
                    setX(Math.max(0, Math.min(getX() + rawX - mDownX, parent.getWidth() - getWidth())));
                    setY(Math.max(0, Math.min(getY() + rawY - mDownY, parent.getHeight() - getHeight())));
                    // Resetting the reference point makes each MOVE add only the change since the
                    // previous event.
                    mDownX = rawX;
                    mDownY = rawY;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging && mOnClickListener != null) {
                    mOnClickListener.onClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnClickListener {
        void onClick();
    }
}
