/*
 * Shows the individual unit lists from XML and keeps each list's summary equal to its selected
 * entry. The change listener is registered in onResume and removed in onPause, so it sets the
 * changed flag only while the screen is visible. On back, the temperature notification and widgets
 * are refreshed only if the flag is set.
 */
package com.syvanex.forecaweather.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import app.weather.WidgetUtils;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherUpdater;

public class UnitsOfMeasurePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys whose summaries are filled on resume. Keys that are not found on the screen, or are not
     * list preferences, are skipped.
     */
    public static final String[] summaryKeys = {
            "temp",
            "wind",
            "visibility",
            "baro_pressure",
            "precip"};

    /**
     * Kept only in this instance and not saved with the instance state.
     */
    public boolean changed = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, UnitsOfMeasurePreferenceActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.units_of_measure_settings);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With no change, back just finishes without touching the notification or widgets.
                if (changed) {
                    WeatherUpdater.updateTemperatureNotification(this, false);
                    WidgetUtils.updateWidgets(this, getContentResolver(), -1L);
                }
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
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Summaries are refreshed on resume because edits made while paused never reach the
        // listener.
        for (String key : summaryKeys) {
            Preference pref = preferenceScreen.findPreference(key);
            if (pref != null && pref instanceof ListPreference) {
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any list preference on this screen sets the flag, not only those in summaryKeys.
        Preference pref = getPreferenceScreen().findPreference(key);
        if (pref != null && pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
            changed = true;
        }
    }
}
