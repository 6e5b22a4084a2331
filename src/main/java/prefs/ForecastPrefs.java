package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvanex.forecaweather.autoupdate.AutoUpdateScheduler;
import com.syvanex.forecaweather.prefs.AutoupdateSettings;

import java.util.Calendar;

/**
 * Auto-update preferences: the switch, which also gates the status-bar notification, and the
 * schedule. The fallbacks match the defaults the screens apply.
 */
public class ForecastPrefs {

    public static final String KEY_ENABLED = "autoupdate_enabled";
    public static final String KEY_DAYS = "autoupdate_days";
    public static final String KEY_INTERVAL = "autoupdate_interval";
    public static final String KEY_FROM = "autoupdate_from";
    public static final String KEY_TO = "autoupdate_to";

    public static boolean isAutoUpdateEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public static boolean isNotificationEnabled(SharedPreferences prefs) {
        return isAutoUpdateEnabled(prefs);
    }

    public static AutoupdateSettings load(SharedPreferences prefs) {
        return new AutoupdateSettings(0, prefs.getInt(KEY_INTERVAL, 60), prefs.getInt(KEY_DAYS, 127), 0,
                0L, 0L, prefs.getLong(KEY_FROM, 0L), prefs.getLong(KEY_TO, 0L));
    }

    public static AutoupdateSettings getInstance(Context context) {
        return load(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * commit writes synchronously; otherwise the edit is applied in the background.
     */
    public static void save(SharedPreferences prefs, boolean enabled, boolean commit, int daysOfWeek,
            int intervalMinutes, long fromTime, long toTime) {
        final SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_DAYS, daysOfWeek)
                .putInt(KEY_INTERVAL, intervalMinutes)
                .putLong(KEY_FROM, fromTime)
                .putLong(KEY_TO, toTime);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Saves the given values only while nothing is saved yet, so the user's settings stay.
     */
    public static void applyDefaults(SharedPreferences prefs, boolean enabled, boolean commit, int daysOfWeek,
            int intervalMinutes, long fromTime, long toTime) {
        if (!prefs.contains(KEY_ENABLED)) {
            save(prefs, enabled, commit, daysOfWeek, intervalMinutes, fromTime, toTime);
        }
    }

    /**
     * Arms the next auto-update from the saved settings (or cancels it when auto-update is off).
     */
    public static void initialize(Context context) {
        AutoUpdateScheduler.schedule(context);
    }

    /**
     * The time of day hourOfDay:minute:sec.ms on the day of date, in the calendar's time zone.
     */
    public static long timeOf(Calendar calendar, long date, int sec, int ms, int minute, int hourOfDay) {
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, ms);
        return calendar.getTimeInMillis();
    }
}
