/*
 * Shows a location's forecast as charts in three tabs, each tab holding a ViewSwitcher with two
 * copies of a chart page so content can be swapped with an animation. A tab change first loads
 * data with token 300; onQueryLoaded then flips the old tab out, TabSwitchAnimationListener swaps
 * the visible tab and flips the new one in, and RotateEndListener finally clears the old tab's
 * pages and queues an update check. currentTabIndex and currentTabView record the tab actually on
 * screen, which lags behind the TabHost's own selection during a switch. Chart display types cycle
 * through showPreviousChart and showNextChart, which store the type in preferences before
 * rebinding. Leaving by back or up saves the current tab and returns the selected location URI as
 * the result.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ForecastCursors;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.widget.ChartDetailsView;
import com.syvanex.forecaweather.widget.ChartTrackView;
import com.syvanex.forecaweather.widget.ChartView;
import com.syvanex.forecaweather.widget.ChartWidget;
import com.syvanex.forecaweather.widget.LastUpdateView;

import app.weather.FlipAnimation;
import app.weather.WidgetUtils;

import weather.chart.ChartChangeDelegate;
import weather.chart.ChartDataAdapter;

import weather.ui.IconResult;
import weather.ui.QuerySource;

import ads.AdBannerHelper;

import java.util.ArrayList;

public class ForecastChartsActivity extends BaseWeatherActivity implements TabHost.OnTabChangeListener,
		TabHost.TabContentFactory, ChartChangeDelegate {
	/**
	 * Tab tags, also accepted as the intent type in onCreate; index i here lines up with index i
	 * of TAB_TITLES, TAB_SMALL_TITLES and CHART_TYPES.
	 */
	public static final String[] TAB_CURSOR_TYPES = {
			"vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr",
			"vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr",
			"vnd.syvanex.cursor.dir/forecaweather.expanded-forecast"
	};

	public static final int[] TAB_TITLES = {
			R.string.tab_hourly_forecast_12hr,
			R.string.tab_2day_forecast,
			R.string.tab_7day_forecast
	};

	public static final int[] TAB_SMALL_TITLES = {
			R.string.tab_small_hourly_forecast_12hr,
			R.string.tab_small_2day_forecast,
			R.string.tab_small_7day_forecast
	};

	/**
	 * Page chart type for each tab, read by getPageIndex from the current tab index and passed
	 * around as chartType; the 4 and 64 entries get special handling in getPageType and
	 * createLoadRequest.
	 */
	public static final int[] CHART_TYPES = {
			4,
			64,
			2
	};

	/**
	 * Cycle order of display types used by stepChartType; CHART_TYPE_ORDER_SUBSET is the shorter
	 * order used when chartTypesFor picks it.
	 */
	public static final int[] CHART_TYPE_ORDER_ALL = {
			0,
			2,
			3,
			4,
			5,
			1
	};

	public static final int[] CHART_TYPE_ORDER_SUBSET = {
			0,
			2,
			3,
			4
	};

	/**
	 * Tests bit 2 of the page chart type: for CHART_TYPES, 4 & 2 and 64 & 2 are 0, so the first
	 * two tabs get the six-entry order, while 2 & 2 is non-zero, so the third tab gets the
	 * four-entry subset.
	 */
	public static int[] chartTypesFor(int currentChartType) {
		boolean subset = (currentChartType & 2) != 0;
		return subset ? CHART_TYPE_ORDER_SUBSET : CHART_TYPE_ORDER_ALL;
	}

	/**
	 * Linear lookup from tab tag to page chart type, e.g. the expanded-forecast tag is at index 2
	 * and gives 2; an unknown or null tag gives -1.
	 */
	public static int chartTypeForCursorType(String currentTabTag) {
		for (int i = 0, limit = TAB_CURSOR_TYPES.length; i < limit; i++) {
			if (TAB_CURSOR_TYPES[i].equals(currentTabTag))
				return CHART_TYPES[i];
		}

		return -1;
	}

	/**
	 * The chart URI travels as the intent type, which onCreate reads back to choose the first tab.
	 */
	public static void startChartsForResult(Activity source, Uri locationUri, String chartUri, int code) {
		source.startActivityForResult(createViewIntent(source, Intent.ACTION_VIEW, locationUri, chartUri), code);
	}

	public static Intent createViewIntent(Context context, String dataAction, Uri locationUri, String chartUri) {
		Intent intent = new Intent(context, ForecastChartsActivity.class);
		intent.setAction(dataAction);
		// setDataAndType sets both fields at once; calling setData and setType separately would
		// clear whichever was set first.
		intent.setDataAndType(locationUri, chartUri);

		return intent;
	}

	/**
	 * Holder kept as the tag of every page view; its chartData adapter feeds both the chart track
	 * and, through bindChartData, the chart widgets.
	 */
	public static class ChartTabHolder extends PageHolder {
		public ViewSwitcher chartSwitcher;
		public ChartDataAdapter chartData;
		public ChartTrackView chartTrack;
	}

	/**
	 * Cookie handed to startLoad by onTabChanged and returned in onQueryLoaded, naming the tab the
	 * user switched to.
	 */
	public static class TabChangeState {
		public int tabIndex;
		public View tabView;
	}

	public Animation slideLeftInAnim, slideLeftOutAnim;
	public Animation slideRightInAnim, slideRightOutAnim;
	public Animation fadeInAnim, fadeOutAnim;

	public final Animation fadeOutCurrent = new AlphaAnimation(1.0F, 0.0F);
	public final Animation fadeOutNext = new AlphaAnimation(1.0F, 0.0F);
	public final Animation fadeInCurrent = new AlphaAnimation(0.0F, 1.0F);
	public final Animation fadeInNext = new AlphaAnimation(0.0F, 1.0F);

	public TabHost tabHost;

	/**
	 * Stays -1 until the first onCursorLoaded; after that it and currentTabView change only when a
	 * tab switch animation finishes.
	 */
	public int currentTabIndex = -1;
	public View currentTabView;

	/**
	 * Toggled by tapping the values in onSingleTapUp; while true, bindItemView binds details with
	 * type 0 instead of the stored type.
	 */
	public boolean detailsExpanded = false;
	/**
	 * Reused by onSingleTapUp on every tap rather than allocated each time.
	 */
	public Rect touchRect = new Rect();
	public Handler handler = new Handler();

	/**
	 * Attached to each page's ChartTrackView in createTabView; showing the track hides the details
	 * and icon, and hiding it brings the details back.
	 */
	public ChartTrackView.OnChartTrackListener chartTrackListener = new ChartTrackView.OnChartTrackListener() {

		@Override
		public void onTrackMoved(int loadedIndex) {
		}

		// On pages without a details switcher, only the chart title and chart are restored;
		// otherwise the track's index becomes the selection and the details fade in while the
		// track fades out.
		@Override
		public void onTrackHidden(final int loadedIndex) {
			ChartTabHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
			if (holder.pageSwitcher == null) {
				final ChartWidget chartWidget = (ChartWidget) holder.chartSwitcher.getCurrentView();
				chartWidget.showTitle();
				chartWidget.getChartView().refreshChart();
				return;
			}

			// Must happen before getItemData, which reads the selected item and clamps it to the
			// loaded range.
			setSelectedItem(loadedIndex);

			int chartType = getPageIndex();
			WeatherContract.ForecastEntry data = getItemData(holder, chartType);

			// The next view is hidden so only the rebound current view is seen fading in.
			View showView = holder.pageSwitcher.getNextView();
			showView.setVisibility(View.INVISIBLE);
			showView.clearAnimation();

			View hideView = holder.pageSwitcher.getCurrentView();
			bindItemView(hideView, data, chartType);

			hideView.clearAnimation();
			hideView.setVisibility(View.VISIBLE);
			holder.pageSwitcher.setVisibility(View.VISIBLE);
			hideView.startAnimation(fadeInAnim);

			holder.chartTrack.startAnimation(fadeOutAnim);

			// The refresh is requested last, after the details already show the newly selected
			// item.
			requestForecastRefresh();
		}

		@Override
		public void onTrackShown(int loadedIndex) {
			// Mirror of onTrackHidden; every lookup is null-checked because the track can be shown
			// before a page is fully built.
			ChartTabHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
			if (holder == null) return;

			if (holder.pageSwitcher == null) {
				if (holder.chartSwitcher != null) {
					final ChartWidget chartWidget = (ChartWidget) holder.chartSwitcher.getCurrentView();
					if (chartWidget != null) {
						chartWidget.hideTitle();
						chartWidget.getChartView().refreshIfChanged();
					}
				}
				return;
			}

			// While the track is shown, the details and the background icon are hidden. They are
			// shown again in onTrackHidden and onDrawableLoaded.
			holder.pageSwitcher.setVisibility(View.INVISIBLE);
			holder.pageSwitcher.getCurrentView().setVisibility(View.INVISIBLE);
			holder.pageSwitcher.getNextView().setVisibility(View.INVISIBLE);
			if (holder.backgroundSwitcher != null) {
				holder.backgroundSwitcher.setVisibility(View.INVISIBLE);
				holder.backgroundSwitcher.getCurrentView().setVisibility(View.INVISIBLE);
				holder.backgroundSwitcher.getNextView().setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Adding and selecting tabs fires onTabChanged, which ignores the call while currentTabIndex
	 * is still -1, so no load or animation starts here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_content);

		Intent intent = getIntent();
		String subTag = intent.getType();
		// A null or empty type opens the first tab.
		if (TextUtils.isEmpty(subTag)) {
			subTag = TAB_CURSOR_TYPES[0];
		}

		Toolbar tb = (Toolbar) findViewById(R.id.top_toolbar);
		setSupportActionBar(tb);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost found through findViewById.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);

		addTabs();
		selectTabByTag(subTag);

		adView = AdBannerHelper.createAdView(this, R.id.forecast_content_main_layout,
				getString(R.string.ad_unit_id_forecast_content));

		// The slide animations are used by stepChartType and the fades by bindPageData and the
		// track listener, all outside onCreate.
		slideLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.forecast_charts_menu, menu);

		return true;
	}

	/**
	 * Only the home or up item is handled here; it ends the screen exactly as the back key does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		saveCurrentTabPreference();
		setResult(RESULT_OK, new Intent().setData(getSelectedUri()));
		finish();

		return true;
	}

	/**
	 * The back key is consumed so the caller receives RESULT_OK with the selected URI instead of a
	 * cancelled result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);

		saveCurrentTabPreference();
		setResult(RESULT_OK, new Intent().setData(getSelectedUri()));
		finish();

		return true;
	}

	@Override
	public void onDestroy() {
		// Destroyed before the base class and nulled so the guards in onPause and onResume skip it
		// afterwards.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The ad is refreshed and resumed only when both the helper and the view exist.
		if (adHelper != null && adView != null) {
			adHelper.refreshAd(adView, this);
			adView.resume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 10 carrying a data URI is handled; the same URI as
		// the current one leaves everything unchanged.
		if (resultCode != RESULT_OK) return;
		if (requestCode != 10) return;
		if (data == null) return;

		Uri dataUri = data.getData();
		if (dataUri == null) return;
		// A different location clears all tab pages, reloads the current one and drops the
		// selection before storing the new URI.
		if (!dataUri.equals(getSelectedUri())) {
			clearData();
			reloadCurrentPage();

			setSelectedItem(-1);
			setSelectedUri(dataUri);
		}
	}

	@Override
	public QuerySource createLoadRequest(int token, long id, int chartType, int flags) {
		if (chartType == 64) {
			// single request covering the data from three hours ago onwards
			ArrayList<ForecastLoader.SlotSpec> requests = new ArrayList<>(1);
			requests.add(new ForecastLoader.SlotSpec(chartType, getSelectedItem(), getPageType(chartType),
					ForecastLoader.queryForTypeId(chartType, System.currentTimeMillis() - 10800000L)));
			return new ForecastLoader(id, getItemKey(chartType), flags, requests);
		}
		return super.createLoadRequest(token, id, chartType, flags);
	}

	@Override
	public ViewSwitcher getViewSwitcher() {
		// Tab content always comes from createTabContent, which returns a ViewSwitcher, so the
		// cast holds.
		return (ViewSwitcher) tabHost.getCurrentView();
	}

	/**
	 * Picks the details type: the stored type for this page unless the details are expanded or the
	 * stored type is 0. For example, a stored 3 binds as 3, and after one tap on the values it
	 * binds as 0.
	 */
	@Override
	public void bindItemView(View details, Object data, int chartType) {
		ChartDetailsView detailsView = (ChartDetailsView) details;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int currentType = WeatherPreferenceActivity.getChartType(sp, chartType);

		int type = (detailsExpanded || currentType == 0) ? 0 : currentType;

		detailsView.bindForecast((WeatherContract.ForecastEntry) data, chartType, type);
	}

	/**
	 * Parses the cursor into the holder's adapter and binds it into a chart widget: the next
	 * widget when animating, which is then faded in with showNext, otherwise the current one.
	 * clearImages calls this with a null cursor.
	 */
	@Override
	public void bindPageData(PageHolder holder, Cursor cursor, int chartType,
			boolean animate) {
		ChartTabHolder chartHolder = (ChartTabHolder) holder;
		if (chartHolder != null) {
			WeatherContract.ForecastRecord[] forecastEntries = WeatherContract.ForecastRecord.parseAll(cursor, chartType, WeatherPrefs.getInstance(this));

			chartHolder.chartData.setData(forecastEntries, chartType);

			if (chartHolder.chartSwitcher != null) {
				// ViewGroups skip their own drawing by default; clearing the flag lets the
				// switcher and its current view draw.
				chartHolder.chartSwitcher.setWillNotDraw(false);
				chartHolder.chartSwitcher.getCurrentView().setWillNotDraw(false);

				final ChartWidget chartWidget = animate ?
						(ChartWidget) chartHolder.chartSwitcher.getNextView()
						: (ChartWidget) chartHolder.chartSwitcher.getCurrentView();

				chartWidget.setChangeChartDelegate(this);

				final ChartView chartView = chartWidget.getChartView();
				// bindChartData resets the selection to -1, so the activity's selected item is
				// applied after it.
				bindChartData(chartView, chartHolder.chartData.getItems(), chartHolder.chartData.getLastUpdateItem());

				chartWidget.showTitle();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				int chart = WeatherPreferenceActivity.getChartType(sharedPreferences, chartType);

				chartWidget.updateTitle(getChartData(), chartType, chart);

				chartView.setChartType(chart);
				int selectedItem = getSelectedItem();
				chartView.setSelection(selectedItem);
				chartView.invalidate();

				// Forces a redraw and a fresh layout pass so the new data is measured and drawn.
				chartHolder.chartSwitcher.invalidate();
				chartHolder.chartSwitcher.forceLayout();
				chartHolder.chartSwitcher.getCurrentView().forceLayout();

				if (animate) {
					chartHolder.chartSwitcher.setInAnimation(fadeInAnim);
					chartHolder.chartSwitcher.setOutAnimation(fadeOutAnim);
					chartHolder.chartSwitcher.showNext();
				}
			}
		}

		// The cursor is closed here even when the holder is null, so callers must not reuse it.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Every rebind clears the chart's selection; callers that keep a selection set it again
	 * afterwards.
	 */
	public final void bindChartData(ChartView chartView, WeatherContract.ForecastEntry[] items, int lastUpdateItem) {
		chartView.setData(items, lastUpdateItem);
		chartView.setSelection(-1);
	}

	@Override
	public int getCurrentPageIndex() {
		return getPageIndex();
	}

	@Override
	public void onSelectionReset(int arrowCode) {
		// The selection is dropped before the base class handles the arrow.
		setSelectedItem(-1);
		super.onSelectionReset(arrowCode);
	}

	@Override
	public boolean isPageEmpty(PageHolder holder, int pageIndex) {
		ChartTabHolder chartHolder = (ChartTabHolder) holder;
		// A page without a holder or adapter counts as empty.
		return chartHolder == null || chartHolder.chartData == null || !chartHolder.chartData.hasData();
	}

	@Override
	public boolean canSelectItem(View details, int selectedItem) {
		return true;
	}

	/**
	 * Records the tab on screen when data arrives; this first call also enables onTabChanged.
	 */
	@Override
	public void onCursorLoaded(int token, Object cookie, ForecastCursors result) {
		super.onCursorLoaded(token, cookie, result);
		TabHost tabHost = this.tabHost;

		currentTabIndex = tabHost.getCurrentTab();
		currentTabView = tabHost.getCurrentView();
	}

	@Override
	public void onQueryLoaded(int token, Object cookie, ForecastCursors result) {
		super.onQueryLoaded(token, cookie, result);
		// Only the token-300 load started by onTabChanged triggers a tab flip.
		if (token != 300) return;

		TabChangeState tabState = (TabChangeState) cookie;
		// The flip runs only when both the view and the index of the new tab differ from the
		// recorded ones.
		if (tabState.tabView != currentTabView && tabState.tabIndex != currentTabIndex) {
			ViewSwitcher switcher = (ViewSwitcher) tabHost.getCurrentView();
			ViewGroup tabContentView = tabHost.getTabContentView();

			// Clipping and animation caches are enabled on the switcher, both pages and the
			// content frame before the 3D flip starts.
			switcher.setClipChildren(true);

			PageHolder currentTabHolder = (PageHolder) currentTabView.getTag();
			setPageClipToPadding(currentTabHolder, true);

			PageHolder nextTabHolder = (PageHolder) tabState.tabView.getTag();
			setPageClipToPadding(nextTabHolder, true);

			((ViewGroup) currentTabView).setAnimationCacheEnabled(true);
			((ViewGroup) tabState.tabView).setAnimationCacheEnabled(true);

			tabContentView.setAnimationCacheEnabled(true);

			// Moving to a higher tab flips out from 0 to 90 degrees, a lower one from 360 to 270;
			// TabSwitchAnimationListener flips in from the matching side.
			if (tabState.tabIndex > currentTabIndex) {
				startRotateOut(tabContentView, 0.0f, 90.0f, new TabSwitchAnimationListener(tabState.tabView, tabState.tabIndex));
			} else {
				startRotateOut(tabContentView, 360.0f, 270.0f, new TabSwitchAnimationListener(tabState.tabView, tabState.tabIndex));
			}
		}
	}

	/**
	 * The tap is never consumed. It only acts when the details are visible and the stored type is
	 * not 0; a tap inside the value container then rebinds the next details view with the opposite
	 * expansion and switches to it.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		int chartType = getPageIndex();
		PageHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
		if (holder == null) return false;

		if (holder.pageSwitcher != null && holder.pageSwitcher.getVisibility() == View.VISIBLE) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			int currentType = WeatherPreferenceActivity.getChartType(sp, chartType);

			if (currentType == 0) return false;

			Rect vrect = touchRect;
			View valuesContainer = ((ChartDetailsView) holder.pageSwitcher.getCurrentView()).getValueContainer();
			valuesContainer.getGlobalVisibleRect(vrect);

			// tapping the values toggles between the expanded and the single-value details
			if (vrect.contains((int) event.getX(), (int) event.getY())) {
				detailsExpanded = !detailsExpanded;
				WeatherContract.ForecastEntry data = getItemData(holder, chartType);
				bindItemView(holder.pageSwitcher.getNextView(), data, chartType);
				holder.pageSwitcher.showNext();
			}
		}

		return false;
	}

	/**
	 * Creates one tab per TAB_CURSOR_TYPES entry with that string as tag; content comes lazily
	 * from createTabContent, and the indicator text from TAB_SMALL_TITLES at the same index.
	 */
	public final void addTabs() {
		TabHost tabHost = this.tabHost;
		TabWidget tabsContainer = tabHost.getTabWidget();
		String[] receiptTypes = TAB_CURSOR_TYPES;

		for (int i = 0, l = receiptTypes.length; i < l; i++) {
			String tag = receiptTypes[i];
			TabHost.TabSpec spec = tabHost.newTabSpec(tag);
			spec.setContent(this);

			Resources resources = getResources();
			final int orientation = resources.getConfiguration().orientation;

			final int tabTitles[] = (TAB_SMALL_TITLES);
			final int titleId = tabTitles[i];
			spec.setIndicator(WidgetUtils.createTabView(this, R.layout.tab_small_indicator,
					tabsContainer, resources.getString(titleId)));
			tabHost.addTab(spec);
		}
	}

	public final void selectTabByTag(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	/**
	 * Called by TabHost once per tag; builds a ViewSwitcher holding two identical pages at index 0
	 * and 1 so clearData and clearImages can reach both the current and the next page.
	 */
	@Override
	public View createTabContent(String tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int chartType = chartTypeForCursorType(tag);

		ViewSwitcher viewSwitcher = new ViewSwitcher(this);
		viewSwitcher.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View currentView = createTabView(chartType, inflater, viewSwitcher);
		if (currentView != null) {
			viewSwitcher.addView(currentView, 0, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		View nextView = createTabView(chartType, inflater, viewSwitcher);
		if (nextView != null) {
			viewSwitcher.addView(nextView, 1, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return viewSwitcher;
	}

	/**
	 * Builds one page and its holder; each part is wired only if the layout contains it, so holder
	 * fields for missing views stay null. Each switcher gets two children so it can flip between
	 * them.
	 */
	public final View createTabView(int chartType, LayoutInflater inflater, ViewGroup parent) {
		ChartTabHolder indexHolder = new ChartTabHolder();

		final View listsView = inflater.inflate(R.layout.forecast_charts_screen,
				parent, false);
		indexHolder.chartData = new ChartDataAdapter();

		final ViewSwitcher detailsSwitcher = (ViewSwitcher) listsView.findViewById(R.id.details_view_switcher);
		if (detailsSwitcher != null) {
			indexHolder.pageSwitcher = (detailsSwitcher);

			detailsSwitcher.addView(inflater.inflate(R.layout.chart_details_view,
					detailsSwitcher, false), 0, new ViewSwitcher.LayoutParams(-1, -1));

			detailsSwitcher.addView(inflater.inflate(R.layout.chart_details_view,
					detailsSwitcher, false), 1, new ViewSwitcher.LayoutParams(-1, -1));
		}

		ChartTrackView chartTrack = (ChartTrackView) listsView.findViewById(R.id.chart_track);
		if (chartTrack != null) {
			chartTrack.setAdapter(indexHolder.chartData);
			chartTrack.setOnChartTrackListener(chartTrackListener);
			indexHolder.chartTrack = chartTrack;
		}

		final ViewSwitcher chartSwitcher = (ViewSwitcher) listsView.findViewById(R.id.chart_switcher);
		if (chartSwitcher != null) {

			indexHolder.chartSwitcher = chartSwitcher;

			Configuration configuration = getResources().getConfiguration();
			// Chart points can be selected in every orientation except landscape.
			boolean selectable = configuration.orientation != Configuration.ORIENTATION_LANDSCAPE;

			ChartWidget chartWidget = (ChartWidget) inflater.inflate(R.layout.chart_widget,
                    chartSwitcher, false);
			final ChartView chartView = chartWidget.getChartView();
			// The track receives touches on the chart; with no track in the layout, null is
			// passed.
			chartView.setOnChartTouchListener(chartTrack);
			chartView.setSelectable(selectable);

			chartSwitcher.addView(chartWidget, 0, new ViewSwitcher.LayoutParams(-1, -1));

			chartWidget = (ChartWidget) inflater.inflate(R.layout.chart_widget, chartSwitcher, false);
			final ChartView chartView1 = chartWidget.getChartView();
			chartView1.setOnChartTouchListener(chartTrack);
			chartView1.setSelectable(selectable);

			chartSwitcher.addView(chartWidget, 1, new ViewSwitcher.LayoutParams(-1, -1));
		}

		final ImageSwitcher switcher = (ImageSwitcher) listsView.findViewById(R.id.icon);
		if (switcher != null) {
			indexHolder.backgroundSwitcher = (switcher);

			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			switcher.addView(view, 0, new ViewSwitcher.LayoutParams(-1, -1));
			view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			switcher.addView(view, 1, new ViewSwitcher.LayoutParams(-1, -1));

			indexHolder.pageContainer = ((ViewGroup) listsView.findViewById(R.id.icon_container));
		}

		indexHolder.titleView = ((TextView) listsView.findViewById(R.id.title));
		indexHolder.progressBar = ((ProgressBar) listsView.findViewById(R.id.common_progress_bar));
		indexHolder.lastUpdateView = ((LastUpdateView) listsView.findViewById(R.id.last_update_container));
		indexHolder.updateIndicator = (listsView.findViewById(android.R.id.empty));

		// The holder stored here is what getTag returns throughout the activity.
		listsView.setTag(indexHolder);
		return listsView;
	}

	@Override
	public void onTabChanged(String tabId) {
		// currentTabIndex stays -1 until the first onCursorLoaded. Tab changes fired while
		// onCreate adds and selects tabs are therefore ignored.
		if (currentTabIndex == -1) return;

		// Hides every tab content except the previously shown tab, which stays visible so the flip
		// in onQueryLoaded starts from it.
		TabHost tabHost = this.tabHost;
		FrameLayout tabsContainer = tabHost.getTabContentView();
		View currentView = currentTabView;

		int childCount = tabsContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = tabsContainer.getChildAt(i);
			if (childView != currentView) {
				childView.setVisibility(View.GONE);
			}
		}

		currentView.setVisibility(View.VISIBLE);
		tabsContainer.clearAnimation();

		// Remembers the tab the TabHost now reports as current; it stays hidden until
		// TabSwitchAnimationListener shows it.
		TabChangeState tabState = new TabChangeState();
		tabState.tabIndex = tabHost.getCurrentTab();
		tabState.tabView = tabHost.getCurrentView();

		// The selection is reset before loading so the new tab does not inherit an index from the
		// old one.
		setSelectedItem(-1);
		startLoad(300, tabState, getSelectedId(), getPageIndex(), 0);
	}

	/**
	 * Shows the details and the loaded icon only when the chart has no selection, so an icon
	 * arriving while the track is shown stays hidden.
	 */
	@Override
	public void onDrawableLoaded(int chartType, Object chartView, IconResult result) {
		ChartTabHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
		View currentView = holder.chartSwitcher.getCurrentView();
		ChartWidget widget = (ChartWidget) currentView;
		ChartView chart = widget.getChartView();

		if (!chart.hasSelection()) {
			holder.pageSwitcher.setVisibility(View.VISIBLE);
			holder.backgroundSwitcher.setVisibility(View.VISIBLE);
			setSwitcherImage(holder.backgroundSwitcher, result.icon, true);
		}
	}

	/**
	 * Clears both pages of every tab and stops their animations, leaving each chart bound to empty
	 * data.
	 */
	@Override
	public void clearData() {
		super.clearData();
		FrameLayout tabContentView = tabHost.getTabContentView();
		int count = tabContentView.getChildCount();

		for (int i = 0; i < count; i++) {
			ViewSwitcher switcher = (ViewSwitcher) tabContentView.getChildAt(i);
			clearImages(switcher.getCurrentView());
			clearImages(switcher.getNextView());
			switcher.clearAnimation();
		}

		tabContentView.clearAnimation();
	}

	@Override
	public void clearImages(View view) {
		super.clearImages(view);
		// The page is rebound with a null cursor using the current tab's chart type, whichever tab
		// the page belongs to.
		ChartTabHolder holder = (ChartTabHolder) view.getTag();
		bindPageData(holder, null, getPageIndex(), false);
	}

	@Override
	public int getItemKey(int chartType) {
		// Each tab loads under its own key because the key is the page chart type.
		return chartType;
	}

	/**
	 * showPreviousChart steps back one chart type and showNextChart steps forward.
	 */
	@Override
	public void showPreviousChart() {
		stepChartType(-1);
	}

	@Override
	public void showNextChart() {
		stepChartType(+1);
	}

	@Override
	public String getMimeType() {
		// Returns the current tab's tag, one of TAB_CURSOR_TYPES.
		return tabHost.getCurrentTabTag();
	}

	/**
	 * Moves the stored display type one step through the order from chartTypesFor, wrapping at
	 * both ends. On the third tab with stored type 4, if indexOfValue gives 3, step +1 gives index
	 * 4, which wraps to the first entry 0; step -1 from index 0 wraps to the last entry 4.
	 */
	public final void stepChartType(int step) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ForecastChartsActivity.this);
		final int currentChartType = getPageIndex();
		int[] chartTypes = chartTypesFor(currentChartType);

		int currentIndex = indexOfValue(WeatherPreferenceActivity.getChartType(pref, currentChartType), chartTypes);
		int nextChartType = valueAtWrappedIndex(currentIndex + (step), chartTypes);

		// The new type is stored before binding because bindItemView reads it back from
		// preferences. Writing it afterwards would show the old type in the details.
		WeatherPreferenceActivity.setChartType(pref, nextChartType, currentChartType);

		ChartTabHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
		if (holder != null) {
			WeatherContract.ForecastEntry data = getItemData(holder, currentChartType);

			if (holder.pageSwitcher != null) {
				View nextView = holder.pageSwitcher.getNextView();
				bindItemView(nextView, data, currentChartType);
				holder.pageSwitcher.showNext();
			}

			if (holder.chartSwitcher != null) {
				// Stepping forward slides the charts left, stepping back slides them right.
				if (step > 0) {
					holder.chartSwitcher.setInAnimation(slideLeftInAnim);
					holder.chartSwitcher.setOutAnimation(slideLeftOutAnim);
				} else {
					holder.chartSwitcher.setInAnimation(slideRightInAnim);
					holder.chartSwitcher.setOutAnimation(slideRightOutAnim);
				}

				final ChartWidget nextView = (ChartWidget) holder.chartSwitcher.getNextView();
				nextView.setChangeChartDelegate(this);

				nextView.updateTitle(getChartData(), getPageIndex(), nextChartType);

				// An empty adapter shows the chart without a title.
				if (holder.chartData.getCount() == 0) {
					nextView.hideTitle();
				} else {
					nextView.showTitle();
				}

				ChartView chartView = nextView.getChartView();
				bindChartData(chartView, holder.chartData.getItems(), holder.chartData.getLastUpdateItem());

				chartView.setChartType(nextChartType);
				int selectedItem = getSelectedItem();
				chartView.setSelection(selectedItem);
				holder.chartSwitcher.showNext();
			}
		}
	}

	@Override
	public int getPageIndex() {
		// Returns a chart type, not a tab index: tab 1 gives 64.
		return CHART_TYPES[tabHost.getCurrentTab()];
	}

	/**
	 * Returns data only for the current page. The selection is clamped into the loaded range and
	 * written back when an item exists: with 12 items a selection of 20 becomes 11, and -1 becomes
	 * 0.
	 */
	@Override
	public WeatherContract.ForecastEntry getItemData(PageHolder holder, int chartType) {
		ChartTabHolder dataHolder = (ChartTabHolder) holder;
		if (chartType != getPageIndex() || dataHolder == null) return null;

		int selectedItem = getSelectedItem();
		int dataSize = dataHolder.chartData.getCount();
		if (selectedItem >= dataSize) selectedItem = dataSize - 1;
		if (selectedItem < 0) selectedItem = 0;

		WeatherContract.ForecastEntry data = dataHolder.chartData.getItem(selectedItem);
		if (data != null) {
			setSelectedItem(selectedItem);
		}

		return data;
	}

	// a negative index wraps to the last element, any other out-of-range index to the first
	public static int valueAtWrappedIndex(int index, int[] array) {
		int length = array.length;
		if (index < 0) {
			index = length - 1;
		}

		if (index < 0 || index >= length) {
			index = 0;
		}

		return array[index];
	}

	public static int indexOfValue(int value, int[] values) {
		return WidgetUtils.indexOfOrZero(value, values);
	}

	@Override
	public void onLoadingStateChanged(PageHolder holder, boolean loading) {
		super.onLoadingStateChanged(holder, loading);
		ChartTabHolder chartHolder = (ChartTabHolder) holder;
		View v = chartHolder.chartSwitcher != null ? chartHolder.chartSwitcher
				: null;
		if (v != null) {
			// The chart is hidden while its data loads.
			if (loading)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds bit flags: 4 when the chart type is 4 and 1 when the page has an icon switcher, so
	 * the first tab with an icon gives 5.
	 */
	@Override
	public int getPageType(int chartType) {
		int flags = 0;
		if (chartType == 4) {
			flags |= 4;
		}

		// The holder of the current page is used whatever chartType is passed.
		ChartTabHolder holder = (ChartTabHolder) getCurrentPageView().getTag();
		if (holder.backgroundSwitcher != null) {
			flags |= 1;
		}

		return flags;
	}

	/**
	 * Stores a content type for tab indexes 0 to 2; any other index leaves the preference
	 * untouched.
	 */
	public final void saveCurrentTabPreference() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int currentTab = tabHost.getCurrentTab();

		String contentType = null;

		switch (currentTab) {
			case 0: contentType = "vnd.syvanex.cursor.dir/forecaweather.current-conditions"; break;
			case 1: contentType = "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast"; break;
			case 2: contentType = "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast"; break;
		}

		if (contentType != null) {
			WeatherPreferenceActivity.setForecastContentType(sharedPreferences, contentType);
		}
	}

	public static void startRotateIn(View holder, float fromDegrees, float toDegrees,
			Animation.AnimationListener animationListener) {
		// Runs the flip-in variant with a decelerating curve.
		runRotateIn(holder, fromDegrees, toDegrees, animationListener);
	}

	/**
	 * Rotates the view about its centre for 400 ms, speeding up; setFillAfter keeps it turned away
	 * until the flip-in starts.
	 */
	public static void startRotateOut(View holder, float fromDegrees, float toDegrees,
			Animation.AnimationListener animationListener) {
		float centerX = holder.getWidth() / 2.0f;
		float centerY = holder.getHeight() / 2.0f;
		FlipAnimation rotation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY,
				310.0f, true);
		rotation.setDuration(400L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(animationListener);

		holder.startAnimation(rotation);
	}

	public static void runRotateIn(View holder, float fromDegrees, float toDegrees,
			Animation.AnimationListener animationListener) {
		float centerX = holder.getWidth() / 2.0f;
		float centerY = holder.getHeight() / 2.0f;
		FlipAnimation rotation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY,
				310.0f, false);

		rotation.setDuration(400L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(animationListener);

		holder.startAnimation(rotation);
	}

	/**
	 * Once the flip-in ends, clears both pages of the tab shown before the switch and queues an
	 * update check for the selected location and the new page.
	 */
	public class RotateEndListener implements Animation.AnimationListener {
		public View view;

		public RotateEndListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			clearImages(((ViewSwitcher) view).getCurrentView());
			clearImages(((ViewSwitcher) view).getNextView());

			WeatherContract.enqueueCheckUpdate(ForecastChartsActivity.this, getSelectedId(), getCurrentPageIndex());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Hides the target tab when the flip-out starts; at its end, posts the swap so it runs after
	 * the animation callback returns.
	 */
	public class TabSwitchAnimationListener implements Animation.AnimationListener {

		public final View tabView;
		public final int tabIndex;

		public TabSwitchAnimationListener(View tabView, int tabIndex) {
			this.tabView = tabView;
			this.tabIndex = tabIndex;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			final FrameLayout tabsContainer = tabHost.getTabContentView();
			tabsContainer.post(new Runnable() {

				@Override
				public void run() {
					currentTabView.setVisibility(View.GONE);

					tabView.setVisibility(View.VISIBLE);
					tabView.requestFocus();

					// The direction check uses currentTabIndex before it is updated, and
					// RotateEndListener gets the old view because currentTabView is reassigned
					// only afterwards; moving these assignments up would clear the new tab
					// instead.
					if (tabIndex > currentTabIndex) {
						startRotateIn(tabsContainer, 270.0f, 360.0f,
								new RotateEndListener(currentTabView));
					} else {
						startRotateIn(tabsContainer, 90.0f, 0.0f,
								new RotateEndListener(currentTabView));
					}
                    currentTabView = tabView;
					currentTabIndex = tabIndex;
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			tabView.setVisibility(View.GONE);
		}
	}
}
