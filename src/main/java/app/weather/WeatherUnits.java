/*
 * Converts raw weather readings into the user's chosen units and formats them as localized
 * strings. Missing values are marked by sentinels: Double.MIN_VALUE for doubles, Integer.MIN_VALUE
 * for humidity, chance and UV index, and -1 for times. Converters return sentinels unchanged, and
 * formatters then emit nothing unless a zero flag asks for a zero. The integer preferredUnits
 * picks the unit per quantity, e.g. 0 Fahrenheit, 1 mmHg, 3 inches, 4 km/h, 5 miles, 6 knots, 7
 * m/s, 8 Beaufort, 9 millibars, with other codes falling to default branches. Callers convert
 * first and then format the converted value.
 */
package app.weather;

import android.content.Context;
import android.content.res.Resources;

import com.syvanex.forecaweather.R;

import java.text.DateFormat;
import java.util.Formatter;
import java.util.Locale;

public class WeatherUnits {

    /**
     * Sixteen compass points clockwise from north. appendWindDirection indexes this array with
     * windDir 0 to 15, so each step is one sixteenth of a turn.
     */
    public static final int[] windDirections = new int[] {
        R.string.wind_dir_north,
        R.string.wind_dir_north_northeast,
        R.string.wind_dir_northeast,
        R.string.wind_dir_east_northeast,
        R.string.wind_dir_east,
        R.string.wind_dir_east_southeast,
        R.string.wind_dir_southeast,
        R.string.wind_dir_south_southeast,
        R.string.wind_dir_south,
        R.string.wind_dir_south_southwest,
        R.string.wind_dir_southwest,
        R.string.wind_dir_west_southwest,
        R.string.wind_dir_west,
        R.string.wind_dir_west_northwest,
        R.string.wind_dir_northwest,
        R.string.wind_dir_north_northwest,
    };

    /**
     * Same order as windDirections; used when shortNotation is true.
     */
    public static final int[] windDirectionsShort = new int[] {
        R.string.wind_dir_north_short,
        R.string.wind_dir_north_northeast_short,
        R.string.wind_dir_northeast_short,
        R.string.wind_dir_east_northeast_short,
        R.string.wind_dir_east_short,
        R.string.wind_dir_east_southeast_short,
        R.string.wind_dir_southeast_short,
        R.string.wind_dir_south_southeast_short,
        R.string.wind_dir_south_short,
        R.string.wind_dir_south_southwest_short,
        R.string.wind_dir_southwest_short,
        R.string.wind_dir_west_southwest_short,
        R.string.wind_dir_west_short,
        R.string.wind_dir_west_northwest_short,
        R.string.wind_dir_northwest_short,
        R.string.wind_dir_north_northwest_short,
    };

    /**
     * Indexed by a Beaufort number 0 to 12 from kmhToBeaufort. An index outside that range throws
     * ArrayIndexOutOfBoundsException in windSpeedUnit and appendWindSpeed.
     */
    public static final int[] beaufortNames = new int[] {
        R.string.beaufort_calm,
        R.string.beaufort_light_air,
        R.string.beaufort_light_breeze,
        R.string.beaufort_gentle_breeze,
        R.string.beaufort_moderate_breeze,
        R.string.beaufort_fresh_breeze,
        R.string.beaufort_strong_breeze,
        R.string.beaufort_near_gale,
        R.string.beaufort_gale,
        R.string.beaufort_strong_gale,
        R.string.beaufort_storm,
        R.string.beaufort_violent_storm,
        R.string.beaufort_hurricane,
    };

    /**
     * Five bands chosen by formatUvIndex, from index 0 for UV 0 to 2 up to index 4 for 11 and
     * above.
     */
    public static final int[] uvIndexNames = new int[] {
        R.string.uv_index_minimal,
        R.string.uv_index_low,
        R.string.uv_index_moderate,
        R.string.uv_index_high,
        R.string.uv_index_extreme,
    };

    /**
     * formatBuffer is the Formatter's output buffer. Every user resets it before formatting, so
     * the Formatter's toString, appended to the caller's builder, holds only the latest result.
     * Being static, it is shared by all calls in the process.
     */
    public static StringBuilder formatBuffer = new StringBuilder();
    public static Formatter formatter;

    /**
     * Maps whole km/h to a Beaufort number by exclusive upper bounds, e.g. 25 returns 4 and 118 or
     * more returns 12. Negative input returns 0.
     */
    public static int kmhToBeaufort(int kmh) {
        if (kmh < 1)
            return 0;
        if (kmh < 6)
            return 1;
        if (kmh < 12)
            return 2;
        if (kmh < 20)
            return 3;
        if (kmh < 29)
            return 4;
        if (kmh < 39)
            return 5;
        if (kmh < 50)
            return 6;
        if (kmh < 62)
            return 7;
        if (kmh < 75)
            return 8;
        if (kmh < 89)
            return 9;
        if (kmh < 103)
            return 10;
        if (kmh < 118)
            return 11;
        return 12;
    }

    /**
     * The Formatter is created lazily with the default locale at first use, so decimal separators
     * follow that locale and a later locale change is not picked up.
     */
    public static Formatter getFormatter() {
        if (formatter == null) {
            formatter = new Formatter(formatBuffer, Locale.getDefault());
        }

        return formatter;
    }

    public static String pressureUnit(Context context, double pressure, int preferredUnits) {
        Resources res = context.getResources();
        // Returns only the unit label; the pressure value matters only so that the missing
        // sentinel yields an empty string.
        if (pressure != Double.MIN_VALUE) {
            switch (preferredUnits) {
                case 3:
                    return res.getString(R.string.inches);
                case 1:
                    return res.getString(R.string.millimeters_hg);
                case 9:
                    return res.getString(R.string.millibars);
                default:
                    return res.getString(R.string.hectopascals);
            }
        }

        return "";
    }

    public static String windSpeedUnit(Context context, double speed, int preferredUnits) {
        Resources res = context.getResources();
        if (speed != Double.MIN_VALUE) {
            switch (preferredUnits) {
                case 5:
                    return res.getString(R.string.miles_per_hour);
                case 6:
                    return res.getString(R.string.knots);
                case 7:
                    return res.getString(R.string.meters_per_second);
                case 8:
                    // For Beaufort the label is the force name, so speed must already be a
                    // Beaufort number 0 to 12 from convertSpeed.
                    return res.getString(beaufortNames[(int)speed]);
            }

            return res.getString(R.string.km_per_hour);
        }

        return "";
    }

    public static String precipitationUnit(Context context, double precipitation, int preferredUnits, boolean zero) {
        Resources res = context.getResources();
        if (precipitation != Double.MIN_VALUE) {
            switch (preferredUnits) {
                // Inches get no separate label because appendPrecipitation writes the inch mark
                // into the value itself.
                case 3:
                    return "";
                default:
                    // Mirrors the metric branch of appendPrecipitation: values above 0 and below 1
                    // are labelled in millimetres, while zero, negative values and values of 1 or
                    // more are labelled in centimetres.
                    if (precipitation <= 0)
                        return res.getString(R.string.centimeters);
                    if (precipitation < 0.1)
                        return res.getString(R.string.millimeters);
                    if (precipitation < 1)
                        return res.getString(R.string.millimeters);
                    return res.getString(R.string.centimeters);
            }
        }

        // A missing value with zero set still gets the centimetre label, matching the literal 0
        // that appendPrecipitation writes in that case.
        if (zero && preferredUnits != 3)
            return res.getString(R.string.centimeters);

        return "";
    }

    /* Input units are m/s */
    public static double convertSpeed(double speed, int preferredUnits) {
        if (speed != Double.MIN_VALUE) {
            // Converts from m/s. Code 4 multiplies by 3.6, so 10 m/s gives about 36. Codes 5 and 6
            // apply the mph and knot factors, and 8 rounds the km/h value and maps it to Beaufort.
            // Code 7 and any other code return m/s unchanged.
            switch (preferredUnits) {
                case 4:
                    return speed * 3.6f;
                case 5:
                    return (float) speed * 2.23741f;
                case 6:
                    return (float) speed * 1.942795f;
                case 8:
                    // Adding 0.5 before truncation rounds to the nearest whole number, e.g. 10 m/s
                    // becomes 36.0 km/h, then 36, then Beaufort 5.
                    int kmh = (int)(0.5f + (float)(speed * 3.6f));
                    return kmhToBeaufort(kmh);
            }
        }

        return speed;
    }

    public static double convertTemperature(double temperature, int preferredUnits) {
        if (temperature != Double.MIN_VALUE) {
            // Only code 0 converts, to Fahrenheit, e.g. 20 gives 68; every other code returns the
            // input unchanged.
            switch (preferredUnits) {
                case 0:
                    return (float) temperature * 1.8f + 32.0f;
            }
        }

        return temperature;
    }

    /* Input units are meters */
    public static double convertDistance(double distance, int preferredUnits) {
        if (distance != Double.MIN_VALUE) {
            // Code 5 divides by 1609 for miles, code 6 by 1853, and any other code by 1000 for
            // kilometres, e.g. 5000 m gives 5.0 km or about 3.11 miles.
            switch (preferredUnits) {
                case 5:
                    return (float) distance / 1609.0f;
                case 6:
                    return (float) distance / 1853.0f;
                default:
                    return distance / 1000.0;
            }
        }

        return distance;
    }

    /**
     * Clears sb and delegates to WidgetUtils.appendTemperature, so any earlier content of sb is
     * lost.
     */
    public static String formatTemperature(StringBuilder sb, double temperature, int preferredUnits) {
        sb.setLength(0);
        WidgetUtils.appendTemperature(sb, temperature, false, false, preferredUnits);

        return sb.toString();
    }

    public static String formatHumidity(StringBuilder sb, int humidity) {
        sb.setLength(0);
        if (humidity != Integer.MIN_VALUE)
            sb.append(humidity).append("%");
        return sb.toString();
    }

    /**
     * Returns whether anything was appended; formatPrecipitationAndChance uses this to decide how
     * to join its parts.
     */
    public static boolean appendHumidity(StringBuilder sb, int humidity) {
        if (humidity != Integer.MIN_VALUE) {
            sb.append(humidity).append("%");
            return true;

        }

        return false;
    }

    public static String formatDistance(Context context, StringBuilder sb, double distance, int preferredUnits) {
        sb.setLength(0);

        Resources res = context.getResources();

        Formatter formatter = getFormatter();
        // The buffer is reset before formatting so the appended Formatter text holds only this
        // distance, e.g. 3.114 miles gives "3.1 " followed by the miles label.
        formatBuffer.setLength(0);

        if (distance != Double.MIN_VALUE) {
            sb.append(formatter.format("%.1f ", (float) distance));
            switch (preferredUnits) {
                case 5:
                    sb.append(res.getString(R.string.miles));
                    break;
                case 6:
                    sb.append(res.getString(R.string.knots));
                    break;
                default:
                    sb.append(res.getString(R.string.km));
            }
        }

        return sb.toString();
    }

    public static String formatTime(StringBuilder sb, int minutes) {
        if (minutes != -1) {
            // minutes is multiplied out to milliseconds from the epoch and formatted as a short
            // time-of-day string, followed by a trailing space. An input of -1 returns an empty
            // string without touching sb.
            String result = DateFormat.getTimeInstance(DateFormat.SHORT).format(minutes * 60L * 1000L);
            sb.setLength(0);
            sb.append(result);
            sb.append(' ');
            return sb.toString();
        }

        return "";
    }

    public static String formatUvIndex(Context context, StringBuilder sb, int index) {
        sb.setLength(0);

        if (index != Integer.MIN_VALUE) {
            // Negative values share band 0 with UV 0 to 2, and anything from 11 up lands in band
            // 4, e.g. UV 7 picks uvIndexNames[2].
            int nameIndex;
            if (index < 0)
                nameIndex = 0;
            //0-2 Низкий
            else if (index >= 0 && index < 3) {
                nameIndex = 0;
            }
            //3-5 Средний
            else if (index >= 3 && index < 6)
                nameIndex = 1;
            //6-7 Высокий
            else if (index >= 6 && index < 8)
                nameIndex = 2;
            //8-10 Очень Высокий
            else if (index >= 8 && index < 11)
                nameIndex = 3;
            else
                nameIndex = 4;

            sb.append(context.getResources().getString(uvIndexNames[nameIndex]));
        }

        return sb.toString();
    }

    public static String formatPressure(Context context, StringBuilder sb, double pressure, int preferredUnits, boolean units) {
        sb.setLength(0);

        if (pressure != Double.MIN_VALUE) {
            Resources res = context.getResources();

            Formatter formatter = getFormatter();
            formatBuffer.setLength(0);

            // Inches keep one decimal; every other unit is truncated to a whole number by the int
            // cast, e.g. 29.914 gives "29.9" and 1013.7 hPa gives "1013".
            switch (preferredUnits) {
                case 3:
                    sb.append(formatter.format("%.1f",  (float) pressure));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.inches));
                    break;
                case 1:
                    sb.append(formatter.format("%d", (int)pressure));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.millimeters_hg));
                    break;
                case 9:
                    sb.append(formatter.format("%d", (int)pressure));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.millibars));
                    break;
                default:
                    sb.append(formatter.format("%d", (int)pressure));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.hectopascals));
            }
        }

        return sb.toString();
    }

    public static double convertPressure(double pressure, int preferredUnits) {
        if (pressure != Double.MIN_VALUE) {
            // mmHg is rounded to a whole number here, e.g. 1013 hPa gives 759.81, plus 0.5,
            // truncated to 760. Code 3 gives inches, about 29.91 for 1013 hPa. Other codes,
            // millibars included, pass hPa through unchanged.
            switch (preferredUnits) {
                case 1:
                    return (int)(0.5f + (float) pressure * 0.7500617f);
                case 3:
                    return (float) pressure * 0.02953006f;
            }
        }

        return pressure;
    }

    /**
     * Only code 5 converts, e.g. 16.09 km gives 10 miles; other codes return km unchanged.
     */
    public static double convertKmToMiles(double km, int preferredUnit) {
        if (km != Double.MIN_VALUE) {
            switch (preferredUnit) {
                case 5:
                    return (float) km / 1.609f;
            }
        }

        return km;
    }

    public static double convertPrecipitation(double precipitation, int preferredUnits) {
        if (precipitation != Double.MIN_VALUE) {
            // The divisors turn millimetres into inches (25.4) or centimetres (10), e.g. 12.7
            // gives 0.5 or 1.27. The centimetre result is what appendPrecipitation expects.
            switch (preferredUnits) {
                case 3:
                    return (float) precipitation / 25.4f;
                default:
                    return (float) precipitation / 10.0f;
            }
        }

        return precipitation;
    }

    /* Input units are cm */
    public static boolean appendPrecipitation(Context context, StringBuilder sb, double precipitation, int preferredUnits, boolean units, boolean zero) {
        Resources res = context.getResources();

        if (precipitation == Double.MIN_VALUE) {
            if (zero) {
                switch (preferredUnits) {
                    case 3:
                        sb.append("0\"");
                        break;
                    default:
                        sb.append("0");
                        if (units)
                            sb.append(res.getString(R.string.centimeters));
                }
                return true;
            }

            return false;
        } else {
            Formatter formatter = getFormatter();
            formatBuffer.setLength(0);

            switch (preferredUnits) {
                case 3:
                    if (precipitation <= 0) {
                        if (zero)
                            sb.append("0\"");
                        return true;
                    }
                    // Inch values under 0.01 show as "<0.01" with the inch mark; larger values get
                    // two decimals, e.g. 0.256 gives "0.26".
                    if (precipitation < 0.01f) {
                        sb.append("<").append(formatter.format("%.2f\"", 0.01f));
                        return true;
                    }
                    sb.append(formatter.format("%.2f\"", precipitation));
                    return true;
                default:
                    if (precipitation <= 0) {
                        if (zero) {
                            sb.append(0);
                            if (units)
                                sb.append(res.getString(R.string.centimeters));
                        }
                        return true;
                    }
                    // Metric thresholds are in centimetres. Values under 0.1 show as "<1" mm.
                    // Values under 1 show as rounded millimetres, e.g. 0.37 gives 3.7, plus 0.5,
                    // truncated to 4. Values of 1 or more show as centimetres with one decimal,
                    // e.g. 1.26 gives "1.3".
                    if (precipitation < 0.1) {
                        sb.append("<1");
                        if (units)
                            sb.append(res.getString(R.string.millimeters));
                        return true;
                    }
                    if (precipitation < 1) {
                        sb.append((int) ((float) precipitation * 10f + 0.5f));
                        if (units)
                            sb.append(res.getString(R.string.millimeters));
                        return true;
                    }
                    sb.append(formatter.format("%.1f", precipitation));
                    if (units)
                        sb.append(res.getString(R.string.centimeters));
                    return true;
            }
        }
    }

    /**
     * Builds the precipitation text first and copies it out, because sb is then cleared and reused
     * for the chance. The result is the chance followed by the amount, e.g. "40% 4" plus the
     * millimetre label, or whichever part exists on its own.
     */
    public static String formatPrecipitationAndChance(Context context, StringBuilder sb, double precipitation, int chance, int preferredUnits, boolean zero) {
        sb.setLength(0);

        String rain = null;
        if (appendPrecipitation(context, sb, precipitation, preferredUnits, true, zero))
            rain = sb.toString();

        sb.setLength(0);
        if (appendHumidity(sb, chance)) {
            if (rain != null)
                sb.append(" ").append(rain);
        } else if (rain != null)
            sb.append(rain);

        return sb.toString();
    }

    public static String formatWind(Context context, StringBuilder sb, double wind, int windDir, int preferredUnits, boolean shortNotation, boolean units) {
        sb.setLength(0);

        if (wind != Double.MIN_VALUE) {
            // A zero speed drops the direction and shows only the speed. A windDir outside 0 to 15
            // appends no direction, but the following space is still added.
            if (wind != 0) {
                appendWindDirection(context, sb, windDir, shortNotation);
                sb.append(" ");
            }
            appendWindSpeed(context, sb, wind, preferredUnits, units);
        }

        return sb.toString();
    }

    public static void appendWindDirection(Context context, StringBuilder sb, int windDir, boolean shortNotation) {
        Resources res = context.getResources();

        int[] windDirectionsId = shortNotation ? windDirectionsShort : windDirections;

        if (windDir >= 0 && windDir < windDirectionsId.length)
            sb.append(res.getString(windDirectionsId[windDir]));
    }

    /**
     * Speeds in km/h, mph and knots are rounded half up, e.g. 3.6 gives 4. Beaufort is truncated
     * and also indexes beaufortNames, so it must be 0 to 12. All other codes fall to the m/s
     * label.
     */
    public static void appendWindSpeed(Context context, StringBuilder sb, double wind, int preferredUnits, boolean units) {
        Resources res = context.getResources();

        if (wind != Double.MIN_VALUE) {
            switch (preferredUnits) {
                case 5:
                    sb.append((int)((float) wind + .5f));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.miles_per_hour));
                    break;
                case 6:
                    sb.append((int)((float) wind + .5f));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.knots));
                    break;
                case 4:
                    sb.append((int)((float) wind + .5f));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.km_per_hour));
                    break;
                case 8:
                    int speed = (int) wind;
                    sb.append(speed);
                    if (units)
                        sb.append(" ").append(res.getString(beaufortNames[speed]));
                    break;
                default:
                    getFormatter();
                    formatBuffer.setLength(0);
                    sb.append((int)((float) wind + .5f));
                    if (units)
                        sb.append(" ").append(res.getString(R.string.meters_per_second));
            }
        }
    }
}
