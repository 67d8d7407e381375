/*
 * A ViewPager that swallows IllegalArgumentException from its own onInterceptTouchEvent and
 * reports the event as not intercepted, so such a touch goes on to the child view instead of
 * crashing.
 */
package com.ixrotix.www.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图集用的ViewPager, 忽略某些触摸序列在onInterceptTouchEvent中抛出的IllegalArgumentException
 */
public class HackerViewPager extends ViewPager {

    public HackerViewPager(Context context) {
        super(context);
    }

    public HackerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
