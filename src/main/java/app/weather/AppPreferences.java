/*
 * Wraps the app's default SharedPreferences in a process-wide singleton that stores the location
 * opt-in and override flags, the last known location, the full-screen ad attempt counters and a
 * stored version string. getOrCreate must run once with a Context before getInstance returns
 * anything but null. Readers supply defaults when a key is absent. Writers persist with apply,
 * except the location opt-in, which uses commit.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.syvanex.forecaweather.util.AppLog;

import java.util.Date;

public class AppPreferences {
    /**
     * Every key is the result of WidgetUtils.sha1 on a fixed label, computed once at class load,
     * so renaming a label leaves values already stored under the old key unread.
     */
    public static final String prefsVersionKey = WidgetUtils.sha1("PWPrefsVersion");

    public static final String myLocationEnabledKey = WidgetUtils.sha1("MyLocationEnabled");
    public static final String disableLocationCheckKey = WidgetUtils.sha1("TotallyDisableLocationCheck");

    public static final String lastLocationLatKey = WidgetUtils.sha1("LastLocationLat");
    public static final String lastLocationLonKey = WidgetUtils.sha1("LastLocationLon");
    public static final String lastLocationTimeKey = WidgetUtils.sha1("LastLocationTime");

    public static final String fullscreenAdAttemptsKey = WidgetUtils.sha1("NumFullscreenAdAttempts");
    public static final String maxFullscreenAdAttemptsKey = WidgetUtils.sha1("MaxFullscreenAdAttempts");

    public static final String appVersionCode = String.valueOf(10200066);

    public static volatile AppPreferences instance;
    public final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Double-checked locking on the volatile instance: the unsynchronized read skips the lock once
     * the instance is set, and the second read inside the lock keeps two racing threads from
     * building two instances. Only the first caller's Context is used, and later contexts are
     * ignored.
     */
    public static AppPreferences getOrCreate(Context context) {
        AppPreferences result = instance;
        if (result == null) {
            synchronized (AppPreferences.class) {
                result = instance;
                if (result == null)
                    result = instance = new AppPreferences(context);
            }
        }

        return result;
    }

    public int getFullscreenAdAttempts() {
        return prefs.getInt(fullscreenAdAttemptsKey, 0);
    }

    public Location getLastLocation() {
        String latStr = prefs.getString(lastLocationLatKey, null);
        String lonStr = prefs.getString(lastLocationLonKey, null);
        String timeStr = prefs.getString(lastLocationTimeKey, null);

        double lat;
        double lon;
        long time;

        // All three strings must be present for the stored fix to be used. If any is missing, the
        // result is the fixed default coordinates stamped with the current time. Malformed stored
        // strings make the parse calls throw NumberFormatException.
        if (latStr == null || lonStr == null || timeStr == null) {
            time = new Date().getTime();
            lat = 55.751244; //Moscow by default
            lon = 37.618423;
        } else {
            lat = Double.parseDouble(latStr);
            lon = Double.parseDouble(lonStr);
            time = Long.parseLong(timeStr);
        }

        Location location = new Location("com.example.meteo");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);

        return location;
    }

    public int getMaxFullscreenAdAttempts() {
        return prefs.getInt(maxFullscreenAdAttemptsKey, 4);
    }

    public boolean isMyLocationEnabled() {
        // The override flag wins over the opt-in: when it is set, the result is false whatever
        // myLocationEnabledKey holds. An absent opt-in key is logged and also treated as false.
        if (prefs.getBoolean(disableLocationCheckKey, false))
            return false;

        if (prefs.contains(myLocationEnabledKey))
            return prefs.getBoolean(myLocationEnabledKey, false);

        AppLog.logWarning(getClass(), "No key");
        return false;
    }

    public String getPrefsVersion() {
        return prefs.getString(prefsVersionKey, "0");
    }

    /**
     * Registration goes straight to SharedPreferences, which holds listeners only weakly, so the
     * caller must keep its own reference or callbacks stop after garbage collection. Pair each
     * call with unregisterListener.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setFullscreenAdAttempts(int fullscreenAdAttempts) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fullscreenAdAttemptsKey, fullscreenAdAttempts);
        editor.apply();
    }

    public void setLastLocationValues(double lat, double lon, long time) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(lastLocationLatKey, String.valueOf(lat));
        editor.putString(lastLocationLonKey, String.valueOf(lon));
        editor.putString(lastLocationTimeKey, String.valueOf(time));
        editor.apply();
    }

    public void setLastLocation(Location location) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(lastLocationLatKey, String.valueOf(location.getLatitude()));
        editor.putString(lastLocationLonKey, String.valueOf(location.getLongitude()));
        editor.putString(lastLocationTimeKey, String.valueOf(location.getTime()));
        editor.apply();
    }

    public void setMaxFullscreenAdAttempts(int maxFullscreenAdAttempts) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AppPreferences.maxFullscreenAdAttemptsKey, maxFullscreenAdAttempts);
        editor.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void setMyLocationEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(myLocationEnabledKey, enabled);
        // commit blocks until the value is written to disk. The apply used by the other setters
        // updates memory at once and writes in the background. The lint suppression above covers
        // this call.
        editor.commit();
    }

    public void setLocationCheckDisabled(boolean disable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(disableLocationCheckKey, disable);
        editor.apply();
    }

    public void resetPrefsVersion() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(prefsVersionKey, appVersionCode);
        edit.apply();
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
