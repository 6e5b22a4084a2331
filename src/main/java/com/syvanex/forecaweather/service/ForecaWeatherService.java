/*
 * Background service that runs weather updates through a WeatherUpdater worker and resolves the
 * user's own location through MyLocations. onStart dispatches on the intent action, stores that
 * action with its location id and update types, and arms a 60 s self-check; the check stops the
 * service once the updater is idle, MyLocations is not busy and no client is bound. A my-location
 * request registers a LocationUpdateTask listener and calls requestLocation, and locationHandler
 * messages handle the timeout and the moment a location is known. Two receivers react to
 * connectivity changes and update-complete broadcasts. onCreate must run first, since it creates
 * the updater every other method uses.
 */
package com.syvanex.forecaweather.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.autoupdate.AutoUpdateScheduler;
import com.syvanex.forecaweather.util.FormatUtils;
import com.syvanex.forecaweather.util.Logger;
import com.syvanex.forecaweather.util.ServiceHelper;
import com.syvanex.forecaweather.provider.Forecast;
import com.syvanex.forecaweather.provider.MyLocations;
import com.syvanex.forecaweather.provider.UpdateListener;
import com.syvanex.forecaweather.provider.WeatherUpdater;

import java.lang.ref.WeakReference;

public class ForecaWeatherService extends Service {

  /**
   * Listener for one my-location request. It holds the service weakly, so a pending callback does
   * not keep a destroyed service reachable, and it reports progress through the weatherupdate
   * start and complete broadcasts.
   */
  private static class LocationUpdateTask extends UpdateListener {

    private WeakReference<ForecaWeatherService> serviceRef;
    private int updateTypes;
    private int flags;
    private Location lastLocation;

    public LocationUpdateTask(ForecaWeatherService service, int flags, int updateTypes) {
      super();

      serviceRef = new WeakReference<ForecaWeatherService>(service);
      this.flags = flags;
      this.updateTypes = updateTypes;
    }

    @Override
    public void onUpdateStarted() {
      ForecaWeatherService service = serviceRef.get();
      if (service == null) {
        return;
      }

      // Flag bit 2 marks a pending "my location" update
      if ((flags & 2) != 0) {
        // The location is captured when the update starts, so the coordinates saved later belong
        // to the lookup that produced the result.
        lastLocation = service.getLastLocation();

        WeatherUpdater.sendBroadcast(service, "com.syvanex.forecaweather.weatherupdate.start", -1, 0, 1);
      }
    }

    @Override
    public void onUpdateFinished() {
      if ((flags & 2) != 0) {
        // Clearing the bit first makes later finish or abort callbacks do nothing, so each request
        // sends at most one complete broadcast, even when the service is already gone.
        flags &= ~2;
        ForecaWeatherService service = serviceRef.get();
        if (service == null) {
          return;
        }

        long locationId = -1;

        MyLocations myLocations = service.myLocations;

        int errorCode = myLocations.getErrorCode();
        if (errorCode != 0) {
          // On error the complete broadcast carries the error source and detail, and no location
          // is added or fetched.
          WeatherUpdater.sendBroadcast(service, "com.syvanex.forecaweather.weatherupdate.complete", -1, errorCode, myLocations.getErrorSource(), myLocations.getErrorDetail());
        } else {
          int count = myLocations.getCount();
          if (count > 0) {
            Logger.log(getClass(), "Add location if needed");
            // Only the first entry is used. If addLocationIfNeeded returns -1, the fetch is
            // skipped, but the complete broadcast still goes out with locationId -1 and error 0.
            MyLocations.LocationEntry locationEntry = myLocations.getEntry(0);

            locationId = Forecast.locations.addLocationIfNeeded(service, service.contentResolver, locationEntry.name);
            if (locationId != -1) {
              if (lastLocation != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
                FormatUtils.saveLocation(preferences, (float) lastLocation.getLongitude(), (float) lastLocation.getLatitude());
              }

              Forecast.fetchForecast(service, locationId, updateTypes);
            }

            errorCode = 0;
          } else {
            FormatUtils.showMessage(service, R.string.no_locations_message, true);
            // No entries gives error -1 and a user message, with locationId still -1.
            errorCode = -1;
          }

          WeatherUpdater.sendBroadcast(service, "com.syvanex.forecaweather.weatherupdate.complete", locationId, errorCode, 1);
        }
      }
    }

    @Override
    public void onUpdateAborted() {
      if ((flags & 2) != 0) {
        flags &= ~2;
        ForecaWeatherService service = serviceRef.get();
        if (service == null) {
          return;
        }

        WeatherUpdater.sendBroadcast(service, "com.syvanex.forecaweather.weatherupdate.complete", -1, -1, 1);
      }
    }
  }

  /**
   * Handle given to bound clients. Each method forwards to the service while it is alive; after
   * that, calls return false or null, or do nothing.
   */
  public static class ServiceBinder extends Binder {

    private WeakReference<ForecaWeatherService> serviceRef;

    public ServiceBinder(ForecaWeatherService service) {
      serviceRef = new WeakReference<ForecaWeatherService>(service);
    }

    public boolean isUpdating() {
      ForecaWeatherService service = serviceRef.get();
      if (service != null) {
        return service.isUpdating();
      }

      return false;
    }

    public boolean postTask(Runnable task) {
      ForecaWeatherService service = serviceRef.get();
      if (service != null) {
        return service.postTask(task);
      }

      return false;
    }

    public Location getLastLocation() {
      ForecaWeatherService service = serviceRef.get();
      if (service != null) {
        return service.getLastLocation();
      }

      return null;
    }
    
    public void cancelLocationUpdates() {
      ForecaWeatherService service = serviceRef.get();
      if (service != null) {
        service.cancelLocationUpdates();
      }
    }
  }

  /**
   * Stays -1 until the first onStart. stopSelf(startId) stops the service only if no newer start
   * has arrived since.
   */
  private int startId = -1;
  private WeatherUpdater updater;
  private boolean bound = false;
  /**
   * When the network comes back, reruns the auto-update with the stored location id and update
   * types, but only if the last start action was an auto-update.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
          Logger.log(getClass(), "Network State is ON");
          // The qualified name is needed because the local variable action shadows the field.
          if (ForecaWeatherService.this.action != null) {
            if ("com.syvanex.forecaweather.ACTION_AUTOUPDATE".equals(ForecaWeatherService.this.action)) {
              updater.autoUpdate(locationId, updateTypes);
            }
          }
        }
      }
    }
  };
  /**
   * When an update completes and no client is bound, the pending 60 s check is replaced with one 3
   * s out, so an idle service stops soon after the update.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (!bound) {
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(), 3000);
      } else {
        ServiceHelper.stopAll();
      }
    }
  };
  private String action;
  private long locationId;
  private int updateTypes;
  /**
   * Periodic self-check. While work remains or a client is bound, it re-arms itself for 60 s;
   * otherwise it asks to stop for the latest start id.
   */
  private Handler serviceHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if ((shouldStayRunning()) || (bound)) {
        Logger.log(getClass(), "Service is running");
        scheduleNextCheck();
      } else {
        stopSelf(startId);
      }
    }
  };
  private LocationUpdateTask locationListener;
  private MyLocations myLocations;
  private ContentResolver contentResolver;
  private boolean awaitingLocation;
  // Message 1: location lookup timed out, message 2: location determined
  private Handler locationHandler = new Handler() {

    @SuppressWarnings("synthetic-access")
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 2:
        // A message that arrives after a timeout or a cancel is ignored. With no location and
        // MyLocations idle, it keeps waiting for another message 2.
        if (awaitingLocation) {
          Location location = getLastLocation();
          if ((location == null) && !myLocations.isBusy()) {
            break;
          }
          awaitingLocation = false;

          // If MyLocations is busy, waiting ends without handling here. handleLocation is reached
          // only when a location exists, because a null location with MyLocations idle already
          // broke out above.
          if (!myLocations.isBusy()) {
            handleLocation(location);

            FormatUtils.showMessage(ForecaWeatherService.this, R.string.location_determined_message, true);
          }
        }
        break;

      case 1:
        // The timeout only reports a problem when a location still has not appeared.
        Location location = getLastLocation();
        if (location == null) {
          FormatUtils.showMessage(ForecaWeatherService.this, R.string.temporarily_unavailable_message, true);
        }
        break;
      }
    }
  };

  private final IBinder binder = new ServiceBinder(this);

  private void scheduleNextCheck() {
    serviceHandler.removeCallbacksAndMessages(null);
    serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(), 60 * 1000);
  }

  /**
   * A null location is ignored. Without a network the user is told, and awaitingLocation is left
   * unchanged.
   */
  private void handleLocation(Location location) {
    if (location != null) {
      if (FormatUtils.isNetworkAvailable(this)) {
        awaitingLocation = false;

        myLocations.updateLocation(location);
      } else {
        FormatUtils.showMessage(ForecaWeatherService.this, R.string.no_network_message, true);
      }
    }
  }

  private boolean postTask(Runnable task) {
    return updater.post(task);
  }

  private boolean shouldStayRunning() {
    // myLocations stays null until the first my-location request, so before that only the updater
    // decides.
    return (!updater.isIdle()) || ((myLocations != null) && myLocations.isBusy());
  }

  private boolean isUpdating() {
    return updater.isUpdating();
  }

  private Location getLastLocation() {
    return updater.getLastLocation();
  }

  private boolean isLocationEnabled() {
    return updater.isLocationEnabled();
  }

  /**
   * Drops both pending timeout and determined messages, so nothing about this lookup is reported
   * afterwards.
   */
  private void cancelLocationUpdates() {
    awaitingLocation = false;
    locationHandler.removeCallbacksAndMessages(null);
    updater.cancelLocationUpdates();
  }
  
  private void requestLocation() {
    // A cached location is used at once. Otherwise the user is asked to enable location sources,
    // or waiting starts with a 20 s timeout as message 1.
    Location location = getLastLocation();
    if (location != null) {
      handleLocation(location);

      Toast.makeText(this, "Longitude = " + location.getLongitude() + "\nLatitude = " + location.getLatitude(), Toast.LENGTH_LONG).show();
    } else {
      boolean switchOnLocationSources = !isLocationEnabled();
      if (switchOnLocationSources) {
        FormatUtils.showMessage(this, R.string.enable_my_location_sources_message, true);
      } else {
        awaitingLocation = true;
        // A location may have become available since the first check; in that case no timeout is
        // armed.
        if (getLastLocation() != null) {
          return;
        }
        // Removing first keeps at most one timeout pending when requests repeat.
        locationHandler.removeMessages(1);
        locationHandler.sendEmptyMessageDelayed(1, 20000);
        FormatUtils.showMessage(this, R.string.trying_to_determine_location_message, true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.log(getClass(), "Service onBind()");
    
    // A bound client keeps the service alive, so any pending self-stop check is cancelled.
    serviceHandler.removeCallbacksAndMessages(null);
    bound = true;
    
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.log(getClass(), "Service onCreate()");

    contentResolver = getContentResolver();
    // The repositories are initialised before the updater starts, so its work can use them.
    Forecast.locations.init(contentResolver);
    Forecast.forecasts.init(contentResolver);
    
    updater = new WeatherUpdater(getApplicationContext());
    updater.start();

    IntentFilter connectivityFilter = new IntentFilter();
    connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Both receivers stay registered for the service's lifetime and are unregistered in onDestroy.
    registerReceiver(connectivityReceiver, connectivityFilter);

    IntentFilter updateFilter = new IntentFilter();
    updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.complete");
    registerReceiver(updateReceiver, updateFilter);
  }

  @Override
  public void onDestroy() {
    Logger.log(getClass(), "Service onDestroy()");

    if (myLocations != null) {
      if (locationListener != null) {
        // The listener is detached before the updater stops, so a late MyLocations callback does
        // not act on a destroyed service.
        myLocations.removeListener(locationListener);
      }
    }

    locationHandler.removeCallbacksAndMessages(null);

    unregisterReceiver(connectivityReceiver);
    unregisterReceiver(updateReceiver);

    serviceHandler.removeCallbacksAndMessages(null);

    updater.stop();
    updater.cleanUp();

    ServiceHelper.stopAll();

    super.onDestroy();
  }

  @Override
  public void onRebind(Intent intent) {
    Logger.log(getClass(), "Service onRebind()");
    serviceHandler.removeCallbacksAndMessages(null);
    bound = true;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    Logger.log(getClass(), "Service onStart()");
    
    this.startId = startId;

    // Any pending check is dropped here and re-armed at the end of this method.
    serviceHandler.removeCallbacksAndMessages(null);

    String action = null;
    long locationId = -1;
    int updateTypes = 0;
    int flags = 0;

    // A null intent leaves action null, locationId -1 and updateTypes 0; no branch matches, so the
    // start only stores these values and arms the check.
    if (intent != null) {
      locationId = intent.getLongExtra("com.syvanex.forecaweather.EXTRA_LOCATION", -1);
      updateTypes = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", 0);
      action = intent.getAction();
      Logger.log(getClass(), action + " locationId=" + locationId + " updateTypes=" + updateTypes);
    }

    if ("com.syvanex.forecaweather.ACTION_UPDATE".equals(action)) {
      updater.update(locationId, updateTypes);
    } else if ("com.syvanex.forecaweather.ACTION_CHECK_UPDATE".equals(action)) {
      updater.checkForUpdate(locationId, updateTypes);
    } else if ("com.syvanex.forecaweather.ACTION_AUTOUPDATE".equals(action)) {
      AutoUpdateScheduler.schedule(this);
      updater.autoUpdate(locationId, updateTypes);
    } else if ("com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES".equals(action)) {
      AutoUpdateScheduler.schedule(this);
      WeatherUpdater.rescheduleUpdates(this, false);
    } else if ("com.syvanex.forecaweather.ACTION_MY_LOCATION".equals(action)) {
      // On first use, MyLocations is created and a task posted through the updater sends message
      // 2, so whether a location is already known is checked once that task runs.
      if (myLocations == null) {
        myLocations = MyLocations.getInstance(this);
        
        postTask(new Runnable() {
          @Override
          public void run() {
            locationHandler.removeMessages(2);
            locationHandler.sendEmptyMessage(2);
          }
        });
      }

      if (intent != null) {
        flags = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_FLAGS", 0);
      }

      // Replacing the listener makes only the latest request's flags and update types apply.
      if (locationListener != null) {
        myLocations.removeListener(locationListener);
      }

      locationListener = new LocationUpdateTask(this, flags, updateTypes);
      myLocations.addListener(locationListener);
      
      requestLocation();
    }

    // These are stored after dispatch, so the connectivity receiver sees the most recent action.
    this.action = action;
    this.locationId = locationId;
    this.updateTypes = updateTypes;

    scheduleNextCheck();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.log(getClass(), "Service onUnbind()");
    
    bound = false;
    if (!shouldStayRunning()) {
      stopSelf(startId);
    }

    // Returning true makes later binds go through onRebind, which again cancels pending self-stop
    // checks.
    return true;
  }
}
