/*
 * Feeds DataRequest's parsers hand-written XML report bodies and checks the entities they put into
 * a ReportResult. The report element's name attribute picks the kind: a search report yields
 * PWLocation rows. The current_conditions, 1hour and day reports yield CurrentConditions,
 * DetailedForecast and ExpandedForecast rows. An error report fills the result's code, subject and
 * message instead. Report text is comma-separated rows, one per line, and empty or unreadable
 * fields get marker values instead of dropping the row.
 */
package com.syvanex.forecaweather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvanex.forecaweather.provider.DataRequest.ReportResult;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One feed report of each kind, parsed by DataRequest into the contract's entities. */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {
    /**
     * One hour in milliseconds, the unit the timeOffset checks are written in.
     */
    private static final int HOUR = 3600 * 1000;

    private static InputStream body(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static ReportResult<ForecastEntry> forecasts(String xml) {
        // The parser fills the result in place; the helper only builds it around an empty list and
        // hands it back.
        ReportResult<ForecastEntry> result = new ReportResult<>(new ArrayList<>());
        DataRequest.parseForecasts(result, null, body(xml));
        return result;
    }

    private static long utc(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void searchReportGivesLocationsInTheRequestedLanguage() {
        // Each row reads in this order: id, longitude, latitude, then the name and its -ru form, a
        // district code, the region and its -ru form, and the country and its -ru form; longitude
        // comes before latitude, as the 24.9354 and 60.1695 checks show.
        String xml = "<report name=\"search\"><city>"
                + "658225,24.9354,60.1695,Helsinki,Helsinki-ru,uus,Uusimaa,Uusimaa-ru,Finland,Finland-ru\n"
                + "660129,24.6559,60.2052,Espoo,Espoo-ru,,Uusimaa,Uusimaa-ru,Finland,Finland-ru"
                + "</city></report>";
        ReportResult<PWLocation> result = new ReportResult<>(new ArrayList<>());
        DataRequest.parseSearchStream(result, "en", null, body(xml));
        assertEquals(2, result.items.size());
        PWLocation city = result.items.get(0);
        assertEquals("658225", city.key);
        assertEquals("Helsinki", city.name);
        // The district code is upper-cased, so uus becomes UUS.
        assertEquals("UUS", city.district);
        assertEquals("Uusimaa", city.region);
        assertEquals("Finland", city.country);
        assertEquals(60.1695, city.latitude, 1e-9);
        assertEquals(24.9354, city.longitude, 1e-9);

        result = new ReportResult<>(new ArrayList<>());
        // The same body parsed with "ru" takes the -ru column of each pair, checked here on the
        // second row, whose district field is empty.
        DataRequest.parseSearchStream(result, "ru", null, body(xml));
        assertEquals("Espoo-ru", result.items.get(1).name);
        assertEquals("Finland-ru", result.items.get(1).country);
    }

    @Test
    public void currentConditionsReport() {
        ReportResult<ForecastEntry> result = forecasts("<report name=\"current_conditions\">"
                + "x,2024-05-01T12:00:00+03:00,Vantaa,12.5,2,15.3,11.0,4.0,NW,65,1015.2,1013.0,10000,"
                + "\"Partly cloudy, light wind\",,,Helsinki</report>");
        assertEquals(1, result.items.size());
        CurrentConditions cc = (CurrentConditions) result.items.get(0);
        // The timestamp's offset is split off: 12:00 at +03:00 is stored as 09:00 UTC in time, and
        // +03:00 is kept as timeOffset, 3 * 3600000 = 10800000.
        assertEquals(utc("2024-05-01T09:00:00Z"), cc.time);
        assertEquals(3 * HOUR, cc.timeOffset);
        assertEquals(12.5, cc.temp, 0);
        assertEquals(11.0, cc.feelsLike, 0);
        assertEquals(2, cc.icon);
        // Wind directions are stored as numbers, NW as 14 here and SSE as 7 in the hourly report:
        // their places on a sixteen-point compass counted clockwise from N as 0.
        assertEquals(14, cc.windDir);
        assertEquals(4.0, cc.windSpeed, 0);
        assertEquals(65, cc.humidity);
        assertEquals(1015.2, cc.seaLevelBaroPressure, 0);
        assertEquals(1013.0, cc.baroPressure, 0);
        assertEquals(10000, cc.visibility, 0);
        assertEquals(15.3, cc.distance, 0);
        // The quoted field keeps its comma, so the description stays a single field and the fields
        // after it keep their places, the last one being the location name.
        assertEquals("Partly cloudy, light wind", cc.description);
        assertEquals("Vantaa", cc.observationName);
        assertEquals("Helsinki", cc.locationName);
    }

    @Test
    public void hourlyReport() {
        ReportResult<ForecastEntry> result = forecasts("<report name=\"1hour\">"
                + "2024-05-01T13:00:00-04:30,13.0,3,12.0,0.4,5.0,SSE,60,1015.0,1013.0,10,5,40,Cloudy\n"
                + "2024-05-01T14:00:00-04:30,14.0,3,13.0,0.0,5.0,S,58,1015.0,1013.0,0,0,20,Fair"
                + "</report>");
        assertEquals(2, result.items.size());
        DetailedForecast hour = (DetailedForecast) result.items.get(0);
        assertEquals(utc("2024-05-01T17:30:00Z"), hour.time);
        // A half-hour offset keeps its sign: -04:30 is -9 * 3600000 / 2 = -16200000, and 13:00
        // local time is 17:30 UTC.
        assertEquals(-9 * HOUR / 2, hour.timeOffset);
        assertEquals(13.0, hour.temp, 0);
        assertEquals(7, hour.windDir);
        assertEquals(0.4, hour.precip, 0);
        assertEquals(10, hour.precipProb);
        assertEquals(5, hour.thunderstormProb);
        assertEquals(40, hour.cloudiness);
        assertEquals("Cloudy", hour.description);
        // Rows keep their order in the body, so the second row is one hour after the first.
        assertEquals(hour.time + HOUR, result.items.get(1).time);
    }

    @Test
    public void dailyReport() {
        ReportResult<ForecastEntry> result = forecasts("<report name=\"day\">"
                + "2024-05-01,8.0,15.0,2,1.2,4.0,NW,30,5,5:12,20:45,1,4,50,Cloudy</report>");
        ExpandedForecast day = (ExpandedForecast) result.items.get(0);
        // A date with no time reads as midnight UTC with an offset of 0.
        assertEquals(utc("2024-05-01T00:00:00Z"), day.time);
        assertEquals(0, day.timeOffset);
        assertEquals(8.0, day.lowTemp, 0);
        assertEquals(15.0, day.highTemp, 0);
        // Clock times become minutes after midnight: 5:12 is 312 and 20:45 is 1245.
        assertEquals(5 * 60 + 12, day.sunRise);
        assertEquals(20 * 60 + 45, day.sunSet);
        assertEquals(4, day.uvIndex);
        assertEquals(30, day.precipProb);
        assertEquals(50, day.cloudiness);
        assertEquals("Cloudy", day.description);
    }

    @Test
    public void errorReportFillsCodeSubjectAndMessage() {
        ReportResult<ForecastEntry> result = forecasts("<report name=\"error\" error_code=\"3\">"
                + "<subject>Unknown city</subject><message>No city with id 1</message></report>");
        // The code comes from the report's error_code attribute and the texts from its subject and
        // message elements; no rows are added.
        assertEquals(3, result.errorCode);
        assertEquals("Unknown city", result.subject);
        assertEquals("No city with id 1", result.message);
        assertTrue(result.items.isEmpty());
    }

    @Test
    public void badDatesAndEmptyFieldsAreMarkedMissing() {
        ReportResult<ForecastEntry> result = forecasts("<report name=\"1hour\">"
                + "2024-13-01T13:00:00+03:00,,3,,,,XX,,,,,,,\n"
                + "yesterday,1,3,,,,N,,,,,,,</report>");
        DetailedForecast hour = (DetailedForecast) result.items.get(0);
        // An impossible date (month 13), or a word in the time field, leaves time and timeOffset
        // at 0, and the row is still kept.
        assertEquals(0, hour.time);
        assertEquals(0, hour.timeOffset);
        assertEquals(3, hour.icon);
        // Empty numbers and an unknown direction such as XX get marker values: Double.MIN_VALUE
        // for a double field and Integer.MIN_VALUE for an int field.
        assertEquals(Double.MIN_VALUE, hour.temp, 0);
        assertEquals(Integer.MIN_VALUE, hour.windDir);
        assertEquals(Integer.MIN_VALUE, hour.humidity);
        assertEquals(0, result.items.get(1).time);
    }

    @Test
    public void reportWithoutReportRootIsRejected() {
        try {
            forecasts("<feed name=\"day\">2024-05-01,8.0</feed>");
            // fail() throws an AssertionError, which is an Error rather than an Exception, so it
            // escapes the catch and fails the test when parsing throws nothing.
            fail();
        } catch (Exception e) {
            // A root element other than report is expected to end in an IOException.
            assertTrue(e instanceof IOException);
        }
    }
}
