/*
 * Draws tab edges along one side of a linear strip of tabs, leaving an opening where the selected
 * tab, and any pressed tab, sits. After the children are drawn, dispatchDraw picks the vertical or
 * horizontal routine by orientation. Each routine measures the selected child and the first
 * pressed child, offset by scroll, and paints start and end drawables outside their combined span,
 * plus one more in any gap between them. The drawables take the selected child's drawable state,
 * which is why a state change on that child triggers a redraw. During measuring, the strip
 * stretches to at least the size of its enclosing scroll view.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syvanex.forecaweather.R;

/**
 * Customized {@link LinearLayout} view with support of showing selected tab
 * with separators, laid out vertically or horizontally in the parent scroll view.
 */
public class TabStripView extends LinearLayout {
	/**
	 * Drawables for the vertical layout, drawn above and below the highlighted span; the
	 * constructor sets them, and drawVerticalTabs reloads them if they have been set to null.
	 */
	public Drawable leftTabStart;
	public Drawable leftTabEnd;
	/**
	 * Horizontal counterparts, left null by the constructor and loaded the first time
	 * drawHorizontalTabs runs.
	 */
	public Drawable topTabStart;
	public Drawable topTabEnd;
	/**
	 * Child index treated as the selected tab; dispatchDraw reads it with getChildAt, so it must
	 * name an existing child whenever the strip draws.
	 */
	public int selectedIndex;

	public TabStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables();
	}

	public final void initDrawables() {
		final Resources resources = getContext().getResources();
		leftTabStart = resources.getDrawable(R.drawable.tab_left);
		leftTabEnd = resources.getDrawable(R.drawable.tab_left);
	}

	@Override
	public void childDrawableStateChanged(View child) {
		// The edge drawables copy the selected child's drawable state while drawing, so a state
		// change on that child needs a redraw of the whole strip.
		if (child == getChildAt(selectedIndex)) {
			invalidate();
		}
		super.childDrawableStateChanged(child);
	}

	/**
	 * Precondition: tabIndex must be a valid child index, or getChildAt returns null and
	 * setSelected throws. The child's selected state is set to the animate argument itself.
	 */
	public void setSelectedTab(int tabIndex, boolean animate) {
		selectedIndex = tabIndex;
		final View selectedView = getChildAt(tabIndex);
		selectedView.setSelected(animate);
	}

	/**
	 * Returns the first child, in index order, that reports a pressed state, or null if there is
	 * none.
	 */
	private View getPressedChild() {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.isPressed()) {
				return child;
			}
		}
		return null;

	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the tab edges paint over them.
		super.dispatchDraw(canvas);
		if (getOrientation() == VERTICAL) {
			drawVerticalTabs(canvas);
		} else {
			drawHorizontalTabs(canvas);
		}
	}

	public final void drawVerticalTabs(Canvas canvas) {
		if (leftTabStart == null) {
			leftTabStart = getContext().getResources().getDrawable(R.drawable.tab_left);
		}
		if (leftTabEnd == null) {
			leftTabEnd = getContext().getResources().getDrawable(R.drawable.tab_left);
		}
		final int scrollY = getScrollY();
		final View selectedView = getChildAt(selectedIndex);
		// Bounds of the selected and pressed children are offset by the vertical scroll; with no
		// pressed child, the pressed span equals the selected one.
		final int selectedTabTop = selectedView.getTop() - scrollY;
		final int selectedTabBottom = selectedView.getBottom() - scrollY;
		int pressedTabTop = selectedTabTop;
		int pressedTabBottom = selectedTabBottom;
		{
			final View pressedView = getPressedChild();
			if (pressedView != null) {
				pressedTabTop = pressedView.getTop() - scrollY;
				pressedTabBottom = pressedView.getBottom() - scrollY;
			}
		}
		leftTabStart.setState(selectedView.getDrawableState());
		leftTabEnd.setState(selectedView.getDrawableState());
		// The union of the two spans is left open, and edges are drawn only outside it.
		final int topTabsTop = Math.min(selectedTabTop, pressedTabTop);
		final int topTabsBottom = Math.max(selectedTabBottom, pressedTabBottom);

		// The start edge runs from the top down to the span and is at least its intrinsic height
		// tall: with topTabsTop 120 and height 40 it covers 0 to 120, and with topTabsTop 20 it
		// covers -20 to 20. The end edge likewise reaches the strip's bottom.
		leftTabStart.setBounds(0, Math.min(0, topTabsTop - leftTabStart.getIntrinsicHeight()), leftTabStart.getIntrinsicWidth(), topTabsTop);
		leftTabEnd.setBounds(0, topTabsBottom, leftTabEnd.getIntrinsicWidth(), Math.max(getHeight(), topTabsBottom + leftTabEnd.getIntrinsicHeight()));
		leftTabStart.draw(canvas);
		leftTabEnd.draw(canvas);

		// If the pressed tab lies wholly above or wholly below the selected one, the gap between
		// them inside the union also gets an edge. Example: selected 200..260 and pressed 80..140
		// give a start edge over 140..200.
		if (selectedTabTop > topTabsTop && selectedTabTop > pressedTabBottom) {
			leftTabStart.setBounds(0, pressedTabBottom, leftTabStart.getIntrinsicWidth(), selectedTabTop);
			leftTabStart.draw(canvas);
		} else if (selectedTabBottom < topTabsBottom && selectedTabBottom < pressedTabTop) {
			leftTabEnd.setBounds(0, selectedTabBottom, leftTabEnd.getIntrinsicWidth(), pressedTabTop);
			leftTabEnd.draw(canvas);
		}
	}

	/**
	 * Mirrors drawVerticalTabs along the x axis, using the top-tab drawables in a band from y 0 to
	 * their intrinsic height.
	 */
	public final void drawHorizontalTabs(Canvas canvas) {
		if (topTabStart == null) {
			topTabStart = getContext().getResources().getDrawable(R.drawable.tab_top);
		}
		if (topTabEnd == null) {
			topTabEnd = getContext().getResources().getDrawable(R.drawable.tab_top);
		}
		final int scrollX = getScrollX();
		final View selectedView = getChildAt(selectedIndex);
		final int selectedTabLeft = selectedView.getLeft() - scrollX;
		final int selectedTabRight = selectedView.getRight() - scrollX;
		int pressedTabLeft = selectedTabLeft;
		int pressedTabRight = selectedTabRight;
		{
			final View pressedView = getPressedChild();
			if (pressedView != null) {
				pressedTabLeft = pressedView.getLeft() - scrollX;
				pressedTabRight = pressedView.getRight() - scrollX;
			}
		}
		topTabEnd.setState(selectedView.getDrawableState());
		topTabStart.setState(selectedView.getDrawableState());
		final int topTabsLeft = Math.min(selectedTabLeft, pressedTabLeft);
		final int topTabsRight = Math.max(selectedTabRight, pressedTabRight);

		topTabStart.setBounds(Math.min(0, topTabsLeft - topTabStart.getIntrinsicWidth()), 0, topTabsLeft, topTabStart.getIntrinsicHeight());
		topTabEnd.setBounds(topTabsRight, 0, Math.max(getWidth(), topTabsRight + topTabEnd.getIntrinsicWidth()), topTabEnd.getIntrinsicHeight());
		topTabStart.draw(canvas);
		topTabEnd.draw(canvas);

		if (selectedTabLeft > topTabsLeft && selectedTabLeft > pressedTabRight) {
			topTabStart.setBounds(pressedTabRight, 0, selectedTabLeft, topTabStart.getIntrinsicHeight());
			topTabStart.draw(canvas);
		} else if (selectedTabRight < topTabsRight && selectedTabRight < pressedTabLeft) {
			topTabEnd.setBounds(selectedTabRight, 0, pressedTabLeft, topTabEnd.getIntrinsicHeight());
			topTabEnd.draw(canvas);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The strip gets a minimum size equal to the scroll parent's measured size along the
		// scroll axis, so it fills at least the visible area; this uses whatever measured size the
		// parent holds when this runs.
		final ViewParent parent = getParent();
		if (parent instanceof HorizontalScrollView) {
			setMinimumWidth(((HorizontalScrollView) parent).getMeasuredWidth());
		} else if (parent instanceof ScrollView) {
			setMinimumHeight(((ScrollView) parent).getMeasuredHeight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
