/*
 * Builds request paths for a weather feed, fetches them over HTTP and turns the XML reports into
 * location and forecast objects. A search or fetch method builds a relative URL. executeRequest
 * then sends it to the given host and passes the response stream, unzipped if needed, to a
 * callback. parseReport checks for a root report element and either records an error report or
 * hands the parser on. The element's text is read as CSV, and each row is mapped column by column
 * into a PWLocation or ForecastEntry subclass. All members are static; checked exceptions are
 * rethrown unchecked inside, and the top-level search and fetch methods turn them into a null
 * return.
 */
package com.syvanex.forecaweather.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import core.DateParser;
import app.weather.HttpManager;

import com.syvanex.forecaweather.provider.WeatherContract.CacheExpiry;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastMetrics;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.util.InvalidDateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataRequest {
    /**
     * Column numbers for current-conditions rows, read by fillBaseForecast by position: 0 date, 1
     * temp, 2 icon, 3 feels-like, 4 wind speed, 5 wind direction, 6 humidity, 7 sea-level
     * pressure, 8 pressure, 9 description. For example, the temperature comes from column 3. Both
     * index arrays must keep exactly these ten positions.
     */
    public static final int[] currentIndices = new int[]{1, 3, 4, 6, 7, 8, 9, 10, 11, 13};
    /**
     * Same ten positions as currentIndices, but for hourly rows. For example, the date comes from
     * column 0 and the description from column 13.
     */
    public static final int[] hourlyIndices = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 13};

    /**
     * Sixteen points clockwise from north. The array index is the value parseWindDirection
     * returns, so the order must not change.
     */
    public static final String[] compassPoints = new String[]{
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW",
            "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Holds the same sixteen entries as compassPoints, index for index; parseWindDirection matches
     * either table at the same position.
     */
    public static final String[] russianWindDirections = new String[]{
            "\u0421", "\u0421\u0421\u0412", "\u0421\u0412", "\u0412\u0421\u0412", "\u0412",
            "\u0412\u042E\u0412", "\u042E\u0412", "\u042E\u042E\u0412", "\u042E", "\u042E\u042E\u0417",
            "\u042E\u0417", "\u0417\u042E\u0417", "\u0417",
            "\u0417\u0421\u0417", "\u0421\u0417", "\u0421\u0421\u0417"};

    /**
     * Hour and minute pair in which -1 in either field means no valid time was parsed.
     */
    public static class Time implements Parcelable {
        public int hour = -1;
        public int minute = -1;

        public Time() {
        }

        public Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Must read the fields in the order writeFields writes them, hour then minute.
         */
        public void readFromParcel(Parcel parcel) {
            hour = parcel.readInt();
            minute = parcel.readInt();
        }

        public void writeFields(Parcel parcel) {
            parcel.writeInt(hour);
            parcel.writeInt(minute);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            writeFields(parcel);
        }

        /**
         * Rebuilds a Time through the Parcel constructor, which reads the fields in the order
         * writeToParcel wrote them.
         */
        public static final Creator<Time> CREATOR = new Creator<Time>() {
            @Override
            public Time createFromParcel(Parcel source) {
                return new Time(source);
            }

            @Override
            public Time[] newArray(int size) {
                return new Time[size];
            }
        };

        public Time(Parcel parcel) {
            readFromParcel(parcel);
        }
    }

    public interface ForecastType {}

    public interface ParserCallback {
        void onParser(XmlPullParser parser) throws IOException, XmlPullParserException;
    }

    public interface StreamCallback {
        void onStream(InputStream stream);
    }

    public interface LocationCallback {
        void onLocation(PWLocation location, ArrayList<PWLocation> results);
    }

    /**
     * Adds only the id and lang query parameters, in that order, to the builder passed in, and
     * returns that builder.
     */
    public static Uri.Builder appendIdAndLang(Uri.Builder uri, String id, String lang, boolean hasTemperatureSystem) {
        uri.appendQueryParameter("id", id);
        return uri.appendQueryParameter("lang", lang);
    }

    /**
     * Path only, with no scheme or host; executeRequest supplies the host and port through an
     * HttpHost.
     */
    public static Uri.Builder baseUriBuilder() {
        return new Uri.Builder().path("/feed/weatherbit/1.1/").appendEncodedPath("php/search.php");
    }

    /**
     * Parameters keep insertion order, e.g. name "Paris" with lang "en" gives
     * closest=false&lang=en&city=Paris on the search path.
     */
    public static String buildCitySearchUrl(String query, String lang) {
        Uri.Builder params = baseUriBuilder();
        params.appendQueryParameter("closest", "false");
        params.appendQueryParameter("lang", lang);
        return params.appendQueryParameter("city", query).build().toString();
    }

    public static String buildCoordSearchUrl(String latitude, String longitude, boolean closest, String lang) {
        Uri.Builder params = baseUriBuilder();
        params.appendQueryParameter("closest", closest ? "true" : "false");
        params.appendQueryParameter("lang", lang);
        params.appendQueryParameter("lat", latitude);
        return params.appendQueryParameter("long", longitude).build().toString();
    }

    public static String buildCurrentUrl(String id, String lang) {
        return appendIdAndLang(new Uri.Builder().path("/feed/weatherbit/1.1/").appendEncodedPath("node/current"), id, lang, true).build().toString();
    }

    /**
     * type selects the feed path: 2 is daily, 4 is hourly, and 64 or 128 both map to 3-hourly. Any
     * other value throws IllegalArgumentException before any request is made.
     */
    public static String buildForecastUrl(String id, int type, String lang) {
        Uri.Builder params = new Uri.Builder().path("/feed/weatherbit/1.1/");
        switch (type) {
            case 2:
                params.appendEncodedPath("node/daily");
                break;
            case 4:
                params.appendEncodedPath("node/hourly");
                break;
            case 64:
            case 128:
                params.appendEncodedPath("node/3hourly");
                break;
            default:
                throw new IllegalArgumentException("Unknown forecast type: " + type);
        }
        return appendIdAndLang(params, id, lang, true).build().toString();
    }

    /**
     * Returns true at once if the current element already has the name. Otherwise it advances
     * until it meets a start tag with that name, leaving the parser on it. It gives up and returns
     * false on the end tag that closes the element it started in, or at the end of the document.
     * Either way the parser has moved, so callers cannot rewind.
     */
    public static boolean seekTag(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        if (tagName.equals(parser.getName())) {
            return true;
        }

        final int depth = parser.getDepth();

        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT &&
                !(eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)) {

            if (eventType == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the entity has no content. It wraps the stream in GZIPInputStream when the
     * Content-Encoding header contains "gzip"; the GZIPInputStream constructor reads the gzip
     * header, so a bad header fails here. Any exception is rethrown unchecked.
     */
    public static InputStream openResponseStream(HttpEntity entity) {
        try {
            InputStream i = entity.getContent();
            if (i == null) {
                return null;
            }
            Header encoding = entity.getContentEncoding();
            if (encoding != null) {
                String contentEncoding = encoding.getValue();
                if (contentEncoding == null) {
                    return i;
                }
                if (contentEncoding.contains("gzip")) {
                    i = new GZIPInputStream(i);
                    AppLog.logDebug(DataRequest.class, "Gzipped content");
                }
            }
            return i;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sends a GET to buildHost over http on the contract's port and asks for gzip. Any status
     * other than 200 becomes an IOException. expiry, if given, reads the response before the body
     * is handed to callback. The callback must finish with the stream before returning, because
     * the entity is consumed in the finally block. Failures, including ones thrown inside the
     * callback, are logged, wrapped as "Client Protocol Exception" and rethrown unchecked.
     */
    public static void executeRequest(HttpManager client, String buildHost, String url, CacheExpiry expiry, StreamCallback callback) {
        try {
            HttpGet request = new HttpGet(url);
            HttpHost target = new HttpHost(buildHost, WeatherContract.getPort(), "http");
            request.addHeader("Accept-Encoding", "gzip");

            HttpEntity entity = null;
            try {
                HttpResponse response = client.execute(target, request);
                if (response == null) {
                    throw new IOException("HttpManager returned null");
                }

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    throw new IOException("Unexpected Http status code " + statusCode);
                }

                if (expiry != null) {
                    expiry.readFromResponse(response);
                }

                entity = response.getEntity();
                if (entity != null) {
                    callback.onStream(openResponseStream(entity));
                }
            } catch (Exception e) {
                String message = e.getLocalizedMessage();
                AppLog.logWarning(DataRequest.class, "executeRequest() issue: " + message);

                IOException ioe = new IOException("Client Protocol Exception");
                ioe.initCause(e);
                throw ioe;
            } finally {
                // Consuming the entity drains and closes its content so the underlying connection
                // can be released, even when parsing threw.
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Because of erasure the cast to T is unchecked, so any Throwable propagates without a
        // throws clause. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)"; the method never returns normally.
        throw (T) t;
    }

    /**
     * Carries parsed items plus an error report's fields. errorCode stays 0 and subject and
     * message stay null unless the server replied with an error report.
     */
    public static class ReportResult<T> {
        public final ArrayList<T> items;
        public int errorCode;
        public String subject;
        public String message;

        public ReportResult(ArrayList<T> items) {
            this.items = items;
        }
    }

    /**
     * Returns Integer.MIN_VALUE for null, empty or non-numeric text, e.g. "42" gives 42 but "4.2"
     * gives MIN_VALUE, so callers treat MIN_VALUE as no value.
     */
    public static int parseInt(String fromString) {
        if (!TextUtils.isEmpty(fromString)) {
            try {
                return Integer.parseInt(fromString);
            } catch (NumberFormatException ignore) {
                return Integer.MIN_VALUE;
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Returns Double.MIN_VALUE, the smallest positive double, for null, empty or unparsable text;
     * this is the no-value marker written into the metric fields.
     */
    public static double parseDouble(String fromString) {
        if (!TextUtils.isEmpty(fromString)) {
            try {
                return Double.parseDouble(fromString);
            } catch (NumberFormatException ignore) {
                return Double.MIN_VALUE;
            }
        }

        return Double.MIN_VALUE;
    }

    /**
     * Needs at least ten columns and a non-empty key in column 0, otherwise it returns false and
     * the row is skipped. The withDistrict layout reads name, region and country one column later
     * (4, 7, 9 instead of 3, 6, 8). Column 1 is longitude and column 2 latitude.
     */
    public static boolean fillLocation(String[] values, PWLocation locationValue, boolean withDistrict) {
        if (values.length <= 9) {
            return false;
        }

        locationValue.key = values[0];
        if (TextUtils.isEmpty(locationValue.key)) {
            return false;
        }

        if (withDistrict) {
            locationValue.name = values[4];
            locationValue.region = values[7];
            locationValue.country = values[9];
        } else {
            locationValue.name = values[3];
            locationValue.region = values[6];
            locationValue.country = values[8];
        }

        locationValue.district = values[5];
        if (!TextUtils.isEmpty(locationValue.district)) {
            // Uses Locale.US so case mapping does not depend on the device locale.
            locationValue.district = locationValue.district.toUpperCase(Locale.US);
        }

        locationValue.latitude = parseDouble(values[2]);
        locationValue.longitude = parseDouble(values[1]);
        return true;
    }

    /**
     * Reads the shared metrics through the index table, e.g. value.temp comes from
     * values[indices[1]]. Callers must check the row length first, since an index past the end
     * throws. A date that fails to parse is logged and stored as time 0 with offset 0.
     */
    public static void fillBaseForecast(String[] values, int[] indices, ForecastMetrics value) {
        final String localDate = values[indices[0]];
        if (!TextUtils.isEmpty(localDate)) {
            DateParser.Offset timeOffset = new DateParser.Offset();
            try {
                value.time = DateParser.parse(localDate, timeOffset);
                value.timeOffset = timeOffset.value;
            } catch (InvalidDateException e) {
                AppLog.logWarning(DataRequest.class, "parseForecast: " + e.getLocalizedMessage());
                AppLog.logException(DataRequest.class, e);
                value.time = 0;
                value.timeOffset = 0;
            }
        }

        value.icon = parseInt(values[indices[2]]);
        value.windDir = parseWindDirection(values[indices[5]]);
        value.windSpeed = parseDouble(values[indices[4]]);
        value.description = values[indices[9]];
        value.temp = parseDouble(values[indices[1]]);
        value.feelsLike = parseDouble(values[indices[3]]);
        value.seaLevelBaroPressure = parseDouble(values[indices[7]]);
        value.baroPressure = parseDouble(values[indices[8]]);
        value.humidity = parseInt(values[indices[6]]);
    }

    /**
     * Needs at least 17 columns because column 16 is read; a shorter row leaves value untouched,
     * yet the caller still adds it to the list.
     */
    public static void fillCurrentConditions(String[] values, CurrentConditions value) {
        if (values.length <= 16) {
            return;
        }

        fillBaseForecast(values, currentIndices, value);

        value.observationName = values[2];
        value.locationName = values[16];
        value.visibility = parseDouble(values[12]);
        value.distance = parseDouble(values[5]);
    }

    /**
     * Needs at least 14 columns because hourlyIndices and the extra fields reach column 13;
     * shorter rows leave value at its defaults.
     */
    public static void fillHourlyForecast(String[] values, DetailedForecast value) {
        if (values.length <= 13) {
            return;
        }

        fillBaseForecast(values, hourlyIndices, value);
        value.cloudiness = parseInt(values[12]);
        value.thunderstormProb = parseInt(values[11]);
        value.precipProb = parseInt(values[10]);
        value.precip = parseDouble(values[4]);
    }

    /**
     * Daily rows use their own fixed layout of at least 15 columns (0 date through 14 description)
     * rather than an index table.
     */
    public static void fillDailyForecast(String[] values, ExpandedForecast value) {
        if (values.length <= 14) {
            return;
        }

        final String localDate = values[0];
        if (!TextUtils.isEmpty(localDate)) {
            DateParser.Offset timeOffset = new DateParser.Offset();
            try {
                value.time = DateParser.parse(localDate, timeOffset);
                value.timeOffset = timeOffset.value;
            } catch (InvalidDateException e) {
                AppLog.logWarning(DataRequest.class, "parseExpandedForecast: " + e.getLocalizedMessage());
                AppLog.logException(DataRequest.class, e);
                value.time = 0;
                value.timeOffset = 0;
            }
        }

        value.icon = parseInt(values[3]);
        value.windDir = parseWindDirection(values[6]);
        value.windSpeed = parseDouble(values[5]);
        value.description = values[14];
        value.highTemp = parseDouble(values[2]);
        value.lowTemp = parseDouble(values[1]);
        value.uvIndex = parseInt(values[12]);
        value.day = parseInt(values[11]);

        // Sunrise is stored as minutes after midnight, e.g. "6:30" gives 6 * 60 + 30 = 390, and -1
        // when the time did not parse.
        Time sunRiseValue = parseTime(values[9]);
        if (sunRiseValue.hour != -1 && sunRiseValue.minute != -1) {
            value.sunRise = sunRiseValue.hour * 60 + sunRiseValue.minute;
        } else {
            value.sunRise = -1;
        }

        Time sunSetValue = parseTime(values[10]);
        if (sunSetValue.hour != -1 && sunSetValue.minute != -1) {
            value.sunSet = sunSetValue.hour * 60 + sunSetValue.minute;
        } else {
            value.sunSet = -1;
        }

        value.cloudiness = parseInt(values[13]);
        value.thunderstormProb = parseInt(values[8]);
        value.precipProb = parseInt(values[7]);
        value.precip = parseDouble(values[4]);
    }

    /**
     * Takes up to two digits on each side of the first colon, so "7:05" gives hour 7 and minute 5,
     * and "12:3" gives 12 and 3. Text without a colon, with no digit before it, with no minute
     * digit, or out of range (e.g. "25:00") returns a Time of -1, -1.
     */
    public static Time parseTime(String value) {
        int hour = -1;
        int minute = -1;

        final Time result = new Time(hour, minute);

        if (value != null) {
            final int colon = value.indexOf(':', 0);
            if (colon > 0 && Character.isDigit(value.charAt(colon - 1))) {
                if (colon > 1 && Character.isDigit(value.charAt(colon - 2))) {
                    hour = Integer.parseInt(value.substring(colon - 2, colon));
                } else {
                    hour = Integer.parseInt(value.substring(colon - 1, colon));
                }

                final int length = value.length();
                if (length > colon + 1 && Character.isDigit(value.charAt(colon + 1))) {
                    if (length > colon + 2 && Character.isDigit(value.charAt(colon + 2))) {
                        minute = Integer.parseInt(value.substring(colon + 1, colon + 3));
                    } else {
                        minute = Integer.parseInt(value.substring(colon + 1, colon + 2));
                    }
                }
            }

            // Both fields are set together or not at all, so callers only need to test for -1.
            if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
                result.hour = hour;
                result.minute = minute;
            }
        }

        return result;
    }

    /**
     * Returns the compass index 0 to 15, e.g. "SW" gives 10, or Integer.MIN_VALUE for empty or
     * unknown text.
     */
    public static int parseWindDirection(String value) {
        if (!TextUtils.isEmpty(value)) {
            String[] wind1 = compassPoints;
            String[] wind2 = russianWindDirections;
            final int count = wind1.length;
            for (int i = 0; i < count; ++i) {
                if (wind1[i].equals(value) || wind2[i].equals(value)) {
                    return i;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Only lang "ru" selects the district column layout in fillLocation. The callback gets each
     * accepted location together with the same list it was just added to, so it sees the results
     * so far.
     */
    public static void parseLocations(CSVParser reader, ArrayList<PWLocation> values, String lang, LocationCallback callback) {
        boolean russian = "ru".equals(lang);

        for (CSVRecord row : reader) {
            PWLocation location = new PWLocation();
            String[] rowValue = new String[row.size()];
            for (int i = 0; i < row.size(); i++) {
                rowValue[i] = row.get(i);
            }
            if (fillLocation(rowValue, location, russian)) {
                values.add(location);
                if (callback != null) {
                    callback.onLocation(location, values);
                }
            }
        }
    }

    /**
     * Does nothing unless the current element's name attribute is "search". It walks the children
     * until the element closes. At each start tag it seeks a city element and parses that
     * element's immediate text as CSV rows of locations; elements with no text directly inside are
     * skipped.
     */
    public static void parseSearchResults(XmlPullParser parser, ArrayList<PWLocation> results, String lang, LocationCallback callback) throws IOException, XmlPullParserException {
        if (!"search".equals(parser.getAttributeValue(null, "name"))) {
            return;
        }

        final int level = parser.getDepth();

        String text;
        int type;
        do {
            type = parser.next();
            if (type == XmlPullParser.END_TAG && parser.getDepth() <= level) {
                break;
            }

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            if (!seekTag(parser, "city")) {
                continue;
            }

            if (parser.next() != XmlPullParser.TEXT) {
                continue;
            }

            text = parser.getText();
            if (!TextUtils.isEmpty(text)) {
                CSVParser reader = new CSVParser(new StringReader(text), CSVFormat.DEFAULT);
                parseLocations(reader, results, lang, callback);
            }
        } while (type != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Walks the child elements of the current one and copies the direct text of "subject" and
     * "message" into result, ignoring other names; a later element with the same name overwrites
     * the earlier value.
     */
    public static void parseMessage(XmlPullParser parser, ReportResult<?> result) throws IOException, XmlPullParserException {
        final int level = parser.getDepth();

        String text;
        int type;
        do {
            type = parser.next();
            if (type == XmlPullParser.END_TAG && parser.getDepth() <= level) {
                break;
            }

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            text = parser.getName();
            if (text == null) {
                continue;
            }

            if (parser.next() != XmlPullParser.TEXT) {
                continue;
            }

            if ("subject".equals(text)) {
                result.subject = parser.getText();
            } else if ("message".equals(text)) {
                result.message = parser.getText();
            }
        } while (type != XmlPullParser.END_DOCUMENT);
    }

    /**
     * The name attribute of the current element picks the row parser. "current_conditions" is
     * parsed as current conditions; "1hour", "3hour" and "6hour" all use the hourly parser; "day"
     * uses the daily parser. Any other name, or a missing or empty text child, adds nothing.
     */
    public static void parseForecastElement(XmlPullParser parser, ArrayList<ForecastEntry> forecasts, ForecastType type) throws IOException, XmlPullParserException {
        final String name = parser.getAttributeValue(null, "name");

        // TEXT
        if (parser.next() != XmlPullParser.TEXT) {
            return;
        }

        final String text = parser.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        CSVParser reader = new CSVParser(new StringReader(text), CSVFormat.DEFAULT);
        if ("current_conditions".equals(name)) {
            parseCurrentConditions(reader, 1, forecasts);
        } else if ("1hour".equals(name) || "3hour".equals(name) || "6hour".equals(name)) {
            parseHourlyForecasts(reader, 4, forecasts);
        } else if ("day".equals(name)) {
            parseDailyForecasts(reader, 2, forecasts);
        }
    }

    /**
     * Skips to the first start tag, which must be a report element with a name attribute, or an
     * IOException is thrown. A report named "error" fills errorCode, subject and message and
     * returns without calling callback. Otherwise callback receives the parser still on the report
     * tag. Errors are rethrown unchecked.
     */
    public static void parseReport(InputStream stream, ReportResult<?> result, ParserCallback callback) {
        try {
            XmlPullParser parser = Xml.newPullParser();

            try {
                parser.setInput(new InputStreamReader(stream));

                int type;
                do {
                    type = parser.next();
                } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
                if (type != XmlPullParser.START_TAG) {
                    throw new IOException("No start tag found!");
                }

                String tag = parser.getName();
                if (tag == null || !"report".equals(tag)) {
                    throw new IOException("No report tag found!");
                }

                String name = parser.getAttributeValue(null, "name");
                if (name == null) {
                    throw new IOException("No name value found!");
                }

                if ("error".equals(name)) {
                    // A missing or non-numeric error_code becomes Integer.MIN_VALUE through
                    // parseInt.
                    result.errorCode = parseInt(parser.getAttributeValue(null, "error_code"));
                    parseMessage(parser, result);
                    return;
                }

                callback.onParser(parser);
            } catch (XmlPullParserException e) {
                IOException ioe = new IOException("Could not parse the response");
                ioe.initCause(e);
                throw ioe;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void parseSearchStream(ReportResult<PWLocation> result, String lang, LocationCallback callback, InputStream stream) {
        // Adapts the search parser to parseReport's callback, appending locations to result.items.
        parseReport(stream, result, parser -> parseSearchParser(result, lang, callback, parser));
    }

    public static void parseSearchParser(ReportResult<PWLocation> result, String lang, LocationCallback callback, XmlPullParser parser) throws IOException, XmlPullParserException {
        parseSearchResults(parser, result.items, lang, callback);
    }

    public static void parseForecasts(ReportResult<ForecastEntry> result, ForecastType type, InputStream stream) {
        // Routes through the XmlPullParser overload of readForecasts, which ends in
        // parseForecastElement on the report tag.
        parseReport(stream, result, parser -> readForecasts(result, type, parser));
    }

    public static void parseForecastParser(ReportResult<ForecastEntry> result, ForecastType type, XmlPullParser parser) throws IOException, XmlPullParserException {
        parseForecastElement(parser, result.items, type);
    }

    /**
     * Returns null when the request or parsing throws. A server error report still returns a
     * result, with errorCode set and items possibly empty. No cache expiry is tracked for
     * searches.
     */
    public static ReportResult<PWLocation> searchLocations(HttpManager client, String buildHost, String url, String lang, LocationCallback callback) {
        final ReportResult<PWLocation> result = new ReportResult<>(new ArrayList<>(10));
        try {
            executeRequest(client, buildHost, url, null, stream -> parseSearchStream(result, lang, callback, stream));
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            AppLog.logWarning(DataRequest.class, "search() issue: " + message);
            AppLog.logException(DataRequest.class, e);

            return null;
        }

        return result;
    }

    public static ReportResult<PWLocation> searchLocationsByName(HttpManager client, String buildHost, String name, String lang, LocationCallback callback) {
        return searchLocations(client, buildHost, buildCitySearchUrl(name, lang), lang, callback);
    }

    public static ReportResult<PWLocation> searchLocationsByCoords(HttpManager client, String buildHost, String latitude, String longitude, boolean closest, String lang, LocationCallback callback) {
        return searchLocations(client, buildHost, buildCoordSearchUrl(latitude, longitude, closest, lang), lang, callback);
    }

    public static void parseCurrentConditions(CSVParser reader, int type, ArrayList<ForecastEntry> values) {
        for (CSVRecord row : reader) {
            CurrentConditions forecast = new CurrentConditions();
            String[] rowValue = new String[row.size()];
            for (int i = 0; i < row.size(); i++) {
                rowValue[i] = row.get(i);
            }
            fillCurrentConditions(rowValue, forecast);
            values.add(forecast);
        }
    }

    public static void parseHourlyForecasts(CSVParser reader, int type, ArrayList<ForecastEntry> values) {
        for (CSVRecord row : reader) {
            DetailedForecast forecast = new DetailedForecast();
            String[] rowValue = new String[row.size()];
            for (int i = 0; i < row.size(); i++) {
                rowValue[i] = row.get(i);
            }
            fillHourlyForecast(rowValue, forecast);
            values.add(forecast);
        }
    }

    public static void parseDailyForecasts(CSVParser reader, int type, ArrayList<ForecastEntry> values) {
        for (CSVRecord row : reader) {
            ExpandedForecast forecast = new ExpandedForecast();
            String[] rowValue = new String[row.size()];
            for (int i = 0; i < row.size(); i++) {
                rowValue[i] = row.get(i);
            }
            fillDailyForecast(rowValue, forecast);
            values.add(forecast);
        }
    }

    /**
     * Uses the current-conditions path; the report is parsed like any other forecast response.
     */
    public static ReportResult<ForecastEntry> fetchCurrentConditions(HttpManager client, String buildHost, String id, String lang, CacheExpiry expiry, ForecastType type) {
        return fetchForecasts(client, buildHost, buildCurrentUrl(id, lang), expiry, type);
    }

    /**
     * date is passed on as the forecast type code for buildForecastUrl, so an unknown value throws
     * IllegalArgumentException before the try in fetchForecasts.
     */
    public static ReportResult<ForecastEntry> fetchForecastsByType(HttpManager client, String buildHost, String id, int date, String lang, CacheExpiry expiry, ForecastType type) {
        return fetchForecasts(client, buildHost, buildForecastUrl(id, date, lang), expiry, type);
    }

    /**
     * Same contract as searchLocations: null on any thrown failure, otherwise a result whose items
     * or error fields come from the report. expiry is updated from the response headers only on a
     * 200 reply.
     */
    public static ReportResult<ForecastEntry> fetchForecasts(HttpManager client, String buildHost, String url, CacheExpiry expiry, ForecastType type) {
        final ReportResult<ForecastEntry> result = new ReportResult<>(new ArrayList<>());
        try {
            executeRequest(client, buildHost, url, expiry, stream -> readForecasts(result, type, stream));
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            AppLog.logWarning(DataRequest.class, "updateForecasts() issue: " + message);
            AppLog.logException(DataRequest.class, e);

            return null;
        }

        return result;
    }

    /**
     * Stream entry point used by fetchForecasts; it parses the whole report into result.
     */
    public static void readForecasts(ReportResult<ForecastEntry> result, ForecastType type, InputStream stream) {
        parseForecasts(result, type, stream);
    }

    /**
     * Parser entry point reached from parseForecasts once parseReport has checked the root
     * element.
     */
    public static void readForecasts(ReportResult<ForecastEntry> result, ForecastType type, XmlPullParser parser) throws IOException, XmlPullParserException {
        parseForecastParser(result, type, parser);
    }
}
