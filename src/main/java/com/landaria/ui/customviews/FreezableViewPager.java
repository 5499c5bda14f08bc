/*
 * Extends ViewPager with a flag that, when off, stops the pager from handling or intercepting
 * touches, so swipes cannot change pages while setCurrentItem still works.
 */
package com.landaria.ui.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off.
 */
public class FreezableViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public FreezableViewPager(Context context) {
        super(context);
    }

    public FreezableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so a frozen pager never passes the event on to ViewPager.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets the touches reach the page's child views.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
