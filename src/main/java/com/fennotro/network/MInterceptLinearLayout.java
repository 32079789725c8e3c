package com.fennotro.network;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose listener may take a touch before its children get it: when the listener
 * returns true, the touch is consumed here.
 */
public class MInterceptLinearLayout extends LinearLayout {
    public interface OnInterceptTouchListener {
        boolean onInterceptTouch(View v, MotionEvent ev);
    }

    private OnInterceptTouchListener mListener;

    public MInterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (mListener != null && mListener.onInterceptTouch(this, ev)) || super.onInterceptTouchEvent(ev);
    }
}
