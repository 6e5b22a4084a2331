/*
 * Container for one chart. After inflation, bindViews finds the title bar, the title text, the
 * ChartView and the previous/next buttons, and the buttons forward clicks to a
 * ChartChangeDelegate. updateTitle writes the chart's name and unit into the title, reading units
 * from WeatherPrefs, and for date format 2 temperature charts adds a coloured high/low legend. The
 * delegate must be set with setChangeChartDelegate before the buttons are clicked, because the
 * click handlers call it directly.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherUnits;

import weather.chart.ChartChangeDelegate;

public class ChartWidget extends RelativeLayout {
    public ChartChangeDelegate changeDelegate = null;
    public ImageView nextButton;
    public ImageView prevButton;
    public TextView chartName;
    public View titleBar;
    public ChartView chartView;
    /**
     * Reused by updateTitle for every title except temperature, and cleared at the start of each
     * call.
     */
    public StringBuilder titleBuilder = new StringBuilder();

    public static class ChartInfo {
        public String label;
        public int value;
    }

    public ChartWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private void onPrevClicked(View v) {
        changeDelegate.showPreviousChart();
    }

    private void onNextClicked(View v) {
        changeDelegate.showNextChart();
    }

    public void hideTitle() {
        titleBar.setVisibility(View.INVISIBLE);
    }

    public final void bindViews() {
        // Expects the inflated layout to contain all five ids; onFinishInflate binds them once.
        titleBar = (View) findViewById(R.id.chart_title);

        chartName = (TextView) findViewById(R.id.chart_name);
        chartView = (ChartView) findViewById(R.id.chart);

        prevButton = (ImageView) findViewById(R.id.prev_chart);
        prevButton.setOnClickListener((v) -> onPrevClicked(v));
        nextButton = (ImageView) findViewById(R.id.next_chart);
        nextButton.setOnClickListener((v) -> onNextClicked(v));
    }

    public void updateTitle(ChartInfo info, int dateFormat, int chartType) {
        Context context = getContext();
        Resources res = getResources();
        WeatherPrefs settings = WeatherPrefs.getInstance(context);

        StringBuilder sb = titleBuilder;
        sb.setLength(0);

        // Each case builds the title for one chart type; an unmatched type leaves the previous
        // title in place.
        switch (chartType) {
            case 0:
                SpannableStringBuilder spannableTitle = new SpannableStringBuilder();
                int start;
                spannableTitle.append(res.getString(R.string.temperature_chart));
                spannableTitle.append(" (");
                // tempUnit 1 selects the Celsius label; any other value shows Fahrenheit.
                if (settings.tempUnit == 1) {
                    spannableTitle.append(res.getString(R.string.celsius));
                } else {
                    spannableTitle.append(res.getString(R.string.fahrenheit));
                }
                // Date format 2 adds a legend of high and low words, each with its own foreground
                // colour span covering just that word.
                if (dateFormat == 2) {
                    spannableTitle.append(" ");
                    start = spannableTitle.length();
                    spannableTitle.append(res.getString(R.string.chart_high_temp));
                    spannableTitle.setSpan(new ForegroundColorSpan(0xffffcc00), start, spannableTitle.length(), 0);
                    spannableTitle.append("/");
                    start = spannableTitle.length();
                    spannableTitle.append(res.getString(R.string.chart_low_temp));
                    spannableTitle.setSpan(new ForegroundColorSpan(0xff6699ff), start, spannableTitle.length(), 0);
                }
                spannableTitle.append(")");
                chartName.setText(spannableTitle);
                break;

            case 4:
                sb.append(res.getString(R.string.wind_chart));
                sb.append(" (");
                // Units 4, 5, 6 and 8 have their own labels; every other value falls back to
                // meters per second.
                switch (settings.windUnit) {
                    case 4: sb.append(res.getString(R.string.km_per_hour)); break;
                    case 5: sb.append(res.getString(R.string.miles_per_hour)); break;
                    case 6: sb.append(res.getString(R.string.knots)); break;
                    case 8: sb.append(res.getString(R.string.beaufort_scale)); break;
                    default: sb.append(res.getString(R.string.meters_per_second)); break;
                }
                sb.append(")");
                chartName.setText(sb);
                break;

            case 3:
                sb.append(res.getString(R.string.precip_chart));
                sb.append(" (");
                // Only precipUnit 3 shows the inches label; all other values show centimeters.
                if (settings.precipUnit == 3) {
                    sb.append(res.getString(R.string.full_inches));
                } else {
                    sb.append(res.getString(R.string.centimeters));
                }
                sb.append(")");
                chartName.setText(sb);
                break;

            case 1:
                sb.append(res.getString(R.string.baro_pressure_chart));
                sb.append(" (");
                // The unit label is fetched with a value of 0.
                sb.append(WeatherUnits.pressureUnit(context, 0, settings.pressureUnit));
                sb.append(")");
                chartName.setText(sb);
                break;

            case 5:
                sb.append(res.getString(R.string.humidity_chart));
                sb.append(" (%)");
                chartName.setText(sb);
                break;

            case 2:
                sb.append(res.getString(R.string.precip_prob_chart));
                sb.append(" (%)");
                chartName.setText(sb);
                break;
        }
    }

    public ChartView getChartView() {
        return chartView;
    }

    public void showTitle() {
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes, so binding happens here rather than in
        // the constructor.
        bindViews();
    }

    public void setChangeChartDelegate(ChartChangeDelegate delegate) {
        changeDelegate = delegate;
    }
}
