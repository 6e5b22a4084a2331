/*
 * Reads and writes unit and forecast settings in SharedPreferences. Static helpers handle the
 * units-of-measure choice, the secondary forecast table and the per-key unit values. The keys and
 * default values for those unit values come from string-array resources matched by index. One
 * lazily created instance holds the parsed unit choices and the alert flag. Unit values are stored
 * as strings and parsed back to ints with a fallback.
 */
package com.syvanex.forecaweather.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.weather.WidgetUtils;

import com.syvanex.forecaweather.R;

public class WeatherPrefs {

    private static WeatherPrefs instance;

    public int tempUnit;
    public int windUnit;
    public int visibilityUnit;
    public int pressureUnit;
    public int precipUnit;
    public boolean alertsEnabled;

    /**
     * The table index is stored as an int and read with 2 as the default.
     */
    public static int getSecondaryForecast(SharedPreferences preferences) {
        return preferences.getInt(
                "secondary_forecast_current",
                2
        );
    }

    /**
     * Stored as a string. A missing value falls back to 1, and parseIntOrDefault also gives 1 for
     * text it cannot use.
     */
    public static int getUnitsOfMeasure(SharedPreferences preferences) {
        return WidgetUtils.parseIntOrDefault(preferences.getString(
                        "units_of_measure", String.valueOf(1)),
                1
        );
    }

    /**
     * keys and the English defaults must line up by index. The defaults array needs at least as
     * many items as keys, or the loop throws.
     */
    public static String[] getUnitValues(Context context, SharedPreferences prefs) {
        final Resources res = context.getResources();
        final String[] keys = res.getStringArray(R.array.settings_units_of_measure_keys);
        final String[] defaults =
                res.getStringArray(R.array.settings_units_of_measure_english_default_values);
        final String[] values = new String[keys.length];

        final int N = keys.length;
        for (int i = 0; i < N; i++) {
            values[i] = prefs.getString(keys[i], defaults[i]);
        }
        return values;
    }

    /**
     * Compares index by index over values, so an empty array counts as a match. The chosen
     * defaults array must be at least as long as values.
     */
    public static boolean matchesDefaults(Context context, String[] values, boolean metricUnits) {
        final Resources res = context.getResources();
        final String[] defaultValues = metricUnits ?
                res.getStringArray(R.array.settings_units_of_measure_metric_default_values) :
                res.getStringArray(R.array.settings_units_of_measure_english_default_values);
        final int N = values.length;
        for (int i = 0; i < N; i++) {
            if (!defaultValues[i].equals(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes every key's default through one editor. apply saves asynchronously, but readers of
     * the same SharedPreferences object see the new values at once.
     */
    public static void resetUnits(Context context, SharedPreferences prefs, boolean metricUnits) {
        final Resources res = context.getResources();
        final String[] keys = res.getStringArray(R.array.settings_units_of_measure_keys);
        final String[] defaultValues = metricUnits ?
                res.getStringArray(R.array.settings_units_of_measure_metric_default_values) :
                res.getStringArray(R.array.settings_units_of_measure_english_default_values);
        final SharedPreferences.Editor editor = prefs.edit();
        final int N = keys.length;
        for (int i = 0; i < N; i++) {
            editor.putString(keys[i], defaultValues[i]);
        }
        editor.apply();
    }

    public static void setSecondaryForecast(SharedPreferences prefs, int forecastTable) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("secondary_forecast_current", forecastTable);
        editor.apply();
    }

    public static void setUnitsOfMeasure(SharedPreferences prefs, int value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("units_of_measure", String.valueOf(value));
        editor.apply();
    }

    /**
     * These values equal the fallbacks in load, so a fresh instance and one loaded from empty
     * preferences agree.
     */
    public WeatherPrefs() {
        super();
        this.tempUnit = 0;
        this.windUnit = 5;
        this.visibilityUnit = 5;
        this.pressureUnit = 3;
        this.precipUnit = 3;
        this.alertsEnabled = true;
    }

    /**
     * Created and loaded only on the first call. Later calls return the same values even after the
     * preferences change, until load runs again.
     */
    public static WeatherPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherPrefs();
            instance.load(PreferenceManager.getDefaultSharedPreferences(context));
        }
        return instance;
    }

    /**
     * Each value falls back to its default when its key is missing or its string cannot be parsed.
     */
    public void load(SharedPreferences prefs) {
        tempUnit = WidgetUtils.parseIntOrDefault(
                prefs.getString("temp", String.valueOf(0)),
                0
        );
        windUnit = WidgetUtils.parseIntOrDefault(
                prefs.getString("wind", String.valueOf(5)),
                5
        );
        visibilityUnit = WidgetUtils.parseIntOrDefault(
                prefs.getString("visibility", String.valueOf(5)),
                5
        );
        pressureUnit = WidgetUtils.parseIntOrDefault(
                prefs.getString("baro_pressure", String.valueOf(3)),
                3
        );
        precipUnit = WidgetUtils.parseIntOrDefault(
                prefs.getString("precip", String.valueOf(3)),
                3
        );
        alertsEnabled = prefs.getBoolean("enable_weather_alerts", true);
    }
}
