package core;

import com.syvanex.forecaweather.util.InvalidDateException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the feed's ISO-8601 dates: "2024-05-01", "2024-05-01T12:00", "2024-05-01T12:00:00+03:00"
 * or "...Z". The result is UTC milliseconds; the string's zone offset goes to Offset.value in
 * milliseconds (0 when the string names none, so a date-only value is midnight UTC).
 */
public final class DateParser {

	public static class Offset {
		public int value;
	}

	private static final Pattern FORMAT = Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)"
			+ "(?:[T ](\\d\\d):(\\d\\d)(?::(\\d\\d))?)?(?:Z|([+-])(\\d\\d):?(\\d\\d))?");

	public static long parse(String date, Offset offset) throws InvalidDateException {
		Matcher m = FORMAT.matcher(date.trim());
		if (!m.matches()) {
			throw new InvalidDateException("date string cannot be complete or partially parsed: " + date);
		}
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.setLenient(false);
		calendar.clear();
		calendar.set(field(m, 1), field(m, 2) - 1, field(m, 3), field(m, 4), field(m, 5), field(m, 6));
		int zoneOffset = (field(m, 8) * 60 + field(m, 9)) * 60 * 1000;
		offset.value = "-".equals(m.group(7)) ? -zoneOffset : zoneOffset;
		try {
			return calendar.getTimeInMillis() - offset.value;
		} catch (IllegalArgumentException e) {
			throw new InvalidDateException("date string cannot be complete or partially parsed: " + date);
		}
	}

	private static int field(Matcher m, int group) {
		return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
	}
}
