/*
 * ListView that lets a GestureDetector, set before the first touch, claim gestures. A match while
 * intercepting takes the events from the children, and a match in its own handling becomes
 * ACTION_CANCEL so that ListView drops its scroll or press.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollInterceptor extends ListView {
	public GestureDetector gestureDetector;

	public ScrollInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(ev);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
}
