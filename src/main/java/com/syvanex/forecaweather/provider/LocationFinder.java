/*
 * Finds the device location with the fused location client and starts a weather-location search
 * for it. findLocation stores the update flags and widget id, optionally checks location settings,
 * and asks for the last known location. A successful settings check subscribes to periodic
 * updates. Every location that arrives from either source goes to handleLocation, which registers
 * a WeatherUpdateCallback with the shared LocationManager and starts the search. The callback
 * turns search events into status broadcasts, saves the location and queues an update check. A
 * missing location or a failure shows the location dialog at most once per instance.
 */
package com.syvanex.forecaweather.provider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.weather.AppPreferences;
import app.weather.LocationDialogFragment;
import app.weather.WidgetUtils;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.util.AppLog;

import weather.ui.WeatherObserver;

public class LocationFinder {

	/**
	 * Listens to one LocationManager search. Bit 2 of pendingFlags marks a location search in
	 * progress. onLoaded and onCancelled clear that bit before broadcasting, so each callback
	 * sends at most one completion broadcast.
	 */
	private static class WeatherUpdateCallback extends WeatherObserver {

		private final Context context;
		private final LocationFinder finder;
		private final int appWidgetId;
		private int pendingFlags;
		private Location lastLocation;

		WeatherUpdateCallback(Context context, int pendingFlags,
							  int appWidgetId, LocationFinder finder) {
			this.pendingFlags = pendingFlags;
			this.appWidgetId = appWidgetId;
			this.finder = finder;
			this.context = context;
		}

		@Override
		public void onCancelled() {
			// If search reset tracing flags
			if ((pendingFlags & 2) != 0) {
				pendingFlags &= ~2;

				LocationFinder finder = this.finder;
				if (finder == null) {
					return;
				}

				/* BROADCAST: CURRENT LOCATION SEARCH COMPLETED */
				WeatherUpdater.sendStatusBroadcast(context,
						"com.syvanex.forecaweather.weatherupdate.complete",
						-1L,
						-1, 1);
			}
		}

		@Override
		public void onLoaded() {
			if ((pendingFlags & 2) != 0) {
				pendingFlags &= ~2;

				LocationFinder finder = this.finder;
				if (finder == null) {
					return;
				}
				LocationManager source = LocationFinder.getLocationManager(finder);
				int resultCode = source.getResultCode();
				// A non-zero result code from the search ends here with an error broadcast, so no
				// location is saved and no update check is queued.
				if (resultCode != 0) {
					WeatherUpdater.sendErrorBroadcast(context,
							"com.syvanex.forecaweather.weatherupdate.complete",
							-1L,
							resultCode, source.getResultTitle(),
							source.getResultMessage());
					return;
				}

				int status;
				long locationId;
				int countTemp = source.getEntryCount();
				if (countTemp > 0) {
					AppLog.logDebug(getClass(), "Add location if needed");

					// The search task removes its placeholder entry before it notifies listeners
					// of the load, so index 0 holds the first location found.
					LocationManager.LocationEntry location = source.getEntry(0);

					locationId = WeatherContract.ForecastLocationTable
							.getOrCreateLocation(context,
									LocationFinder.getResolver(finder), location.location);
					// Status stays 0 even when no location id comes back. The broadcast then
					// carries -1 as the id, and no last location is saved and no update check is
					// queued.
					if (locationId != -1L) {
						// Save last known location
						if (lastLocation != null) {
							AppPreferences prefs = AppPreferences.getOrCreate(context);
							prefs.setLastLocation(lastLocation);
						}

						WeatherContract.enqueueCheckUpdate(context, locationId,
								appWidgetId);
					}
					status = 0;
				} else {
					// With no entries, the toast is shown and the broadcast reports status -1 with
					// id -1.
					WidgetUtils.showToast(context, R.string.no_locations_message, true);
					locationId = -1L;
					status = -1;
				}

				/* BROADCAST: LOCATION SEARCH COMPLETE */
				WeatherUpdater.sendStatusBroadcast(context,
						"com.syvanex.forecaweather.weatherupdate.complete",
						locationId, status, 1);
			}
		}

		/**
		 * Does not clear the pending bit, so a later onLoaded or onCancelled still sends the
		 * completion broadcast. The last location copied here is what onLoaded saves to
		 * preferences when a location id is obtained.
		 */
		@Override
		public void onFailed() {
			LocationFinder finder = this.finder;
			if (finder == null) {
				return;
			}
			if ((pendingFlags & 2) != 0) {
				lastLocation = finder.getLastLocation();

				/* BROADCAST: LOCATION SEARCH IN PROGRESS */
				WeatherUpdater.sendStatusBroadcast(context,
						"com.syvanex.forecaweather.weatherupdate.start",
						-1L,
						0, 1);
			}
		}
	}

	private LocationRequest locationRequest;
	private final boolean promptForSettings;
	private volatile Location lastLocation;
	private FusedLocationProviderClient fusedClient;
	private LocationCallback locationCallback;

	private ContentResolver resolver;
	private LocationManager locations;
	private FragmentManager fragmentManager;
	/**
	 * updateFlags and appWidgetId hold the values from the latest findLocation call. Every
	 * callback that handleLocation creates later uses them, including callbacks for locations from
	 * periodic updates.
	 */
	private int updateFlags;
	private final Context context;
	private AppPreferences locationStore;

	private int appWidgetId;

	/**
	 * Limits the location dialog to one showing per instance, shared by the failure listener and
	 * the null-location path.
	 */
	private boolean permissionPromptShown = false;

	/**
	 * With promptForSettings true, context must be an Activity, because findLocation casts it, and a
	 * LifecycleOwner, whose destruction ends the location updates.
	 */
	public LocationFinder(Context context, boolean promptForSettings, FragmentManager fragmentManager) {
		super();
		AppLog.logDebug(LocationFinder.class, "");

		this.context = context;
		this.promptForSettings = promptForSettings;
		this.fragmentManager = fragmentManager;
		init();
	}

	/**
	 * The settings check and the last-location request run independently. The failure listener may
	 * therefore run once for each task, and the dialog guard keeps it to one showing.
	 */
	public void findLocation(int updateFlags, int appWidgetId) {
		AppLog.logDebug(getClass(), "");
		this.updateFlags = updateFlags;
		this.appWidgetId = appWidgetId;

		OnSuccessListener<Location> onSuccess = this::handleLocation;

		OnFailureListener onFailure = new OnFailureListener() {

			/**
			 * This method will be executed if the task fails with an exception.
			 *
			 * @param e The exception that occurred.
			 */
			@Override
			public void onFailure(Exception e) {
				AppLog.log(getClass(), "---------- LOCATION NOT FOUND ------------");
				AppLog.logException(getClass(), e);
				// Reports the failure as a completion broadcast with a fixed title and the
				// exception's localized message.
				WeatherUpdater.sendErrorBroadcast(LocationFinder.getContext(LocationFinder.this),
						"com.syvanex.forecaweather.weatherupdate.complete",
						0L,
						0, "Location search error",
						e.getLocalizedMessage()
				);

				if (LocationFinder.isPromptForSettings(LocationFinder.this) && !permissionPromptShown) {
					permissionPromptShown = true;
					final LocationDialogFragment dialog = new LocationDialogFragment();
					dialog.show(fragmentManager, "");
				}
			}
		};

		// Runs only in prompt mode, where context is cast to Activity. On success
		// onSettingsResolved subscribes to periodic updates. On failure, resolvable exceptions are
		// logged and then the shared failure listener runs.
		if (promptForSettings) {
			Task<LocationSettingsResponse> locationSettingsRequest = LocationServices.getSettingsClient((Activity) context)
				.checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build());
			locationSettingsRequest.addOnSuccessListener((Activity) context, (OnSuccessListener<LocationSettingsResponse>) response -> LocationFinder.this.onSettingsResolved(response));
			locationSettingsRequest
				.addOnFailureListener((Activity) context, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						if (e instanceof ResolvableApiException) {
							AppLog.logException(getClass(), e);
						}
						onFailure.onFailure(e);
					}
				});
		}

		// Asks for any batched locations to be delivered, then reads the last known location. A
		// null result still reaches handleLocation, which can show the dialog.
		fusedClient.flushLocations();
		fusedClient.getLastLocation()
			.addOnSuccessListener(onSuccess)
			.addOnFailureListener(onFailure);
	}

	// get the last received location, if available
	public Location getLastLocation() {
		AppLog.logDebug(getClass(), "");
		return lastLocation;
	}
	private void onSettingsResolved(final LocationSettingsResponse response) {
		// settings are up to par, let's register for location updates
		requestLocationUpdates();
	}

	/**
	 * Only the first location of each delivered batch is handled. Because a maximum wait time is
	 * set, a batch may hold several locations.
	 */
	private void createLocationCallback() {
		AppLog.logDebug(getClass(), "");
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				AppLog.logDebug(getClass(), "");
				// send the first location to the handler
				LocationFinder.handleCallbackLocation(LocationFinder.this, locationResult.getLocations().get(0));
			}
		};
	}

	/**
	 * Built once. It asks for a 30-minute interval (1800 × 1000 = 1,800,000 ms) and updates no
	 * faster than every 15 minutes (900,000 ms). Delivery may be delayed up to 90 minutes
	 * (5,400,000 ms) so that locations can be batched.
	 */
	private void createLocationRequest() {
		AppLog.logDebug(getClass(), "");
		if (locationRequest != null) return;

		long minInterval = 1800L * 1000;      // milliseconds
		long priority = 100;                 // "PRIORITY_HIGH_ACCURACY"
		long maxWaitTime = 90L * 60L * 1000;  // milliseconds
		long fastestInterval = 15L * 60L * 1000;  // milliseconds

		locationRequest = LocationRequest.create();
		locationRequest.setInterval(minInterval);
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setPriority((int) priority);
		locationRequest.setMaxWaitTime(maxWaitTime);
	}

	@SuppressLint("MissingPermission")
	/**
	 * Start the process of subscribing to location updates.
	 */
	private void requestLocationUpdates() {
		AppLog.logDebug(getClass(), "");

		fusedClient.removeLocationUpdates(locationCallback);
		fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
	}

	static void handleCallbackLocation(LocationFinder finder, Location location) {
		finder.handleLocation(location);
	}

	/**
	 * Stores a received location and, if the network is available, starts the
	 * search for its nearest weather location. Without a location the location
	 * dialog may be shown.
	 *
	 * @param location the received location, or null
	 */
	void handleLocation(Location location) {
		if (location != null) {
			AppLog.logDebug(getClass(), "LOCATION FOUND");

			// Save location if one is found
			lastLocation = location;

			boolean available = WidgetUtils.isNetworkAvailable(context);
			if (available) {
				AppLog.logDebug(getClass(), "Network available, about to do location search");

				// A new callback is made for each location so that it carries the current flags
				// and widget id. It is registered before the search starts because the search
				// task's onPreExecute runs synchronously inside execute. requestWeatherForLocation
				// also cancels any running search first.
				WeatherUpdateCallback callback = new WeatherUpdateCallback(
					context, updateFlags, appWidgetId, LocationFinder.this);

				locations.registerUpdateListener(callback);

				locations.requestWeatherForLocation(location);
			} else {
				AppLog.logDebug(getClass(), "Network not available, skip location search");
				// Without a network no search starts, and the toast appears only in prompt mode.
				if (promptForSettings) {
					WidgetUtils.showToast(context, R.string.no_network_message, true);
				}
			}
		} else {
			AppLog.logDebug(getClass(), "fusedLocationClient.getLastLocation() passed null to callback, skip location search");

			if (promptForSettings && !permissionPromptShown) {
				permissionPromptShown = true;
				final LocationDialogFragment dialog = new LocationDialogFragment();
				dialog.show(fragmentManager, "");
			}
		}
	}

	/**
	 * These static accessors let the nested static callback and the anonymous listeners read the
	 * finder's fields.
	 */
	private static ContentResolver getResolver(LocationFinder finder) {
		return finder.resolver;
	}

	private static Context getContext(LocationFinder finder) {
		return finder.context;
	}

	private static boolean isPromptForSettings(LocationFinder finder) {
		return finder.promptForSettings;
	}

	private static LocationManager getLocationManager(LocationFinder finder) {
		return finder.locations;
	}

	private void init() {
		AppLog.logDebug(getClass(), "");
		this.updateFlags = 0;
		this.appWidgetId = 0;
		this.resolver = context.getContentResolver();
		this.locations = LocationManager.getInstance(context);
		this.locationStore = AppPreferences.getOrCreate(context);
		this.lastLocation = null;

		this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
		// Only prompt mode sets up the callback, the request and the lifecycle observer. Without
		// it, only the last known location is ever requested.
		if (promptForSettings) {
			createLocationCallback();
			createLocationRequest();
			// The location updates last only as long as the screen that asked for them.
			((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
				if (event == Lifecycle.Event.ON_DESTROY) {
					fusedClient.removeLocationUpdates(locationCallback);
				}
			});
		}
	}

}
