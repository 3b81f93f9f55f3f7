/*
 * A ViewPager whose touch interception can be switched off for every instance at once, or made to
 * react to small drags. The static locked flag, reset to false by each constructor, makes
 * onInterceptTouchEvent decline all events so children keep them.
 */
package com.norvinor.assistant.Widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

    public static boolean locked;
    private boolean verticalLocked;

    private float downX = 0;
    private float downY = 0;

    public MyViewPager(Context context) {
        super(context);
        locked = false;
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        locked = false;
    }

    public void setVerticalLocked(boolean verticalLocked) {
        this.verticalLocked = verticalLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }

        float x = ev.getX();
        float y = ev.getY();
        int action = ev.getAction();

        // Records the down point. A later event more than 10 px away on either axis, such as a
        // down at (100,100) followed by a move to (105,112), is claimed, and super still sees it.
        if (verticalLocked) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
            } else {
                if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
                    super.onInterceptTouchEvent(ev);
                    return true;
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
