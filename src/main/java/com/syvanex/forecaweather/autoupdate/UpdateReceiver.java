/*
 * Handles broadcasts for automatic forecast updates. When the auto-update preference is off it
 * returns at once. Otherwise it calls WakeLockManager.acquireWakeLock and enqueues work through
 * WeatherContract. The reschedule action enqueues only a reschedule. Any other action, or a null
 * intent, enqueues an update and then a reschedule.
 */
package com.syvanex.forecaweather.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.util.AppLog;

import prefs.ForecastPrefs;

import app.weather.WakeLockManager;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(getClass(), "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!ForecastPrefs.isAutoUpdateEnabled(prefs)) {
            return;
        }
        String action = intent != null ? intent.getAction() : null;

        WakeLockManager.acquireWakeLock(context);

        if ("com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES".equals(action)) {
            WeatherContract.enqueueReschedule(context);
            return;
        }

        WeatherContract.enqueueAutoUpdate(context);
        WeatherContract.enqueueReschedule(context);
    }
}
