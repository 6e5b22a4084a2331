/*
 * Exercises the content provider through ContentResolver, using the URIs, projections and
 * ForecastLoader calls that the screens use. addLocation stores a location together with its
 * current conditions and three daily forecasts through TestSupport.addLocation. The tests then
 * read the joined location list and one type's rows by its id. They also check that deleting a
 * location removes its types and rows while another location's stay.
 */
package com.syvanex.forecaweather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.activity.ForecastLocationsActivity;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.weather.WidgetUtils;

@RunWith(RobolectricTestRunner.class)
public class ForecaWeatherProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Start of the current UTC day: the millisecond count minus its remainder modulo 86400000, so
     * a time 1.5 days after the epoch becomes exactly 1 day.
     */
    private final long day = System.currentTimeMillis() - System.currentTimeMillis() % DateUtils.DAY_IN_MILLIS;

    @Before
    public void setUp() {
        TestWorkManager.start(context);
    }

    /** The list's joined URIs give one row per location; the forecast screens read a type's rows by its id. */
    @Test
    public void aLocationWithForecastsReadsBackThroughTheScreensUris() {
        long riga = addLocation("Riga", 4.5);
        long tartu = addLocation("Tartu", -3);

        try (Cursor c = resolver.query(WeatherContract.ForecastLocationTable.WITH_CURRENT_CONDITIONS_URI,
                ForecastLocationsActivity.CURRENT_CONDITIONS_PROJECTION, null, null, "sort_order ASC")) {
            // The result has one row per location even though each location has three daily rows,
            // ordered by sort_order with Riga, added first, in front.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(riga, c.getLong(0));
            assertEquals("Riga", c.getString(1));
            // In CURRENT_CONDITIONS_PROJECTION, column 6 holds the current conditions' description
            // and column 7 its temperature, matching the values addLocation wrote.
            assertEquals("Now in Riga", c.getString(6));
            assertEquals(4.5, c.getDouble(7), 0);
            c.moveToNext();
            assertEquals(tartu, c.getLong(0));
        }
        try (Cursor c = resolver.query(WeatherContract.ForecastLocationTable.WITH_EXPANDED_FORECAST_URI,
                ForecastLocationsActivity.EXPANDED_FORECAST_PROJECTION, null, null, "sort_order ASC")) {
            c.moveToFirst();
            // the earliest day of the location
            assertEquals("Riga day 0", c.getString(6));
            // Days were stored from day 2 down to day 0, so reading day 0 with its lowTemp of 10 +
            // 0 shows that the join picks the earliest day, not the last one inserted.
            assertEquals(10, c.getDouble(10), 0);
        }

        ForecastLoader.QuerySpec daily = ForecastLoader.queryForType(2);
        // The types cursor opens first because findIdByType reads it for the id of Tartu's type 2
        // row, which the second query needs.
        try (Cursor types = ForecastLoader.queryLocationTypes(resolver, tartu, 2);
             Cursor days = ForecastLoader.queryWithLocationId(resolver, daily.uri, daily.projection,
                     ForecastLoader.findIdByType(types, 2), daily.sortOrder)) {
            // All three rows are Tartu's, and the last one is day 2, so the type's sort order runs
            // from the earliest day to the latest.
            assertEquals(3, days.getCount());
            days.moveToLast();
            assertEquals("Tartu day 2", days.getString(7));
        }
    }

    /** Deleting a location (the screens' delete) takes its forecast types and rows with it, and no one else's. */
    @Test
    public void deletingALocationRemovesItsForecasts() {
        long riga = addLocation("Riga", 4.5);
        long tartu = addLocation("Tartu", -3);

        // deleteAndRefresh is the delete the screens use, and it is expected to report success.
        assertTrue(WidgetUtils.deleteAndRefresh(context, resolver, riga));

        try (Cursor types = ForecastLoader.queryLocationTypes(resolver, riga, 0)) {
            // Queried with 0 as the type argument, no type rows are left for Riga.
            assertEquals(0, types.getCount());
        }
        try (Cursor c = resolver.query(WeatherContract.ExpandedForecast.EXPANDED_FORECAST_URI,
                new String[] {"forecast_location_id"}, null, null, null)) {
            // The daily table keeps exactly Tartu's three rows, each carrying Tartu's location id.
            assertEquals(3, c.getCount());
            while (c.moveToNext()) assertEquals(tartu, c.getLong(0));
        }
    }

    /** Stores a location and, the way an update does, its current conditions and three days. */
    private long addLocation(String name, double temp) {
        PWLocation location = new PWLocation();
        location.key = name;
        location.name = name;
        long now = System.currentTimeMillis();
        // 1 | 2 = 3 asks for both types; the callback builds rows for each type asked, giving type
        // 1 one CurrentConditions and the other type three ExpandedForecast days.
        return TestSupport.addLocation(context, location, 1 | 2, type -> {
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            if (type == 1) {
                WeatherContract.CurrentConditions current = new WeatherContract.CurrentConditions();
                current.time = now;
                current.temp = temp;
                current.description = "Now in " + name;
                rows.add(current);
            } else {
                // The days are added latest first, so the reads above show that the order comes
                // from the queries, not from insertion.
                for (int i = 2; i >= 0; i--) {
                    WeatherContract.ExpandedForecast daily = new WeatherContract.ExpandedForecast();
                    daily.time = day + i * DateUtils.DAY_IN_MILLIS;
                    daily.lowTemp = 10 + i;
                    daily.description = name + " day " + i;
                    rows.add(daily);
                }
            }
            return rows;
        });
    }
}
