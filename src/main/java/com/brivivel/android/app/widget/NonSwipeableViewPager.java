/*
 * Both touch handlers return false, so the pager never intercepts a drag from its pages and never
 * consumes a touch itself. Every gesture reaches the children, and a swipe never changes the page.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that the finger does not turn; pages change only through setCurrentItem (e.g. the
 * buttons of {@link PagerNavigator}), so the pages keep their own horizontal gestures.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
