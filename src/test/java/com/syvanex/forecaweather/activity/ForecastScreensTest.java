/*
 * Runs the forecast details screen and the screens it opens against locations written straight
 * into the provider, plus one test fed by the local feed server. openForecast builds the details
 * activity and waits for both its page cursor and its weather cursor. shownDescription reads the
 * description from whichever view the page switcher shows. Because addLocation gives each row a
 * description naming the city or the row index, the assertions compare descriptions to tell which
 * location or day is displayed.
 */
package com.syvanex.forecaweather.activity;

import static com.syvanex.forecaweather.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestWorkManager.start(context);
    }

    @Test
    public void forecastScreenShowsCurrentConditionsSwipesToNextLocationAndCloses() {
        Uri riga = addLocation("Riga", 56.95, 24.1);
        Uri tartu = addLocation("Tartu", 58.38, 26.72);
        ForecastDetailsActivity activity = openForecast(riga);

        assertTrue(activity.getCurrentPageView().isShown());
        assertEquals("Clear over Riga", shownDescription(activity));

        long t = SystemClock.uptimeMillis();
        // The swipe runs right to left, with x going from 300 to 60 and a negative horizontal
        // velocity; it moves to the next stored location, Tartu, and onFling returning true means
        // the gesture was consumed.
        assertTrue(activity.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 210, 0), -2000, 0));
        // The page change and its cursor reload happen asynchronously, so the test waits for both
        // the selected URI and the shown text.
        waitFor(() -> tartu.equals(activity.getSelectedUri())
                && "Clear over Tartu".equals(shownDescription(activity)));
        BaseWeatherActivity.PageHolder page = (BaseWeatherActivity.PageHolder) activity.getCurrentPageView().getTag();
        assertEquals("Tartu", page.titleView.getText().toString());

        // Back goes to the ad helper, which leaves the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dailyRowOpensDailyAndHourlyDetailScreens() {
        Uri riga = addLocation("Riga", 56.95, 24.1);
        ForecastDetailsActivity activity = openForecast(riga);
        activity.tabHost.setCurrentTab(2);
        ForecastDetailsActivity.TabViewHolder days =
                (ForecastDetailsActivity.TabViewHolder) activity.getCurrentPageView().getTag();
        waitFor(() -> days.cursor != null);
        // The row is built straight from the adapter, and its click handlers start activities from
        // the details screen, where getNextStartedActivity finds them.
        View row = days.adapter.getView(0, null, days.listView);

        row.findViewById(R.id.temperature_container).performClick();
        Intent daily = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewForecastActivity.class.getName(), daily.getComponent().getClassName());
        ViewForecastActivity pager = Robolectric.buildActivity(ViewForecastActivity.class, daily).setup().get();
        AbstractForecastActivity.ForecastViewHolder dayPage =
                (AbstractForecastActivity.ForecastViewHolder) pager.getCurrentPageView().getTag();
        waitFor(() -> dayPage.cursor != null);
        // The pager opens on the clicked day, which is addLocation's first daily row.
        assertEquals("Day 0", shownDescription(pager));

        row.findViewById(R.id.details_container).performClick();
        Intent hourly = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailedForecastActivity.class.getName(), hourly.getComponent().getClassName());
        DetailedForecastActivity oneDay = Robolectric.buildActivity(DetailedForecastActivity.class, hourly).setup().get();
        DetailedForecastActivity.ViewHolder hours =
                (DetailedForecastActivity.ViewHolder) oneDay.getCurrentPageView().getTag();
        waitFor(() -> hours.hourlyCursor != null);
        // Day 0 shows the 3-hour rows from 7 h to 31 h after its start: 9 h to 30 h.
        assertEquals(8, hours.adapter.getCount());
        // The rows fall every 3 h, so 9, 12, …, 30 h gives eight rows, and 9 h / 3 h = index 3
        // matches the description "Step 3" that addLocation built.
        assertEquals("Step 3", ((Cursor) hours.adapter.getItem(0)).getString(7));
    }

    @Test
    public void oneDayViewOfAFeedCityStartsAtSevenLocalTime() throws Exception {
        // The feed server and the online state let enqueueUpdate fetch the city's rows instead of
        // writing them here; the finally block stops the server even when an assertion fails.
        FeedServer feed = TestSupport.startFeed();
        try {
            TestSupport.online(RuntimeEnvironment.getApplication());
            long id = TestSupport.addLocation(context, "1850147", "Tokyo");
            WeatherContract.enqueueUpdate(context, id, 1 | 2 | 64);
            ForecastDetailsActivity activity = openForecast(
                    ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, id));
            activity.tabHost.setCurrentTab(2);
            ForecastDetailsActivity.TabViewHolder days =
                    (ForecastDetailsActivity.TabViewHolder) activity.getCurrentPageView().getTag();
            waitFor(() -> days.cursor != null);

            // Tomorrow, a whole day of 3-hour rows (at 0, 3, 6, 9... local): the first from 7:00 is 9:00.
            days.adapter.getView(1, null, days.listView).findViewById(R.id.details_container).performClick();
            DetailedForecastActivity oneDay = Robolectric.buildActivity(DetailedForecastActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            DetailedForecastActivity.ViewHolder hours =
                    (DetailedForecastActivity.ViewHolder) oneDay.getCurrentPageView().getTag();
            waitFor(() -> hours.hourlyCursor != null);
            Cursor first = (Cursor) hours.adapter.getItem(0);
            // The summed columns, taken as a remainder of one day and then counted in hours, give
            // the first row's hour of day; for example, a sum 33 h past a day boundary gives 33 %
            // 24 = 9.
            assertEquals(9, (first.getLong(2) + first.getLong(3)) % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS);
        } finally {
            TestSupport.stopFeed(feed);
        }
    }

    @Test
    public void hourlyTabShowsEveryRowOfAShortHourlyForecast() {
        // Five hourly rows from this hour: fewer than the twelve that the tab steps back over.
        PWLocation location = new PWLocation();
        location.key = location.name = "Riga";
        // Integer division and multiplication floor the clock to the hour, so the five rows start
        // at this hour.
        long hour = System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS * DateUtils.HOUR_IN_MILLIS;
        long id = TestSupport.addLocation(context, location, 1 | 4, type -> {
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            // Type 1 gets a single current-conditions row and every other type gets five
            // DetailedForecast rows one hour apart; for example, starting at 14:00 they run to
            // 18:00.
            for (int i = 0; i < (type == 1 ? 1 : 5); i++) {
                WeatherContract.ForecastEntry row = type == 1 ? new WeatherContract.CurrentConditions()
                        : new WeatherContract.DetailedForecast();
                row.time = hour + i * DateUtils.HOUR_IN_MILLIS;
                row.icon = 1;
                rows.add(row);
            }
            return rows;
        });
        ForecastDetailsActivity activity = openForecast(
                ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, id));

        activity.tabHost.setCurrentTab(1);
        ForecastDetailsActivity.TabViewHolder hours =
                (ForecastDetailsActivity.TabViewHolder) activity.getCurrentPageView().getTag();
        waitFor(() -> hours.cursor != null);
        // The cursor must hold all five stored rows, none lost to the step back.
        assertEquals(5, hours.cursor.getCount());
    }

    private ForecastDetailsActivity openForecast(Uri location) {
        Intent intent = ForecastDetailsActivity.createViewIntent(context, Intent.ACTION_VIEW, location,
                "vnd.syvanex.cursor.dir/forecaweather.current-conditions");
        ForecastDetailsActivity activity = Robolectric.buildActivity(ForecastDetailsActivity.class, intent).setup().get();
        // Both cursors load asynchronously; callers assume that the first page is populated once
        // this returns.
        waitFor(() -> activity.getPageCursor() != null && activity.getWeatherCursor() != null);
        return activity;
    }

    /** The details view that the page's switcher shows. */
    private static String shownDescription(BaseWeatherActivity activity) {
        BaseWeatherActivity.PageHolder page = (BaseWeatherActivity.PageHolder) activity.getCurrentPageView().getTag();
        return ((TextView) page.pageSwitcher.getCurrentView().findViewById(R.id.description)).getText().toString();
    }

    /**
     * Stores a location with current conditions, 3-hour rows and ten days from today's start, the
     * way an update writes them.
     */
    private Uri addLocation(String name, double latitude, double longitude) {
        PWLocation location = new PWLocation();
        location.key = name;
        location.name = name;
        location.latitude = latitude;
        location.longitude = longitude;
        long now = System.currentTimeMillis();
        // Floors the clock to the start of the UTC day; for example, 15:30 becomes 00:00 that day,
        // so the daily rows sit on midnight and the 3-hour rows at 0, 3, 6 h and so on.
        long day = now - now % DateUtils.DAY_IN_MILLIS;
        long id = TestSupport.addLocation(context, location, 0, type -> {
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            // Type 1 yields one row, type 2 ten daily rows and any other type 80 three-hour rows,
            // which is 240 h and covers the same ten days.
            for (int i = 0; i < (type == 1 ? 1 : type == 2 ? 10 : 80); i++) {
                WeatherContract.ForecastEntry row;
                if (type == 1) {
                    WeatherContract.CurrentConditions current = new WeatherContract.CurrentConditions();
                    current.time = now;
                    // Putting the city name in the description lets the swipe test tell which
                    // location's page is showing.
                    current.description = "Clear over " + name;
                    row = current;
                } else if (type == 2) {
                    row = new WeatherContract.ExpandedForecast();
                    row.time = day + i * DateUtils.DAY_IN_MILLIS;
                    row.description = "Day " + i;
                } else {
                    row = new WeatherContract.DetailedForecast();
                    row.time = day + i * 3 * DateUtils.HOUR_IN_MILLIS;
                    row.description = "Step " + i;
                }
                row.icon = 1;
                rows.add(row);
            }
            return rows;
        });
        // Returns the row id appended to the location table URI, the same form that getSelectedUri
        // is compared against.
        return ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, id);
    }
}
