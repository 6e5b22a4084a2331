/*
 * A forecast screen that decides which forecast kind to show and which item to select, then builds
 * two identical page views into an outer ViewSwitcher. The forecast kind comes from the launching
 * intent's MIME type, or from preferences when the intent has none, and setContentType maps it to
 * a numeric page index. Each page is made by createForecastView and tagged with a
 * ForecastViewHolder. bindTabs later fills the pre-inflated item views of a page from a cursor.
 * Tab changes from the widget (onTabSelected) or from code (setCurrentTab) go through
 * notifyTabChanged to setSelectedItem. Back and Up finish with RESULT_OK and the selected URI.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.widget.ForecastItemView;
import com.syvanex.forecaweather.widget.LastUpdateView;
import com.syvanex.forecaweather.widget.ScrollingTabWidget;

import ads.AdBannerHelper;
import app.weather.WidgetUtils;

/**
 * Receives item selections from each page's ScrollingTabWidget through onTabSelected.
 */
public abstract class AbstractForecastActivity extends BaseWeatherActivity implements ScrollingTabWidget.OnTabSelectionListener {

    /**
     * Outer switcher holding the two pages added by initViews; getViewSwitcher exposes it to the
     * base class.
     */
    public ViewSwitcher forecastViewSwitcher;

    /**
     * Index of the selected forecast item. It is saved and restored under the CURRENT_TAB key, and
     * bindTabs reapplies it after every rebind.
     */
    public int currentTab;

    @Override
    public ViewSwitcher getViewSwitcher() {
        return forecastViewSwitcher;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * The root is inflated with attachToRoot false, so the caller must add it. The holder is set
     * as the root's tag so later code can reach the children without searching the tree again.
     */
    public View createForecastView(int selectedPage, LayoutInflater layoutinflater, ViewGroup viewgroup) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        ForecastViewHolder pageHolder = new ForecastViewHolder();
        View theView = layoutinflater.inflate(R.layout.forecast_screen, viewgroup, false);
        ViewSwitcher viewSwitcher = (ViewSwitcher) theView.findViewById(R.id.details_view_switcher);
        pageHolder.pageSwitcher = viewSwitcher;
        // The inner switcher gets two full-size children at indexes 0 and 1; -1 is MATCH_PARENT.
        viewSwitcher.addView(layoutinflater.inflate(R.layout.forecast_view, viewSwitcher, false),
                0, new FrameLayout.LayoutParams(-1, -1));
        viewSwitcher.addView(layoutinflater.inflate(R.layout.forecast_view, viewSwitcher, false),
                1, new FrameLayout.LayoutParams(-1, -1));
        ImageSwitcher imageswitcher = (ImageSwitcher) theView.findViewById(R.id.icon);
        pageHolder.backgroundSwitcher = imageswitcher;
        ViewGroup.MarginLayoutParams marginlayoutparams = (ViewGroup.MarginLayoutParams) imageswitcher.getLayoutParams();
        Configuration config = getResources().getConfiguration();
        // In portrait the icon takes a 2/3 screen-width share and a negative right margin of 2/7
        // of its width, so it overlaps its neighbour. For example, a share of 240 dp gives 236 dp,
        // which is 472 px at density 2, and a margin of -(int)(472*2/7) = -134 px. In landscape
        // the share is 1/3 and the margin is a positive 0.3 of the width.
        float overlapFactor = 2f / 7f;
        float maxWidthFactor = 2f / 3f;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidthFactor = 1f / 3f;
            overlapFactor = 0f;
        }
        // A share of the screen width in dp, minus 4; width and height get the same value, which
        // keeps the icon square.
        float screenWidth = WidgetUtils.screenWidthShareDp(this, maxWidthFactor) - 4;
        marginlayoutparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                screenWidth, getResources().getDisplayMetrics());
        marginlayoutparams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                screenWidth, getResources().getDisplayMetrics());
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginlayoutparams.rightMargin = (int) (marginlayoutparams.width * .3f);
        } else {
            marginlayoutparams.rightMargin = -(int) (marginlayoutparams.width * overlapFactor);
        }
        imageswitcher.setLayoutParams(marginlayoutparams);
        // The ImageSwitcher needs two children to alternate between; FIT_CENTER scales the icon
        // inside the square box.
        ImageView imageview = new ImageView(this);
        imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        imageswitcher.addView(imageview, 0, new FrameLayout.LayoutParams(-1, -1));
        imageview = new ImageView(this);
        imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        imageswitcher.addView(imageview, 1, new FrameLayout.LayoutParams(-1, -1));

        ScrollingTabWidget scrollingTabWidget = (ScrollingTabWidget) theView.findViewById(R.id.gallery);
        // The layout may lack the gallery. tabWidget then stays null, and setCurrentTab checks for
        // that.
        if (scrollingTabWidget != null) {
            // The expanded forecast shows fewer items than the detailed one.
            int itemsCount = (selectedPage == 2) ? 15 : 49;
            scrollingTabWidget.setTabSelectionListener(this);
            final ViewGroup tabParent = scrollingTabWidget.getTabParent();
            for (int i = 0; i < itemsCount; ++i) {
                final View tabView = layoutinflater.inflate(R.layout.forecast_item, tabParent, false);
                tabView.setVisibility(View.GONE);
                scrollingTabWidget.addTab(tabView);
            }
            pageHolder.tabWidget = scrollingTabWidget;
        }

        pageHolder.titleView = (TextView) theView.findViewById(R.id.title);
        pageHolder.lastUpdateView = (LastUpdateView) theView.findViewById(R.id.last_update_container);
        pageHolder.pageContainer = (ViewGroup) theView.findViewById(R.id.icon_container);
        pageHolder.updateIndicator = theView.findViewById(android.R.id.empty);
        theView.setTag(pageHolder);
        return theView;
    }

    /**
     * Page index 2 (expanded) gets the 10-day title; any other index (4, 64, 128) gets the
     * detailed title.
     */
    public final void updateTitle(int selectedPage) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        switch (selectedPage) {
            case 2:
                setTitle(R.string.activity_10_day_forecast);
                break;

            default:
                setTitle(R.string.activity_detailed_forecast);
                break;
        }
    }

    /**
     * currentTab is stored first, so it holds even when there is no page or holder yet. When the
     * widget differs, the index is read back from the widget, so currentTab matches what the
     * widget actually selected. Unlike onTabSelected, this path requests no refresh.
     */
    public void setCurrentTab(int targetTab) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        currentTab = targetTab;
        View pageView = getCurrentPageView();
        if (pageView != null) {
            ForecastViewHolder holder = (ForecastViewHolder) pageView.getTag();
            if (holder != null) {
                ScrollingTabWidget tabsWidget = holder.tabWidget;
                if (tabsWidget != null && tabsWidget.getCurrentTab() != targetTab) {
                    holder.tabWidget.setCurrentTab(targetTab);
                    currentTab = holder.tabWidget.getCurrentTab();
                    notifyTabChanged(currentTab);
                }
            }
        }
    }

    /**
     * The window feature is requested before super.onCreate and setContentView, because Android
     * rejects window features once content has been set. It applies unless the screen is marked
     * not long.
     */
    @Override
    public void onCreate(Bundle savedinstancestate) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
                != Configuration.SCREENLAYOUT_LONG_NO) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        super.onCreate(savedinstancestate);
        Intent intent = getIntent();
        int initialTab;
        // Saved state takes precedence over the intent extra, so a recreated activity keeps the
        // user's item; both default to 0.
        if (savedinstancestate == null) {
            initialTab = intent.getIntExtra("com.syvanex.forecaweather.CURRENT_TAB", 0);
        } else {
            initialTab = savedinstancestate.getInt("com.syvanex.forecaweather.CURRENT_TAB", 0);
        }
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String mimetype = intent.getType();
        // An empty intent type falls back to the forecast kind stored in preferences.
        if (TextUtils.isEmpty(mimetype)) {
            mimetype = WeatherPreferenceActivity.getForecastContentType(sharedpreferences);
        }

        setContentView(R.layout.forecast_screen_content);
        setSupportActionBar((Toolbar) findViewById(R.id.top_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The order matters. initViews sets contentType, which updateTitle reads through
        // getPageIndex, and the pages must exist before setCurrentTab looks up the current page.
        forecastViewSwitcher = (ViewSwitcher) findViewById(R.id.forecast_view_switcher);
        initViews(forecastViewSwitcher, mimetype);
        updateTitle(getPageIndex());
        setCurrentTab(initialTab);

        adView = AdBannerHelper.createAdView(this, R.id.forecast_screen_content_main_layout,
                getString(R.string.ad_unit_id_forecast_screen_content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        super.onCreateOptionsMenu(menu);
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.view_forecast_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        // Nulling adView after destroy makes the null checks in onPause and onResume skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        boolean bool;
        switch (keyCode) {
            default:
                bool = super.onKeyDown(keyCode, keyEvent);
                break;

            case KeyEvent.KEYCODE_BACK:
                setResult(Activity.RESULT_OK, new Intent().setData(getSelectedUri()));
                finish();
                bool = true;
                break;
        }
        return bool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        boolean bool;
        switch (menuitem.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK, new Intent().setData(getSelectedUri()));
                finish();
                bool = true;
                break;

            case R.id.menu_settings:
                WeatherPreferenceActivity.start(this);
                bool = true;
                break;

            case R.id.menu_update:
                if (WidgetUtils.isNetworkAvailable(this)) {
                    WeatherContract.enqueueUpdate(this, getSelectedId(), getCurrentPageIndex());
                } else {
                    WidgetUtils.showToast(this, R.string.no_network_message, true);
                }
                bool = true;
                break;

            default:
                bool = super.onOptionsItemSelected(menuitem);
                break;
        }
        return bool;
    }

    @Override
    public void onPause() {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        super.onResume();
        // The ad is refreshed and resumed only when both the helper and the view exist.
        if (adHelper != null && adView != null) {
            adHelper.refreshAd(adView, this);
            adView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        super.onSaveInstanceState(bundle);
        // Same key that onCreate reads, so the tab survives recreation.
        bundle.putInt("com.syvanex.forecaweather.CURRENT_TAB", getCurrentTab());
    }

    /**
     * Single point where tab changes reach setSelectedItem, for both setCurrentTab and
     * onTabSelected.
     */
    public void notifyTabChanged(int i) {
        setSelectedItem(i);
    }

    @Override
    public void onTabSelected(int newTabId, boolean switch2Sibling) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        if (currentTab != newTabId) {
            currentTab = newTabId;
            notifyTabChanged(newTabId);
            requestForecastRefresh();
        }
    }

    /**
     * setContentType runs first, so this.contentType is the page index passed to
     * createForecastView. The outer switcher then gets two identically built pages at indexes 0
     * and 1.
     */
    public final void initViews(ViewSwitcher forecastViewSwitcher, String contentType) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        setContentType(contentType);
        final int contentType1 = this.contentType;
        LayoutInflater layoutinflater = LayoutInflater.from(this);
        View theView = createForecastView(contentType1, layoutinflater, forecastViewSwitcher);
        if (theView != null) {
            forecastViewSwitcher.addView(theView, 0, new FrameLayout.LayoutParams(-1, -1));
        }
        theView = createForecastView(contentType1, layoutinflater, forecastViewSwitcher);
        if (theView != null) {
            forecastViewSwitcher.addView(theView, 1, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * A null or empty cursor hides the whole widget. Otherwise up to min(rows, tabs) rows are
     * bound. tabIndex advances only when moveToPosition succeeds, so a failed row leaves no hidden
     * gap. Example: 10 rows with 15 tabs shows tabs 0–9 and hides 10–14; 20 rows with 15 tabs
     * fills all 15.
     */
    public void bindTabs(ScrollingTabWidget scrollingTabWidget, Cursor cursor, int pageIndex) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        int tabCount = scrollingTabWidget.getTabCount();
        int vCount = (cursor != null) ? cursor.getCount() : 0;
        if (vCount == 0) {
            scrollingTabWidget.setVisibility(View.GONE);
        } else {
            scrollingTabWidget.setVisibility(View.VISIBLE);
            vCount = Math.min(vCount, tabCount);
            int tabIndex = 0;
            for (int i = 0; i < vCount; ++i) {
                final ForecastItemView tabView = (ForecastItemView) scrollingTabWidget.getTabAt(tabIndex);
                if (cursor.moveToPosition(i)) {
                    tabView.bindForecastItem(cursor, pageIndex);
                    tabView.setVisibility(View.VISIBLE);
                    ++tabIndex;
                }
            }
            for (int i = tabIndex; i < tabCount; ++i) {
                final ForecastItemView tabView = (ForecastItemView) scrollingTabWidget.getTabAt(i);
                tabView.setVisibility(View.GONE);
            }

            // Binding can change which tabs are visible, so the stored selection is reapplied
            // afterward.
            scrollingTabWidget.selectTab(currentTab);
        }
    }

    @Override
    public void clearImages(View currentView) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        super.clearImages(currentView);
        bindPageData((ForecastViewHolder) currentView.getTag(), null, getPageIndex(), false);
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getPageIndex() {
        return contentType;
    }

    /**
     * Page holder plus this screen's item strip, which is null when the layout lacks it, and the
     * cursor for the page.
     */
    public static class ForecastViewHolder extends PageHolder {
        public ScrollingTabWidget tabWidget;

        public Cursor cursor;
    }

    /**
     * Maps the MIME type to a page index: expanded becomes 2, 1-hour detailed becomes 4, 3-hour
     * detailed becomes 64. Anything else, null included since equals is called on the literal,
     * becomes 128 with mimeType normalised to the generic detailed type.
     */
    public final void setContentType(String rawMimeType) {
        AppLog.logDebug(AbstractForecastActivity.class, "");
        if ("vnd.syvanex.cursor.dir/forecaweather.expanded-forecast".equals(rawMimeType)) {
            contentType = 2;
            mimeType = rawMimeType;
        } else if ("vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr".equals(rawMimeType)) {
            contentType = 4;
            mimeType = rawMimeType;
        } else if ("vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr".equals(rawMimeType)) {
            contentType = 64;
            mimeType = rawMimeType;
        } else {
            contentType = 128;
            mimeType = "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast";
        }
    }

    /**
     * Normalised MIME type set by setContentType and returned by getMimeType.
     */
    public String mimeType;

    /**
     * Page index (2, 4, 64 or 128) set by setContentType and returned by getPageIndex.
     */
    public int contentType;

}
