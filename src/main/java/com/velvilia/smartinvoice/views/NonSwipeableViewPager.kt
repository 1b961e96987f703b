/*
 * Starts swipeable like a plain ViewPager. setSwipeable(false) makes both touch hooks return false
 * before the pager sees the event.
 */
package com.velvilia.smartinvoice.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager that ignores swipes while swiping is turned off; its pages then change from code only. */
class NonSwipeableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var swipeable = true

    fun setSwipeable(swipeable: Boolean) {
        this.swipeable = swipeable
    }

    /**
     * Returning false without calling super leaves touches to the page's children and never starts
     * a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = swipeable && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = swipeable && super.onTouchEvent(ev)
}
