/*
 * Draws one detailed forecast entry as a chart track: a date line, a weather icon with a
 * temperature caption beneath it, the track's value text, an optional comfort-level row with a
 * dashed underline, and a one-line ellipsized description. showText and changeText both rebuild
 * the per-entry layouts through updateLayouts. showText first calls updateTextMetrics whenever the
 * parent's chart type or the adapter's date type differs from the cached pair, which re-derives
 * the value text size and offsets. onDraw only reads the fields these methods fill, stacking the
 * comfort row and the description below valueHeight. The unqualified paint, textPaint, text,
 * charText, layout, adapter and textBuilder are inherited from ChartTrackView and shared with it.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import app.weather.WeatherIcons;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;

public class DetailTrackView extends ChartTrackView {

    /**
     * Rebuilt for every entry in updateLayouts, with fixed bounds taken from the icon margins and
     * size below.
     */
    public Drawable icon;
    public int iconMarginLeft;
    public int iconMarginTop;
    public final int iconWidth;
    public final int iconHeight;

    /**
     * Caption centered under the icon, laid out at iconWidth; it is null for chart type 0, where
     * the temperature is shown as the comfort value instead.
     */
    public Layout temperatureLayout;
    public TextPaint temperaturePaint;

    /**
     * Four text-size and top-margin pairs; updateTextMetrics copies one pair into textPaint and
     * valueTop.
     */
    public final float tempTextSize;
    public final float hiLoTextSize;
    public final float percentTextSize;
    public final float realTextSize;

    public final int tempMarginTop;
    public final int hiLoMarginTop;
    public final int percentMarginTop;
    public final int realMarginTop;

    public int valueMarginLeft;
    /**
     * valueHeight is valueTop plus one line of value text; onDraw starts the comfort row and
     * description there.
     */
    public int valueTop;
    public int valueHeight;
    /**
     * Gap between the value text and the comfort row; it is set only in the default chart branch
     * of updateTextMetrics.
     */
    public int comfortLevelOffset;

    public Layout descriptionLayout;
    public TextPaint descriptionPaint;

    /**
     * Both start at -1 so the first showText call normally sees a change and runs
     * updateTextMetrics.
     */
    public int unitSystem = -1;
    public int chartType = -1;

    public String comfortLevelLabel;
    /**
     * When null, onDraw skips the whole comfort row: label, underline and value.
     */
    public String comfortLevelValue;

    public Paint comfortLevelPaint;
    /**
     * Measured once in the constructor; it sets both the underline length and the x position of
     * the comfort value.
     */
    public int comfortLevelLabelWidth;
    public Paint.FontMetricsInt comfortLevelFontMetrics;
    public final int comfortLevelMarginTop;
    public final int comfortLevelMarginLeft;
    public final int comfortLevelMarginRight;
    public final int comfortLevelMarginBottom;

    /**
     * 4 px dash, 4 px gap; it is set on comfortLevelPaint only around the underline drawLine call.
     */
    public final DashPathEffect dashEffect = new DashPathEffect(new float[] {4, 4}, 0);
    public int descriptionMarginLeft;

    /**
     * One light grey span shared by every instance; it is passed to buildText and formatRange to
     * tint parts of the text.
     */
    public final static ForegroundColorSpan accentSpan = new ForegroundColorSpan(0xffbebebe);
    public final TextAppearanceSpan unitsSpan;

    public DetailTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources r = getResources();

        tempTextSize = r.getDimension(R.dimen.detail_track_value_temp);
        hiLoTextSize = r.getDimension(R.dimen.detail_track_value_hi_lo_temp);
        percentTextSize = r.getDimension(R.dimen.detail_track_value_percent);
        realTextSize = r.getDimension(R.dimen.detail_track_value_real);

        tempMarginTop = r.getDimensionPixelOffset(R.dimen.detail_track_value_temp_margin_top);
        hiLoMarginTop = r.getDimensionPixelOffset(R.dimen.detail_track_value_hi_lo_temp_margin_top);
        percentMarginTop = r.getDimensionPixelOffset(R.dimen.detail_track_value_percent_margin_top);
        realMarginTop = r.getDimensionPixelOffset(R.dimen.detail_track_value_real_margin_top);

        comfortLevelLabel = r.getString(R.string.comfort_level_label);

        comfortLevelMarginTop = r.getDimensionPixelOffset(
                R.dimen.detail_track_comfort_level_label_margin_top);
        comfortLevelMarginLeft = r.getDimensionPixelOffset(
                R.dimen.detail_track_comfort_level_label_margin_left);
        comfortLevelMarginRight = r.getDimensionPixelOffset(
                R.dimen.detail_track_comfort_level_label_margin_right);
        comfortLevelMarginBottom = r.getDimensionPixelOffset(
                R.dimen.detail_track_comfort_level_label_margin_bottom);

        // The stroke width only affects the dashed underline drawn with drawLine: 1.5 px on
        // screens with density below 1, 2 px otherwise.
        float strokeWidth;
        final DisplayMetrics dm = r.getDisplayMetrics();
        if (dm.density < 1) {
            strokeWidth = 1.5f;
        } else {
            strokeWidth = 2f;
        }
        comfortLevelPaint = new Paint();
        comfortLevelPaint.setAntiAlias(true);
        comfortLevelPaint.setStrokeWidth(strokeWidth);
        comfortLevelPaint.setTextSize(r.getDimension(R.dimen.detail_track_comfort_level));
        comfortLevelPaint.setTypeface(Typeface.DEFAULT);
        // Measured after the text size and typeface are set, so the width matches what onDraw
        // draws.
        comfortLevelLabelWidth = (int) comfortLevelPaint.measureText(comfortLevelLabel);
        comfortLevelFontMetrics = comfortLevelPaint.getFontMetricsInt();

        textPaint.setColor(0xffffffff);

        paint.setTextSize(r.getDimension(R.dimen.detail_track_date));
        paint.setColor(0xffffffff);
        // Font metrics are refreshed after the date text size changes, so onDraw's top offset for
        // the date line matches this paint.
        textFontMetrics = paint.getFontMetricsInt();

        descriptionPaint = new TextPaint();
        descriptionPaint.setAntiAlias(true);
        descriptionPaint.setTextSize(r.getDimension(R.dimen.detail_track_description));
        descriptionPaint.setColor(0xffffffff);

        temperaturePaint = new TextPaint();
        temperaturePaint.setAntiAlias(true);
        temperaturePaint.setTextSize(r.getDimension(R.dimen.detail_track_temperature));
        temperaturePaint.setColor(0xffffffff);
        temperaturePaint.setTypeface(Typeface.DEFAULT_BOLD);

        iconMarginLeft = r.getDimensionPixelOffset(R.dimen.detail_track_icon_margin_left);
        iconMarginTop = r.getDimensionPixelOffset(R.dimen.detail_track_icon_margin_top);
        iconWidth = r.getDimensionPixelOffset(R.dimen.detail_track_icon_width);
        iconHeight = r.getDimensionPixelOffset(R.dimen.detail_track_icon_height);

        valueMarginLeft = r.getDimensionPixelOffset(R.dimen.detail_track_value_margin_left);
        descriptionMarginLeft = r.getDimensionPixelOffset(R.dimen.detail_track_description_margin_left);

        unitsSpan = new TextAppearanceSpan(context,
                R.style.TextAppearance_Units_Of_Measure);
    }

    @Override
    public void showText(final ChartView parent, final int position) {
        super.showText(parent, position);

        final int chartType = parent.getChartType();
        final int unitSystem = adapter.getDateType();
        // Metrics are recomputed only when the chart type or date type changes; the layouts are
        // rebuilt on every call.
        if (chartType != this.chartType || unitSystem != this.unitSystem) {
            this.unitSystem = unitSystem;
            this.chartType = chartType;
            updateTextMetrics();
        }
        updateLayouts(parent, position);
    }

    @Override
    public void changeText(final ChartView parent, final int position) {
        super.changeText(parent, position);
        updateLayouts(parent, position);
    }

    /**
     * Picks the value text size and top by chart type; for example, chart type 2 uses
     * percentTextSize and percentMarginTop. valueHeight is valueTop + descent - ascent, and ascent
     * is negative: with a top of 10, an ascent of -30 and a descent of 8, the result is 48.
     */
    public final void updateTextMetrics() {
        switch (chartType) {
        case 1:
        case 3:
        case 4:
            textPaint.setTextSize(realTextSize);
            valueTop = realMarginTop;
            break;
        case 2:
        case 5:
            textPaint.setTextSize(percentTextSize);
            valueTop = percentMarginTop;
            break;
        default:
            // comfortLevelOffset is only assigned here. It only matters while comfortLevelValue is
            // set, which updateLayouts does only for chart type 0.
            if (unitSystem == 2) {
                textPaint.setTextSize(hiLoTextSize);
                valueTop = hiLoMarginTop;
                comfortLevelOffset = 0;
            } else {
                textPaint.setTextSize(tempTextSize);
                valueTop = tempMarginTop;
                comfortLevelOffset = comfortLevelMarginTop;
            }
            break;
        }
        valueHeight = (int) (valueTop + textPaint.descent() - textPaint.ascent());
    }

    public final void updateLayouts(final ChartView parent, final int position) {
        // The entry must be a DetailedForecast when the unit system is not 2, and an
        // ExpandedForecast when it is 2 and the chart type is nonzero; otherwise the casts below
        // throw.
        final WeatherContract.ForecastEntry f = adapter.getItem(position);
        icon = WeatherIcons.createIconDrawable(getContext(), f.icon);
        icon.setBounds(iconMarginLeft, iconMarginTop, iconMarginLeft + iconWidth,
                iconMarginTop + iconHeight);

        charText = buildText(parent, position, accentSpan, unitsSpan);

        // Styled text gets a single-line StaticLayout at its desired width so its spans render;
        // plain text leaves layout null, and onDraw falls back to drawText.
        if (charText instanceof Spannable) {
            final int width = (int) Layout.getDesiredWidth(charText, textPaint);
            layout = new StaticLayout(charText, textPaint, width, Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, false);
        } else {
            layout = null;
        }

        // Before the first layout pass getWidth() is 0, so no description is built; a later call
        // builds it. With a width of 480, a margin of 120 and a padding of 16, the description is
        // cut with an ellipsis at 344 px.
        final int right = getWidth();
        if (right > 0) {
            final int ellipsizedWidth = right - descriptionMarginLeft - getPaddingRight();
            final String description = f.description;
            descriptionLayout = new StaticLayout(description, 0, description.length(),
                    descriptionPaint, ellipsizedWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                    false, TextUtils.TruncateAt.END, ellipsizedWidth);
        } else {
            descriptionLayout = null;
        }

        // The shared builder is cleared before the temperature is formatted into it.
        final StringBuilder builder = this.textBuilder;
        builder.setLength(0);
        // Chart type 0 shows the feels-like temperature in the comfort row, unless the unit system
        // is 2; every other type shows a temperature or a high/low range under the icon instead.
        if (chartType == 0) {
            if (unitSystem == 2) {
                comfortLevelValue = null;
            } else {
                final double temp = ((WeatherContract.DetailedForecast) f).feelsLike;
                comfortLevelValue = formatTemperature(builder, temp);
            }
            temperatureLayout = null;
        } else {
            comfortLevelValue = null;
            final CharSequence text;
            if (unitSystem == 2) {
                final WeatherContract.ExpandedForecast ef =
                        (WeatherContract.ExpandedForecast) f;
                text = formatRange(builder, ef.highTemp, ef.lowTemp, accentSpan);
            } else {
                final double temp = ((WeatherContract.DetailedForecast) f).temp;
                text = formatTemperature(builder, temp);
            }
            temperatureLayout = new StaticLayout(text, temperaturePaint, iconWidth,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
    }

    /**
     * Draw order is date, icon, icon caption, value text, comfort row, then description. y carries
     * the vertical position down the track.
     */
    @Override public void onDraw(final Canvas c) {
        super.onDraw(c);

        int y;
        final int x = getPaddingLeft();
        final int top = getPaddingTop();

        final String text = this.text;
        if (text != null) {
            // Subtracting the negative top metric puts the tallest glyphs exactly at the top
            // padding.
            c.drawText(text, 0, text.length(), x, top - textFontMetrics.top, paint);
        }

        if (icon != null) {
            icon.draw(c);
        }

        if (temperatureLayout != null) {
            // y is reused here as the horizontal offset, so the caption lines up with the icon's
            // left edge.
            y = iconMarginLeft;
            final int iconBottom = iconMarginTop + iconHeight;
            // Moves the origin to just below the icon, and the next lines move it back so later
            // drawing keeps its coordinates.
            c.translate(y, iconBottom);
            temperatureLayout.draw(c);
            c.translate(-y, -iconBottom);
        }

        if (layout != null) {
            c.translate(valueMarginLeft, valueTop);
            layout.draw(c);
            c.translate(-valueMarginLeft, -valueTop);
        } else if (charText != null) {
            // Plain value text is drawn with its ascent aligned to valueTop, matching where the
            // layout branch would place it.
            c.drawText(charText, 0, charText.length(),
                    valueMarginLeft, valueTop - textPaint.ascent(), textPaint);
        }

        y = valueHeight;

        if (comfortLevelValue != null) {
            final int labelBaseline = y + comfortLevelOffset;
            // Example: with valueHeight 48, an offset of 6, top -20 and bottom 5, the label
            // baseline is 54 + 20 = 74 and the underline sits at 79.
            final int baseline = labelBaseline - comfortLevelFontMetrics.top;
            final int bottom = comfortLevelFontMetrics.bottom;

            comfortLevelPaint.setColor(0xffbebebe);
            c.drawText(comfortLevelLabel, 0, comfortLevelLabel.length(),
                    comfortLevelMarginLeft, baseline, comfortLevelPaint);

            comfortLevelPaint.setColor(0xffffffff);
            // The dash effect is applied only for the underline and removed before the value text
            // is drawn.
            comfortLevelPaint.setPathEffect(dashEffect);
            c.drawLine(comfortLevelMarginLeft, baseline + bottom,
                    comfortLevelMarginLeft + comfortLevelLabelWidth, baseline + bottom,
                    comfortLevelPaint);
            comfortLevelPaint.setPathEffect(null);

            c.drawText(comfortLevelValue, 0, comfortLevelValue.length(),
                    comfortLevelMarginLeft + comfortLevelLabelWidth + comfortLevelMarginRight,
                    baseline, comfortLevelPaint);

            // Continuing that example with a bottom margin of 4, y becomes 54 + 5 + 20 + 4 = 83,
            // so the description starts below the comfort row.
            y = labelBaseline + bottom - comfortLevelFontMetrics.top + comfortLevelMarginBottom;
        }

        if (descriptionLayout != null) {
            c.translate(descriptionMarginLeft, y);
            descriptionLayout.draw(c);
            c.translate(-descriptionMarginLeft, -y);
        }
    }
}
