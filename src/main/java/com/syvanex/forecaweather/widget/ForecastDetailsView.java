/*
 * Renders one forecast item into a layout of labelled rows and picks which rows appear from the
 * item's kind. After inflation, onFinishInflate caches the child views. bind then hands the item,
 * by its runtime class, to one of three binders. Each binder first calls setForecastType, which
 * swaps the visible row set only when the type changes, and then fills single rows through
 * WeatherFormatter and FormatUtils. Row setters hide a row again when its formatted text is empty,
 * and all binders share one StringBuilder.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.util.FormatUtils;
import com.syvanex.forecaweather.util.WeatherFormatter;
import com.syvanex.forecaweather.provider.Forecast;
import com.syvanex.forecaweather.provider.UnitSettings;

import java.util.Calendar;

public class ForecastDetailsView extends RelativeLayout {
    /**
     * Every row that any type can show. setForecastType hides all of these before it reveals one
     * subset, so a row left out of this list would keep its old visibility across type changes.
     */
    private static final int[] allRowIds = new int[] {
            R.id.local_time,
            R.id.date,
            R.id.temperature,
            R.id.hi_low_temperature,
            R.id.description,
            R.id.baro_pressure_row,
            R.id.precipitation_row,
            R.id.humidity_row,
            R.id.comfort_level_row,
            R.id.uv_index_row,
            R.id.visibility_row,
            R.id.wind_row,
            R.id.sun_rise_row,
            R.id.sun_set_row};

    /**
     * Rows revealed for type 1, which DailyForecast binding uses and bindCurrent uses when called
     * with type 1.
     */
    private static final int[] currentRowIds = new int[] {
            R.id.local_time,
            R.id.temperature,
            R.id.description,
            R.id.baro_pressure_row,
            R.id.humidity_row,
            R.id.comfort_level_row,
            R.id.visibility_row,
            R.id.wind_row
    };

    /**
     * Rows revealed for types 4, 64 and 128.
     */
    private static final int[] detailRowIds = new int[] {
            R.id.date,
            R.id.temperature,
            R.id.description,
            R.id.baro_pressure_row,
            R.id.precipitation_row,
            R.id.humidity_row,
            R.id.comfort_level_row,
            R.id.wind_row};

    /**
     * Rows revealed for type 2, which HourlyForecast binding uses.
     */
    private static final int[] dailyRowIds = new int[] {
            R.id.date,
            R.id.hi_low_temperature,
            R.id.description,
            R.id.precipitation_row,
            R.id.uv_index_row,
            R.id.wind_row,
            R.id.sun_rise_row,
            R.id.sun_set_row};

    /**
     * One span instance is shared by every setHighLowText call and colors the part after the high
     * value with a fixed opaque color.
     */
    private static final ForegroundColorSpan highlightSpan =
            new ForegroundColorSpan(0xFFBEBEBE);

    private TextView dateView;
    private TextView localTimeView;
    private TextView temperatureView;
    private TextView hiLowTemperatureView;
    private TextView descriptionView;

    private View humidityRow;
    private TextView humidityDescriptionView;
    private View comfortLevelRow;
    private TextView comfortLevelDescriptionView;
    private View baroPressureRow;
    private TextView baroPressureDescriptionView;
    private View visibilityRow;
    private TextView visibilityDescriptionView;
    private View windRow;
    private TextView windDescriptionView;
    private View uvIndexRow;
    private TextView uvIndexDescriptionView;
    private View sunRiseRow;
    private TextView sunRiseDescriptionView;
    private TextView sunSetDescriptionView;
    private View sunSetRow;
    private View precipitationRow;
    private TextView precipitationDescriptionView;

    /**
     * Scratch buffer that every setter reuses during a bind instead of allocating per field.
     */
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * Becomes true once findViews has run and is passed to formatWind as its bound argument.
     */
    private boolean bound;
    /**
     * Created together with calendar on the first hourly bind and reused afterwards.
     */
    private String dateFormat;
    private Calendar calendar;
    /**
     * Type whose row set is currently shown, and setDate reads it to choose its flags. It starts
     * at -1, so bind(null) before any other bind changes nothing.
     */
    private int forecastType = -1;

    private androidx.appcompat.app.AppCompatActivity activity;

    /**
     * The context is cast to AppCompatActivity, so inflating this view with any other context
     * throws ClassCastException.
     */
    public ForecastDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (androidx.appcompat.app.AppCompatActivity)context;
    }

    /**
     * Caches child views. Any id missing from the inflated layout leaves its field null, and only
     * setLocalTime and setDate check for that.
     */
    private void findViews() {
        dateView = findViewById(R.id.date);
        temperatureView = findViewById(R.id.temperature);
        hiLowTemperatureView = findViewById(R.id.hi_low_temperature);
        descriptionView = findViewById(R.id.description);
        baroPressureDescriptionView = findViewById(R.id.baro_pressure_description);
        precipitationDescriptionView = findViewById(R.id.precipitation_description);
        uvIndexDescriptionView = findViewById(R.id.uv_index_description);
        humidityDescriptionView = findViewById(R.id.humidity_description);
        comfortLevelDescriptionView = findViewById(R.id.comfort_level_description);
        visibilityDescriptionView = findViewById(R.id.visibility_description);
        windDescriptionView = findViewById(R.id.wind_description);
        sunRiseDescriptionView = findViewById(R.id.sun_rise_description);
        sunSetDescriptionView = findViewById(R.id.sun_set_description);
        localTimeView = findViewById(R.id.local_time);

        comfortLevelRow = findViewById(R.id.comfort_level_row);
        baroPressureRow = findViewById(R.id.baro_pressure_row);
        visibilityRow = findViewById(R.id.visibility_row);
        windRow = findViewById(R.id.wind_row);
        humidityRow = findViewById(R.id.humidity_row);
        precipitationRow = findViewById(R.id.precipitation_row);
        uvIndexRow = findViewById(R.id.uv_index_row);
        sunRiseRow = findViewById(R.id.sun_rise_row);
        sunSetRow = findViewById(R.id.sun_set_row);
        bound = true;
    }

    /**
     * The row is hidden through setRowText when the formatter returns empty text.
     */
    private void setBaroPressure(Context context, StringBuilder builder,
                                 double pressure, int pressureUnit) {
        String pressureInfo = WeatherFormatter.formatBaroPressure(
                context, builder, pressure, pressureUnit, true);
        setRowText(baroPressureRow, baroPressureDescriptionView, pressureInfo);
    }

    /**
     * Amount and chance are formatted into one string, and the row collapses when that string is
     * empty.
     */
    private void setPrecipitation(Context context, StringBuilder builder,
                                  double precipitation, int precipitationChance, int precipitationUnit) {
        String text = WeatherFormatter.formatPrecipitation(context, builder,
                precipitation, precipitationChance, precipitationUnit, false);
        setRowText(precipitationRow, precipitationDescriptionView, text);
    }

    /**
     * The bound parameter shadows the field, and callers pass the field through.
     */
    private void setWind(Context context, StringBuilder builder, double speed,
                         int windDirection, int windUnit, boolean bound, boolean shortForm) {
        String text = WeatherFormatter.formatWind(context, builder,
                speed, windDirection, windUnit, bound, shortForm);

        setRowText(windRow, windDescriptionView, text);
    }

    private void setUvIndex(Context context, StringBuilder builder, int uvIndex) {
        String text = WeatherFormatter.formatUvIndex(context, builder, uvIndex);
        setRowText(uvIndexRow, uvIndexDescriptionView, text);
    }

    /**
     * Shows the time alone when the item's local date matches today's local date at the same
     * offset. Otherwise it shows an abbreviated month and day with no year, plus the time. The
     * zone name is appended after a comma when it is present.
     */
    private void setLocalTime(Context context, StringBuilder builder,
                              long time, long timeOffset, String timeZoneName) {
        if (localTimeView == null) {
            return;
        }
        builder.setLength(0);
        int flags;
        if (isSameDay(time, timeOffset)) {
            flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_NO_MIDNIGHT
                    | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC
                    | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                    | DateUtils.FORMAT_SHOW_TIME;
        }

        // The offset is added by hand, and FORMAT_UTC stops DateUtils from applying the device
        // zone on top. For example, 22:00 UTC with an offset of +3h prints 01:00.
        builder.append(DateUtils.formatDateTime(context, time + timeOffset, flags));
        if (!TextUtils.isEmpty(timeZoneName)) {
            builder.append(", ");
            builder.append(timeZoneName);
        }
        localTimeView.setText(builder);
    }

    /**
     * Null or empty text collapses the row with GONE so the layout closes the gap. Otherwise the
     * row is shown again, which undoes any earlier hide.
     */
    private static void setRowText(View row, TextView description, String text) {
        if (TextUtils.isEmpty(text)) {
            row.setVisibility(GONE);
        } else {
            row.setVisibility(VISIBLE);
            description.setText(text);
        }
    }

    /**
     * When the high value produces no text, neither the slash nor the low value is appended, and
     * the span covers zero characters. For example, a 3-character high and a 3-character low give
     * 7 characters, with the span from 3 to 7.
     */
    public static void setHighLowText(TextView view, StringBuilder builder, double high,
                                      double low, int temperatureUnit) {
        builder.setLength(0);
        FormatUtils.appendTemperature(builder, high, false, false, temperatureUnit);
        int highLength = builder.length();
        if (highLength > 0) {
            builder.append("/");
            FormatUtils.appendTemperature(builder, low, false, false, temperatureUnit);
        }

        int highLowLength = builder.length();
        SpannableString spannable = SpannableString.valueOf(builder.toString());

        // Colors everything after the high temperature ("/low").
        spannable.setSpan(highlightSpan, highLength, highLowLength, 0);
        view.setText(spannable);
    }

    /**
     * Static like setHighLowText, so other views can call it with their own buffer.
     */
    public static void setTemperature(TextView view, StringBuilder builder, double temperature,
                                      int temperatureUnit) {
        view.setText(WeatherFormatter.formatTemperature(builder, temperature, temperatureUnit));
    }

    /**
     * Unlike the other binders, the row set comes from the caller's type. setForecastType must run
     * first because setDate picks its flags from forecastType.
     */
    private void bindCurrent(Forecast.CurrentConditions c, int type) {
        setForecastType(type);
        UnitSettings settings = UnitSettings.get(getContext());
        StringBuilder builder = textBuilder;
        Context context = getContext();

        setDate(builder, c.time, c.timeOffset);
        setTemperature(temperatureView, builder, c.temperature, settings.temperatureUnit);
        setDescription(c.description);
        setComfortLevel(builder, c.feelsLike, settings.temperatureUnit);
        setBaroPressure(context, builder, c.pressure, settings.pressureUnit);
        setPrecipitation(context, builder, c.precipitation, c.precipitationChance,
                settings.precipitationUnit);
        setHumidity(builder, c.humidity);
        setWind(context, builder, c.windSpeed, c.windDirection, settings.windUnit, bound, true);
    }

    /**
     * Uses INVISIBLE rather than GONE when the text is empty, so the row keeps its space in the
     * layout.
     */
    private void setComfortLevel(StringBuilder builder, double feelsLike, int temperatureUnit) {
        String feelsLikeText = WeatherFormatter.formatTemperature(builder,
                feelsLike, temperatureUnit);
        if (TextUtils.isEmpty(feelsLikeText)) {
            comfortLevelRow.setVisibility(INVISIBLE);
        } else {
            comfortLevelRow.setVisibility(VISIBLE);
            comfortLevelDescriptionView.setText(feelsLikeText);
        }
    }

    private void setHumidity(StringBuilder builder, int humidity) {
        String text = WeatherFormatter.formatHumidity(builder, humidity);
        setRowText(humidityRow, humidityDescriptionView, text);
    }

    private void setSunRise(StringBuilder builder, int sunMinute, Calendar calendar,
                            String format) {
        String text = WeatherFormatter.formatSunTime(builder, sunMinute, calendar, format);

        setRowText(sunRiseRow, sunRiseDescriptionView, text);
    }

    /**
     * Returns without doing anything when the layout has no date view. Types 1, 4, 64 and 128
     * share one flag set, and every other type, including 2 from hourly binding, uses the default
     * set.
     */
    private void setDate(StringBuilder builder, long time, long timeOffset) {
        if (dateView == null) {
            return;
        }
        builder.setLength(0);
        int flags;
        // Format flags understood by FormatUtils.formatDate.
        switch (forecastType) {
            case 1:
            case 4:
            case 64:
            case 128:
                flags = 1152;
                break;
            default:
                flags = 187;
                break;
        }
        FormatUtils.formatDate(getContext(), builder, time, timeOffset, flags);
        dateView.setText(builder.toString());
    }

    /**
     * Both instants are shifted by the same offset and read as UTC, so the check compares the
     * item's local calendar date with today's. For example, with an offset of +2h, an item at
     * 23:30 UTC becomes 01:30 the next day, while now at 12:00 UTC becomes 14:00 today, so the
     * result is false.
     */
    private boolean isSameDay(long time, long timeOffset) {
        Time timeObject = new Time("UTC");
        // Zero DST and zero gmtoff make the fields read back as plain UTC of the shifted value.
        timeObject.isDst = 0;
        timeObject.gmtoff = 0;

        timeObject.set(time + timeOffset);
        int year = timeObject.year;
        int month = timeObject.month;
        int date = timeObject.monthDay;

        timeObject.set(System.currentTimeMillis() + timeOffset);
        int year2 = timeObject.year;
        int month2 = timeObject.month;
        int date2 = timeObject.monthDay;

        return year == year2 && month == month2 && date == date2;
    }

    private void setVisibilityInfo(Context context, StringBuilder builder,
                                   double visibility, int unit) {
        String text = WeatherFormatter.formatVisibility(context, builder, visibility, unit);
        setRowText(visibilityRow, visibilityDescriptionView, text);
    }

    private void setSunSet(StringBuilder builder, int sunMinute, Calendar calendar, String format) {
        String text = WeatherFormatter.formatSunTime(builder, sunMinute, calendar, format);

        setRowText(sunSetRow, sunSetDescriptionView, text);
    }

    /**
     * Unlike the row setters, this never hides anything, and null text just clears the view.
     */
    private void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * Bound as type 1. It is the only binder that fills local time and visibility.
     */
    private void setForecast(Forecast.DailyForecast f) {
        setForecastType(1);

        StringBuilder builder = textBuilder;
        Context context = getContext();
        UnitSettings settings = UnitSettings.get(context);

        setLocalTime(context, builder, f.time, f.timeOffset, f.timeZoneName);
        setTemperature(temperatureView, builder, f.temperature, settings.temperatureUnit);
        setDescription(f.description);
        setComfortLevel(builder, f.feelsLike, settings.temperatureUnit);
        setBaroPressure(context, builder, f.pressure, settings.pressureUnit);
        setVisibilityInfo(context, builder, f.visibility, settings.visibilityUnit);
        setWind(context, builder, f.windSpeed, f.windDirection, settings.windUnit, bound, true);
        setHumidity(builder, f.humidity);
    }

    /**
     * Bound as type 2. It is the only binder that fills high/low, UV index, sunrise and sunset.
     */
    private void setForecast(Forecast.HourlyForecast f) {
        setForecastType(2);
        UnitSettings settings = UnitSettings.get(getContext());
        StringBuilder builder = textBuilder;
        Context context = getContext();

        setDate(builder, f.time, f.timeOffset);
        setHighLowText(hiLowTemperatureView, builder, f.high, f.low, settings.temperatureUnit);
        setDescription(f.description);
        setPrecipitation(context, builder, f.precipitation, f.precipitationChance,
                settings.precipitationUnit);
        setUvIndex(context, builder, f.uvIndex);
        setWind(context, builder, f.windSpeed, f.windDirection, settings.windUnit, bound, true);
        // The calendar is cleared of all fields and the date format is read from the context once.
        // Both are then reused for every later hourly bind on this view.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.clear();
            dateFormat = FormatUtils.getDateFormat(getContext());
        }
        setSunRise(builder, f.sunRise, calendar, dateFormat);
        setSunSet(builder, f.sunSet, calendar, dateFormat);
    }

    /**
     * Does nothing when the type is unchanged, so a row hidden by a setter stays hidden until the
     * next type switch or until a setter shows it again.
     */
    private void setForecastType(int forecastType) {
        if (this.forecastType != forecastType) {
            int count = allRowIds.length;
            int[] ids = allRowIds;
            for (int i = 0; i < count; i++) {
                View row = findViewById(ids[i]);
                if (row != null) {
                    row.setVisibility(GONE);
                }
            }
            // Recorded before the switch, so an unknown type is stored even though all rows stay
            // hidden, and repeating that type later does nothing.
            this.forecastType = forecastType;

            switch (forecastType) {
                case 1:
                    count = currentRowIds.length;
                    ids = currentRowIds;
                    break;
                case 2:
                    count = dailyRowIds.length;
                    ids = dailyRowIds;
                    break;
                case 4:
                case 64:
                case 128:
                    count = detailRowIds.length;
                    ids = detailRowIds;
                    break;
                default:
                    return;
            }

            for (int i = 0; i < count; i++) {
                View row = findViewById(ids[i]);
                if (row != null) {
                    row.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Picks the binder by the item's runtime class. The type argument is used only for
     * CurrentConditions, and an item of any other subclass is ignored without touching any rows.
     */
    public void bind(Forecast.ForecastItem forecast, int type) {
        if (forecast != null) {
            if (forecast instanceof Forecast.DailyForecast) {
                setForecast((Forecast.DailyForecast) forecast);
            } else if (forecast instanceof Forecast.CurrentConditions) {
                bindCurrent((Forecast.CurrentConditions) forecast, type);
            } else if (forecast instanceof Forecast.HourlyForecast) {
                setForecast((Forecast.HourlyForecast) forecast);
            }
        } else {
            // A null item hides every row by switching to type -1, unless -1 is already the
            // current type.
            setForecastType(-1);
        }
    }

    /**
     * Child views exist only after inflation completes, so binding before this point would reach
     * null fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViews();
    }
}
