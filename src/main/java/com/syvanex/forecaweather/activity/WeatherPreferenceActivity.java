/*
 * Main settings screen, plus static helpers that read and write app settings in the default
 * SharedPreferences. initDefaultValues writes one default string per key once, guarded by a flag.
 * On resume, the screen works out the units mode from the individual unit values: 0 and 1 are the
 * two default sets checked by matchesDefaults, and 2 is custom. It stores that mode before
 * listening for changes. Picking 2 opens UnitsOfMeasurePreferenceActivity. Picking 0 or 1 resets
 * the individual unit values and refreshes the notification and widgets. The start-intent helpers
 * store the URI that LaunchActivity later parses.
 */
package com.syvanex.forecaweather.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import app.weather.WidgetUtils;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.widget.UnitsOfMeasurePreference;

public class WeatherPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, UnitsOfMeasurePreference.ValueSelectedListener {
    /**
     * Parallel to defaultValues: keys[i] receives the string resource defaultValues[i], so both
     * arrays must keep the same order and length (six each).
     */
    public static final String[] keys = {
            "units_of_measure",
            "temp",
            "wind",
            "visibility",
            "baro_pressure",
            "precip"};

    public static final int[] defaultValues = {
            R.string.settings_units_of_measure_default_value,
            R.string.settings_temperature_default_value,
            R.string.settings_wind_default_value,
            R.string.settings_visibility_default_value,
            R.string.settings_baro_pressure_default_value,
            R.string.settings_precipitation_default_value
    };

    /**
     * Only the units mode list is summarised here; the individual unit lists live on
     * UnitsOfMeasurePreferenceActivity.
     */
    public static final String[] unitKeys = new String[]{
            "units_of_measure"};

    public static void initDefaultValues(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag makes this a one-time write, so later calls never overwrite values the user has
        // chosen.
        if (!prefs.getBoolean("_has_set_default_values", false)) {
            String[] keys = WeatherPreferenceActivity.keys;
            int[] defaultValues = WeatherPreferenceActivity.defaultValues;

            Resources res = context.getResources();
            Editor editor = prefs.edit();
            for (int i = 0, len = keys.length; i < len; ++i) {
                String value = res.getString(defaultValues[i]);
                editor.putString(keys[i], value);
            }
            editor.putBoolean("_has_set_default_values", true);
            // The defaults and the flag are committed together in one asynchronous apply.
            editor.apply();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, WeatherPreferenceActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    public static void notifyUnitsChanged(Context context) {
        WeatherUpdater.updateTemperatureNotification(context, false);
    }

    /**
     * A missing key reads as 0.
     */
    public static int getIntPref(SharedPreferences prefs, String key) {
        return prefs.getInt(key, 0);
    }

    public static void putIntPref(SharedPreferences prefs, String key, int value) {
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setForecastContentType(SharedPreferences prefs, String type) {
        Editor editor = prefs.edit();
        editor.putString("forecast_content_type", type);
        editor.apply();
    }

    public static String getForecastContentType(SharedPreferences prefs) {
        // Falls back to the detailed-forecast content type when none has been stored.
        return prefs.getString("forecast_content_type", "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast");
    }

    /**
     * Example: flags 3 has bit 2 set, so the type goes to expanded_forecast_chart. Flags 1 stores
     * to detailed_forecast_chart.
     */
    public static void setChartType(SharedPreferences prefs, int type, int flags) {
        // Flag 2 selects the expanded forecast chart
        if ((flags & 2) != 0) {
            putIntPref(prefs, "expanded_forecast_chart", type);
        } else {
            putIntPref(prefs, "detailed_forecast_chart", type);
        }
    }

    /**
     * Tests the same bit as setChartType, so it reads back the key that setter wrote; an unset key
     * gives 0.
     */
    public static int getChartType(SharedPreferences prefs, int flags) {
        if ((flags & 2) != 0) {
            return getIntPref(prefs, "expanded_forecast_chart");
        } else {
            return getIntPref(prefs, "detailed_forecast_chart");
        }
    }

    /**
     * A non-zero mode is only logged; the stored value is returned unchanged.
     */
    public static int getViewMode(SharedPreferences prefs) {
        int viewMode = prefs.getInt("view_mode", 0);
        if (viewMode != 0) {
            AppLog.logDebug(WeatherPreferenceActivity.class, "Trying to set extended mode for locations activity");
        }
        return viewMode;
    }

    /**
     * A non-zero mode is logged but still stored.
     */
    public static void setViewMode(SharedPreferences prefs, int viewMode) {
        Editor editor = prefs.edit();
        if (viewMode != 0) {
            AppLog.logDebug(WeatherPreferenceActivity.class, "Trying to set extended mode for locations activity");
        }
        editor.putInt("view_mode", viewMode);
        editor.apply();
    }

    /**
     * City id and alert count are written together in one apply.
     */
    public static void setWeatherAlertCity(SharedPreferences prefs, String city, int alerts) {
        Editor editor = prefs.edit();
        editor.putString("weather_alert_city_id", city);
        editor.putInt("num_alerts", alerts);
        editor.apply();
    }

    public static void saveStartActivityIntent(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        putStartActivityIntent(prefs, intent);
    }

    /**
     * toUri(0) matches the parseUri(..., 0) call in LaunchActivity.
     */
    public static void putStartActivityIntent(SharedPreferences prefs, Intent intent) {
        Editor editor = prefs.edit();
        editor.putString("start_activity_intent", intent.toUri(0));
        editor.apply();
    }

    /**
     * With the key removed, LaunchActivity falls back to the locations screen.
     */
    public static void clearStartActivityIntent(SharedPreferences prefs) {
        Editor editor = prefs.edit();
        editor.remove("start_activity_intent");
        editor.apply();
    }

    @Override
    public void onValueSelected(String value) {
        // Value 2 stands for custom units
        if (String.valueOf(2).equals(value)) {
            UnitsOfMeasurePreferenceActivity.start(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back always refreshes the temperature notification here, whether or not anything
                // changed; widgets are not updated on this path.
                notifyUnitsChanged(this);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

        // The cast requires the XML entry for units_of_measure to be a UnitsOfMeasurePreference.
        // The value listener is attached again on each resume.
        UnitsOfMeasurePreference unitsPreference = (UnitsOfMeasurePreference) preferenceScreen.findPreference("units_of_measure");
        unitsPreference.setValueListener(this);
        int currentUnits = WeatherPrefs.getUnitsOfMeasure(sharedPreferences);
        String[] settings = WeatherPrefs.getUnitValues(this, sharedPreferences);
        int newUnits;
        // Order matters: the first default set is tested before the second, so values that match
        // both give mode 0. Anything matching neither set is mode 2.
        if (WeatherPrefs.matchesDefaults(this, settings, false)) {
            newUnits = 0;
        } else if (WeatherPrefs.matchesDefaults(this, settings, true)) {
            newUnits = 1;
        } else {
            newUnits = 2;
        }

        // Writing only on a difference keeps an unchanged mode from being rewritten. The write
        // happens before the listener is registered below, so it cannot trigger resetUnits in
        // onSharedPreferenceChanged.
        if (currentUnits != newUnits) {
            WeatherPrefs.setUnitsOfMeasure(sharedPreferences, newUnits);
            unitsPreference.setValue(String.valueOf(newUnits));
        }

        for (String key : unitKeys) {
            Preference pref = preferenceScreen.findPreference(key);
            if (pref != null && pref instanceof ListPreference) {
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
        // Registered last for the reason given above, and removed again in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = getPreferenceScreen().findPreference(key);
        if (pref != null && pref instanceof ListPreference) {
            if (key.equals("units_of_measure")) {
                int unitsEnum = WeatherPrefs.getUnitsOfMeasure(sharedPreferences);
                // Mode 2 is left alone here: onValueSelected opens the custom screen, and its
                // summary is refreshed on the next onResume.
                if (unitsEnum == 0 || unitsEnum == 1) {
                    pref.setSummary(((ListPreference) pref).getEntry());
                    // Passes true for mode 1 and false for mode 0, overwriting every individual
                    // unit value with that default set.
                    WeatherPrefs.resetUnits(this, sharedPreferences, unitsEnum == 1);
                    notifyUnitsChanged(this);
                    WidgetUtils.updateWidgets(this, getContentResolver(), -1L);
                }
            } else {
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
    }
}
