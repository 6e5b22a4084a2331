/*
 * Fills one forecast list row from a cursor positioned on an entry. The type code picks a binder:
 * 128 uses the detailed one, 4 and 64 share the hourly one, 2 uses the expanded one, and other
 * codes leave the row unchanged. Each binder reads a time from column 2, a time zone from column
 * 3, an icon through column index 4 and a temperature from column 8, and the expanded binder also
 * reads column 9. Text is built in one shared StringBuilder that is cleared before each use. Views
 * are found in onFinishInflate, so binding requires an inflated row.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.weather.WeatherIcons;
import app.weather.WidgetUtils;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherPrefs;

public class ForecastItemView extends LinearLayout {

    public TextView primaryDateView;
    public TextView secondaryDateView;
    public ImageView iconView;
    public TextView descriptionView;
    public StringBuilder textBuilder;
    /**
     * Colors the part after the slash in expanded rows; it is created lazily as a light grey span
     * unless setLowTemperatureSpan supplies one.
     */
    public Object lowTemperatureSpan;

    public ForecastItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        textBuilder = new StringBuilder();
    }

    public final void findViews() {
        primaryDateView = (TextView) findViewById(R.id.forecast_item_date1);
        secondaryDateView = (TextView) findViewById(R.id.forecast_item_date2);
        iconView = (ImageView) findViewById(R.id.forecast_item_icon);
        descriptionView = (TextView) findViewById(R.id.forecast_item_description);
    }

    public void bindForecastItem(final Cursor c, final int type) {
        switch (type) {
        case 128:
            setDetailedForecastItem(c);
            break;
        case 4:
        case 64:
            setHourlyForecastItem(c);
            break;
        case 2:
            setExpandedForecastItem(c);
            break;
        default:
            break;
        }
    }

    private void setDetailedForecastItem(final Cursor c) {
        final Context context = getContext();
        final StringBuilder s = textBuilder;
        // Read on every bind, so a change to the temperature unit preference shows up on the next
        // bind.
        final int temperatureUnit = WeatherPrefs.getInstance(context).tempUnit;

        final long time = c.getLong(2);
        final long timeZone = c.getLong(3);

        iconView.setImageDrawable(WeatherIcons.createIconDrawableFromCursor(context, c, 4));

        s.setLength(0);
        // The two date lines use different appendDateTime flag values on the same time and zone.
        WidgetUtils.appendDateTime(context, s, time, timeZone, 256);
        primaryDateView.setText(s.toString());
        primaryDateView.setVisibility(View.VISIBLE);

        s.setLength(0);
        WidgetUtils.appendDateTime(context, s, time, timeZone, 1024);
        secondaryDateView.setVisibility(View.VISIBLE);
        secondaryDateView.setText(s.toString());

        s.setLength(0);
        WidgetUtils.appendTemperature(s, c.getDouble(8), true, false, temperatureUnit);

        descriptionView.setText(s.toString());
    };

    private void setExpandedForecastItem(final Cursor c) {
        final Context context = getContext();
        final StringBuilder s = textBuilder;
        final int temperatureUnit = WeatherPrefs.getInstance(context).tempUnit;

        final long time = c.getLong(2);
        final long timeZone = c.getLong(3);

        iconView.setImageDrawable(WeatherIcons.createIconDrawableFromCursor(context, c, 4));

        s.setLength(0);
        WidgetUtils.appendDateTime(context, s, time, timeZone, 384);
        s.append(", ");
        // The primary line joins two formatted parts with ", ", and the secondary line is hidden
        // for this type.
        WidgetUtils.appendDateTime(context, s, time, timeZone, 520);
        primaryDateView.setText(s.toString());
        primaryDateView.setVisibility(View.VISIBLE);

        secondaryDateView.setVisibility(View.GONE);

        if (lowTemperatureSpan == null) {
            lowTemperatureSpan = new ForegroundColorSpan(0xffbebebe);
        }

        s.setLength(0);
        WidgetUtils.appendTemperature(s, c.getDouble(9), true, false,
                temperatureUnit);
        // The length is captured before "/" is appended, so the span starts at the slash. If
        // column 9 formats to 3 characters, the span covers index 3 to the end, that is "/" plus
        // the column 8 value.
        final int length = s.length();
        s.append("/");
        WidgetUtils.appendTemperature(s, c.getDouble(8), true, false,
                temperatureUnit);
        final SpannableString spannable = SpannableString.valueOf(s.toString());
        // A flags value of 0 is passed to setSpan.
        spannable.setSpan(lowTemperatureSpan, length, s.length(), 0);

        descriptionView.setText(spannable);
    };

    private void setHourlyForecastItem(final Cursor c) {
        final Context context = getContext();
        final StringBuilder s = textBuilder;
        final int temperatureUnit = WeatherPrefs.getInstance(context).tempUnit;

        final long time = c.getLong(2);
        final long timeZone = c.getLong(3);

        iconView.setImageDrawable(
                WeatherIcons.createIconDrawableFromCursor(context, c, 4));

        // Hourly rows clear and hide the primary date and show only the secondary one.
        primaryDateView.setText("");
        primaryDateView.setVisibility(View.GONE);

        s.setLength(0);
        WidgetUtils.appendDateTime(context, s, time, timeZone, 1024);
        secondaryDateView.setVisibility(View.VISIBLE);
        secondaryDateView.setText(s.toString());

        s.setLength(0);
        WidgetUtils.appendTemperature(s, c.getDouble(8), true, false, temperatureUnit);

        descriptionView.setText(s.toString());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        findViews();
    }

    public void setLowTemperatureSpan(final Object span) {
        this.lowTemperatureSpan = span;
    }
}
