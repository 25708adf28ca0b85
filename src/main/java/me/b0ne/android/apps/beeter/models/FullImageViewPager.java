/*
 * ViewPager whose touch interception catches an IllegalArgumentException from the base class,
 * prints it and reports the event as not intercepted, which leaves it to the child views.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FullImageViewPager extends ViewPager {

    public FullImageViewPager(Context context) {
        super(context);
    }

    public FullImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }
}
