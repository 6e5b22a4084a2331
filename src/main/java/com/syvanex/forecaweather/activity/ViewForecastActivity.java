/*
 * Pages through forecast data on top of AbstractForecastActivity, where each page holder owns one
 * Cursor. bindPageData swaps a new cursor into a holder and closes the old one. getItemData
 * positions the current page's cursor on the selected row. moveToAdjacentPage steps from row to
 * row within that cursor on pages without a tab widget, and falls back to the superclass page
 * change at either end. bindItemView parses the record for the page and shows it in an
 * HourlyForecastDetailsView.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.widget.HourlyForecastDetailsView;

public class ViewForecastActivity extends AbstractForecastActivity {
    public static Intent createViewIntent(Context context, String action, Uri uri, String contentType, int selectedId) {
        Intent intent = new Intent(context, ViewForecastActivity.class);
        intent.setAction(action);
        intent.setDataAndType(uri, contentType);
        // The same id seeds both the selected item and the current tab.
        intent.putExtra("com.syvanex.forecaweather.SELECTED_ITEM", selectedId);
        intent.putExtra("com.syvanex.forecaweather.CURRENT_TAB", selectedId);
        return intent;
    }

    public static void startViewForResult(Activity activity, int requestCode, Uri uri, String contentType, int selectedId) {
        activity.startActivityForResult(createViewIntent(activity, Intent.ACTION_VIEW, uri, contentType, selectedId), requestCode);
    }

    @Override
    public boolean isPageEmpty(PageHolder pageHolder, int position) {
        ForecastViewHolder holder = (ForecastViewHolder) pageHolder;
        // A page counts as empty when it has no holder, no cursor, or a cursor with zero rows.
        return holder == null || holder.cursor == null || holder.cursor.getCount() == 0;
    }

    @Override
    public void moveToAdjacentPage(int offset) {
        int pageIndex = getPageIndex();

        ForecastViewHolder holder = (ForecastViewHolder) getCurrentPageView().getTag();
        Cursor c = (Cursor) getItemData(holder, pageIndex);
        // Pages with a tab widget skip row stepping and go straight to the superclass page change.
        if (c != null && holder.tabWidget == null) {
            int n = c.getCount();
            int pos = c.getPosition();
            int targetPos = pos + offset;
            // Example: with 5 rows, moving +1 from row 2 selects row 3 and stays on this page. The
            // pos != targetPos test excludes an offset of 0.
            if (targetPos >= 0 && targetPos < n && pos != targetPos && c.moveToPosition(targetPos)) {
                setSelectedItem(targetPos);
                loadAdjacentPage(offset > 0, getSelectedId(), pageIndex);
                // Returning here skips the superclass page change.
                return;
            } else {
                // Example: with 5 rows, moving +1 from row 4 gives target 5, which is out of
                // range. The selection resets to 0 so the next page starts at its first row. Going
                // backward sets Integer.MAX_VALUE, leaving moveCursorSafely in getItemData to
                // place the cursor on the new page.
                if (offset > 0) {
                    setSelectedItem(0);
                } else {
                    setSelectedItem(Integer.MAX_VALUE);
                }
            }
        }

        super.moveToAdjacentPage(offset);
    }

    @Override
    public void bindItemView(View view, Object itemData, int pageIndex) {
        Cursor c = (Cursor) itemData;
        WeatherContract.ForecastRecord record = WeatherContract.ForecastRecord.parseFirst(c, pageIndex, WeatherPrefs.getInstance(this));
        HourlyForecastDetailsView detailsView = (HourlyForecastDetailsView) view;
        detailsView.setWeather((WeatherContract.ForecastEntry) record, pageIndex);
    }

    @Override
    public void bindPageData(PageHolder pageHolder, Cursor data, int position, boolean largeStep) {
        ForecastViewHolder holder = (ForecastViewHolder) pageHolder;

        if (holder != null) {
            // The holder owns its cursor, so the previous one is closed before it is replaced.
            if (holder.cursor != null && !holder.cursor.isClosed()) {
                holder.cursor.close();
            }
            holder.cursor = data;

            if (holder.tabWidget != null) {
                bindTabs(holder.tabWidget, data, position);
            }
        } else if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    public Object getItemData(PageHolder pageHolder, int pageIndex) {
        ForecastViewHolder holder = (ForecastViewHolder) pageHolder;
        // Only the current page yields data. Other pages, or a missing holder or failed move,
        // return null.
        if (pageIndex == getPageIndex() && holder != null) {
            Cursor cursor = holder.cursor;
            if (moveCursorSafely(cursor, getSelectedItem())) {
                // The selection is written back from the cursor's actual position after the move.
                setSelectedItem(cursor.getPosition());
                return cursor;
            }
        }
        return null;
    }
}
