/*
 * Tab strip that draws two edge drawables along its bottom beside the selected tab. One fills from
 * the view's left edge to the tab, and the other from the tab's right side to the view's right
 * edge. needsLayout makes their bounds recompute on the next draw after a size change or tab
 * change, and on every draw their drawable state follows the selected tab.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import com.syvanex.forecaweather.R;

public class CustomTabWidget extends TabWidget {

    public Drawable leftDrawable;
    public int rightMargin;
    public Drawable rightDrawable;
    public int selectedTab = 0;
    public boolean needsLayout;

    public CustomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources res = context.getResources();

        leftDrawable = res.getDrawable(R.drawable.tab_bottom_left);
        rightDrawable = res.getDrawable(R.drawable.tab_bottom_right);
        rightMargin = res.getDimensionPixelOffset(R.dimen.tab_margin_right);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        final View tab = getChildTabViewAt(selectedTab);

        // Copying the tab's state lets the edges show the same pressed or focused variant as the
        // tab.
        leftDrawable.setState(tab.getDrawableState());
        rightDrawable.setState(tab.getDrawableState());

        if (needsLayout) {
            Rect rect = new Rect();
            rect.left = tab.getLeft();
            rect.right = tab.getRight();
            int height = getHeight();

            // The left piece ends at the tab's left edge and starts at 0 unless it is wider than
            // that gap. Example for the right piece: a view 480 wide, a tab at 160..320, margin 4
            // and a piece 20 wide give right bounds 323..480.
            leftDrawable.setBounds(Math.min(0, rect.left - leftDrawable.getIntrinsicWidth()),
                    height - leftDrawable.getIntrinsicHeight(), rect.left, getHeight());

            rightDrawable.setBounds(rect.right - 1 + rightMargin, height - rightDrawable.getIntrinsicHeight(),
                    Math.max(getWidth(), rect.right - 1 + rightMargin + rightDrawable.getIntrinsicWidth()), height);

            needsLayout = false;
        }

        leftDrawable.draw(canvas);
        rightDrawable.draw(canvas);
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        needsLayout = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setCurrentTab(int index) {
        super.setCurrentTab(index);
        // Out-of-range indexes keep the previous selected tab and bounds.
        if (index >= 0 && index < getTabCount()) {
            selectedTab = index;
            needsLayout = true;
        }
    }
}
