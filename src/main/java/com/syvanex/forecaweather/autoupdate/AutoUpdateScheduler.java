package com.syvanex.forecaweather.autoupdate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.AlarmManagerCompat;

import com.syvanex.forecaweather.util.AppLog;

import java.util.TimeZone;

import prefs.ForecastPrefs;

/**
 * Arms the auto-update alarm to UpdateReceiver at the next time of the saved settings. The update
 * the receiver queues is followed by a reschedule, which arms the next one, so the cycle repeats.
 */
public class AutoUpdateScheduler {

    public static void schedule(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("com.syvanex.forecaweather.ACTION_AUTOUPDATE");
        alarmIntent.setClass(context, UpdateReceiver.class);
        PendingIntent autoUpdatePI = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(autoUpdatePI);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long when = ForecastPrefs.load(prefs).getNextTime(TimeZone.getDefault(), System.currentTimeMillis(), true);
        AppLog.logDebug(AutoUpdateScheduler.class, "next auto-update at " + when);
        if (ForecastPrefs.isAutoUpdateEnabled(prefs) && when > 0) {
            AlarmManagerCompat.setAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, when, autoUpdatePI);
        }
    }
}
