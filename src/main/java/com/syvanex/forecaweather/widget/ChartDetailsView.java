/*
 * Shows the details of one forecast point beside a chart: a date line, a description, a large
 * value for the charted quantity and a labelled grid of other readings. After inflation, bindViews
 * collects the header views and the three-row grid of four columns. setLayout is keyed by mode
 * (the charted quantity) and what (the layout). It writes label resources into columns 1 and 3 and
 * points the cellValue fields at value cells in columns 2 and 4. bindForecast calls setLayout,
 * writes the main value, then fills every non-null cellValue field, so those fields are the state
 * the two methods share. The views must be bound, which onFinishInflate does, before either method
 * runs.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

/**
 * Details panel for a chart: shows the date, the description, the value of the charted quantity and a
 * table of the other quantities.
 * <p/>
 * The table cells are looked up by id as cell_RC (R = row, C = column). Columns 1 and 3 hold labels,
 * columns 2 and 4 hold the values; which labels and values are shown depends on the layout and the
 * charted quantity.
 */
public class ChartDetailsView extends LinearLayout {

    /**
     * Each array lists one grid column's cell ids in row order (rows 1 to 3), so index i of a
     * column array matches index i of the view arrays filled by bindViewArray.
     */
    public static final int[] column1Ids = new int[]{R.id.cell_11, R.id.cell_21, R.id.cell_31};
    public static final int[] column2Ids = new int[]{R.id.cell_12, R.id.cell_22, R.id.cell_32};
    public static final int[] column3Ids = new int[]{R.id.cell_13, R.id.cell_23, R.id.cell_33};
    public static final int[] column4Ids = new int[]{R.id.cell_14, R.id.cell_24, R.id.cell_34};

    /**
     * Label sets handed to setLayout, one per column and case; entry i labels row i of that
     * column, and two-entry sets leave the third row's label untouched.
     */
    public static final int[] comfortHumidityLabels = new int[]{R.string.comfort_level_label, R.string.humidity_label};
    public static final int[] precipWindPressureLabels = new int[]{R.string.precipitation_label,
            R.string.wind_label, R.string.baro_pressure_label};
    public static final int[] precipUvWindLabels = new int[]{R.string.precipitation_label,
            R.string.uv_index_label, R.string.wind_label};
    public static final int[] sunLabels = new int[]{R.string.sun_rise_label, R.string.sun_set_label};

    public static final int[] tempComfortLabels = new int[]{R.string.temperature_label,
            R.string.comfort_level_label};
    public static final int[] humidityPrecipPressureLabels = new int[]{R.string.humidity_label,
            R.string.precipitation_label, R.string.baro_pressure_label};
    public static final int[] tempPrecipUvLabels = new int[]{R.string.temperature_label,
            R.string.precipitation_label, R.string.uv_index_label};
    public static final int[] sunLabels2 = new int[]{R.string.sun_rise_label, R.string.sun_set_label};

    public static final int[] tempComfortLabels2 = new int[]{R.string.temperature_label,
            R.string.comfort_level_label};
    public static final int[] windPrecipHumidityLabels = new int[]{R.string.wind_label,
            R.string.precipitation_label, R.string.humidity_label};
    public static final int[] tempPrecipUvLabels2 = new int[]{R.string.temperature_label,
            R.string.precipitation_label, R.string.uv_index_label};
    public static final int[] sunLabels3 = new int[]{R.string.sun_rise_label, R.string.sun_set_label};

    public static final int[] tempComfortLabels3 = new int[]{R.string.temperature_label,
            R.string.comfort_level_label};
    public static final int[] windPrecipPressureLabels = new int[]{R.string.wind_label,
            R.string.precipitation_label, R.string.baro_pressure_label};
    public static final int[] tempPrecipUvLabels3 = new int[]{R.string.temperature_label,
            R.string.precipitation_label, R.string.uv_index_label};
    public static final int[] sunLabels4 = new int[]{R.string.sun_rise_label, R.string.sun_set_label};

    public static final int[] tempComfortLabels4 = new int[]{R.string.temperature_label,
            R.string.comfort_level_label};
    public static final int[] humidityWindPressureLabels = new int[]{R.string.humidity_label,
            R.string.wind_label, R.string.baro_pressure_label};
    public static final int[] tempUvWindLabels = new int[]{R.string.temperature_label,
            R.string.uv_index_label, R.string.wind_label};
    public static final int[] sunLabels5 = new int[]{R.string.sun_rise_label, R.string.sun_set_label};

    /**
     * Each cellValue field, when non-null, is the grid cell bindForecast writes one reading into:
     * 1 temperature, 2 feels-like, 3 humidity, 4 precipitation and chance, 5 UV index, 6 wind, 7
     * pressure, 8 sunrise, 9 sunset; null means the current arrangement has no cell for it.
     */
    public TextView cellValue7;
    public TextView cellValue8;
    public TextView cellValue9;
    /**
     * Bound to the same view id as valueText, so getValueContainer returns the main value view
     * itself.
     */
    public View valueContainer;
    public View cellContainer13;
    public View cellContainer23;
    public TextView dateText;
    public TextView descriptionText;
    public View detailsTable;
    public TextView cellValue1;
    public TextView cellValue2;
    public TextView cellValue3;
    public TextView cellValue4;
    public TextView cellValue5;
    public TextView cellValue6;
    public TextView valueText;

    /**
     * Both start at -1, which matches no real arrangement, so the first setLayout call never takes
     * its early return.
     */
    public int layout = -1;
    public int mode = -1;
    /**
     * Scratch buffer shared by every formatting call in bindForecast; its contents are only
     * meaningful right after the call that filled it.
     */
    public StringBuilder textBuilder = new StringBuilder();
    /**
     * Filled from the column id arrays by bindViewArray; index 0 of column1Views must be a
     * DashUnderlinedTextView, because setLayout and setUnderline cast it.
     */
    public TextView[] column1Views = new TextView[3];
    public TextView[] column2Views = new TextView[3];
    public TextView[] column3Views = new TextView[3];
    public TextView[] column4Views = new TextView[3];
    /**
     * Text appearance applied to unit suffixes (" " plus the unit) so they render differently from
     * the number before them.
     */
    public final TextAppearanceSpan unitsSpan;

    public ChartDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        unitsSpan = new TextAppearanceSpan(context, R.style.TextAppearance_Units_Of_Measure);
    }

    private void setDescription(String description) {
        descriptionText.setText(description);
    }

    /**
     * Must run after the children exist; findViewById returns null for ids not yet inflated, which
     * would leave the fields null and make setLayout fail.
     */
    public final void bindViews() {
        dateText = (TextView) findViewById(R.id.date);
        descriptionText = (TextView) findViewById(R.id.description);
        detailsTable = findViewById(R.id.details_table);
        valueText = (TextView) findViewById(R.id.value);
        valueContainer = findViewById(R.id.value);
        cellContainer13 = findViewById(R.id.cell_container_13);
        cellContainer23 = findViewById(R.id.cell_container_23);
        bindViewArray(column1Views, column1Ids);
        bindViewArray(column2Views, column2Ids);
        bindViewArray(column3Views, column3Ids);
        bindViewArray(column4Views, column4Ids);
    }

    /**
     * Copies only up to the shorter length, so a short id array leaves the remaining view slots
     * null rather than throwing.
     */
    public final void bindViewArray(TextView[] views, int[] ids) {
        int minLength = Math.min(views.length, ids.length);
        for (int i = 0; i < minLength; i++) {
            views[i] = (TextView) findViewById(ids[i]);
        }
    }

    /**
     * Stops at the shorter array, so a two-label set fills rows 1 and 2 and leaves row 3 showing
     * whatever label it had before.
     */
    public final void setLabels(TextView[] column, int[] labels) {
        int minLength = Math.min(column.length, labels.length);
        for (int i = 0; i < minLength; i++) {
            column[i].setText(labels[i]);
        }
    }

    /**
     * Reconfigures the grid for a layout (what) and charted quantity (mode): visibility, labels
     * and which cells the cellValue fields point at. Modes outside 0 to 5 match no case, so only
     * the resets before the switch apply.
     */
    public final void setLayout(int what, int mode) {
        // Skips all work when nothing changed; bindForecast resets layout to -1 after hiding the
        // views so this shortcut can't keep them hidden.
        if (mode == this.mode && what == layout) {
            return;
        }
        // Undoes the hiding done by bindForecast for a null forecast.
        dateText.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        detailsTable.setVisibility(View.VISIBLE);
        valueText.setVisibility(View.VISIBLE);
        DashUnderlinedTextView view11 = (DashUnderlinedTextView) column1Views[0];
        view11.setUnderline(false);
        // Only cellValue8, cellValue9 and, in each case, the charted quantity's field are cleared
        // here; any other cellValue field keeps an earlier assignment unless the chosen branch
        // reassigns it.
        cellValue8 = null;
        cellValue9 = null;
        // The charted quantity is shown as the main value, so its table cell is dropped.
        switch (mode) {
            case 0:
                cellValue1 = null;
                // Layout 2 shows three readings in columns 1 and 2 plus sunrise and sunset in
                // columns 3 and 4, toggling the two cell containers the opposite way from the
                // other layouts.
                if (what == 2) {
                    view11.setUnderline(false);
                    setLabels(column1Views, precipUvWindLabels);
                    cellValue4 = column2Views[0];
                    cellValue5 = column2Views[1];
                    cellValue6 = column2Views[2];
                    cellContainer13.setVisibility(View.VISIBLE);
                    setLabels(column3Views, sunLabels);
                    cellValue8 = column4Views[0];
                    cellValue9 = column4Views[1];
                    cellContainer23.setVisibility(View.GONE);
                } else {
                    // Only mode 0 outside layout 2 underlines the first label (comfort level); the
                    // reset above clears it for every other arrangement.
                    view11.setUnderline(true);
                    setLabels(column1Views, comfortHumidityLabels);
                    cellValue2 = column2Views[0];
                    cellValue3 = column2Views[1];
                    cellContainer13.setVisibility(View.GONE);
                    setLabels(column3Views, precipWindPressureLabels);
                    cellValue4 = column4Views[0];
                    cellValue6 = column4Views[1];
                    cellValue7 = column4Views[2];
                    cellContainer23.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                cellValue7 = null;
                if (what == 2) {
                    setLabels(column1Views, tempPrecipUvLabels2);
                    cellValue1 = column2Views[0];
                    cellValue4 = column2Views[1];
                    cellValue5 = column2Views[2];
                    cellContainer13.setVisibility(View.VISIBLE);
                    setLabels(column3Views, sunLabels3);
                    cellValue8 = column4Views[0];
                    cellValue9 = column4Views[1];
                    cellContainer23.setVisibility(View.GONE);
                } else {
                    setLabels(column1Views, tempComfortLabels2);
                    cellValue1 = column2Views[0];
                    cellValue2 = column2Views[1];
                    cellContainer13.setVisibility(View.GONE);
                    setLabels(column3Views, windPrecipHumidityLabels);
                    cellValue6 = column4Views[0];
                    cellValue4 = column4Views[1];
                    cellValue3 = column4Views[2];
                    cellContainer23.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
            case 3:
                cellValue4 = null;
                if (what == 2) {
                    setLabels(column1Views, tempUvWindLabels);
                    cellValue1 = column2Views[0];
                    cellValue5 = column2Views[1];
                    cellValue6 = column2Views[2];
                    cellContainer13.setVisibility(View.VISIBLE);
                    setLabels(column3Views, sunLabels5);
                    cellValue8 = column4Views[0];
                    cellValue9 = column4Views[1];
                    cellContainer23.setVisibility(View.GONE);
                } else {
                    setLabels(column1Views, tempComfortLabels4);
                    cellValue1 = column2Views[0];
                    cellValue2 = column2Views[1];
                    cellContainer13.setVisibility(View.GONE);
                    setLabels(column3Views, humidityWindPressureLabels);
                    cellValue3 = column4Views[0];
                    cellValue6 = column4Views[1];
                    cellValue7 = column4Views[2];
                    cellContainer23.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                cellValue6 = null;
                if (what == 2) {
                    setLabels(column1Views, tempPrecipUvLabels);
                    cellValue1 = column2Views[0];
                    cellValue4 = column2Views[1];
                    cellValue5 = column2Views[2];
                    cellContainer13.setVisibility(View.VISIBLE);
                    setLabels(column3Views, sunLabels2);
                    cellValue8 = column4Views[0];
                    cellValue9 = column4Views[1];
                    cellContainer23.setVisibility(View.GONE);
                } else {
                    setLabels(column1Views, tempComfortLabels);
                    cellValue1 = column2Views[0];
                    cellValue2 = column2Views[1];
                    cellContainer13.setVisibility(View.GONE);
                    setLabels(column3Views, humidityPrecipPressureLabels);
                    cellValue3 = column4Views[0];
                    cellValue4 = column4Views[1];
                    cellValue7 = column4Views[2];
                    cellContainer23.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                cellValue3 = null;
                if (what == 2) {
                    setLabels(column1Views, tempPrecipUvLabels3);
                    cellValue1 = column2Views[0];
                    cellValue4 = column2Views[1];
                    cellValue5 = column2Views[2];
                    cellContainer13.setVisibility(View.VISIBLE);
                    setLabels(column3Views, sunLabels4);
                    cellValue8 = column4Views[0];
                    cellValue9 = column4Views[1];
                    cellContainer23.setVisibility(View.GONE);
                } else {
                    setLabels(column1Views, tempComfortLabels3);
                    cellValue1 = column2Views[0];
                    cellValue2 = column2Views[1];
                    cellContainer13.setVisibility(View.GONE);
                    setLabels(column3Views, windPrecipPressureLabels);
                    cellValue6 = column4Views[0];
                    cellValue4 = column4Views[1];
                    cellValue7 = column4Views[2];
                    cellContainer23.setVisibility(View.VISIBLE);
                }
                break;
        }
        // Recorded only after the views are set, so the next call with the same pair returns
        // early.
        this.mode = mode;
        this.layout = what;
    }

    /**
     * Fills the panel for one forecast. A null forecast hides the header, table and value instead.
     * The forecast subtype decides which fields exist: DetailedForecast has point values such as
     * temp, humidity and pressure, ExpandedForecast has high and low temperature, UV and sun
     * times, and a plain entry only has the common time, description and wind.
     */
    public void bindForecast(WeatherContract.ForecastEntry forecast, int what, int mode) {
        if (forecast == null) {
            // Forces the next non-null call to run setLayout in full, which makes the hidden views
            // visible again.
            this.layout = -1;
            dateText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            detailsTable.setVisibility(View.GONE);
            valueText.setVisibility(View.GONE);
            return;
        }
        // Must come before the cell writes below, which go through the cellValue fields this
        // assigns.
        setLayout(what, mode);
        WeatherPrefs prefs = WeatherPrefs.getInstance(getContext());
        StringBuilder sb = textBuilder;
        Context context = getContext();
        final boolean isDetailed;
        final boolean isExpanded;
        // DetailedForecast is tested first, so an object matching both subtypes is treated as
        // detailed.
        if (forecast instanceof WeatherContract.DetailedForecast) {
            isDetailed = true;
            isExpanded = false;
        } else if (forecast instanceof WeatherContract.ExpandedForecast) {
            isDetailed = false;
            isExpanded = true;
        } else {
            isDetailed = false;
            isExpanded = false;
        }
        switch (mode) {
            case 0:
                if (isDetailed) {
                    WeatherContract.DetailedForecast detailed = (WeatherContract.DetailedForecast) forecast;
                    // A detailed forecast shows its single temperature; an expanded one shows a
                    // high/low range; any other entry gets an empty value.
                    CCForecastDetailsView.setTemperature(valueText, sb, detailed.temp, prefs.tempUnit);
                } else if (isExpanded) {
                    WeatherContract.ExpandedForecast expanded = (WeatherContract.ExpandedForecast) forecast;
                    CCForecastDetailsView.setTemperatureRange(valueText, sb, expanded.highTemp, expanded.lowTemp, prefs.tempUnit);
                } else {
                    valueText.setText("");
                }
                break;
            case 2:
                sb.setLength(0);
                if (isDetailed) {
                    WeatherContract.DetailedForecast detailed = (WeatherContract.DetailedForecast) forecast;
                    // Mode 2 shows the chance of precipitation, formatted with the humidity
                    // formatter; a plain forecast leaves sb empty, so the value text becomes
                    // empty.
                    WeatherUnits.appendHumidity(sb, detailed.precipProb);
                } else if (isExpanded) {
                    WeatherContract.ExpandedForecast expanded = (WeatherContract.ExpandedForecast) forecast;
                    WeatherUnits.appendHumidity(sb, expanded.precipProb);
                }
                valueText.setText(sb.toString());
                break;
            case 5:
                if (isDetailed) {
                    WeatherContract.DetailedForecast detailed = (WeatherContract.DetailedForecast) forecast;
                    // Only detailed forecasts carry humidity; other types clear the value.
                    valueText.setText(WeatherUnits.formatHumidity(sb, detailed.humidity));
                } else {
                    valueText.setText("");
                }
                break;
            case 3:
                sb.setLength(0);
                // Double.MIN_VALUE is only a placeholder here; it is overwritten before use
                // whenever showPrecip stays true.
                double precipValue = Double.MIN_VALUE;
                boolean showPrecip = true;
                if (isDetailed) {
                    WeatherContract.DetailedForecast detailed = (WeatherContract.DetailedForecast) forecast;
                    precipValue = detailed.precip;
                } else if (isExpanded) {
                    WeatherContract.ExpandedForecast expanded = (WeatherContract.ExpandedForecast) forecast;
                    precipValue = expanded.precip;
                } else {
                    // Nothing to show; the value text is left unchanged.
                    showPrecip = false;
                }
                if (showPrecip) {
                    WeatherUnits.appendPrecipitation(context, sb, precipValue, prefs.precipUnit, false,
                            true);
                    SpannableStringBuilder output = new SpannableStringBuilder();
                    output.append(sb);
                    // The span starts at the end of the number, so for a 4-character number it
                    // covers index 4 to the end: the space and the unit.
                    int startIdx = output.length();
                    output.append(" ");
                    output.append(WeatherUnits.precipitationUnit(context, precipValue, prefs.precipUnit,
                            true));
                    output.setSpan(unitsSpan, startIdx, output.length(), 0);
                    valueText.setText(output);
                }
                break;
            case 4:
                sb.setLength(0);
                // windSpeed is read from the base ForecastEntry, so this mode works for every
                // forecast type.
                WeatherUnits.appendWindSpeed(context, sb, forecast.windSpeed, prefs.windUnit, false);
                SpannableStringBuilder output = new SpannableStringBuilder();
                output.append(sb);
                // output and startIdx are declared in this case but reused by case 1, since all
                // switch cases share one scope; case 1 assigns them before reading.
                int startIdx = output.length();
                output.append(" ");
                output.append(WeatherUnits.windSpeedUnit(context, forecast.windSpeed, prefs.windUnit));
                output.setSpan(unitsSpan, startIdx, output.length(), 0);
                valueText.setText(output);
                break;
            case 1:
                sb.setLength(0);
                // For a non-detailed forecast this stays empty, so the value text is cleared.
                output = new SpannableStringBuilder();
                if (isDetailed) {
                    WeatherContract.ForecastMetrics conditions = (WeatherContract.DetailedForecast) forecast;
                    WeatherUnits.formatPressure(context, sb, conditions.baroPressure, prefs.pressureUnit,
                            false);
                    output.append(sb);
                    startIdx = output.length();
                    output.append(" ");
                    output.append(WeatherUnits.pressureUnit(context, conditions.baroPressure, prefs.pressureUnit));
                    output.setSpan(unitsSpan, startIdx, output.length(), 0);
                }
                valueText.setText(output);
                break;
            default:
                valueText.setText("");
                break;
        }

        // setDateTime reads the layout field that setLayout just stored.
        setDateTime(sb, forecast.time, forecast.timeOffset, what);
        setDescription(forecast.description);
        // Wind comes from the base entry, so any forecast type fills this cell when the
        // arrangement has one.
        if (cellValue6 != null) {
            cellValue6.setText(WeatherUnits.formatWind(context, sb, forecast.windSpeed, forecast.windDir,
                    prefs.windUnit, true, true));
        }
        // Detailed forecasts fill cells 1, 2, 3, 4 and 7; cells 5, 8 and 9 are not written on this
        // path and keep their previous text.
        if (isDetailed) {
            WeatherContract.DetailedForecast detailed = (WeatherContract.DetailedForecast) forecast;
            setTemperature(sb, detailed.feelsLike, prefs.tempUnit);
            if (cellValue3 != null) {
                cellValue3.setText(WeatherUnits.formatHumidity(sb, detailed.humidity));
            }
            if (cellValue1 != null) {
                CCForecastDetailsView.setTemperature(cellValue1, sb, detailed.temp, prefs.tempUnit);
            }
            if (cellValue4 != null) {
                cellValue4.setText(WeatherUnits.formatPrecipitationAndChance(context, sb,
                        detailed.precip, detailed.precipProb, prefs.precipUnit, false));
            }
            if (cellValue7 != null) {
                cellValue7.setText(WeatherUnits.formatPressure(context, sb, detailed.baroPressure,
                        prefs.pressureUnit, true));
            }
        } else if (isExpanded) {
            // Expanded forecasts fill cells 1, 4, 5, 8 and 9; cells 2, 3 and 7 are not written on
            // this path.
            WeatherContract.ExpandedForecast detailed = (WeatherContract.ExpandedForecast) forecast;
            if (cellValue1 != null) {
                CCForecastDetailsView.setTemperatureRange(cellValue1, sb, detailed.highTemp,
                        detailed.lowTemp, prefs.tempUnit);
            }
            if (cellValue4 != null) {
                cellValue4.setText(WeatherUnits.formatPrecipitationAndChance(context, sb,
                        detailed.precip, detailed.precipProb, prefs.precipUnit, false));
            }
            if (cellValue5 != null) {
                cellValue5.setText(WeatherUnits.formatUvIndex(context, sb, detailed.uvIndex));
            }
            if (cellValue8 != null) {
                cellValue8.setText(WeatherUnits.formatTime(sb, detailed.sunRise));
            }
            if (cellValue9 != null) {
                cellValue9.setText(WeatherUnits.formatTime(sb, detailed.sunSet));
            }
        }
    }

    /**
     * Writes the feels-like temperature into cellValue2 only, and does nothing when the
     * arrangement has no such cell.
     */
    public final void setTemperature(StringBuilder sb, double temp, int unit) {
        sb.setLength(0);
        if (cellValue2 != null) {
            // Double.MIN_VALUE marks a missing reading and shows as an empty cell.
            if (temp == Double.MIN_VALUE) {
                cellValue2.setText("");
            } else {
                cellValue2.setText(WeatherUnits.formatTemperature(sb, temp, unit));
            }
        }
    }

    /**
     * Formats the forecast time with its time zone offset into dateText. The format is chosen from
     * the stored layout field, not from layoutParams.
     */
    public final void setDateTime(StringBuilder sb, long forecastTime, long offsetTimeZone, int layoutParams) {
        if (dateText == null) {
            return;
        }
        sb.setLength(0);
        // Date format flags depend on the current layout.
        int flags = layout != 4 && layout != 64 && layout != 128 ? 187 : 1152;
        // Layouts 4, 64 and 128 take one flag set and every other value takes the other.
        WidgetUtils.appendDateTime(getContext(), sb, forecastTime, offsetTimeZone, flags);
        dateText.setText(sb.toString());
    }

    public View getValueContainer() {
        return valueContainer;
    }

    /**
     * Binding here guarantees the child views exist before setLayout or bindForecast can be
     * called.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Requires bindViews to have run and the first column-1 cell to be a DashUnderlinedTextView;
     * setLayout later overrides this setting whenever it rebuilds the grid.
     */
    public void setUnderline(boolean on) {
        ((DashUnderlinedTextView) column1Views[0]).setUnderline(on);
    }
}
