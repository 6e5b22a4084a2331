/*
 * Shows the forecast for one selected location in a tab host with three tabs, one for each mime
 * type in tabTypes; each tab is a ViewSwitcher holding two copies of its page view. Changing tabs
 * starts load 300 with a PendingTabChange. When that load finishes, onQueryLoaded runs a flip-out
 * animation, and FlipOutListener then swaps the visible page, runs the flip-in and updates
 * currentTab and currentTabView. Page cursors arrive through bindPageData and clearPage, which
 * close the cursors they replace or are given. The current-conditions page also has a strip of up
 * to 15 secondary items whose mode is cached in cachedViewMode and kept in preferences. Menus
 * change that mode, delete the location and open charts or the locations list, and the current
 * tab's mime type is saved for the next start.
 */
package com.syvanex.forecaweather.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ForecastCursors;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.widget.CCForecastDetailsView;
import com.syvanex.forecaweather.widget.ForecastItemView;
import com.syvanex.forecaweather.widget.IconGallery;
import com.syvanex.forecaweather.widget.ScrollInterceptor;

import ads.AdBannerHelper;

import app.weather.FlipAnimation;
import app.weather.WidgetUtils;

import prefs.ForecastPrefs;

import weather.ui.DayAdapter;
import weather.ui.ForecastAdapter;
import weather.ui.QuerySource;

import java.util.ArrayList;

public class ForecastDetailsActivity extends BaseWeatherActivity
        implements TabHost.OnTabChangeListener, TabHost.TabContentFactory,
        AdapterView.OnItemClickListener, DayAdapter.ClickListener, View.OnClickListener {

    /**
     * Parallel to viewModes and menuIds: index i pairs a cursor mime type with a secondary view
     * mode and its menu item, so expanded goes with mode 2 and hourly with mode 4.
     */
    public static final String[] cursorTypes = {
            "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast",
            "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr"
    };

    /**
     * Secondary strip modes that the view submenu can select; createLoadRequest adds the strip
     * slot only for these two values.
     */
    public static final int[] viewModes = {
            2,
            4
    };

    public static final int[] menuIds = {
            R.id.menu_view_expanded_forecast,
            R.id.menu_view_hourly_forecast
    };

    /**
     * Parallel to tabTypes and tabTitles and indexed by tab position, so tab 0 is page index 1,
     * tab 1 is 4 and tab 2 is 2; getPageIndex reads it directly.
     */
    public static final int[] tabViewModes = {
            1,
            4,
            2
    };

    /**
     * The tab tags; each is also the mime type that getMimeType returns and that selectTabByTag
     * matches.
     */
    public static final String[] tabTypes = {
            "vnd.syvanex.cursor.dir/forecaweather.current-conditions",
            "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr",
            "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast"
    };

    public static final int[] tabTitles = {
            R.string.tab_small_current_conditions,
            R.string.tab_small_hourly_forecast_24hr,
            R.string.tab_small_10day_forecast
    };

    /**
     * Has only two entries, so saveCurrentTab stores a view mode for tabs 0 and 1 and leaves tab 2
     * unchanged.
     */
    public static final int[] tabPageTypes = {
            0,
            2
    };

    /**
     * Assigned in onCreate before addTabs; nearly every method here dereferences it without a null
     * check.
     */
    public TabHost tabHost;

    /**
     * The ViewSwitcher shown before a pending tab change; onQueryLoaded and the flip listeners
     * compare against it and replace it.
     */
    public View currentTabView;

    /**
     * Zero means not yet read; getSecondaryMode fills it from preferences on first use.
     */
    public int cachedViewMode;

    /**
     * -1 means no page has loaded yet or a tab switch should not animate; onTabChanged skips the
     * flip while it is -1, and onCursorLoaded sets it.
     */
    public int currentTab = -1;

    /**
     * Fills the secondary strip only on page index 1 and only when index equals the secondary
     * mode; in every case the cursor is closed at the end, so callers must not use it afterwards.
     */
    @Override
    public void clearPage(PageHolder h, Cursor cursor, int index, boolean hasMore) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        if (getPageIndex() == 1 && index == getSecondaryMode()) {
            TabViewHolder holder = (TabViewHolder) h;

            if (holder != null) {
                ViewGroup group = holder.secondaryGroup;
                if (group != null) {
                    // cacheLength is the number of pre-inflated strip items, which is 15 from
                    // createTabContentView, so at most 15 rows can show.
                    final int cacheLength = group.getChildCount();
                    final int count = cursor != null ? cursor.getCount() : 0;

                    if (count == 0) {
                        group.setVisibility(View.GONE);
                    } else {
                        group.setVisibility(View.VISIBLE);

                        // i counts filled slots separately from j so that a row that cannot be
                        // reached does not leave a gap. Example: 3 rows with 15 slots binds slots
                        // 0 to 2 and hides 3 to 14; 20 rows binds all 15 and hides none.
                        int i = 0;
                        for (int limit = Math.min(count, cacheLength), j = 0; j < limit; j++) {
                            ForecastItemView itemView = (ForecastItemView) group.getChildAt(i);

                            if (cursor.moveToPosition(j)) {
                                itemView.bindForecastItem(cursor, index);
                                itemView.setVisibility(View.VISIBLE);
                                i++;
                            }
                        }

                        // Slots left over from a longer earlier cursor are hidden here.
                        for (; i < cacheLength; i++) {
                            ForecastItemView itemView = (ForecastItemView) group.getChildAt(i);

                            itemView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Listens to the first half of a tab flip; it holds the incoming tab page and that tab's
     * index.
     */
    public class FlipOutListener implements Animation.AnimationListener {
        public final View view;
        public final int tabIndex;

        public FlipOutListener(View view, int tabIndex) {
            this.view = view;
            this.tabIndex = tabIndex;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Hides the incoming page so that only the outgoing page is seen rotating away.
            view.setVisibility(View.GONE);
        }

        /**
         * Hides the outgoing page, shows the incoming one and starts the flip-in. FlipInListener
         * is built before setCurrentTabView runs, so it receives the outgoing page, whose images
         * it clears once the flip-in ends.
         */
        private void onFlipOutDone(FrameLayout tabs) {
            View currentView = getCurrentTabView(ForecastDetailsActivity.this);
            currentView.setVisibility(View.GONE);

            view.setVisibility(View.VISIBLE);
            view.requestFocus();

            // The flip-in continues the same spin: moving to a higher tab flipped out 0 to 90 and
            // comes back 270 to 360, while moving to a lower tab flipped out 360 to 270 and comes
            // back 90 to 0.
            if (tabIndex > getCurrentTab(ForecastDetailsActivity.this)) {
                startFlipIn(tabs, 270, 360, new FlipInListener(getCurrentTabView(ForecastDetailsActivity.this)));
            } else {
                startFlipIn(tabs, 90, 0, new FlipInListener(getCurrentTabView(ForecastDetailsActivity.this)));
            }
            setCurrentTabView(ForecastDetailsActivity.this, view);
            setCurrentTab(ForecastDetailsActivity.this, tabIndex);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AppLog.logDebug(FlipOutListener.class, "");

            TabHost tabHost = getTabHost(ForecastDetailsActivity.this);
            final FrameLayout tabs = tabHost.getTabContentView();

            // Posting defers the view swap and the new animation until after this animation
            // callback has returned.
            tabs.post(() -> onFlipOutDone(tabs));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * After the base clear, releases the images and bindings on both children of every tab's
     * ViewSwitcher and stops their animations. Every child of the tab content is cast to
     * ViewSwitcher, as createTabContent builds it.
     */
    @Override
    public void clearData() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.clearData();

        FrameLayout tabs = tabHost.getTabContentView();

        for (int i = 0, count = tabs.getChildCount(); i < count; i++) {
            ViewSwitcher switcher = (ViewSwitcher) tabs.getChildAt(i);
            View v = switcher.getCurrentView();
            clearImages(v);
            v = switcher.getNextView();
            clearImages(v);
            switcher.clearAnimation();
        }

        tabs.clearAnimation();
    }

    /**
     * Besides the base image clearing, unbinds the page: bindPageData with a null cursor closes
     * the holder's cursor and empties its adapter. The view's tag must be a TabViewHolder.
     */
    @Override
    public void clearImages(View view) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.clearImages(view);
        TabViewHolder holder = (TabViewHolder) view.getTag();
        bindPageData(holder, null, getPageIndex(), false);
    }

    public final String getDeleteMessage() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        return getString(R.string.forecast_locations_delete_location);
    }

    /**
     * Works out the location to show next before deleting the current one, deletes it by the
     * selected id and reloads with id 100. Example: 3 rows with the cursor on row 2 picks row 0,
     * and on row 0 picks row 1. With a single row, selectedUri stays unchanged.
     */
    private void deleteSelectedItem(DialogInterface dialog, int which) {

        Uri selectedUri = getSelectedUri();
        Cursor cursor = getPageCursor();

        // Pick the following location (wrapping around) to show once the current one is deleted
        if (cursor != null) {
            int count = cursor.getCount();

            if (count > 1) {
                int itemPosition = cursor.getPosition();
                int nextPosition;

                if (itemPosition + 1 < 0) {
                    nextPosition = count - 1;
                } else if (itemPosition + 1 >= count) {
                    nextPosition = 0;
                } else {
                    nextPosition = itemPosition + 1;
                }

                // Column 0 of the page cursor is read as the location id for the new URI.
                if (itemPosition != nextPosition && cursor.moveToPosition(nextPosition)) {
                    long locationId = cursor.getLong(0);
                    selectedUri = ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                            locationId);
                }

                // Puts the cursor back on the deleted row's position so that other readers of the
                // page cursor are not moved.
                cursor.moveToPosition(itemPosition);
            }
        }

        // Still the id of the location being deleted, because only the local selectedUri has
        // changed so far.
        long locationId = getSelectedId();

        if (locationId != -1) {
            setWeatherCursor(null);

            if (WidgetUtils.deleteAndRefresh(this, contentResolver, locationId)) {
                // The selection moves to the next location only if the delete reports success.
                setSelectedUri(selectedUri);
            }

            // getSelectedId is read again, so the reload uses the next location after a successful
            // delete and the same one otherwise.
            restartLoad(100, null, getSelectedId(),
                    getPageIndex(), 0);
        }
    }

    /**
     * Returns the cached mode; if the stored preference is 0 itself, preferences are read again on
     * each call.
     */
    public final int getSecondaryMode() {
        if (cachedViewMode == 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            cachedViewMode = WeatherPrefs.getSecondaryForecast(preferences);
        }

        return cachedViewMode;
    }

    /**
     * Updates the cache and the preference together so that getSecondaryMode and the stored value
     * stay the same.
     */
    public final void setSecondaryMode(SharedPreferences preferences, int viewMode) {
        cachedViewMode = viewMode;

        WeatherPrefs.setSecondaryForecast(preferences, viewMode);
    }

    /**
     * Load 200 always goes to the base request. On page index 1 with secondary mode 4 or 2, builds
     * a two-slot ForecastLoader: the page slot at the selected item, plus a strip slot at item 0
     * with page type 0. Every other case uses the base request.
     */
    @Override
    public QuerySource createLoadRequest(int id, long locationId, int pageIndex, int others) {
        QuerySource query;

        if (id == 200) {
            AppLog.logDebug(ForecastDetailsActivity.class, "");

            query = super.createLoadRequest(id, locationId, pageIndex, others);
        } else {
            final int secondaryMode = getSecondaryMode();

            // Current conditions also load the secondary forecast strip
            if (pageIndex == 1 &&
                    (secondaryMode == 4 || secondaryMode == 2)) {
                ArrayList<ForecastLoader.SlotSpec> specList = new ArrayList<>(2);

                specList.add(new ForecastLoader.SlotSpec(pageIndex, getSelectedItem(), getPageType(pageIndex),
                        ForecastLoader.queryForType(pageIndex)));
                specList.add(new ForecastLoader.SlotSpec(secondaryMode, 0, 0,
                        ForecastLoader.queryForType(secondaryMode)));

                // The key comes from getItemKey, which ORs in the secondary mode when bit 0 is
                // set, so changing the strip mode gives a different key.
                query = new ForecastLoader(locationId, getItemKey(pageIndex), others, specList);
            } else {
                query = super.createLoadRequest(id, locationId, pageIndex, others);
            }
        }

        return query;
    }

    /**
     * Parses the first record at the given index with the weather preferences and gives it the
     * sunrise and sunset labels. For CurrentConditions it also sets the subtitle from the
     * observation time and name. The view is bound even when parsing gives null.
     */
    @Override
    public void bindItemView(View view, Object cursor, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        ForecastEntry forecast = (ForecastEntry) ForecastRecord.parseFirst((Cursor) cursor, index,
                WeatherPrefs.getInstance(this));

        if (forecast != null) {
            forecast.setDisplayNames(sunriseText, sunsetText);
            if (forecast instanceof CurrentConditions) {
                CurrentConditions detailedForecast = (CurrentConditions) forecast;
                setUpdatedTime(subtitleView, detailedForecast.time, detailedForecast.observationName);
            }
        }

        ((CCForecastDetailsView) view).bindForecast(forecast, index);
    }

    /**
     * A page is empty when it has no holder, no cursor or a cursor with zero rows.
     */
    @Override
    public boolean isPageEmpty(PageHolder h, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        boolean isEmpty = true;

        TabViewHolder holder = (TabViewHolder) h;

        if (holder != null) {
            Cursor cursor = holder.cursor;

            if (cursor != null && cursor.getCount() != 0) {
                isEmpty = false;
            }
        }

        return isEmpty;
    }

    /**
     * When bit 0 of the base index is set, the secondary mode is ORed in; for a base of 1, mode 4
     * gives 5 and mode 2 gives 3.
     */
    @Override
    public int getCurrentPageIndex() {
        int type = super.getCurrentPageIndex();

        if ((type & 1) != 0) {
            type |= getSecondaryMode();
        }

        return type;
    }

    /**
     * Called by TabHost for each tab tag. Builds a ViewSwitcher with two identical pages for that
     * tab's view mode, so one page can be bound while the other shows. An unknown tag gives mode
     * -1, which takes the list branch with no adapter.
     */
    @Override
    public View createTabContent(String tag) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        LayoutInflater inflater = LayoutInflater.from(this);
        int viewMode = getViewModeForTab(tag);
        ViewSwitcher switcher = new ViewSwitcher(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        switcher.setLayoutParams(params);

        View tabView = createTabContentView(viewMode, inflater, switcher);
        switcher.addView(tabView, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabView = createTabContentView(viewMode, inflater, switcher);
        switcher.addView(tabView, 1, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return switcher;
    }

    /**
     * Takes ownership of the incoming cursor: it replaces the holder's cursor, closing the old one
     * if it is still open, and hands the new one to the adapter. With no holder, the cursor is
     * closed at once.
     */
    @Override
    public void bindPageData(PageHolder h, Cursor cursor, int index, boolean hasMore) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        TabViewHolder holder = (TabViewHolder) h;

        if (holder != null) {
            Cursor oldCursor;
            oldCursor = holder.cursor;
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }

            holder.cursor = cursor;

            CursorAdapter adapter = holder.adapter;

            if (adapter != null) {
                adapter.changeCursor(cursor);
            }
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false only when the page list is an IconGallery that is being touched. A page
     * without a list, as on current conditions, always returns true.
     */
    @Override
    public boolean shouldAnimatePage(View view, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        final boolean hasImages;
        TabViewHolder holder = (TabViewHolder) view.getTag();
        AdapterView<?> v = holder.listView;

        if (v instanceof IconGallery) {
            IconGallery g = (IconGallery) v;
            hasImages = !g.isTouching();
        } else {
            hasImages = true;
        }

        return hasImages;
    }

    /**
     * Moves the holder's cursor to the selected item and stores back the position the cursor ended
     * on. It returns the positioned cursor itself, or null when there is no holder or the move
     * fails.
     */
    @Override
    public Object getItemData(PageHolder h, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        Object selectedItem = null;

        TabViewHolder holder = (TabViewHolder) h;

        if (holder != null) {
            Cursor cursor = holder.cursor;

            if (moveCursorSafely(cursor, getSelectedItem())) {
                setSelectedItem(cursor.getPosition());
                selectedItem = cursor;
            }
        }

        return selectedItem;
    }

    /**
     * The list and the last-update area are shown alternately: the list is hidden while the last
     * update is visible, and shown again otherwise.
     */
    @Override
    public void setLastUpdateVisible(PageHolder holder, boolean visible) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.setLastUpdateVisible(holder, visible);

        TabViewHolder h = (TabViewHolder) holder;
        View listView = h.listView;

        if (listView != null) {
            if (visible) {
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only load 300, the tab-change load started by onTabChanged, leads to an animation. It is
     * skipped when the pending page or tab index is already current. Otherwise clipping and
     * animation caching are turned on for both pages and the flip-out starts.
     */
    @Override
    public void onQueryLoaded(int id, Object payload, ForecastCursors cursors) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onQueryLoaded(id, payload, cursors);

        if (id != 300) {
            return;
        }

        PendingTabChange loadRequest = (PendingTabChange) payload;
        View pendingView = loadRequest.view;

        if (pendingView == currentTabView || loadRequest.tabIndex == currentTab) {
            return;
        }

        TabHost tabs = tabHost;
        ViewSwitcher currentPage = (ViewSwitcher) tabs.getCurrentView();
        FrameLayout tabFlip = tabs.getTabContentView();
        currentPage.setClipChildren(true);

        PageHolder holder = (PageHolder) currentTabView.getTag();
        setPageClipToPadding(holder, true);
        holder = (PageHolder) pendingView.getTag();
        setPageClipToPadding(holder, true);

        ((ViewGroup) currentTabView).setAnimationCacheEnabled(true);
        ((ViewGroup) pendingView).setAnimationCacheEnabled(true);
        tabFlip.setAnimationCacheEnabled(true);

        // A higher tab index rotates 0 to 90 and a lower one 360 to 270; FlipOutListener picks the
        // matching flip-in.
        if (loadRequest.tabIndex > currentTab) {
            startFlipOut(tabFlip, 0, 90, new FlipOutListener(pendingView, loadRequest.tabIndex));
        } else {
            startFlipOut(tabFlip, 360, 270, new FlipOutListener(pendingView, loadRequest.tabIndex));
        }
    }

    public final void selectTabByTag(String tag) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        tabHost.setCurrentTabByTag(tag);
    }

    /**
     * Adds one tab for each tabTypes entry in array order, with the mime type as tag and this
     * activity as content factory, so tab positions line up with tabViewModes and tabTitles.
     */
    public final void addTabs() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        TabHost tabs = this.tabHost;
        TabWidget tabWidget = tabs.getTabWidget();

        final int length = tabTypes.length;
        final Resources res = getResources();
        res.getConfiguration();
        final int[] titles = tabTitles;

        for (int i = 0; i < length; i++) {
            TabSpec tabSpec = tabs.newTabSpec(tabTypes[i]);
            tabSpec.setContent(this);

            View tabView = WidgetUtils.createTabView(this, R.layout.tab_small_indicator, tabWidget, res.getString(titles[i]));
            tabSpec.setIndicator(tabView);
            tabs.addTab(tabSpec);
        }
    }

    @Override
    public ViewSwitcher getViewSwitcher() {
        // The cast holds because createTabContent returns a ViewSwitcher for every tab.
        return (ViewSwitcher) tabHost.getCurrentView();
    }

    @Override
    public String getMimeType() {
        return tabHost.getCurrentTabTag();
    }

    /**
     * A tab must be selected, because the current tab position indexes tabViewModes directly.
     */
    @Override
    public int getPageIndex() {
        return tabViewModes[tabHost.getCurrentTab()];
    }

    /**
     * Mode 1 builds the current-conditions page: a strip of 15 hidden items, an inner switcher
     * with two condition views, and a sized image switcher with two ImageViews. Other modes build
     * a list page with a DayAdapter for 2, a ForecastAdapter for 4 and no adapter otherwise. The
     * holder is set as the tag, which other methods cast to TabViewHolder.
     */
    public final View createTabContentView(int viewMode, LayoutInflater inflater, ViewGroup group) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        final TabViewHolder holder = new TabViewHolder();
        View view;
        ResourceCursorAdapter adapter = null;

        if (viewMode == 1) {
            view = inflater.inflate(R.layout.current_conditions_screen, group, false);

            final View scroller = view.findViewById(R.id.horizontal_scroll_view);
            ViewGroup secondaryGroup = view.findViewById(R.id.secondary_forecast);

            final DisplayMetrics dm = getResources().getDisplayMetrics();
            // Strip item width is a 0.25 share of the screen width, in dp.
            final int defaultItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    WidgetUtils.screenWidthShareDp(this, 0.25f), dm);

            if (secondaryGroup != null) {
                TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.TextAppearanceSmall_Low_Temperature);

                // Fixes the strip at 15 slots; clearPage never adds more, so rows past the
                // fifteenth are not shown.
                for (int i = 0; i < 15; i++) {
                    View child = inflater.inflate(R.layout.secondary_forecast_item, secondaryGroup, false);
                    final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();

                    childLayoutParams.width = defaultItemWidth;
                    child.setLayoutParams(childLayoutParams);

                    // Each slot stays hidden until clearPage binds a row to it.
                    child.setVisibility(View.GONE);
                    addViewWithDefaults(secondaryGroup, child);

                    // A click goes to onClick, which uses the slot's position among its siblings
                    // as the forecast index.
                    child.setOnClickListener(this);
                    ((ForecastItemView) child).setLowTemperatureSpan(span);
                }
            }

            if (scroller != null) {
                scroller.setVisibility(View.VISIBLE);
            }

            holder.secondaryGroup = secondaryGroup;

            ViewSwitcher pageSwitcher = view.findViewById(R.id.details_view_switcher);
            holder.pageSwitcher = pageSwitcher;

            View innerView = inflater.inflate(R.layout.current_conditions_view, pageSwitcher, false);
            pageSwitcher.addView(innerView, 0, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            innerView = inflater.inflate(R.layout.current_conditions_view, pageSwitcher, false);
            pageSwitcher.addView(innerView, 1, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            holder.subtitleView = view.findViewById(R.id.obtained_from);

            ImageSwitcher backgroundSwitcher = view.findViewById(R.id.icon);
            holder.backgroundSwitcher = backgroundSwitcher;

            // The cast requires the layout parent to give the icon margin parameters.
            ViewGroup.MarginLayoutParams iconParams = (MarginLayoutParams) backgroundSwitcher.getLayoutParams();

            int orientation = getResources().getConfiguration().orientation;

            // The icon takes a fixed share of the screen width, pulled right in portrait
            float widthFactor;
            float rightMarginFactor;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widthFactor = 1f / 3f;
                rightMarginFactor = 0f;
            } else {
                widthFactor = 1f / 2f;
                rightMarginFactor = 0.05f;
            }
            // Example in portrait: if the half-width share is 180 dp, the size is 176 dp, which is
            // 352 px at density 2. The right margin is then -(int)(352 * 0.05) = -17 px, which
            // pulls the icon past the right edge.
            int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    WidgetUtils.screenWidthShareDp(this, widthFactor) - 4, dm);

            iconParams.height = iconSize;
            iconParams.width = iconSize;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                iconParams.rightMargin = 0;
            } else {
                iconParams.rightMargin = -(int) (iconSize * rightMarginFactor);
            }
            backgroundSwitcher.setLayoutParams(iconParams);

            // Two ImageViews fill the ImageSwitcher so that one can be shown while the other is
            // loaded.
            innerView = new ImageView(this);
            ((ImageView) innerView).setScaleType(ScaleType.FIT_CENTER);
            innerView.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            backgroundSwitcher.addView(innerView, 0, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            innerView = new ImageView(this);
            ((ImageView) innerView).setScaleType(ScaleType.FIT_CENTER);

            innerView.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            backgroundSwitcher.addView(innerView, 1, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            holder.pageContainer = view.findViewById(R.id.icon_container);
        } else {
            view = inflater.inflate(R.layout.forecast_list_screen, group, false);
            if (viewMode == 2) {
                // Adapters start with no cursor; bindPageData supplies one later.
                DayAdapter adapter1 = new DayAdapter(this,
                        R.layout.expanded_forecast_list_item, null);
                adapter = adapter1;
                adapter1.setListener(this);
            } else if (viewMode == 4) {
                adapter = new ForecastAdapter(this,
                        R.layout.detailed_forecast_list_item, null);
            }

            ListView listView = view.findViewById(android.R.id.list);

            if (listView != null) {
                if (adapter != null) {
                    listView.setAdapter(adapter);
                }
                listView.setOnItemClickListener(this);

                // The list in this layout must implement ScrollInterceptor, or this cast fails; it
                // receives the gesture detector held by the activity.
                ScrollInterceptor interceptor = (ScrollInterceptor) listView;
                interceptor.setGestureDetector(gestureDetector);

                holder.listView = listView;
            }

            holder.adapter = adapter;
        }

        // These views are looked up in whichever layout was inflated and stay null when that
        // layout lacks them.
        holder.titleView = view.findViewById(R.id.title);
        holder.progressBar = view.findViewById(R.id.common_progress_bar);
        holder.lastUpdateView = view.findViewById(R.id.last_update_container);
        holder.updateIndicator = view.findViewById(android.R.id.empty);

        view.setTag(holder);
        return view;
    }

    @Override
    public int getPageType(int pageIndex) {
        // Page index 1 is page type 1; every other page index is type 0.
        return pageIndex != 1 ? 0 : 1;
    }

    /**
     * Linear search over tabTypes that returns the parallel tabViewModes entry, for example 4 for
     * the hourly type, or -1 when the tag is unknown.
     */
    public static int getViewModeForTab(String tabType) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        int viewMode = -1;
        int i = 0;
        for (String type : tabTypes) {
            if (type.equals(tabType)) {
                viewMode = tabViewModes[i];
                break;
            }
            i++;
        }

        return viewMode;
    }

    /**
     * Rotates about the view's centre with depth 310 for 400 ms, decelerating; fillAfter keeps the
     * final angle. A view that has not been laid out has zero size, so it rotates about its
     * corner.
     */
    public static void runFlipIn(View view, float start, float end, Animation.AnimationListener listener) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        final float centerX = view.getWidth() / 2.0f;
        final float centerY = view.getHeight() / 2.0f;

        FlipAnimation rotation = new FlipAnimation(start, end, centerX, centerY,
                310.0f, false);
        rotation.setDuration(400);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(listener);

        view.startAnimation(rotation);
    }

    /**
     * Maps a secondary mode to its cursor mime type through the parallel arrays, for example 4 to
     * the hourly type. Any unknown mode falls back to cursorTypes[0], the expanded type.
     */
    public static String getTabTypeForMode(int viewMode) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        int i = 0;
        String type = cursorTypes[i];

        for (int mode : viewModes) {
            if (mode == viewMode) {
                type = cursorTypes[i];
                break;
            }
            i++;
        }

        return type;
    }

    /**
     * Does nothing for a null view. Wrap-content LinearLayout parameters are added only when the
     * view has none, so strip items keep the width set in createTabContentView.
     */
    public static void addViewWithDefaults(ViewGroup parent, View view) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        if (view == null) {
            return;
        }

        if (view.getLayoutParams() == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        }

        parent.addView(view);
    }

    @Override
    public int getItemKey(int pageIndex) {
        // Applies the same bit-0 rule as getCurrentPageIndex, so load keys and page indexes carry
        // the secondary mode together.
        int key = super.getItemKey(pageIndex);

        if ((key & 1) != 0) {
            key |= getSecondaryMode();
        }

        return key;
    }

    /**
     * DayAdapter callback; it opens the single-forecast view for the tapped day with request code
     * 20 and the current tab's mime type.
     */
    @Override
    public void onTemperatureClick(View view, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        ViewForecastActivity.startViewForResult(this, 20,
                getSelectedUri(), getMimeType(), index);
    }

    /**
     * Records the tab shown after a load; this is where currentTab first leaves -1, so later tab
     * changes animate.
     */
    @Override
    public void onCursorLoaded(int id, Object payload, ForecastCursors cursors) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onCursorLoaded(id, payload, cursors);

        TabHost tabs = getTabHost(ForecastDetailsActivity.this);
        setCurrentTab(this, tabs.getCurrentTab());
        setCurrentTabView(this, tabs.getCurrentView());
    }

    /**
     * TabHost has already switched tabs when this runs. With currentTab still -1, nothing happens
     * beyond the switch itself. Otherwise the outgoing page stays shown, and a load with id 300
     * carries the new tab and page, so onQueryLoaded can flip once the data is ready. The ad is
     * refreshed on every animated change.
     */
    @Override
    public void onTabChanged(String tabId) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        if (currentTab != -1) {
            TabHost tabs = this.tabHost;

            // Keep only the outgoing page visible until the flip animation runs
            FrameLayout tabFlip = tabs.getTabContentView();
            View tabView = currentTabView;
            for (int i = 0, l = tabFlip.getChildCount(); i < l; i++) {
                View v = tabFlip.getChildAt(i);
                if (v != tabView) {
                    v.setVisibility(View.GONE);
                }
            }
            // Forces the outgoing page visible again, since TabHost has just shown the new tab's
            // content.
            tabView.setVisibility(View.VISIBLE);

            tabFlip.clearAnimation();

            PendingTabChange pendingTabChange = new PendingTabChange();
            pendingTabChange.tabIndex = tabs.getCurrentTab();
            pendingTabChange.view = tabs.getCurrentView();

            startLoad(300, pendingTabChange, getSelectedId(), getPageIndex(), 0);
            adHelper.refreshAd(adView, this);
        }
    }

    /**
     * DayAdapter callback; it opens the detailed forecast for the tapped day with request code 20.
     */
    @Override
    public void onDetailsClick(View view, int index) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        DetailedForecastActivity.startView(this, 20,
                getSelectedUri(), index);
    }

    @Override
    public void reloadCurrentPage() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.reloadCurrentPage();

        PageHolder holder = (PageHolder) getCurrentPageView().getTag();
        // Passing the secondary mode as the index satisfies clearPage's check, so on the
        // current-conditions page the null cursor hides the strip until new data binds it.
        clearPage(holder, null, getSecondaryMode(), false);
    }

    /**
     * Stores a default view mode for the current tab: tab 0 maps to 0 and tab 1 to 2, and any
     * other tab leaves the preference unchanged.
     */
    public final void saveCurrentTab() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        int tabIndex = tabHost.getCurrentTab();

        if (tabIndex >= 0 && tabIndex < tabPageTypes.length) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            int defaultViewMode = tabPageTypes[tabIndex];
            WeatherPreferenceActivity.setViewMode(pref, defaultViewMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.forecast_content);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // An intent without a type reopens the tab saved by onPause.
        String mimeType = getIntent().getType();
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = WeatherPreferenceActivity.getForecastContentType(pref);
        }

        final Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        final TabHost tabs = findViewById(android.R.id.tabhost);
        tabHost = tabs;
        // setup() must run before tabs are added to a TabHost found by id. The listener is set
        // before addTabs, but currentTab is still -1, so the first tab selection does not animate.
        tabs.setup();
        tabs.setOnTabChangedListener(this);

        addTabs();
        selectTabByTag(mimeType);

        adView = AdBannerHelper.createAdView(this, R.id.forecast_content_main_layout,
                getString(R.string.ad_unit_id_forecast_content));

        // Runs after the tab is selected, so the stored start intent carries the tab's mime type.
        WeatherPreferenceActivity.putStartActivityIntent(pref, createViewIntent(this,
                Intent.ACTION_VIEW, getSelectedUri(), getMimeType()));
        WeatherContract.enqueueReschedule(this);
    }

    /**
     * For request codes 10, 20, 21 and 22 with an OK result and a data URI, the page resets only
     * when the returned location or the stored content type differs from what is shown. The data
     * is cleared and reloaded, and the selection is reset to item 0 on that location.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 10:
            case 20:
            case 21:
            case 22: {
                if (data != null) {
                    Uri locationUri = data.getData();
                    if (locationUri != null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        String contentType = WeatherPreferenceActivity.getForecastContentType(preferences);

                        boolean sameType = TextUtils.equals(contentType, getMimeType());
                        if (!locationUri.equals(getSelectedUri()) || !sameType) {
                            clearData();
                            reloadCurrentPage();
                            setSelectedItem(0);
                            setSelectedUri(locationUri);

                            if (!sameType) {
                                // Resetting currentTab first makes the coming onTabChanged switch
                                // without a flip animation.
                                currentTab = -1;
                                selectTabByTag(contentType);
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Handles taps on strip items. Bound rows fill slots from 0 upward, so the slot's index is the
     * row index. Mode 2 opens the detailed forecast, and any other mode opens the single-forecast
     * view with that mode's mime type.
     */
    @Override
    public void onClick(View view) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        if (view.getId() == R.id.secondary_forecast_item) {
            int mode = getSecondaryMode();

            ViewGroup parent = (ViewGroup) view.getParent();

            int index = parent.indexOfChild(view);

            if (mode == 2) {
                DetailedForecastActivity.startView(this, 20,
                        getSelectedUri(), index);
            } else {
                ViewForecastActivity.startViewForResult(this, 20,
                        getSelectedUri(), getTabTypeForMode(mode), index);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forecast_details_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        // The start intent is saved before the ad view is destroyed and the base teardown runs.
        WeatherPreferenceActivity.saveStartActivityIntent(this, createViewIntent(this,
                Intent.ACTION_VIEW, getSelectedUri(), getMimeType()));

        BaseAdView adView = this.adView;
        if (adView != null) {
            adView.destroy();
            this.adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        // Page index 2, the ten-day list, opens the detailed forecast; the other lists open the
        // single-forecast view for the current mime type.
        if (getPageIndex() == 2) {
            DetailedForecastActivity.startView(this, 20,
                    getSelectedUri(), position);
        } else {
            ViewForecastActivity.startViewForResult(this, 20,
                    getSelectedUri(), getMimeType(), position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        final int itemId = item.getItemId();

        // Saves the tab's view mode, opens the locations list and closes this screen.
        if (itemId == R.id.menu_locations) {
            saveCurrentTab();
            ForecastLocationsActivity.showLocations(this);
            finish();
            return true;
        }

        if (itemId == R.id.menu_charts) {
            String contentType;
            // Page index 2 charts the expanded forecast and 64 charts the three-hour forecast; any
            // other index charts the hourly one.
            final int index = getPageIndex();

            if (index == 2) {
                contentType = "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast";
            } else if (index == 64) {
                contentType = "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr";
            } else {
                contentType = "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr";
            }

            ForecastChartsActivity.startChartsForResult(this, getSelectedUri(), contentType,
                    21);
            return true;
        }

        if (itemId == R.id.menu_current_conditions_view) {
            SubMenu subMenu = item.getSubMenu();
            // When the view submenu opens, the item checked is the one whose view mode equals the
            // current secondary mode.
            WidgetUtils.checkMenuItem(subMenu, viewModes, menuIds, getSecondaryMode());
        } else if (itemId == R.id.menu_view_hourly_forecast || itemId == R.id.menu_view_expanded_forecast) {
            int foundIndex = WidgetUtils.indexOf(menuIds, itemId);
            if (foundIndex != -1) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                int viewMode = viewModes[foundIndex];
                // Stores the chosen mode, asks for an update check for that mode and reloads the
                // page with id 100.
                setSecondaryMode(preferences, viewMode);

                int mode = getSecondaryMode();
                long id = getSelectedId();

                WeatherContract.enqueueCheckUpdate(this, id, mode);
                restartLoad(100, null, id, getPageIndex(), 0);
            }
        } else if (itemId == R.id.menu_delete) {
            if (getSelectedId() != -1) {
                // Back cannot dismiss the dialog; only OK calls deleteSelectedItem, and Cancel
                // just closes it.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.context_menu_delete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getDeleteMessage())
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                deleteSelectedItem(dialog, which)
                        ).create().show();
            }
        }

        // Every branch except locations and charts also passes the item to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        // Saves the current tab's mime type, which onCreate uses when an intent has no type.
        WeatherPreferenceActivity.setForecastContentType(PreferenceManager.getDefaultSharedPreferences(this),
                getMimeType());

        BaseAdView adView = this.adView;
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Notification items show only on the current-conditions page. The view submenu shows only
     * when that page also has a secondary strip.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        super.onPrepareOptionsMenu(menu);

        final boolean currentConditions = getPageIndex() == 1;
        menu.setGroupVisible(R.id.menu_notification_group, currentConditions);

        if (currentConditions) {
            int flags = 0;
            Cursor cursor = getWeatherCursor();

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                int position = cursor.getPosition();

                if (position >= 0) {
                    // Column 2 holds flags; bit 4 together with the notification preference
                    // decides which toggle shows. With no row, or a cursor before its first row,
                    // flags stay 0 and the enable item shows.
                    flags = cursor.getInt(2);
                }
            }

            MenuItem enableMenu = menu.findItem(R.id.menu_enable_notification);
            MenuItem disableMenu = menu.findItem(R.id.menu_disable_notification);

            if ((flags & 4) != 0 &&
                    ForecastPrefs.isNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
                if (disableMenu != null) {
                    disableMenu.setVisible(true);
                }
                if (enableMenu != null) {
                    enableMenu.setVisible(false);
                }
            } else {
                if (disableMenu != null) {
                    disableMenu.setVisible(false);
                }
                if (enableMenu != null) {
                    enableMenu.setVisible(true);
                }
            }
        }

        MenuItem viewMenu = menu.findItem(R.id.menu_current_conditions_view);
        if (viewMenu != null) {
            // The tag is cast to TabViewHolder, which createTabContentView sets on every page.
            TabViewHolder holder = (TabViewHolder) getCurrentPageView().getTag();
            viewMenu.setVisible(currentConditions && holder.secondaryGroup != null);
        }

        return true;
    }

    /**
     * Payload of load 300: the tab index and page that onTabChanged switched to, compared in
     * onQueryLoaded.
     */
    public static class PendingTabChange {
        public int tabIndex;
        public View view;
    }

    @Override
    public void onResume() {
        AppLog.logDebug(ForecastDetailsActivity.class, "");
        super.onResume();

        AdBannerHelper helper = adHelper;

        if (helper != null) {
            AdView adView = this.adView;
            if (adView != null) {
                // The ad is refreshed before it is resumed.
                helper.refreshAd(adView, this);

                adView.resume();
            }
        }
    }

    /**
     * Static accessors used by the flip listeners to read and write the activity's tab state.
     */
    public static TabHost getTabHost(ForecastDetailsActivity forecastDetailsActivity) {
        return forecastDetailsActivity.tabHost;
    }

    public static View getCurrentTabView(ForecastDetailsActivity forecastDetailsActivity) {
        return forecastDetailsActivity.currentTabView;
    }

    public static int getCurrentTab(ForecastDetailsActivity forecastDetailsActivity) {
        return forecastDetailsActivity.currentTab;
    }

    public static void setCurrentTabView(ForecastDetailsActivity forecastDetailsActivity, View view) {
        forecastDetailsActivity.currentTabView = view;
    }

    public static void setCurrentTab(ForecastDetailsActivity forecastDetailsActivity, int tabIndex) {
        forecastDetailsActivity.currentTab = tabIndex;
    }

    /**
     * Counterpart of runFlipIn: same centre, depth and 400 ms length, but it accelerates and
     * passes true as the last FlipAnimation argument.
     */
    public static void startFlipOut(View view, float fromDegrees, float toDegrees, Animation.AnimationListener listener) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        final float centerX = view.getWidth() / 2.0f;
        final float centerY = view.getHeight() / 2.0f;

        FlipAnimation rotation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY,
                310.0f, true);
        rotation.setDuration(400);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(listener);

        view.startAnimation(rotation);
    }

    public static void startFlipIn(View view, float fromDegrees, float toDegrees, Animation.AnimationListener listener) {
        runFlipIn(view, fromDegrees, toDegrees, listener);
    }

    public static void viewLocation(Context context, long locationId, String mimeType) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        // Builds the location URI by appending the id to the location table URI.
        context.startActivity(createViewIntent(context, Intent.ACTION_VIEW,
                ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
                mimeType));
    }

    /**
     * Explicit intent to this activity. Its type becomes the tab tag that onCreate selects, and
     * its data becomes the location to show.
     */
    public static Intent createViewIntent(Context context, String action, Uri uri, String tabType) {
        AppLog.logDebug(ForecastDetailsActivity.class, "");

        Intent intent = new Intent(context, ForecastDetailsActivity.class);
        intent.setAction(action);
        intent.setDataAndType(uri, tabType);

        return intent;
    }

    /**
     * cursor is owned by the holder and closed by bindPageData. listView and adapter are set only
     * on list pages, secondaryGroup only on the current-conditions page, and adapter is null for
     * any list mode other than 2 or 4.
     */
    public static class TabViewHolder extends PageHolder {
        public Cursor cursor;
        public AdapterView<?> listView;
        public ResourceCursorAdapter adapter;
        public ViewGroup secondaryGroup;
    }

    /**
     * Holds the outgoing tab's ViewSwitcher. When the flip-in ends, it releases both of that tab's
     * pages and asks for an update check on the page now shown.
     */
    public class FlipInListener implements Animation.AnimationListener {
        public final View view;

        public FlipInListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AppLog.logDebug(FlipInListener.class, "");

            ViewSwitcher tab = (ViewSwitcher) this.view;
            clearImages(tab.getCurrentView());
            clearImages(tab.getNextView());

            WeatherContract.enqueueCheckUpdate(ForecastDetailsActivity.this,
                    getSelectedId(), getCurrentPageIndex());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
