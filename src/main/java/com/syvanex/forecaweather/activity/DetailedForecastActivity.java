/*
 * Shows one location's forecast for a selected day, either as a list of hourly entries or, in
 * details mode, as a page with a large icon and a strip of up to eight hourly tabs. onCreate picks
 * the mode from the intent action and builds two page views into the top switcher. Each load
 * request fills two cursors: the day cursor (id 2) and the hourly cursor (id 64). The nested
 * loader queries hourly rows for a 24-hour window tied to the selected day. The selected day, the
 * current tab and the URI go back to the caller in the result intent, and flow in again through
 * onActivityResult.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ForecastCursors;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.widget.ForecastItemView;
import com.syvanex.forecaweather.widget.HourlyForecastDetailsView;
import com.syvanex.forecaweather.widget.ScrollInterceptor;
import com.syvanex.forecaweather.widget.ScrollingTabWidget;

import ads.AdBannerHelper;

import app.weather.WidgetUtils;

import weather.ui.ForecastAdapter;
import weather.ui.IconLoader;
import weather.ui.QuerySource;

import java.util.ArrayList;

/**
 * Cursor id 2 always means the day cursor. getPageIndex(), which is 64, means the hourly cursor.
 * Both ids pick branches in the load, bind, clear and lookup overrides below.
 */
public class DetailedForecastActivity extends BaseWeatherActivity implements AdapterView.OnItemClickListener,
        ScrollingTabWidget.OnTabSelectionListener {
    /**
     * The top-level switcher that holds the two page views built by initSwitcher; the base class
     * reaches it through getViewSwitcher.
     */
    public ViewSwitcher forecastSwitcher;
    /**
     * Index of the selected hourly entry. It is set by tab clicks and by selectTab, saved across
     * recreation, sent as the hourly slot position in load requests and returned to the caller.
     */
    public int currentTab;
    /**
     * Set to 1 in onCreate only when the intent action is the details action; otherwise it stays 0
     * and pages are built as lists.
     */
    public int detailsMode;

    /**
     * The day index travels as SELECTED_ITEM and the forecast index as CURRENT_TAB; onCreate and
     * onActivityResult read those same keys back.
     */
    public static Intent createIntent(Context context, String action, Uri uri, int dayIndex, int forecastIndex) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        Intent intent = new Intent(context, DetailedForecastActivity.class);
        intent.setAction(action);
        intent.setData(uri);
        intent.putExtra("com.syvanex.forecaweather.SELECTED_ITEM", dayIndex);
        intent.putExtra("com.syvanex.forecaweather.CURRENT_TAB", forecastIndex);
        return intent;
    }

    /**
     * Passes selectedPosition as both the day index and the tab index, with the plain VIEW action,
     * so the started screen opens in list mode.
     */
    public static void startView(Activity activity, int requestCode, Uri uri, int selectedPosition) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        activity.startActivityForResult(
                createIntent(activity, Intent.ACTION_VIEW, uri, selectedPosition, selectedPosition), requestCode);
    }

    /**
     * Opens a second instance in details mode; onItemClick uses request code 20, which is the only
     * code onActivityResult acts on.
     */
    public static void startDetailsView(Activity activity, int requestCode, Uri uri, int dayIndex,
                                        int forecastIndex) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        activity.startActivityForResult(createIntent(activity, "com.syvanex.forecaweather.ACTION_DETAILS_VIEW", uri,
                dayIndex, forecastIndex), requestCode);
    }

    /**
     * For the day or hourly cursor id, builds a two-slot loader: slot 0 is the day query sorted by
     * time at the selected item, and slot 1 is the hourly query at the current tab.
     * DetailedForecastLoader.loadCached reads the slots by index, so this order must be kept. Any
     * other cursor id falls back to the base request.
     */
    @Override
    public QuerySource createLoadRequest(int itemCount, long itemId, int cursorId, int position) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (cursorId == getPageIndex() || cursorId == 2) {
            ArrayList<ForecastLoader.SlotSpec> slots = new ArrayList<>(2);
            slots.add(new ForecastLoader.SlotSpec(2, getSelectedItem(),
                    getPageType(2),
                    new ForecastLoader.QuerySpec(WeatherContract.ExpandedForecast.EXPANDED_FORECAST_URI,
                            DetailedForecastLoader.getProjection(),
                            "time ASC")));
            slots.add(new ForecastLoader.SlotSpec(getPageIndex(), getCurrentTab(),
                    getPageType(getPageIndex()), ForecastLoader.queryForType(getPageIndex())));
            // getItemKey ignores its argument, so every request made here carries the same key.
            return new DetailedForecastLoader(itemId, getItemKey(cursorId), position, slots);
        } else {
            return super.createLoadRequest(itemCount, itemId, cursorId, position);
        }
    }

    /**
     * Returns 64 | 2 = 66 for every cursor id, one key for the combined day-and-hourly load.
     */
    @Override
    public int getItemKey(int cursorId) {
        return getPageIndex() | 2;
    }

    @Override
    public int getCurrentPageIndex() {
        return getPageIndex();
    }

    @Override
    public ViewSwitcher getViewSwitcher() {
        return forecastSwitcher;
    }

    /**
     * A page counts as empty when it has no holder, no hourly cursor or an hourly cursor with zero
     * rows; the day cursor is not consulted.
     */
    @Override
    public boolean isPageEmpty(PageHolder holder, int pageIndex) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null) {
            Cursor cursor = viewHolder.hourlyCursor;
            if (cursor != null && cursor.getCount() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps through days within the loaded day cursor and only falls back to the base page move
     * when the step leaves its range.
     */
    @Override
    public void moveToAdjacentPage(int delta) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        View view = getCurrentPageView();
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // getItemData also repositions the day cursor on the selected item and stores the position
        // it lands on, so start below is the current day.
        Cursor cursor = (Cursor) getItemData(viewHolder, 2);
        if (cursor != null) {
            final int count = cursor.getCount();
            final int start = cursor.getPosition();
            final int newPosition = start + delta;
            // Example: 5 days, at day 2, delta +1 gives position 3, which is in range, so the day
            // changes and an adjacent load starts. At day 4, delta +1 gives 5, which is out of
            // range.
            if (newPosition >= 0 && newPosition < count && start != newPosition && cursor.moveToPosition(newPosition)) {
                setSelectedItem(newPosition);
                loadAdjacentPage(delta > 0, getSelectedId(), 2);
                return;
            } else {
                // On leaving the range the selection wraps to the first day when moving forward,
                // or to Integer.MAX_VALUE when moving back, before the base class changes page.
                if (delta > 0) {
                    setSelectedItem(0);
                } else {
                    setSelectedItem(Integer.MAX_VALUE);
                }
            }
        }
        super.moveToAdjacentPage(delta);
    }

    /**
     * Only hourly rows are bound. The first record parsed from the cursor is handed to the item
     * view, which must be a HourlyForecastDetailsView.
     */
    @Override
    public void bindItemView(View view, Object itemData, int cursorId) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (cursorId == getPageIndex()) {
            WeatherContract.ForecastRecord record = WeatherContract.ForecastRecord.parseFirst((Cursor) itemData,
                    cursorId, WeatherPrefs.getInstance(this));
            ((HourlyForecastDetailsView) view).setWeather((WeatherContract.ForecastEntry) record, cursorId);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Takes ownership of a new hourly cursor and closes the one it replaces, unless it is already
     * closed. List pages hand the cursor to the adapter; details pages rebuild the tab strip from
     * it.
     */
    @Override
    public void bindPageData(PageHolder holder, Cursor cursor, int cursorId, boolean cached) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null) {
            Cursor oldCursor = viewHolder.hourlyCursor;
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
            viewHolder.hourlyCursor = cursor;
            if (viewHolder.adapter != null) {
                viewHolder.adapter.changeCursor(cursor);
            } else if (viewHolder.tabWidget != null) {
                populateTabs(viewHolder.tabWidget, cursor, cursorId);
            }
        } else {
            // With no holder to keep it, the cursor is closed here so it does not stay open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * viewMode 1 builds the details page with an inner switcher, a sized icon switcher and eight
     * hidden tabs. Any other mode builds a list page with a date line. Both kinds store their
     * views in a ViewHolder kept as the view's tag, which the other methods read back.
     */
    public final View createPageView(int viewMode, LayoutInflater inflater, ViewGroup parent) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        View view;
        ViewHolder viewHolder = new ViewHolder();
        // Only this branch sets pageSwitcher, backgroundSwitcher and tabWidget; only the other
        // branch sets adapter and dateView. Holder fields for the other mode stay null, and the
        // bind and format code checks for that.
        if (viewMode == 1) {
            view = inflater.inflate(R.layout.forecast_screen, parent, false);
            ViewSwitcher viewSwitcher = view.findViewById(R.id.details_view_switcher);
            // page data
            viewHolder.pageSwitcher = viewSwitcher;
            // Two children at index 0 and 1 let the inner switcher flip between views.
            viewSwitcher.addView(inflater.inflate(R.layout.forecast_view, viewSwitcher, false),
                    0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            viewSwitcher.addView(inflater.inflate(R.layout.forecast_view, viewSwitcher, false),
                    1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // big weather icon
            ImageSwitcher iconSwitcher = view.findViewById(R.id.icon);
            viewHolder.backgroundSwitcher = iconSwitcher;
            MarginLayoutParams layout = (MarginLayoutParams) iconSwitcher.getLayoutParams();
            // Landscape uses a third of the width and no shift. Portrait uses two thirds and
            // shifts the icon by 0.2857143 of its size.
            final int orientation = getResources().getConfiguration().orientation;
            float percentage;
            float shift;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                percentage = 0.33333333f;
                shift = 0;
            } else {
                percentage = 0.66666667f;
                shift = 0.2857143f;
            }
            // The icon side is a share of the screen width, less 4, in dip. If screenWidthShareDp
            // returned 240, size = 236 dip; at density 2 that is 472 px. Portrait then sets
            // rightMargin = -(int)(472 * 0.2857143) = -134, pushing the icon off the right edge.
            // Landscape sets rightMargin = (int)(472 * 0.3) = 141.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    WidgetUtils.screenWidthShareDp(this, percentage) - 4, getResources().getDisplayMetrics());
            layout.height = layout.width = size;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layout.rightMargin = (int) (size * 0.3f);
            } else {
                layout.rightMargin = -(int) (size * shift);
            }
            iconSwitcher.setLayoutParams(layout);
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            iconSwitcher.addView(icon, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            iconSwitcher.addView(icon, 1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            // tabs
            ScrollingTabWidget gallery = view.findViewById(R.id.gallery);
            // The tab strip is optional in the layout; without it tabWidget stays null and
            // populateTabs is never called for this page.
            if (gallery != null) {
                gallery.setTabSelectionListener(this);
                ViewGroup galleryParent = gallery.getTabParent();
                // Eight tabs are made up front, all hidden; populateTabs shows as many as there
                // are hourly rows, capped at this count.
                for (int i = 0; i < 8; ++i) {
                    View item = inflater.inflate(R.layout.forecast_item, galleryParent, false);
                    item.setVisibility(View.GONE);
                    gallery.addTab(item);
                }
                viewHolder.tabWidget = gallery;
            }
        } else {
            // The list starts with no cursor; bindPageData later supplies it through changeCursor.
            // Clicks on its rows go to onItemClick.
            view = inflater.inflate(R.layout.detailed_forecast_screen, parent, false);
            final ForecastAdapter adapter = new ForecastAdapter(this,
                    R.layout.detailed_forecast_list_item, null);
            ListView listView = view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                ((ScrollInterceptor) listView).setGestureDetector(gestureDetector);
            }
            viewHolder.adapter = adapter;

            viewHolder.dateView = view.findViewById(R.id.date);
        }

        // These lookups run for both modes, so each layout is expected to hold these ids, or the
        // holder field is left null.
        viewHolder.titleView = view.findViewById(R.id.title);
        viewHolder.lastUpdateView = view.findViewById(R.id.last_update_container);
        viewHolder.pageContainer = view.findViewById(R.id.icon_container);
        viewHolder.updateIndicator = view.findViewById(android.R.id.empty);
        view.setTag(viewHolder);

        return view;
    }

    /**
     * Records the tab, then moves the tab widget if it shows a different one. currentTab is then
     * read back from the widget, so it follows whatever tab the widget actually holds.
     */
    public void selectTab(int position) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        currentTab = position;
        View pageView = getCurrentPageView();
        if (pageView != null) {
            ViewHolder pageHolder = (ViewHolder) pageView.getTag();
            if (pageHolder != null) {
                if ((pageHolder.tabWidget != null) &&
                        (pageHolder.tabWidget.getCurrentTab() != position)) {
                    pageHolder.tabWidget.setCurrentTab(position);
                    currentTab = pageHolder.tabWidget.getCurrentTab();
                }
            }
        }
    }

    /**
     * Returns early for details pages, whose holder has no date view. The builder is cleared
     * before use, so one can be reused across calls.
     */
    public final void formatDate(Context context, TextView dateView, StringBuilder sb, long startTime, long dataTime) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (dateView == null) {
            return;
        }
        sb.setLength(0);
        WidgetUtils.appendDateTime(context, sb, startTime, dataTime, 187);
        dateView.setText(sb.toString());
    }

    /**
     * Only request 20, the details screen opened from a list row, is handled, and only on
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 20:
                if (data != null) {
                    Uri uri = data.getData();
                    // A different location URI invalidates the loaded data: it is cleared, the
                    // page reloaded and the new URI stored. The same URI keeps the data and only
                    // updates the day.
                    if ((uri != null) && !uri.equals(getSelectedUri())) {
                        clearData();
                        reloadCurrentPage();
                        setSelectedUri(uri);
                    }
                    // Runs whenever result data is present, even when the URI is unchanged; a
                    // missing extra gives -1.
                    setSelectedItem(data.getIntExtra("com.syvanex.forecaweather.SELECTED_ITEM", -1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The mode must be set before initSwitcher, because createPageView builds pages according to
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("com.syvanex.forecaweather.ACTION_DETAILS_VIEW".equals(intent.getAction())) {
            detailsMode = 1;
        }
        setContentView(R.layout.forecast_screen_content);
        Toolbar toolbar = this.findViewById(R.id.top_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ViewSwitcher viewSwitcher = findViewById(R.id.forecast_view_switcher);
        forecastSwitcher = viewSwitcher;
        initSwitcher(viewSwitcher, detailsMode);
        // A saved tab wins over the intent extra; both default to 0. In list mode no tab is
        // selected here.
        if (detailsMode == 1) {
            if (savedInstanceState == null) {
                selectTab(intent.getIntExtra("com.syvanex.forecaweather.CURRENT_TAB", 0));
            } else {
                selectTab(savedInstanceState.getInt("com.syvanex.forecaweather.CURRENT_TAB", 0));
            }
        }
        // The returned ad view is later paused, resumed and destroyed by the lifecycle methods
        // below.
        adView = AdBannerHelper.createAdView(this, R.id.forecast_screen_content_main_layout,
                getString(R.string.ad_unit_id_forecast_screen_content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_forecast_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * The clicked row's index becomes the tab to show in the details screen. The day and URI are
     * carried over unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        startDetailsView(this, 20, getSelectedUri(), getSelectedItem(), index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        switch (keyCode) {
            // Back is handled here so the caller always receives RESULT_OK with the current URI,
            // day and tab. The same payload is sent by the Up button in onOptionsItemSelected.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.setData(getSelectedUri());
                intent.putExtra("com.syvanex.forecaweather.SELECTED_ITEM", getSelectedItem());
                intent.putExtra("com.syvanex.forecaweather.CURRENT_TAB", getCurrentTab());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        switch (item.getItemId()) {
            case R.id.menu_settings:
                WeatherPreferenceActivity.start(this);
                return true;
            // Queues an update for the selected location's hourly data only when a network is
            // available; otherwise a toast is shown and nothing is queued.
            case R.id.menu_update:
                if (WidgetUtils.isNetworkAvailable(this)) {
                    WeatherContract.enqueueUpdate(this, getSelectedId(), getCurrentPageIndex());
                } else {
                    WidgetUtils.showToast(this, R.string.no_network_message, true);
                }
                return true;
            case android.R.id.home:
                // hand the current selection back to the caller
                Intent intent = new Intent();
                intent.setData(getSelectedUri());
                intent.putExtra("com.syvanex.forecaweather.SELECTED_ITEM", getSelectedItem());
                intent.putExtra("com.syvanex.forecaweather.CURRENT_TAB", getCurrentTab());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The banner is paused before the base class pauses.
     */
    @Override
    public void onPause() {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.onResume();
        // The banner is refreshed and resumed only when both the helper and the ad view
        // exist.
        if (adHelper != null && adView != null) {
            adHelper.refreshAd(adView, this);
            adView.resume();
        }
    }

    /**
     * Only the tab is saved here; onCreate reads it back only in details mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.onSaveInstanceState(outState);

        outState.putInt("com.syvanex.forecaweather.CURRENT_TAB", getCurrentTab());
    }

    /**
     * Both children are built in the same mode, at index 0 and 1, so switching pages never mixes
     * list and details layouts.
     */
    public final void initSwitcher(ViewSwitcher viewSwitcher, int viewMode) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        LayoutInflater inflater = LayoutInflater.from(this);
        View previous = createPageView(viewMode, inflater, viewSwitcher);
        if (previous != null) {
            viewSwitcher.addView(previous, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        View next = createPageView(viewMode, inflater, viewSwitcher);
        if (next != null) {
            viewSwitcher.addView(next, 1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Fires a refresh only when the tab actually changes, so tapping the selected tab again does
     * nothing.
     */
    @Override
    public void onTabSelected(int position, boolean animate) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        if (currentTab != position) {
            currentTab = position;
            requestForecastRefresh();
        }
    }

    /**
     * For the day cursor it takes ownership, closing any earlier one, then moves to the selected
     * day and writes that day's date line. Cursors with any other id, or without a holder, are
     * closed at once.
     */
    @Override
    public void clearPage(PageHolder holder, Cursor cursor, int cursorId, boolean cached) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null && cursorId == 2) {
            Cursor oldCursor = viewHolder.dayCursor;
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
            viewHolder.dayCursor = cursor;
            // The selection is rewritten with the position the cursor reached, so later reads use
            // a row that exists.
            if (moveCursorSafely(cursor, getSelectedItem())) {
                setSelectedItem(cursor.getPosition());
                // Columns 0 and 1 are time and time_offset, following the loader's day projection.
                long dataTime = cursor.getLong(0);
                long startTime = cursor.getLong(1);
                formatDate(this, viewHolder.dateView, new StringBuilder(), dataTime, startTime);
            }
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Shows the strip only when there are hourly rows, then fills tabs in order and hides the
     * rest. The selected tab is reapplied afterwards.
     */
    public final void populateTabs(ScrollingTabWidget gallery, Cursor cursor, int cursorId) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        final int childCount = gallery.getTabCount();
        int itemCount = (cursor != null) ? cursor.getCount() : 0;
        if (itemCount == 0) {
            gallery.setVisibility(View.GONE);
        } else {
            gallery.setVisibility(View.VISIBLE);
            // Example: 12 hourly rows and 8 tabs show 8 tabs; 5 rows show tabs 0 to 4 and hide 5
            // to 7.
            itemCount = Math.min(itemCount, childCount);
            int j = 0;
            // j counts filled tabs and advances only when a row was reached, so visible tabs stay
            // contiguous from index 0.
            for (int i = 0; i < itemCount; ++i) {
                ForecastItemView itemView = (ForecastItemView) gallery.getTabAt(j);
                if (cursor.moveToPosition(i)) {
                    itemView.bindForecastItem(cursor, cursorId);
                    itemView.setVisibility(View.VISIBLE);
                    ++j;
                }
            }
            for (; j < childCount; ++j) {
                ((ForecastItemView) gallery.getTabAt(j)).setVisibility(View.GONE);
            }
            // The strip is told about the tab after it is rebuilt, so the selection survives a
            // reload.
            gallery.selectTab(currentTab);
        }
    }

    /**
     * Passing null through both bind paths closes the page's hourly and day cursors. List pages
     * also empty the adapter, and details pages hide the tab strip.
     */
    @Override
    public void clearImages(View currentView) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        super.clearImages(currentView);
        ViewHolder holder = (ViewHolder) currentView.getTag();
        bindPageData(holder, null, getPageIndex(), false);
        clearPage(holder, null, 2, false);
    }

    /**
     * The MIME type for this screen's hourly data.
     */
    @Override
    public String getMimeType() {
        return "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr";
    }

    /**
     * Used both as this screen's page index and as the cursor id of the hourly data.
     */
    @Override
    public int getPageIndex() {
        return 64;
    }

    /**
     * Returns the day or hourly cursor moved to the current selection, or null when there is no
     * holder, the id is unknown or the move fails. The selection state is rewritten to the
     * position the cursor reached.
     */
    @Override
    public Object getItemData(PageHolder holder, int cursorId) {
        AppLog.logDebug(DetailedForecastActivity.class, "");
        ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null) {
            if (cursorId == 2) {
                Cursor cursor = viewHolder.dayCursor;
                if (BaseWeatherActivity.moveCursorSafely(cursor, getSelectedItem())) {
                    setSelectedItem(cursor.getPosition());
                    return cursor;
                }
            } else if (cursorId == getPageIndex()) {
                Cursor cursor = viewHolder.hourlyCursor;
                if (BaseWeatherActivity.moveCursorSafely(cursor, getCurrentTab())) {
                    // Going through selectTab keeps the tab widget in step with the hourly
                    // cursor's position.
                    selectTab(cursor.getPosition());
                    return cursor;
                }
            }
        }
        return null;
    }

    /**
     * Type 1 is requested only for the hourly cursor in details mode; the day cursor and list mode
     * always get 0.
     */
    @Override
    public int getPageType(int cursorId) {
        return (detailsMode == 1)
                && (getPageIndex() == cursorId) ? 1
                : 0;
    }

    /**
     * The page-specific holder stored as each page view's tag; each field is filled by
     * createPageView or by the bind methods.
     */
    public static class ViewHolder extends PageHolder {
        /**
         * Owned by the holder: closed by bindPageData when replaced or when clearImages passes
         * null.
         */
        public Cursor hourlyCursor;
        /**
         * Owned by the holder: closed by clearPage when replaced.
         */
        public Cursor dayCursor;
        /**
         * Set only on list pages; non-null here routes hourly data to the list instead of the
         * tabs.
         */
        public ForecastAdapter adapter;
        public ScrollingTabWidget tabWidget;
        public TextView dateView;
    }

    /**
     * Loads the day cursor through the base slot logic, then queries the hourly rows for a window
     * derived from the selected day's time.
     */
    public static class DetailedForecastLoader extends ForecastLoader {
        /**
         * The day query reads only these two columns, so day cursors have time at column 0 and
         * time_offset at column 1.
         */
        public static final String[] projection = new String[]{
                "time", "time_offset",
        };
        /**
         * Bound by queryHourly's three arguments in order: type id, window start and window end.
         */
        public static final String selection;

        static {
            // Each bound is offset by the row's time_offset column. A row matches when time +
            // time_offset lies in [start, end), so the window is compared against offset-adjusted
            // times.
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("forecast_type_id").append("=?");
            sb.append(" AND ").append("time").append(">=?");
            sb.append(" - ").append("time_offset");
            sb.append(" AND ").append("time").append("<?");
            sb.append(" - ").append("time_offset");
            selection = sb.toString();
        }

        public DetailedForecastLoader(long itemId, int itemCount, int currentItem,
                                      ArrayList<SlotSpec> slots) {
            super(itemId, itemCount, currentItem, slots);
        }

        public static String[] getProjection() {
            return projection;
        }

        /**
         * Returns null without querying when there is no URI or the type id is -1. The window is
         * 24 × 60 × 60 × 1000 = 86,400,000 ms long.
         */
        public static Cursor queryHourly(ContentResolver resolver, Uri uri, String[] projection,
                                         long typeId, long startTime, String sortOrder) {
            AppLog.logDebug(DetailedForecastLoader.class, "");
            Cursor cursor = null;
            if ((uri != null) && (typeId != -1)) {
                // Example: startTime 1,000,000 gives arguments typeId, "1000000" and "87400000".
                String[] args = new String[]{
                        String.valueOf(typeId),
                        String.valueOf(startTime),
                        String.valueOf(startTime + 24 * 60 * 60 * 1000L),
                };
                cursor = resolver.query(uri, projection, selection, args, sortOrder);
                cursor.getCount();
            }
            return cursor;
        }

        /**
         * Builds a result whose slot 0 is the day cursor and slot 1 the hourly cursor. The slot
         * order is the one createLoadRequest uses.
         */
        @Override
        public ForecastCursors loadCached(Context context, ContentResolver resolver,
                                          int type) {
            AppLog.logDebug(DetailedForecastLoader.class, "");
            ForecastCursors result = new ForecastCursors();
            result.slots = new ArrayList<>();
            // The location and its forecast types are read only for a positive location id;
            // otherwise result.types stays unset when passed on.
            if (locationId > 0) {
                result.location = queryLocation(resolver, locationId);
                result.types = queryLocationTypes(resolver, locationId, flags);
            }
            SlotSpec slotSpec = slots.get(0);
            ForecastCursors.ForecastSlot slot = loadSlot(context, resolver, slotSpec, result.types);
            result.slots.add(slot);

            Cursor dailyCursor = slot.cursor;
            int dailyPosition = slot.position;
            // The hourly slot is filled by hand, not through loadSlot, because its query depends
            // on the day row just loaded. It starts with the spec's type, flags and position.
            slotSpec = slots.get(1);
            slot = new ForecastCursors.ForecastSlot();
            slot.type = slotSpec.type;
            slot.flags = slotSpec.flags;
            slot.position = slotSpec.position;
            Cursor hourlyCursor = null;
            // Hourly rows are queried only when the day cursor reaches the selected day. Otherwise
            // the slot keeps a null cursor.
            if (BaseWeatherActivity.moveCursorSafely(dailyCursor, dailyPosition)) {
                // Example: a day time D gives a window from D + 25,200,000 to D + 111,600,000 ms.
                long typeId = findIdByType(result.types, slotSpec.type);
                QuerySpec query = slotSpec.query;
                // the hourly range starts seven hours after the selected day's time
                hourlyCursor = queryHourly(resolver, query.uri, query.projection,
                        typeId, dailyCursor.getLong(0) + 25200000L, slotSpec.query.sortOrder);
            }
            // When flag bit 1 is set and the hourly cursor reaches the requested row, that row's
            // icon is loaded from column 4. The slot position is then updated to the row actually
            // reached.
            if (((slotSpec.flags & 1) != 0) &&
                    BaseWeatherActivity.moveCursorSafely(hourlyCursor, slotSpec.position)) {
                slot.icon = IconLoader.loadIconFromCursor(context, hourlyCursor, 4);
                slot.position = hourlyCursor.getPosition();
            }
            slot.cursor = hourlyCursor;
            result.slots.add(slot);
            return result;
        }
    }
}
