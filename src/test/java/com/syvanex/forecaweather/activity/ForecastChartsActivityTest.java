/*
 * Exercises the forecast charts screen against a location stored directly through the provider, so
 * no network is involved. setUp stores the rows, opens the screen on the first chart tab and waits
 * until that tab's loader has delivered data. Each test then acts on the holder found through the
 * current page view's tag, so it relies on that wait having finished.
 */
package com.syvanex.forecaweather.activity;

import static com.syvanex.forecaweather.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.widget.ChartWidget;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ForecastChartsActivityTest {
    private Context context;
    private ForecastChartsActivity activity;

    @Before
    public void setUp() {
        // The loader thread of an earlier test has been quit with its looper.
        weather.ui.ForecastLoader.looper = null;
        context = RuntimeEnvironment.getApplication();
        TestWorkManager.start(context);
        long id = addLocation();
        Intent intent = ForecastChartsActivity.createViewIntent(context, Intent.ACTION_VIEW,
                ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, id),
                ForecastChartsActivity.TAB_CURSOR_TYPES[0]);
        activity = Robolectric.buildActivity(ForecastChartsActivity.class, intent).setup().get();
        // Tests start only once tab 0 is selected and its chart data is filled; without this wait
        // a test could read an empty holder while the loader is still running.
        waitFor(() -> activity.currentTabIndex == 0 && holder().chartData.hasData());
    }

    @Test
    public void nextChartArrowChangesAndStoresChartType() {
        ForecastChartsActivity.ChartTabHolder holder = holder();
        ChartWidget chart = (ChartWidget) holder.chartSwitcher.getCurrentView();
        assertEquals(0, chart.getChartView().getChartType());

        chart.findViewById(R.id.next_chart).performClick();

        // Starting from type 0, the click stores type 2, read back here with the argument 4.
        assertEquals(2, WeatherPreferenceActivity.getChartType(PreferenceManager.getDefaultSharedPreferences(context), 4));
        // One of the tab's two charts was bound to the new type (Robolectric's ViewSwitcher shadow
        // keeps its own displayed child, so which one is not asserted).
        boolean charted = false;
        for (int i = 0; i < holder.chartSwitcher.getChildCount(); i++) {
            // OR-ing over both children lets the check pass whichever child the switcher now
            // shows.
            charted |= ((ChartWidget) holder.chartSwitcher.getChildAt(i)).getChartView().getChartType() == 2;
        }
        assertTrue(charted);
    }

    @Test
    public void switchingTabsLoadsThatTabsData() {
        activity.tabHost.setCurrentTab(2);
        ForecastChartsActivity.ChartTabHolder days = holder();
        waitFor(() -> days.chartData.hasData());
        // addLocation builds ExpandedForecast objects only for type 2, so a first item of that
        // class shows that tab 2 read the daily rows.
        assertEquals(2, days.chartData.getDateType());
        assertTrue(days.chartData.getItem(0) instanceof WeatherContract.ExpandedForecast);
    }

    private ForecastChartsActivity.ChartTabHolder holder() {
        return (ForecastChartsActivity.ChartTabHolder) activity.getCurrentPageView().getTag();
    }

    /** A location with 24 hourly, 3-hour and daily rows each, from this hour on. */
    private long addLocation() {
        PWLocation location = new PWLocation();
        location.key = location.name = "Riga";
        location.latitude = 56.95;
        location.longitude = 24.1;
        long now = System.currentTimeMillis();
        // Floors the clock to the whole hour in UTC milliseconds; for example, 10:42:13 becomes
        // 10:00:00, so every generated row falls on an hour boundary.
        long hour = now - now % DateUtils.HOUR_IN_MILLIS;
        return TestSupport.addLocation(context, location, 2 | 4 | 64, type -> {
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                WeatherContract.ForecastEntry row = type == 2 ? new WeatherContract.ExpandedForecast()
                        : new WeatherContract.DetailedForecast();
                // Type 2 steps one day, type 4 one hour and any other type, here 64, three hours,
                // so each set of 24 rows spans 23 days, 23 hours or 69 hours.
                row.time = hour + i * (type == 2 ? DateUtils.DAY_IN_MILLIS : type == 4 ? DateUtils.HOUR_IN_MILLIS
                        : 3 * DateUtils.HOUR_IN_MILLIS);
                row.icon = 1;
                rows.add(row);
            }
            return rows;
        });
    }
}
