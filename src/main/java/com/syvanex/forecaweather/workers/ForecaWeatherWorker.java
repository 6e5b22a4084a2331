/*
 * Runs one weather-update action taken from the work input and keeps resources held until the
 * update reports completion. doWork calls setup first, which creates the WeatherUpdater that
 * handleAction uses and registers two receivers. It then calls handleAction, which reads the
 * action, location id and update types, dispatches on the action, and stores those values in
 * fields. The connectivity receiver reads those fields to re-request an update when the network
 * comes back. The completion broadcast, or onStopped, releases the wake lock; the completion
 * broadcast also unregisters both receivers.
 */
package com.syvanex.forecaweather.workers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syvanex.forecaweather.activity.ForecastLocationsActivity;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.autoupdate.AutoUpdateScheduler;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.util.AppLog;

import app.weather.WakeLockManager;
import prefs.ForecastPrefs;

public class ForecaWeatherWorker extends Worker {

    @NonNull
    public final Context context;
    public final WorkerParameters parameters;
    public WeatherUpdater updateManager;
    public String action;
    public long locationId;
    public int updateTypes;
    /**
     * True from the end of setup until the first completion broadcast unregisters both receivers.
     * It prevents a second unregister call, which Context rejects with IllegalArgumentException
     * for a receiver that is no longer registered.
     */
    public boolean receiversRegistered;

    @SuppressWarnings("FieldCanBeLocal")
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (act != null && act.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    // action stays null until handleAction finishes, so a connectivity change that
                    // arrives during setup does nothing.
                    if (getAction(ForecaWeatherWorker.this) != null) {
                        if ("com.syvanex.forecaweather.ACTION_AUTOUPDATE".equals(getAction(ForecaWeatherWorker.this)) ||
                                "com.syvanex.forecaweather.ACTION_UPDATE".equals(getAction(ForecaWeatherWorker.this)) ||
                                "com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES".equals(getAction(ForecaWeatherWorker.this))) {
                            // ACTION_UPDATE, ACTION_AUTOUPDATE and ACTION_RESCHEDULE_UPDATES all
                            // lead to the same pair of steps: a request through WeatherContract,
                            // then an auto-update enqueue for the stored location and types.
                            // ACTION_CHECK_UPDATE does not trigger either step.
                            WeatherContract.requestUpdate(context, null, null, 2, ForecastLocationsActivity.getRequestFlags(context));
                            getUpdateManager(ForecaWeatherWorker.this).enqueueAutoUpdate(
                                    getLocationId(ForecaWeatherWorker.this), getUpdateTypes(ForecaWeatherWorker.this));
                        }
                    }
                }
            }
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    public final BroadcastReceiver wakeLockReleaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(getClass(), "Release CPU Lock");
            WakeLockManager.releaseWakeLock();
            // A completion queued before the first one was handled may still be delivered here.
            if (receiversRegistered) {
                receiversRegistered = false;
                ForecaWeatherWorker.this.context.unregisterReceiver(connectivityReceiver);
                ForecaWeatherWorker.this.context.unregisterReceiver(this);
            }
        }
    };

    public ForecaWeatherWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        this.parameters = params;
    }

    /**
     * Static accessors that let the anonymous connectivity receiver read the worker's fields
     * through the outer instance.
     */
    public static String getAction(ForecaWeatherWorker worker) {
        return worker.action;
    }

    public static long getLocationId(ForecaWeatherWorker worker) {
        return worker.locationId;
    }

    public static int getUpdateTypes(ForecaWeatherWorker worker) {
        return worker.updateTypes;
    }

    public static WeatherUpdater getUpdateManager(ForecaWeatherWorker worker) {
        return worker.updateManager;
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.logDebug(getClass(),"");
        setup();
        handleAction();
        return Result.success();
    }

    /**
     * Clears the stored update statuses for locations and forecast types before any new request is
     * made. Both receivers are registered before the wake lock is acquired, so the completion
     * receiver is ready to release it.
     */
    public void setup() {
        AppLog.logDebug(getClass(),"");
        updateManager = new WeatherUpdater(context);

        ContentResolver resolver = context.getContentResolver();
        WeatherContract.ForecastLocationTable.clearUpdateStatus(resolver);
        WeatherContract.ForecastTypeTable.clearAllStatuses(resolver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.syvanex.forecaweather.weatherupdate.complete");
        context.registerReceiver(wakeLockReleaseReceiver, filter);
        // Set only after both registrations succeed; wakeLockReleaseReceiver checks it before
        // unregistering.
        receiversRegistered = true;

        WakeLockManager.acquireWakeLock(context);
    }

    public void handleAction() {
        AppLog.logDebug(getClass(),"");

        String act = null;
        // These defaults remain when parameters is null or a key is missing. For example, input
        // with only an action string yields locationId -1 and updateTypes 0.
        long locationId = -1L;
        int updateTypes = 0;
        if (parameters != null) {
            Data data = parameters.getInputData();
            locationId = data.getLong("com.syvanex.forecaweather.EXTRA_LOCATION", locationId);
            updateTypes = data.getInt("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", updateTypes);
            act = data.getString(WeatherContract.actionKey);
            AppLog.logDebug(getClass(), act + " locationId=" + locationId + " updateTypes=" + updateTypes);
        }

        // Only the four known action strings trigger work. A null or unknown action falls through,
        // but it is still stored below.
        if ("com.syvanex.forecaweather.ACTION_UPDATE".equals(act)) {
            AppLog.logDebug(getClass(), "ForecaWeather.ACTION_UPDATE is fired");

            ForecastPrefs.getInstance(context);
            updateManager.enqueueUpdate(locationId, updateTypes);
            WeatherUpdater.updateTemperatureNotification(context, false);
        } else if ("com.syvanex.forecaweather.ACTION_CHECK_UPDATE".equals(act)) {
            AppLog.logDebug(getClass(), "ForecaWeather.ACTION_CHECK_UPDATE is fired");

            ForecastPrefs.getInstance(context);
            updateManager.enqueueCheck(locationId, updateTypes);
            WeatherUpdater.updateTemperatureNotification(context, false);
        } else if ("com.syvanex.forecaweather.ACTION_AUTOUPDATE".equals(act)) {
            AppLog.logDebug(getClass(), "ForecaWeather.ACTION_AUTOUPDATE is fired");

            ForecastPrefs.getInstance(context);
            updateManager.enqueueAutoUpdate(locationId, updateTypes);
            WeatherUpdater.updateTemperatureNotification(context, false);
        } else if ("com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES".equals(act)) {
            AppLog.logDebug(getClass(), "ForecaWeather.ACTION_RESCHEDULE_UPDATES is fired");

            ForecastPrefs.getInstance(context);
            AutoUpdateScheduler.schedule(context);
            WeatherUpdater.updateTemperatureNotification(context, false);
        }

        // Stored last, so the connectivity receiver acts only on values this run has fully read.
        this.action = act;
        this.locationId = locationId;
        this.updateTypes = updateTypes;
    }

    @Override
    public void onStopped() {
        AppLog.logDebug(getClass(),"");
        if (updateManager != null)
            updateManager.release();
        WeatherUpdater.sendErrorBroadcast(context, "com.syvanex.forecaweather.weatherupdate.complete", 0L, 0, "ForecaWeatherWorker", "onStopped is fired");
        WakeLockManager.releaseWakeLock();
        super.onStopped();
    }

}
