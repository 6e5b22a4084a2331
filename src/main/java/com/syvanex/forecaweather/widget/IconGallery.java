/*
 * Gallery that records in touching whether a finger is down on it, so that other code can ask
 * isTouching. Every event still goes to Gallery's own handling.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class IconGallery extends Gallery {

	public boolean touching;

	public IconGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isTouching() {
		return touching;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touching = false;
			break;
		}
		return super.onTouchEvent(event);
	}
}
