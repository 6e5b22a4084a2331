/*
 * Overlay that follows a finger on a ChartView. As ChartView's touch listener it records the
 * touched sample index and x position, formats that sample's date/time text, shows or hides
 * itself, and passes show, move and hide events to an OnChartTrackListener. Static helpers format
 * chart values (temperature, pressure, precipitation, wind) into a caller-supplied StringBuilder,
 * optionally putting a span over the unit part. setAdapter must be called before any touch
 * arrives, because refreshDateFormat and formatText read the adapter. The static formatter, format
 * buffer and unit label are shared by every instance.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

import java.util.Formatter;
import java.util.Locale;

import weather.chart.ChartDataAdapter;

public abstract class ChartTrackView extends View implements ChartView.OnChartTouchListener {
    /**
     * Created lazily by getFormatter and writes into formatBuffer, so both are shared across all
     * instances and every format call.
     */
    public static Formatter formatter;
    public static StringBuilder formatBuffer = new StringBuilder();
    /**
     * Loaded from resources by the first instance constructed, then reused by
     * formatWithCentimeters.
     */
    public static String unitLabel;

    public Paint.FontMetricsInt fontMetrics;
    public Paint.FontMetricsInt textFontMetrics;
    public Layout layout;
    public Paint paint;
    public TextPaint textPaint;

    public float centerX;
    public CharSequence charText;
    public int dateFormat;
    public int flags;
    /**
     * -1 means no sample is selected; onTouchUp resets it to that value.
     */
    public int selectedIndex;
    public String text;
    public int textWidth;
    public int tickOffset;
    public int tickWidth;
    public ChartDataAdapter adapter;
    public WeatherPrefs settings;
    public OnChartTrackListener listener;

    public StringBuilder textBuilder;
    /**
     * Last date type read from the adapter. It starts at -1, so the first refreshDateFormat call
     * applies any date type other than -1. buildText compares it against 2 to choose expanded or
     * detailed entries.
     */
    public int currentDateFormat = -1;

    public interface OnChartTrackListener {
        public void onTrackShown(int index);
        public void onTrackMoved(int index);
        public void onTrackHidden(int index);
    }

    public ChartTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);

        textBuilder = new StringBuilder();
        selectedIndex = -1;
        settings = WeatherPrefs.getInstance(context);
        if (unitLabel == null) {
            Resources resources = getResources();
            unitLabel = resources.getString(R.string.centimeters);
        }

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        paint = new Paint();
        paint.setAntiAlias(true);

        // Needed so onDraw runs for this View.
        setWillNotDraw(false);
    }

    /**
     * Appends the formatted value and a pressure unit to buffer; the value Double.MIN_VALUE prints
     * 0 instead. With a span, the result is a new SpannableStringBuilder whose span covers the
     * space and the unit. Without one, buffer itself receives the unit and its string is returned.
     */
    public static CharSequence formatWithUnit(Context context, StringBuilder buffer, double value, int units, String fmt, Object span) {
        if (value == Double.MIN_VALUE) {
            buffer.append(0);
        } else {
            // format writes into formatBuffer, and the returned Formatter's toString gives that
            // buffer's whole contents, so clearing it first leaves only this value.
            formatBuffer.setLength(0);
            buffer.append(getFormatter().format(fmt, value));
        }

        if (span != null) {
            Spannable spannedText;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(buffer);
            int start = sb.length();
            sb.append(" ");
            sb.append(WeatherUnits.pressureUnit(context, value, units));
            spannedText = sb;
            sb.setSpan(span, start, sb.length(), 0);
            return spannedText;
        } else {
            buffer.append(" ");
            buffer.append(WeatherUnits.pressureUnit(context, value, units));
            return buffer.toString();
        }
    }

    /**
     * Uses the same number handling as formatWithUnit. Only units 2 gets the spaced centimeter
     * label, spanned when a span is given. Every other unit gets a trailing double-quote mark and
     * no span.
     */
    public static CharSequence formatWithCentimeters(Context context, StringBuilder buffer, double value, int units, String fmt, Object span) {
        if (value == Double.MIN_VALUE) {
            buffer.append(0);
        } else {
            formatBuffer.setLength(0);
            buffer.append(getFormatter().format(fmt, value));
        }

        if (units == 2) {
            if (span != null) {
                Spannable spannedText;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(buffer);
                int start = sb.length();
                sb.append(" ");
                sb.append(unitLabel);
                spannedText = sb;
                sb.setSpan(span, start, sb.length(), 0);
                return spannedText;
            } else {
                buffer.append(" ");
                buffer.append(unitLabel);
            }
        } else {
            buffer.append("\"");
        }

        return buffer.toString();
    }

    private static Formatter getFormatter() {
        if (formatter == null) {
            formatter = new Formatter(formatBuffer, Locale.getDefault());
        }
        return formatter;
    }

    /**
     * Builds "high/low"; for example 21.6 and 12.2 give 22˚/12˚, with the span covering "/12˚".
     * The caller must clear sb first, because formatTemperature appends to it.
     */
    public static CharSequence formatRange(StringBuilder sb, double high, double low, Object span) {
        SpannableStringBuilder sb2 = new SpannableStringBuilder();

        sb2.append(formatTemperature(sb, high));
        int start = sb2.length();

        if (start > 0) {
            // formatTemperature returns the whole builder, so it must be emptied here or the low
            // text would repeat the high.
            sb.setLength(0);
            CharSequence str = formatTemperature(sb, low);
            if (str.length() > 0) {
                sb2.append("/");
                sb2.append(str);
                sb2.setSpan(span, start, sb2.length(), 0);
            }
        }
        return sb2;
    }

    /**
     * Rounds half away from zero before truncating: 2.5 gives 3, -2.5 gives (int) -3.0 = -3, and
     * 2.4 gives 2. Double.MIN_VALUE returns "--" without touching sb.
     */
    public static String formatTemperature(StringBuilder sb, double temperature) {
        if (temperature == Double.MIN_VALUE) {
            return "--";
        }
        float t = (float) temperature;
        sb.append((int) (t < 0.0F ? t - 0.5F : t + 0.5F));
        sb.append("\u02da");
        return sb.toString();
    }

    /**
     * Maps a date type to WidgetUtils flags. Types other than 2, 4, 64 and 128 leave dateFormat
     * unchanged, which is 0 until one of them matches.
     */
    private void setDateFormat(int dateType) {
        switch (dateType) {
            case 2:
                dateFormat = 187;
                break;
            case 4:
            case 64:
            case 128:
                dateFormat = 1152;
                break;
        }
    }

    @Override
    public void onTouchDown(ChartView source, int selectedIndex, float x) {
        centerX = x;
        this.selectedIndex = selectedIndex;
        refreshDateFormat();
        showText(source, selectedIndex);
        if (listener != null) {
            listener.onTrackShown(selectedIndex);
        }
        setVisibility(View.VISIBLE);
        invalidate();
    }

    @Override
    public void onTouchMove(ChartView source, int selectedIndex, float x) {
        centerX = x;
        int lastSelected = this.selectedIndex;
        if (selectedIndex != lastSelected) {
            this.selectedIndex = selectedIndex;
            if (lastSelected == -1) {
                showText(source, selectedIndex);
            } else {
                changeText(source, selectedIndex);
            }
        }
        if (lastSelected == -1) {
            setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            if (lastSelected == -1) {
                listener.onTrackShown(selectedIndex);
            } else {
                listener.onTrackMoved(selectedIndex);
            }
        }
        invalidate();
    }

    @Override
    public void onTouchUp(ChartView source) {
        // The old index is kept so onTrackHidden reports what was selected; no event fires when
        // nothing was selected.
        int index = selectedIndex;
        selectedIndex = -1;
        setVisibility(View.INVISIBLE);
        if (index != -1 && listener != null) {
            listener.onTrackHidden(index);
        }
        invalidate();
    }

    public void showText(ChartView source, int index) {
        text = formatText(index);
        // Stores the text's pixel width, measured with paint, in textWidth.
        textWidth = (int) paint.measureText(text, 0, text.length());
    }

    /**
     * Reuses textBuilder. The returned String is a snapshot, so the next call clearing the builder
     * does not change it.
     */
    public String formatText(int index) {
        WeatherContract.ForecastEntry entry = adapter.getItem(index);
        StringBuilder sb = textBuilder;
        sb.setLength(0);
        WidgetUtils.appendDateTime(getContext(), sb, entry.time, entry.timeOffset, dateFormat);
        return sb.toString();
    }

    public float getCenterX() {
        return centerX;
    }

    /**
     * Returns value text for the sample, chosen by chart type. A currentDateFormat of 2 reads
     * ExpandedForecast fields; any other value reads DetailedForecast. Pressure and humidity have
     * no expanded branch, so with 2 they return the cleared, empty builder, and unknown types also
     * return "". For precipitation probability, Integer.MIN_VALUE shows as 0%, and 40 gives "40%".
     */
    public CharSequence buildText(ChartView source, int index, Object colorSpan, Object sizeSpan) {
        int chartType = source.getChartType();
        int numDays = currentDateFormat;
        WeatherContract.ForecastEntry item = adapter.getItem(index);
        StringBuilder sb = textBuilder;
        sb.setLength(0);

        switch (chartType) {
            case 0:
                if (numDays == 2) {
                    WeatherContract.ExpandedForecast expandedItem = (WeatherContract.ExpandedForecast) item;
                    return formatRange(sb, expandedItem.highTemp, expandedItem.lowTemp, colorSpan);
                } else {
                    WeatherContract.DetailedForecast detailedItem = (WeatherContract.DetailedForecast) item;
                    return formatTemperature(sb, detailedItem.temp);
                }
            case 1:
                if (numDays != 2) {
                    WeatherContract.DetailedForecast baroItem = (WeatherContract.DetailedForecast) item;
                    return formatWithUnit(getContext(), sb, baroItem.baroPressure, settings.pressureUnit, source.getFloatFormat(), sizeSpan);
                }
                break;
            case 3:
                double precip = numDays == 2 ? ((WeatherContract.ExpandedForecast) item).precip : ((WeatherContract.DetailedForecast) item).precip;
                return formatWithCentimeters(getContext(), sb, precip, settings.precipUnit, source.getFloatFormat(), sizeSpan);
            case 4:
                return formatValue(getContext(), sb, item.windDir, item.windSpeed, settings.windUnit, source.getFloatFormat(), sizeSpan);
            case 5:
                if (numDays != 2) {
                    WeatherContract.DetailedForecast humidityItem = (WeatherContract.DetailedForecast) item;
                    sb.append(humidityItem.humidity);
                    sb.append("%");
                    break;
                }
                break;
            case 2:
                int value = numDays == 2 ? ((WeatherContract.ExpandedForecast) item).precipProb : ((WeatherContract.DetailedForecast) item).precipProb;
                if (value == Integer.MIN_VALUE) {
                    value = 0;
                }
                sb.append(value);
                sb.append("%");
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * The direction is prefixed only when flags bit 2 is set and the speed is nonzero. Units 8
     * truncates the speed to an int (3.7 gives 3); other units use fmt. A Double.MIN_VALUE speed
     * returns whatever text already holds. With sizeSpan, the span covers the space and the unit
     * in a new spannable.
     */
    public CharSequence formatValue(Context context, StringBuilder text, int windDirection, double windSpeed, int units, String fmt, Object sizeSpan) {
        if (windSpeed != Double.MIN_VALUE) {
            if (windSpeed != 0 && (flags & 2) != 0) {
                WeatherUnits.appendWindDirection(context, text, windDirection, true);
                text.append(" ");
            }
            if (sizeSpan != null) {
                Spannable spannedText;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(text);
                if (units == 8) {
                    sb.append(String.valueOf((int) windSpeed));
                } else {
                    formatBuffer.setLength(0);
                    sb.append(getFormatter().format(fmt, windSpeed).toString());
                }
                int start = sb.length();
                sb.append(" ");
                sb.append(WeatherUnits.windSpeedUnit(context, windSpeed, units));
                spannedText = sb;
                sb.setSpan(sizeSpan, start, sb.length(), 0);
                return spannedText;
            } else {
                if (units == 8) {
                    text.append((int) windSpeed);
                } else {
                    formatBuffer.setLength(0);
                    text.append(getFormatter().format(fmt, windSpeed));
                }
                text.append(" ");
                text.append(WeatherUnits.windSpeedUnit(context, windSpeed, units));
            }
        }
        return text.toString();
    }

    /**
     * Calls setDateFormat only when the adapter's date type has changed, which keeps
     * currentDateFormat in step for buildText.
     */
    public final void refreshDateFormat() {
        int numDays = adapter.getDateType();
        if (numDays != currentDateFormat) {
            currentDateFormat = numDays;
            setDateFormat(currentDateFormat);
        }
    }

    public void changeText(ChartView source, int index) {
        text = formatText(index);
        textWidth = (int) paint.measureText(text, 0, text.length());
    }

    public void setAdapter(ChartDataAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnChartTrackListener(OnChartTrackListener listener) {
        this.listener = listener;
    }
}
