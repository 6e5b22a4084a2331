package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontally scrolling row of tabs. The tab views sit in a TabStripView, which draws the
 * separators around the selected tab. A click makes the tab current and tells the listener.
 */
public class ScrollingTabWidget extends HorizontalScrollView implements View.OnClickListener {

    public interface OnTabSelectionListener {
        void onTabSelected(int tabIndex, boolean clicked);
    }

    public final TabStripView tabStrip;
    public OnTabSelectionListener selectionListener;
    public int currentTab = -1;

    public ScrollingTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStripView(context, null);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabSelectionListener(OnTabSelectionListener listener) {
        selectionListener = listener;
    }

    public ViewGroup getTabParent() {
        return tabStrip;
    }

    /**
     * The first tab added becomes the current one, so the strip always has a selected child.
     */
    public void addTab(View tab) {
        tab.setFocusable(true);
        tab.setClickable(true);
        tab.setOnClickListener(this);
        tabStrip.addView(tab);
        if (currentTab == -1) {
            setCurrentTab(0);
        }
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    public View getTabAt(int index) {
        return tabStrip.getChildAt(index);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Out-of-range indexes settle on the nearest tab, so callers read the current tab back. The
     * listener is not told.
     */
    public void setCurrentTab(int index) {
        final int count = getTabCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        final View previous = getTabAt(currentTab);
        if (previous != null) {
            previous.setSelected(false);
        }
        currentTab = index;
        tabStrip.setSelectedTab(index, true);
        final View tab = getTabAt(index);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
            }
        });
    }

    /**
     * Applies the selection again after the tabs were rebound, without telling the listener.
     */
    public void selectTab(int index) {
        setCurrentTab(index);
    }

    @Override
    public void onClick(View v) {
        final int index = tabStrip.indexOfChild(v);
        if (index < 0) {
            return;
        }
        setCurrentTab(index);
        if (selectionListener != null) {
            selectionListener.onTabSelected(currentTab, true);
        }
    }
}
