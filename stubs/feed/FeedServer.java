// Stands in for the weather feed that provider/DataRequest reads (WeatherContract.getHost): a small HTTP server on loopback.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Answers the feed paths under /feed/weatherbit/1.1/ with the XML report and CSV rows that DataRequest parses.
 * Cities come from stubs/feed/cities.csv (read relative to the working directory); every forecast is computed
 * from the city and the requested time. Start: {@code java -cp target/classes feed.FeedServer [port]}.
 */
public class FeedServer {
    /**
     * Loads the city table once at construction, then answers every request under BASE in one
     * handler: the query string is decoded into a map, and the path after BASE picks search,
     * current, hourly, three-hourly or daily output. Each result is XML-escaped CSV wrapped in a
     * report element, gzipped when the client accepts it. Forecasts are worked out from the city
     * row and the time with Weather's sine waves, not from measured data. An unknown id or path
     * yields an error report.
     */
    static final String BASE = "/feed/weatherbit/1.1/";
    static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    final HttpServer server;
    final List<String[]> cities = new ArrayList<>();

    FeedServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/feed/cities.csv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                cities.add(line.split(","));
            }
        }
        // Binding to loopback means only clients on the same machine can reach this feed.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** Starts the server on loopback; port 0 takes any free port. */
    public static FeedServer start(int port) throws IOException {
        return new FeedServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FeedServer feed = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather feed stand-in on 127.0.0.1:" + feed.port());
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        boolean ru = "ru".equals(query.get("lang"));
        String path = exchange.getRequestURI().getRawPath().substring(BASE.length());
        String[] city = find(query.get("id"));
        String body;
        int minutes = 60;
        if (path.equals("php/search.php")) {
            body = search(query, ru);
        } else if (city == null) {
            body = error(1, ru ? "Место не найдено" : "Location not found", (ru ? "Неизвестный id: " : "Unknown location id: ") + query.get("id"));
        } else if (path.equals("node/current")) {
            body = report("current_conditions", current(city, ru));
            minutes = 15;
        } else if (path.equals("node/hourly")) {
            body = report("1hour", hours(city, ru, 1, 48));
        } else if (path.equals("node/3hourly")) {
            body = report("3hour", hours(city, ru, 3, 80));
        } else if (path.equals("node/daily")) {
            body = report("day", days(city, ru, 10));
        } else {
            body = error(2, ru ? "Неверный запрос" : "Bad request", (ru ? "Неизвестный путь: " : "Unknown path: ") + path);
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.getResponseHeaders().set("Date", HTTP_DATE.format(now));
        exchange.getResponseHeaders().set("Expires", HTTP_DATE.format(now.plusMinutes(minutes)));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String[] find(String id) {
        for (String[] city : cities) {
            if (city[0].equals(id)) {
                return city;
            }
        }
        return null;
    }

    /** By name: cities whose en or ru name starts with the query. By coordinates: the nearest, or the ten nearest. */
    String search(Map<String, String> query, boolean ru) {
        List<String[]> found = new ArrayList<>();
        String name = query.get("city");
        if (name != null) {
            String prefix = name.trim().toLowerCase(Locale.ROOT);
            for (String[] city : cities) {
                if (city[3].toLowerCase(Locale.ROOT).startsWith(prefix) || city[4].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    found.add(city);
                }
            }
        } else if (query.get("lat") != null && query.get("long") != null) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("long"));
            found.addAll(cities);
            found.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
            found = found.subList(0, "true".equals(query.get("closest")) ? 1 : Math.min(10, found.size()));
        } else {
            return error(2, ru ? "Неверный запрос" : "Bad request", ru ? "Нужен city или lat и long" : "Search needs city, or lat and long");
        }
        StringBuilder body = new StringBuilder("<report name=\"search\">");
        for (String[] city : found) {
            body.append("<city>").append(xml(String.join(",", Arrays.copyOf(city, 10)))).append("</city>");
        }
        return body.append("</report>").toString();
    }

    /** Great-circle distance in km from the city to lat/lon. */
    static double distance(String[] city, double lat, double lon) {
        double la1 = Math.toRadians(Double.parseDouble(city[2])), la2 = Math.toRadians(lat);
        double dLon = Math.toRadians(Double.parseDouble(city[1]) - lon);
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLon);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** The weather of the city at one moment. */
    static class Weather {
        double temp, feelsLike, wind, pressure, precip;
        int dir, cloud, precipProb, thunder, humidity, icon;
        String description;

        Weather(String[] city, ZonedDateTime t, boolean ru) {
            double lat = Double.parseDouble(city[2]);
            double x = t.toEpochSecond() / 86400.0; // days
            int seed = Integer.parseInt(city[0]) % 1000;
            double hour = t.getHour() + t.getMinute() / 60.0;
            // mid-July is summer in the north, winter in the south
            double season = Math.cos(2 * Math.PI * (t.getDayOfYear() - 200) / 365.25) * Math.signum(lat);
            temp = round(28 - 0.45 * Math.abs(lat) + 0.25 * Math.abs(lat) * season
                    + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24) + 3 * wave(seed, x / 3));
            cloud = (int) clamp(50 + 60 * wave(seed + 1, x / 2));
            precipProb = (int) clamp((cloud - 45) * 2);
            precip = precipProb > 50 ? round((precipProb - 50) / 100.0) : 0;
            thunder = temp > 15 && precipProb > 60 ? precipProb - 60 : 0;
            wind = round(1 + 5 * Math.abs(wave(seed + 2, x)));
            dir = Math.floorMod((int) Math.round(8 + 8 * wave(seed + 3, x / 4)), 16);
            humidity = (int) clamp(40 + cloud / 2 + (hour < 7 || hour > 20 ? 10 : 0));
            pressure = round(1013 + 12 * wave(seed + 4, x / 5));
            feelsLike = round(temp < 10 ? temp - 0.7 * wind : temp + (humidity - 60) / 10.0);
            // icon ids from the app's WeatherIcons table
            if (thunder > 20) {
                icon = 18;
                description = ru ? "Гроза" : "Thunderstorm";
            } else if (precipProb > 50) {
                icon = temp < 0 ? 17 : 16;
                description = temp < 0 ? (ru ? "Снег" : "Snow") : (ru ? "Дождь" : "Rain");
            } else if (cloud > 70) {
                icon = 54;
                description = ru ? "Облачно" : "Cloudy";
            } else if (cloud > 30) {
                icon = 2;
                description = ru ? "Переменная облачность" : "Partly cloudy";
            } else {
                icon = 1;
                description = ru ? "Ясно" : "Clear";
            }
        }
    }

    /** A smooth wave in -1..1 that differs by seed. */
    static double wave(int seed, double x) {
        return Math.sin(x * 1.7 + seed) * Math.cos(x * 0.61 + seed * 0.3);
    }

    static double clamp(double percent) {
        return Math.max(0, Math.min(100, percent));
    }

    static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    static ZoneId zone(String[] city) {
        return ZoneId.of(city[10]);
    }

    static String name(String[] city, boolean ru) {
        return ru ? city[4] : city[3];
    }

    /** One row; columns as DataRequest.fillCurrentConditions reads them. */
    static String current(String[] city, boolean ru) {
        ZonedDateTime t = ZonedDateTime.now(zone(city)).truncatedTo(ChronoUnit.HOURS);
        Weather w = new Weather(city, t, ru);
        return csv(city[0], TIME.format(t), name(city, ru), w.temp, w.icon, 3 + Integer.parseInt(city[0]) % 20, w.feelsLike,
                w.wind, COMPASS[w.dir], w.humidity, w.pressure, w.pressure, 20000 - 150 * w.cloud, w.description, "", "", name(city, ru));
    }

    /** count rows, step hours apart, from the current step; columns as DataRequest.fillHourlyForecast reads them. */
    static List<String> hours(String[] city, boolean ru, int step, int count) {
        ZonedDateTime t = ZonedDateTime.now(zone(city)).truncatedTo(ChronoUnit.HOURS);
        t = t.minusHours(t.getHour() % step);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++, t = t.plusHours(step)) {
            Weather w = new Weather(city, t, ru);
            rows.add(csv(TIME.format(t), w.temp, w.icon, w.feelsLike, w.precip, w.wind, COMPASS[w.dir], w.humidity,
                    w.pressure, w.pressure, w.precipProb, w.thunder, w.cloud, w.description));
        }
        return rows;
    }

    /** count days from today; columns as DataRequest.fillDailyForecast reads them. */
    static List<String> days(String[] city, boolean ru, int count) {
        double lat = Double.parseDouble(city[2]), lon = Double.parseDouble(city[1]);
        List<String> rows = new ArrayList<>();
        LocalDate day = LocalDate.now(zone(city));
        for (int i = 0; i < count; i++, day = day.plusDays(1)) {
            ZonedDateTime start = day.atStartOfDay(zone(city));
            double low = 100, high = -100, precip = 0;
            int precipProb = 0, thunder = 0;
            for (int h = 0; h < 24; h++) {
                Weather w = new Weather(city, start.plusHours(h), ru);
                low = Math.min(low, w.temp);
                high = Math.max(high, w.temp);
                precip += w.precip;
                precipProb = Math.max(precipProb, w.precipProb);
                thunder = Math.max(thunder, w.thunder);
            }
            Weather noon = new Weather(city, start.plusHours(13), ru);
            // sunrise and sunset from the sun's declination; none in polar day or night
            double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (day.getDayOfYear() + 10) / 365));
            double cosW = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
            double solarNoon = 12 - lon / 15 + start.getOffset().getTotalSeconds() / 3600.0;
            double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 15;
            boolean polar = Math.abs(cosW) > 1;
            int uv = (int) Math.round(Math.max(0, 12 * Math.cos(Math.toRadians(lat) - decl)) * (1 - noon.cloud / 150.0));
            rows.add(csv(day, low, high, noon.icon, round(precip), noon.wind, COMPASS[noon.dir], precipProb, thunder,
                    polar ? "" : clock(solarNoon - halfDay), polar ? "" : clock(solarNoon + halfDay), day.getDayOfMonth(), uv,
                    noon.cloud, noon.description));
        }
        return rows;
    }

    static String clock(double hours) {
        int minutes = Math.floorMod((int) Math.round(hours * 60), 24 * 60);
        return minutes / 60 + ":" + String.format(Locale.US, "%02d", minutes % 60);
    }

    static String csv(Object... values) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String text = String.valueOf(values[i]);
            row.append(i > 0 ? "," : "").append(text.contains(",") || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
        }
        return row.toString();
    }

    static String report(String name, String row) {
        return "<report name=\"" + name + "\">" + xml(row) + "</report>";
    }

    static String report(String name, List<String> rows) {
        return report(name, String.join("\n", rows));
    }

    static String error(int code, String subject, String message) {
        return "<report name=\"error\" error_code=\"" + code + "\"><subject>" + xml(subject) + "</subject><message>"
                + xml(message) + "</message></report>";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
