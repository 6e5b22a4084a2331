/*
 * Runs DataRequest's network calls through HttpManager against the feed server that
 * TestSupport.startFeed starts. It checks a city search, a current-conditions fetch together with
 * its cache expiry, forecast fetches of several types, and the error report for an unknown id.
 * Each test gets a new server and client from the @Before method and closes both in @After, so
 * neither outlives its test.
 */
package com.syvanex.forecaweather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.weather.HttpManager;
import com.syvanex.forecaweather.TestSupport;
import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own client, DataRequest, against the feed stand-in in stubs/feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedStandInTest {
    private FeedServer feed;
    private HttpManager client;

    @Before
    public void startFeed() throws Exception {
        // The feed is started before the client is made, and stopFeed undoes them in the opposite
        // order.
        feed = TestSupport.startFeed();
        client = new HttpManager();
    }

    @After
    public void stopFeed() {
        client.close();
        TestSupport.stopFeed(feed);
    }

    @Test
    public void citySearchReturnsTheCity() {
        DataRequest.ReportResult<PWLocation> result = DataRequest.searchLocationsByName(
                client, WeatherContract.getHost(0), "Moscow", "en", null);
        assertEquals(1, result.items.size());
        PWLocation city = result.items.get(0);
        // The search for Moscow returns exactly one row; its key, 524901, is the id the fetches
        // below use.
        assertEquals("524901", city.key);
        assertEquals("Moscow", city.name);
        assertEquals("MOW", city.district);
        assertEquals(55.7522, city.latitude, 1e-6);
        assertEquals(37.6156, city.longitude, 1e-6);
    }

    @Test
    public void forecastFetchReturnsRowsForEachType() {
        String host = WeatherContract.getHost(0);
        // fetchCurrentConditions sets this expiry as it fetches, and the check below expects a
        // time later than now.
        WeatherContract.CacheExpiry expiry = new WeatherContract.CacheExpiry();
        DataRequest.ReportResult<WeatherContract.ForecastEntry> current =
                DataRequest.fetchCurrentConditions(client, host, "524901", "en", expiry, null);
        assertEquals(1, current.items.size());
        WeatherContract.CurrentConditions now = (WeatherContract.CurrentConditions) current.items.get(0);
        assertEquals("Moscow", now.locationName);
        // Moscow's offset is three hours, 10800000 ms, and a temperature other than
        // Double.MIN_VALUE shows that the field was present in the report.
        assertEquals(3 * 3600 * 1000, now.timeOffset);
        assertNotEquals(Double.MIN_VALUE, now.temp, 0);
        assertTrue(expiry.getExpiryTime() > System.currentTimeMillis());

        // Every type must give readable rows: no error code, at least one row, and a first row
        // with a positive time and icon, a wind direction that is not the Integer.MIN_VALUE
        // marker, and a non-empty description.
        for (int type : new int[]{2, 4, 64}) {
            DataRequest.ReportResult<WeatherContract.ForecastEntry> result =
                    DataRequest.fetchForecastsByType(client, host, "524901", type, "en", null, null);
            assertEquals(0, result.errorCode);
            assertFalse(result.items.isEmpty());
            WeatherContract.ForecastEntry first = result.items.get(0);
            assertTrue(first.time > 0);
            assertTrue(first.icon > 0);
            assertTrue(first.windDir >= 0);
            assertFalse(first.description.isEmpty());
        }
        // A fresh type 2 fetch is cast to ExpandedForecast, the daily entity, to check the low
        // against the high temperature and the sunrise against the sunset.
        WeatherContract.ExpandedForecast day = (WeatherContract.ExpandedForecast) DataRequest.fetchForecastsByType(
                client, host, "524901", 2, "en", null, null).items.get(0);
        assertTrue(day.lowTemp <= day.highTemp);
        assertTrue(day.sunRise > 0 && day.sunRise < day.sunSet);
    }

    @Test
    public void unknownIdYieldsTheErrorReport() {
        DataRequest.ReportResult<WeatherContract.ForecastEntry> result = DataRequest.fetchForecastsByType(
                client, WeatherContract.getHost(0), "1", 4, "en", null, null);
        // An unknown id brings no rows, only the error report's code 1 with its subject and
        // message.
        assertEquals(1, result.errorCode);
        assertEquals("Location not found", result.subject);
        assertEquals("Unknown location id: 1", result.message);
        assertTrue(result.items.isEmpty());
    }
}
