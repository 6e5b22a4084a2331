/*
 * Forwards the user to whichever screen was saved as the start intent in the default shared
 * preferences, or to ForecastLocationsActivity when no intent is stored or the stored URI fails to
 * parse. The stored string is the one written by WeatherPreferenceActivity.putStartActivityIntent
 * with toUri(0), so it is read back here with parseUri(..., 0). This activity always finishes
 * itself after the launch attempt.
 */
package com.syvanex.forecaweather.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanex.forecaweather.util.AppLog;

import java.net.URISyntaxException;

public class LaunchActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String startIntentUri = prefs.getString("start_activity_intent", null);
        Intent intent = null;
        if (!TextUtils.isEmpty(startIntentUri)) {
            try {
                intent = Intent.parseUri(startIntentUri, 0);
                // setFlags replaces any flags carried in the parsed URI, so an existing instance
                // of the target is brought forward instead of a new one being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (URISyntaxException e) {
                AppLog.logWarning(getClass(), e.getLocalizedMessage());
                AppLog.logException(getClass(), e);
            }
        }
        // Also reached when parseUri threw, because intent is still null then.
        if (intent == null) {
            intent = ForecastLocationsActivity.createIntent(this, Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logWarning(getClass(), e.getLocalizedMessage());
            AppLog.logException(getClass(), e);
        }
        // Runs even when startActivity failed, so a missing target leaves no screen behind.
        finish();
    }
}
