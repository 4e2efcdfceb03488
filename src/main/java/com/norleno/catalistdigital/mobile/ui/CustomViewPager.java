/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handling
 * and interception return false, so swipes neither turn pages nor get taken from child views.
 * setPagingEnabled toggles this at runtime, and paging starts enabled.
 */
package com.norleno.catalistdigital.mobile.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(final boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
