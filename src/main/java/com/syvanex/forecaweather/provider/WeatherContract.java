/*
 * Defines the content-provider contract for the weather store: URIs under one authority, column
 * names, projections and selection strings, plus static helpers that read and write location,
 * forecast-type and app widget rows through a ContentResolver. Record classes form a chain
 * (ForecastRecord, ForecastEntry, ForecastMetrics, then the concrete kinds) in which each level
 * adds its own columns to ContentValues and reads fixed cursor indexes, so a query projection must
 * list columns in exactly that order. Update requests become unique one-time WorkManager jobs that
 * carry an action string, a location id and a type mask. The location helpers share one static
 * selection-argument buffer that each caller fills just before its query.
 */
package com.syvanex.forecaweather.provider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.weather.AppPreferences;
import app.weather.WeatherUnits;

import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.workers.ForecaWeatherWorker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

/**
 * Holds only static members and nested types; nothing here keeps per-instance state except the
 * record and widget classes.
 */
public final class WeatherContract {

	/**
	 * Every table URI below is built by appending "/name" to this base, so changing it moves all
	 * of them together.
	 */
	public static final Uri authorityUri = Uri.parse("content://com.syvanex.forecaweather");

	/**
	 * getHost falls back to the entry chosen by selectHost when the feed property is unset.
	 */
	public static final String[] allowedHosts =
			{"forecast-host.example"};
	/** Points the feed at another server for runs and tests: -Dforecaweather.feed=host:port. */
	public static final String feedProperty = "forecaweather.feed";

	/**
	 * With the property set to "localhost:8080", the text before the last colon ("localhost") is
	 * returned; a value with no colon makes lastIndexOf return -1, so substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getHost(int type) {
		String feed = System.getProperty(feedProperty);
		return feed != null ? feed.substring(0, feed.lastIndexOf(':')) : selectHost(allowedHosts, type);
	}

	/**
	 * Uses the digits after the last colon of the same property, so "localhost:8080" gives 8080;
	 * without the property the port is 80, and text after the colon that is not an integer throws
	 * NumberFormatException.
	 */
	public static int getPort() {
		String feed = System.getProperty(feedProperty);
		return feed != null ? Integer.parseInt(feed.substring(feed.lastIndexOf(':') + 1)) : 80;
	}

	/**
	 * Returns the first element whatever the type, so the array must hold at least one host or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	public static String selectHost(String[] hosts, int type) {
		return hosts[0];
	}

	/**
	 * Input-data key under which every enqueue method below stores its action string; the worker
	 * reads the job kind from it.
	 */
	public static String actionKey = "Action";

	/**
	 * Queues an update for one location that runs only once the device has a network connection
	 * and the battery is not low.
	 */
	public static void enqueueUpdate(Context context, long locationId, int updateType) {
		AppLog.logDebug(WeatherContract.class, "");

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.setRequiresBatteryNotLow(true)
				.build();

		WorkManager workManager = WorkManager.getInstance(context);

		Data data = new Data.Builder()
				.putString(actionKey, "com.syvanex.forecaweather.ACTION_UPDATE")
				.putLong("com.syvanex.forecaweather.EXTRA_LOCATION", locationId)
				.putInt("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", updateType)
				.build();

		OneTimeWorkRequest workRequest =
				new OneTimeWorkRequest.Builder(ForecaWeatherWorker.class)
						.setConstraints(constraints)
						.setInputData(data)
						.build();
		// KEEP means that while a job with this unique name is still pending or running, this new
		// request is dropped rather than replacing it.
		workManager.enqueueUniqueWork("ForecaWeatherWorkerUpdate",
				ExistingWorkPolicy.KEEP, workRequest);
	}

	/**
	 * Unlike enqueueUpdate, this job has no constraints, so it may run without a network or on low
	 * battery.
	 */
	public static void enqueueCheckUpdate(Context context, long locationId, int updateType) {
		AppLog.logDebug(WeatherContract.class, "");

		WorkManager workManager = WorkManager.getInstance(context);

		Data data = new Data.Builder()
				.putString(actionKey, "com.syvanex.forecaweather.ACTION_CHECK_UPDATE")
				.putLong("com.syvanex.forecaweather.EXTRA_LOCATION", locationId)
				.putInt("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", updateType)
				.build();

		OneTimeWorkRequest workRequest =
				new OneTimeWorkRequest.Builder(ForecaWeatherWorker.class)
						.setInputData(data).build();
		// Uses its own unique name, so a pending check and a pending update never cancel each
		// other.
		workManager.enqueueUniqueWork("ForecaWeatherWorkerCheckUpdate",
				ExistingWorkPolicy.KEEP, workRequest);

	}

	/**
	 * Queues an update for all locations: the location id is -1 and the type mask is a fixed value
	 * rather than a caller's choice.
	 */
	public static void enqueueAutoUpdate(Context context) {
		AppLog.logDebug(WeatherContract.class, "");

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.setRequiresBatteryNotLow(true)
				.build();

		WorkManager workManager = WorkManager.getInstance(context);

		Data data = new Data.Builder()
				.putString(actionKey, "com.syvanex.forecaweather.ACTION_AUTOUPDATE")
				.putLong("com.syvanex.forecaweather.EXTRA_LOCATION", -1L)
				.putInt("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", 71)
				.build();

		OneTimeWorkRequest workRequest =
				new OneTimeWorkRequest.Builder(ForecaWeatherWorker.class)
						.setConstraints(constraints)
						.setInputData(data)
						.build();
		workManager.enqueueUniqueWork("ForecaWeatherWorkerAutoupdate",
				ExistingWorkPolicy.KEEP, workRequest);
	}

	/**
	 * Queues a reschedule job with no constraints, no location (-1) and an empty type mask (0);
	 * KEEP drops it while an earlier one is still queued.
	 */
	public static void enqueueReschedule(Context context) {
		AppLog.logDebug(WeatherContract.class, "");

		WorkManager workManager = WorkManager.getInstance(context);
		Data data = new Data.Builder()
				.putString(actionKey, "com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES")
				.putLong("com.syvanex.forecaweather.EXTRA_LOCATION", -1L)
				.putInt("com.syvanex.forecaweather.EXTRA_UPDATE_TYPES", 0)
				.build();

		OneTimeWorkRequest workRequest =
				new OneTimeWorkRequest.Builder(ForecaWeatherWorker.class)
						.setInputData(data).build();
		workManager.enqueueUniqueWork("ForecaWeatherWorkerReschedule",
				ExistingWorkPolicy.KEEP, workRequest);
	}

	/**
	 * Starts a location lookup only when the my-location preference is on; otherwise the call only
	 * builds a LocationFinder and returns.
	 */
	public static void requestUpdate(final Context context, final Activity activity,
	                                 final FragmentManager fm, final int updateType,
	                                 final int updateFlags) {
		AppLog.logDebug(WeatherContract.class, "");

		final boolean isActivity = activity != null;
		// The activity, when given, takes precedence over the plain context for both preferences
		// and the finder.
		final Context c = isActivity ? activity : context;

		LocationFinder locationFinder = new LocationFinder(c, isActivity, fm);
		if (AppPreferences.getOrCreate(c).isMyLocationEnabled()) {
			locationFinder.findLocation(updateType, updateFlags);
		}
	}

	/**
	 * Flag value written into every newly inserted location row.
	 */
	public static int getDefaultFlags() {
		return 0;
	}

	/**
	 * Returns 0 whatever interval is passed in.
	 */
	public static int getNoInterval(int defaultInterval) {
		return 0;
	}

	/**
	 * Contract and helpers for location rows; each location row owns one row in the forecast-types
	 * table per entry in FORECAST_TYPES.
	 */
	public static final class ForecastLocationTable implements BaseColumns {

		public static final Uri FORECAST_LOCATION_URI =
				Uri.parse(authorityUri + "/forecast_location");

		public static final Uri WITH_CURRENT_CONDITIONS_URI =
				Uri.parse(authorityUri + "/forecast_location_with_current_conditions");

		public static final Uri WITH_DETAILED_FORECAST_URI =
				Uri.parse(authorityUri + "/forecast_location_with_detailed_forecast");

		public static final Uri WITH_EXPANDED_FORECAST_URI =
				Uri.parse(authorityUri + "/forecast_location_with_expanded_forecast");

		public static final Uri WITH_WEATHER_ALERT_URI =
				Uri.parse(authorityUri + "/forecast_location_with_weather_alert");

		public static final String[] ID_PROJECTION = {_ID};
		/**
		 * A computed column that getLocationCount reads from index 0 to learn how many locations
		 * exist.
		 */
		public static final String[] NUM_LOCATIONS_PROJECTION = {"num_locations"};
		/**
		 * insertLocation and updateLocation create one forecast-type row per entry, in this order;
		 * parseAll also accepts type 128, which is not in this list.
		 */
		public static final int[] FORECAST_TYPES = {1, 2, 4, 64};

		public static final String[] ID_FLAGS_PROJECTION =
				{_ID, "flags"};
		public static final String[] ID_FLAGS_CITY_PROJECTION =
				{_ID, "flags", "city_id"};
		/**
		 * Column order here fixes the indexes callers read: 0 id, 1 flags, 2 latitude, 3
		 * longitude, 4 title, 5 city id.
		 */
		public static final String[] FULL_PROJECTION =
				{_ID, "flags", "latitude",
						"longitude", "title",
						"city_id"};

		/**
		 * Updating this URI with the location id appended and no values lets the provider change
		 * the status itself; CLEAR_STATUS_URI below works the same way.
		 */
		public static final Uri SET_STATUS_URI =
				Uri.parse(authorityUri + "/forecast_location_set_status");

		public static final Uri CLEAR_STATUS_URI =
				Uri.parse(authorityUri + "/forecast_location_clear_status");

		// shared single-element buffer for selection arguments
		public static String[] selectionArgs = new String[1];
		/**
		 * These selections are built in the static block at the end of this class, so they are set
		 * before any helper runs.
		 */
		public static String LOCATION_ID_SELECTION;
		public static String CITY_ID_SELECTION;
		/**
		 * Matches rows whose flags share any bit with the bound argument: with argument 6, a row
		 * with flags 4 matches and a row with flags 1 does not.
		 */
		public static final String FLAGS_SELECTION;

		/**
		 * True when the provider reports at least one row deleted for this id; an unknown id gives
		 * false.
		 */
		public static boolean deleteLocation(ContentResolver cr, long locationId) {
			return cr.delete(ContentUris.withAppendedId(FORECAST_LOCATION_URI, locationId),
					null, null) > 0;
		}

		public static void clearStatus(ContentResolver cr, long locationId) {
			cr.update(ContentUris.withAppendedId(CLEAR_STATUS_URI, locationId), null, null, null);
		}

		/**
		 * Resets update_status to 0 on every row where it is nonzero and returns how many rows
		 * changed; rows already at 0 are left alone.
		 */
		public static int clearUpdateStatus(ContentResolver cr) {
			ContentValues values = new ContentValues();
			values.put("update_status", 0);
			String selection = "update_status!=0";
			return cr.update(FORECAST_LOCATION_URI, values, selection, null);
		}

		/**
		 * Clears the given bits from every location that has any of them, one row update at a
		 * time.
		 */
		public static void clearFlags(ContentResolver cr, int flags) {
			ContentValues values = new ContentValues();
			Cursor c = null;
			try {
				// Fills the shared buffer immediately before the query that binds it, since other
				// helpers overwrite the same slot.
				selectionArgs[0] = String.valueOf(flags);
				c = cr.query(FORECAST_LOCATION_URI, ID_FLAGS_PROJECTION,
						FLAGS_SELECTION, selectionArgs, null);
				// Rewinds to before the first row so the moveToNext loop visits every row even if
				// the cursor was already moved.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					long locationId = c.getInt(0);
					int locationFlags = c.getInt(1);
					// Example: flags 6 on a row holding 7 leaves 7 & ~6 = 1, so bits outside the
					// argument survive.
					locationFlags &= ~flags;
					// One ContentValues object is reused across rows, so it is cleared before each
					// row's value goes in.
					values.clear();
					values.put("flags", locationFlags);
					cr.update(ContentUris.withAppendedId(FORECAST_LOCATION_URI,
							locationId), values, null, null);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * Returns 0 when the cursor is empty or when the query throws; the exception is logged and
		 * not rethrown.
		 */
		public static int getLocationCount(ContentResolver cr) {
			int locationCount = 0;
			Cursor c = null;
			try {
				c = cr.query(FORECAST_LOCATION_URI,
						NUM_LOCATIONS_PROJECTION, null, null, null);
				if (c.moveToFirst()) {
					locationCount = c.getInt(0);
				}
			} catch (Exception e) {
				AppLog.logException(WeatherContract.class, e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return locationCount;
		}

		/**
		 * Inserts a location and its forecast-type rows; returns the new id, or -1 if either step
		 * fails.
		 */
		public static long insertLocation(Context context, ContentResolver cr,
		                                  PWLocation location) {

			// The current count becomes sort_order, so a new location goes after existing ones:
			// with three locations stored, it gets sort_order 3.
			int locationCount = getLocationCount(cr);

			ContentValues values = new ContentValues();
			values.put("city_id", location.key);
			values.put("title",
					location.getFullName());
			values.put("name", location.name);
			values.put("state", location.district);
			values.put("country_name", location.region);
			values.put("region", location.country);
			values.put("latitude", location.latitude);
			values.put("longitude",
					location.longitude);
			values.put("flags", getDefaultFlags());
			values.put("display_name", "");
			values.put("update_status", 0);
			values.put("sort_order", locationCount);
			Uri insertUri = cr.insert(ForecastLocationTable.FORECAST_LOCATION_URI,
					values);
			// A null URI from insert means the row was not created, and -1 is then returned
			// without touching the forecast-type table.
			long locationId = insertUri != null
					? ContentUris.parseId(insertUri) : -1;
			if (locationId != -1) {
				ContentValues forecastTypeValues[] =
						new ContentValues[ForecastLocationTable.FORECAST_TYPES.length];
				for (int i = 0; i < forecastTypeValues.length; ++i) {
					forecastTypeValues[i] = new ContentValues();
					forecastTypeValues[i].put(
							"forecast_location_id", locationId);
					forecastTypeValues[i].put("type",
							FORECAST_TYPES[i]);
					// New type rows start dirty with status, update time, expiry and last-modified
					// all 0, so each counts as never fetched.
					forecastTypeValues[i].put("_dirty", 1);
					forecastTypeValues[i].put("status", 0);
					forecastTypeValues[i].put("update_time", 0);
					forecastTypeValues[i].put("expires", 0);
					forecastTypeValues[i].put("last_modified", 0);
				}
				// If no forecast-type row could be inserted, the location row is removed again so
				// no location is left without its type rows.
				if (cr.bulkInsert(ForecastTypeTable.FORECAST_TYPES_URI,
						forecastTypeValues) == 0) {
					cr.delete(ContentUris.withAppendedId(
							ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
							null, null);
					locationId = -1;
				}
			}

			return locationId;
		}

		/**
		 * Finds the first location, by sort_order, that carries bit 2 in its flags and returns its
		 * id; if none exists, inserts this location and sets bit 2 on it.
		 */
		public static long getOrCreateLocation(Context context, ContentResolver cr, PWLocation location) {
			AppLog.logDebug(WeatherContract.class, "");

			long locationId;
			String oldCityKey = null;
			Cursor c = null;
			try {
				// Binds bit 2 into FLAGS_SELECTION through the shared buffer just before the
				// query.
				selectionArgs[0] = String.valueOf(2);
				c = cr.query(ForecastLocationTable.FORECAST_LOCATION_URI,
						ForecastLocationTable.ID_FLAGS_CITY_PROJECTION,
						ForecastLocationTable.FLAGS_SELECTION,
						selectionArgs, "sort_order ASC");
				if (c.moveToFirst()) {
					locationId = c.getLong(0);
					// Column 2 of ID_FLAGS_CITY_PROJECTION is city_id, kept to tell whether the
					// stored city differs from the new one.
					oldCityKey = c.getString(2);
				} else {
					locationId = -1;
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			if (locationId != -1) {
				// Rewrites the row only when the stored city key is non-null and differs; with the
				// same key, or a null stored key, the row is returned unchanged.
				if (oldCityKey != null && !oldCityKey.equals(location.key)) {
					updateLocation(cr, locationId, location);
				}
			} else {
				locationId = insertLocation(context, cr, location);
				// Bit 2 is added only after a successful insert, so a failed insert (-1) never
				// reaches addFlags.
				if (locationId != -1) {
					ForecastLocationTable.addFlags(cr, locationId, 2);
				}
			}

			return locationId;
		}

		/**
		 * Returns the id of the first row whose city_id equals the key, or -1 when no row matches.
		 */
		public static long getLocationIdByCity(ContentResolver cr, String cityKey) {
			long id = -1;
			Cursor c = null;
			try {
				selectionArgs[0] = cityKey;
				c = cr.query(ForecastLocationTable.FORECAST_LOCATION_URI,
						ForecastLocationTable.ID_PROJECTION,
						ForecastLocationTable.CITY_ID_SELECTION,
						selectionArgs, null);
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			return id;
		}

		public static void setStatus(ContentResolver cr, long locationId) {
			cr.update(ContentUris.withAppendedId(ForecastLocationTable.SET_STATUS_URI,
					locationId), null, null, null);
		}

		/**
		 * Overwrites a location's place fields and then replaces its forecast-type rows with fresh
		 * ones, so any cached forecast state for the location is reset.
		 */
		public static boolean updateLocation(ContentResolver cr, long locationId,
		                                     PWLocation location) {
			ContentValues values = new ContentValues();
			values.put("city_id", location.key);
			values.put("title",
					location.getFullName());
			values.put("name", location.name);
			values.put("state", location.district);
			values.put("country_name", location.region);
			values.put("region", location.country);
			values.put("latitude", location.latitude);
			values.put("longitude",
					location.longitude);
			Uri updateUri = ContentUris.withAppendedId(
					ForecastLocationTable.FORECAST_LOCATION_URI, locationId);
			// Nothing else happens when no row has this id; the method returns false.
			int updated = cr.update(updateUri, values, null, null);
			if (updated > 0) {
				// The shared buffer now holds the location id for LOCATION_ID_SELECTION, which
				// matches forecast-type rows by forecast_location_id.
				selectionArgs[0] = String.valueOf(locationId);
				cr.delete(ForecastTypeTable.FORECAST_TYPES_URI,
						ForecastLocationTable.LOCATION_ID_SELECTION,
						selectionArgs);
				ContentValues forecastTypeValues[] =
						new ContentValues[ForecastLocationTable.FORECAST_TYPES.length];
				for (int i = 0; i < forecastTypeValues.length; ++i) {
					forecastTypeValues[i] = new ContentValues();
					forecastTypeValues[i].put(
							"forecast_location_id", locationId);
					forecastTypeValues[i].put("type",
							FORECAST_TYPES[i]);
					forecastTypeValues[i].put("_dirty", 1);
					forecastTypeValues[i].put("status", 0);
					forecastTypeValues[i].put("update_time", 0);
					forecastTypeValues[i].put("expires", 0);
					forecastTypeValues[i].put("last_modified", 0);
				}
				// Returns true only when the bulk insert reports at least one row.
				if (cr.bulkInsert(ForecastTypeTable.FORECAST_TYPES_URI,
						forecastTypeValues) > 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Negative ids, including the -1 used for failure, are ignored.
		 */
		public static void addFlags(ContentResolver cr, long locationId, int flags) {
			if (locationId < 0) {
				return;
			}
			Uri uri = ContentUris.withAppendedId(FORECAST_LOCATION_URI, locationId);
			Cursor c = null;
			try {
				c = cr.query(uri, ID_FLAGS_PROJECTION, null, null, null);
				if (c.moveToFirst()) {
					int locationFlags = c.getInt(1);
					// Read-modify-write: existing bits are kept and the new ones OR-ed in, so
					// adding 2 to a row holding 5 stores 7.
					locationFlags |= flags;
					ContentValues values = new ContentValues();
					values.put("flags", locationFlags);
					cr.update(ContentUris.withAppendedId(FORECAST_LOCATION_URI,
							locationId), values, null, null);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		static {
			// Builds all three selection strings once when the class loads; each has exactly one
			// placeholder bound through selectionArgs.
			CITY_ID_SELECTION =
					"city_id" + "=?";
			LOCATION_ID_SELECTION =
					"forecast_location_id" + "=?";
			FLAGS_SELECTION = new StringBuilder()
					.append("((").append("flags").append("&?)!=0)").toString();
		}
	}

	/**
	 * Per-day forecast record; readFromCursor expects the base entry columns at indexes 1 to 7
	 * followed by these fields at 8 to 17.
	 */
	public static final class ExpandedForecast extends ForecastEntry {
		public double lowTemp;
		public double highTemp;
		public int uvIndex;
		public int sunRise;
		public int sunSet;
		public int cloudiness;
		public int precipProb;
		public int thunderstormProb;
		public double precip;
		public int day;

		public static final Uri EXPANDED_FORECAST_URI =
				Uri.parse(authorityUri + "/expanded_forecast");

		public static final Uri EXPANDED_FORECAST_BY_TIME_URI =
				Uri.parse(authorityUri + "/expanded_forecast_by_time");

		/**
		 * Adds this class's columns to those put by ForecastEntry, so the resulting row holds both
		 * sets.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = super.toContentValues();
			values.put(ExpandedForecastTable.EXPANDED_LOW_TEMP, lowTemp);
			values.put(ExpandedForecastTable.EXPANDED_HIGH_TEMP, highTemp);
			values.put(ExpandedForecastTable.EXPANDED_UV_INDEX, uvIndex);
			values.put(ExpandedForecastTable.EXPANDED_SUN_RISE, sunRise);
			values.put(ExpandedForecastTable.EXPANDED_SUN_SET, sunSet);
			values.put(ExpandedForecastTable.EXPANDED_CLOUDINESS, cloudiness);
			values.put(ExpandedForecastTable.EXPANDED_PRECIP_PROBABILITY, precipProb);
			values.put(ExpandedForecastTable.EXPANDED_THUNDERSTORM_PROBABILITY, thunderstormProb);
			values.put(ExpandedForecastTable.EXPANDED_PRECIP, precip);
			values.put(ExpandedForecastTable.EXPANDED_DAY, day);
			return values;
		}

		/**
		 * Cursor layout after the base columns: 8 low, 9 high, 10 UV index, 11 sunrise, 12 sunset,
		 * 13 cloudiness, 14 thunderstorm probability, 15 precipitation probability, 16
		 * precipitation, 17 day.
		 */
		@Override
		public void readFromCursor(Cursor c) {
			super.readFromCursor(c);
			lowTemp = c.getDouble(8);
			highTemp = c.getDouble(9);
			uvIndex = c.getInt(10);
			sunRise = c.getInt(11);
			sunSet = c.getInt(12);
			precipProb = c.getInt(15);
			thunderstormProb = c.getInt(14);
			cloudiness = c.getInt(13);
			precip = c.getDouble(16);
			day = c.getInt(17);
		}

		/**
		 * Converts wind speed through the super call, then both temperatures and the precipitation
		 * amount; the other fields keep their stored values.
		 */
		@Override
		public void applyUnits(WeatherPrefs weatherPrefs) {
			super.applyUnits(weatherPrefs);

			lowTemp = WeatherUnits.convertTemperature(lowTemp, weatherPrefs.tempUnit);
			highTemp = WeatherUnits.convertTemperature(highTemp, weatherPrefs.tempUnit);
			precip = WeatherUnits.convertPrecipitation(precip, weatherPrefs.precipUnit);
		}
	}

	/**
	 * Current-observation record; its cursor layout is the ForecastMetrics columns at 1 to 12,
	 * then 13 visibility, 14 distance, 15 observation name and 16 location name.
	 */
	public static final class CurrentConditions extends ForecastMetrics {

		public double visibility;
		public double distance;
		public String locationName;
		public String observationName;

		public static final Uri CURRENT_CONDITIONS_URI =
				Uri.parse(authorityUri + "/current_conditions");

		public static final Uri CURRENT_CONDITIONS_BY_TIME_URI =
				Uri.parse(authorityUri + "/current_conditions_by_time");

		@Override
		public ContentValues toContentValues() {
			ContentValues values = super.toContentValues();
			values.put(CurrentConditionsTable.CC_LOCATION_NAME, locationName);
			values.put(CurrentConditionsTable.CC_OBSERVATION_NAME, observationName);
			values.put(CurrentConditionsTable.CC_VISIBILITY, visibility);
			values.put(CurrentConditionsTable.CC_DISTANCE, distance);
			return values;
		}

		@Override
		public void readFromCursor(Cursor c) {
			super.readFromCursor(c);
			observationName = c.getString(15);
			locationName = c.getString(16);
			visibility = c.getDouble(13);
			distance = c.getDouble(14);
		}

		/**
		 * Visibility goes through convertDistance and distance through convertKmToMiles, both
		 * keyed on the visibility unit preference.
		 */
		@Override
		public void applyUnits(WeatherPrefs weatherPrefs) {
			super.applyUnits(weatherPrefs);

			visibility = WeatherUnits.convertDistance(visibility, weatherPrefs.visibilityUnit);
			distance = WeatherUnits.convertKmToMiles(distance, weatherPrefs.visibilityUnit);
		}
	}

	/**
	 * Hourly-style record with the metrics columns plus cloudiness at 13, thunderstorm probability
	 * at 14, precipitation probability at 15 and precipitation at 16.
	 */
	public static final class DetailedForecast extends ForecastMetrics {
		public int cloudiness;
		public int precipProb;
		public int thunderstormProb;
		public double precip;

		public static final Uri DETAILED_FORECAST_URI =
				Uri.parse(authorityUri + "/detailed_forecast");

		public static final Uri DETAILED_FORECAST_BY_TIME_URI =
				Uri.parse(authorityUri + "/detailed_forecast_by_time");

		@Override
		public ContentValues toContentValues() {
			ContentValues values = super.toContentValues();
			values.put(DetailedForecastTable.DETAILED_CLOUDINESS, cloudiness);
			values.put(DetailedForecastTable.DETAILED_PRECIP_PROBABILITY, precipProb);
			values.put(DetailedForecastTable.DETAILED_THUNDERSTORM_PROBABILITY, thunderstormProb);
			values.put(DetailedForecastTable.DETAILED_PRECIP, precip);
			return values;
		}

		@Override
		public void readFromCursor(Cursor c) {
			super.readFromCursor(c);
			precipProb = c.getInt(15);
			thunderstormProb = c.getInt(14);
			cloudiness = c.getInt(13);
			precip = c.getDouble(16);
		}

		@Override
		public void applyUnits(WeatherPrefs weatherPrefs) {
			super.applyUnits(weatherPrefs);
			precip = WeatherUnits.convertPrecipitation(precip, weatherPrefs.precipUnit);
		}
	}

	/**
	 * Shared middle layer for records that carry temperature, pressure and humidity at cursor
	 * indexes 8 to 12, after the base entry columns.
	 */
	public static abstract class ForecastMetrics extends ForecastEntry {
		public double temp;
		public double feelsLike;
		public double baroPressure;
		public double seaLevelBaroPressure;
		public int humidity;

		@Override
		public ContentValues toContentValues() {
			ContentValues values = super.toContentValues();
			values.put(ForecastMetricsTable.FORECAST_TEMP, temp);
			values.put(ForecastMetricsTable.FORECAST_FEELS_LIKE, feelsLike);
			values.put(ForecastMetricsTable.FORECAST_BARO_PRESSURE, baroPressure);
			values.put(ForecastMetricsTable.FORECAST_SEA_LEVEL_BARO_PRESSURE,
					seaLevelBaroPressure);
			values.put(ForecastMetricsTable.FORECAST_HUMIDITY, humidity);
			return values;
		}

		@Override
		public void readFromCursor(Cursor c) {
			super.readFromCursor(c);
			temp = c.getDouble(8);
			feelsLike = c.getDouble(9);
			baroPressure = c.getDouble(10);
			seaLevelBaroPressure = c.getDouble(11);
			humidity = c.getInt(12);
		}

		/**
		 * Converts both temperatures with the temperature unit and both pressures with the
		 * pressure unit after the wind speed conversion done by super; humidity is left as stored.
		 */
		@Override
		public void applyUnits(WeatherPrefs weatherPrefs) {
			super.applyUnits(weatherPrefs);

			temp = WeatherUnits.convertTemperature(temp, weatherPrefs.tempUnit);
			feelsLike = WeatherUnits.convertTemperature(feelsLike, weatherPrefs.tempUnit);
			baroPressure = WeatherUnits.convertPressure(baroPressure, weatherPrefs.pressureUnit);
			seaLevelBaroPressure =
					WeatherUnits.convertPressure(seaLevelBaroPressure, weatherPrefs.pressureUnit);
		}
	}

	public static final class ForecastTypeTable implements BaseColumns {

		public static final Uri FORECAST_TYPES_URI =
				Uri.parse(authorityUri + "/forecast_types");

		public static final Uri FORECAST_NOTIFICATION_URI =
				Uri.parse(authorityUri + "/forecast_notification");

		/**
		 * Resets every nonzero status to 0 in one update and returns the number of rows changed.
		 */
		public static int clearAllStatuses(ContentResolver cr) {
			ContentValues values = new ContentValues();
			values.put("status", 0);
			String selection = "status!=0";
			return cr.update(FORECAST_TYPES_URI,
					values, selection, null);
		}

		/**
		 * Sets the status of one forecast-type row by id and returns the number of rows updated, 0
		 * when the id is unknown.
		 */
		public static int setStatus(ContentResolver cr, long forecastTypeId, int status) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			Uri uri = ContentUris.withAppendedId(FORECAST_TYPES_URI, forecastTypeId);
			return cr.update(uri, values, null, null);
		}
	}

	public static final class DataTable implements BaseColumns {

		public static final Uri DATA_URI =
				Uri.parse(authorityUri + "/data");

		public static final String[] DATA_PROJECTION = {"data"};

	}

	/**
	 * Holds a cache expiry time worked out from an HTTP response's Date and Expires headers.
	 */
	public static class CacheExpiry {
		public long fetchTime;
		public long expiryTime;

		public CacheExpiry() {
			fetchTime = 0;
			expiryTime = 0;
		}

		public void setExpiryTime(long timeValue) {
			expiryTime = timeValue;
		}

		/**
		 * One SimpleDateFormat is created on first use and kept in a static field, so all
		 * instances share it; Locale.US keeps English day and month names parseable on devices set
		 * to other languages.
		 */
		@SuppressLint("SimpleDateFormat")
		public final SimpleDateFormat getDateFormat() {
			if (httpDateFormat == null) {
				httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			}
			return httpDateFormat;
		}

		/**
		 * Works out an expiry from the server's own clock, then adds that lifetime to the local
		 * clock; any missing header or unparseable date leaves the expiry at 0.
		 */
		public void readFromResponse(HttpResponse response) {
			// Reset first so a response without usable headers never keeps the expiry from an
			// earlier call.
			expiryTime = 0;
			Header dateHeader = response.getFirstHeader("Date");
			if (dateHeader == null) {
				return;
			}
			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader == null) {
				return;
			}
			DateFormat df = getDateFormat();
			try {
				long dateTime = df.parse(dateHeader.getValue()).getTime();
				long expiresTime = df.parse(expiresHeader.getValue()).getTime();
				// Example: Date and Expires ten minutes apart give 600000 ms, so expiry becomes
				// now plus 600000; a gap of one minute or less leaves it 0.
				long diff = expiresTime - dateTime;
				if (diff > 60 * 1000) {
					expiryTime = System.currentTimeMillis() + diff;
				}
			} catch (ParseException e) {
				//ignore
			}
		}

		public static SimpleDateFormat httpDateFormat;

		public long getExpiryTime() {
			return expiryTime;
		}
	}

	/**
	 * Contract and helpers for app widget rows; an instance also serves as the record that
	 * queryByAppWidget fills in.
	 */
	public static final class AppWidgetTable implements BaseColumns {

		public static final Uri APPWIDGET_URI =
				Uri.parse(authorityUri + "/appwidget");

		/**
		 * queryByAppWidget reads these columns by position, 0 to 11, so order changes here must be
		 * matched there.
		 */
		public static final String[] APPWIDGET_PROJECTION =
				{"_id", "appwidget_id", "appwidget_forecast_location_id", "appwidget_type",
						"appwidget_style", "appwidget_state", "appwidget_flags", "appwidget_status",
						"appwidget_icon", "appwidget_background_opacity", "cc_font_size",
						"num_days_in_daily"};

		public static final String[] APPWIDGET_ID_PROJECTION =
				{"appwidget_id"};

		public static final String[] STYLE_PROJECTION =
				{"appwidget_style"};

		public static final String[] STATE_PROJECTION =
				{"appwidget_state"};

		public static final String[] ICON_PROJECTION =
				{"appwidget_icon"};

		public static final String[] BACKGROUND_OPACITY_PROJECTION =
				{"appwidget_background_opacity"};

		public static final String[] CC_FONT_SIZE_PROJECTION =
				{"cc_font_size"};

		public static final String[] NUM_DAYS_PROJECTION =
				{"num_days_in_daily"};

		public static final String LOCATION_SELECTION_NOTIFY;
		public static final String LOCATION_SELECTION_NO_NOTIFY;
		public static final String LOCATION_SELECTION;

		/**
		 * The notify variant also returns widgets that have bit 1 set in their flags whatever
		 * their location; the other variant returns only this location's widgets without that bit;
		 * rows come back in ascending _id order.
		 */
		public static Cursor queryByLocation(ContentResolver cr, String projection[],
		                                     long locationId, boolean notify) {
			return cr.query(APPWIDGET_URI,
					projection,
					notify ? LOCATION_SELECTION_NOTIFY : LOCATION_SELECTION_NO_NOTIFY,
					new String[]{String.valueOf(locationId)},
					"AppWidget._id ASC");
		}

		/**
		 * Returns the stored state, or 0 when no row has this widget id.
		 */
		public static int getState(ContentResolver cr, int appWidgetId) {
			Cursor c = null;
			int state;
			try {
				c = cr.query(APPWIDGET_URI, STATE_PROJECTION,
						"appwidget_id=" + appWidgetId, null, null);
				state = c.moveToFirst() ? c.getInt(0)
						: 0;
			} finally {
				if (c != null) {
					c.close();
				}
			}

			return state;
		}

		/**
		 * Returns the stored style, or 0 when no row has this widget id.
		 */
		public static int getStyle(ContentResolver cr, int appWidgetId) {
			Cursor c = null;
			int style;
			try {
				c = cr.query(APPWIDGET_URI, STYLE_PROJECTION,
						"appwidget_id=" + appWidgetId, null, null);
				style = c.moveToFirst() ? c.getInt(0)
						: 0;
			} finally {
				if (c != null) {
					c.close();
				}
			}

			return style;
		}

	/**
	 * Returns an instance in every case; when no row exists, all fields keep their defaults of 0
	 * or null.
	 */
	public static AppWidgetTable queryByAppWidget(ContentResolver cr, int appWidgetId,
	                                                  int settingsDefault) {
		AppWidgetTable session = new AppWidgetTable();
		Cursor c = null;
		try {
			c = cr.query(APPWIDGET_URI, APPWIDGET_PROJECTION,
					"appwidget_id=" + appWidgetId, null,
					"AppWidget._id ASC");
			if (c != null && c.moveToFirst()) {
				session.id = c.getLong(0);
				session.appWidgetId = c.getInt(1);
				session.forecastLocationId = c.getLong(2);
				session.appWidgetType = c.getInt(3);
				session.style = c.getInt(4);
				session.state = c.getInt(5);
				session.flags = c.getInt(6);
				session.status = c.getInt(7);
				session.iconId = c.getString(8);
				session.backgroundOpacity = c.getInt(9);
				int defaultDays;
				// Only setting 0 uses the stored font size and day count; 2 forces 1 and 0, 3
				// forces -1 and 0, and 1 or any other value forces 2 and 3.
				switch (settingsDefault) {
					case 0:
						session.ccFontSize = c.getInt(10);
						defaultDays = c.getInt(11);
						break;
					case 2:
						session.ccFontSize = 1;
						defaultDays = 0;
						break;
					case 3:
						session.ccFontSize = -1;
						defaultDays = 0;
						break;
					case 1:
					default:
						session.ccFontSize = 2;
						defaultDays = 3;
						break;
				}

				session.numDaysInDaily = defaultDays;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return session;
	}

		/**
		 * Each update below changes one column of the row with this widget id and returns the
		 * number of rows changed.
		 */
		public static int updateStyle(ContentResolver cr, int appWidgetId, int style) {
			ContentValues values = new ContentValues();
			values.put("appwidget_style", style);
			return cr.update(APPWIDGET_URI,
					values,
					"appwidget_id=" + appWidgetId,
					null
			);
		}

		public static int updateStatus(ContentResolver cr, int appWidgetId, int status) {
			ContentValues values = new ContentValues();
			values.put("appwidget_status", status);
			return cr.update(APPWIDGET_URI,
					values,
					"appwidget_id=" + appWidgetId,
					null
			);
		}

		public static int updateState(ContentResolver cr, int appWidgetId, int state) {
			ContentValues values = new ContentValues();
			values.put("appwidget_state", state);
			return cr.update(APPWIDGET_URI,
					values,
					"appwidget_id=" + appWidgetId,
					null
			);
		}

		/**
		 * Returns the stored icon file name, or null when no widget row has this id.
		 */
		public static String getIcon(ContentResolver cr, int appWidgetId) {
			Cursor c = queryByAppWidgetId(cr, ICON_PROJECTION, appWidgetId);
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}

		/**
		 * Unlike the other updates, the widget id is bound as a selection argument instead of
		 * joined into the selection text.
		 */
		public static int updateIcon(ContentResolver cr, int appWidgetId, String icon) {
			ContentValues values = new ContentValues();
			values.put("appwidget_icon", icon);
			return cr.update(APPWIDGET_URI, values, "appwidget_id=?",
					new String[]{String.valueOf(appWidgetId)});
		}

		/**
		 * The caller owns the returned cursor and must close it, as getIcon does.
		 */
		public static Cursor queryByAppWidgetId(ContentResolver cr, String[] projection, int appWidgetId) {
			return cr.query(APPWIDGET_URI, projection, "appwidget_id=?",
					new String[]{String.valueOf(appWidgetId)}, null);
		}

		static {
			LOCATION_SELECTION =
					"appwidget_forecast_location_id" + "=?";
			// With location id 5 bound, this reads: location 5, or bit 1 set in appwidget_flags.
			LOCATION_SELECTION_NOTIFY =
					new StringBuilder()
							.append(LOCATION_SELECTION)
							.append(" OR ")
							.append("((")
							.append("appwidget_flags")
							.append("&")
							.append(1)
							.append(")!=0)")
							.toString();
			// With location id 5 bound, this reads: location 5, and bit 1 clear in
			// appwidget_flags.
			LOCATION_SELECTION_NO_NOTIFY =
					new StringBuilder()
							.append(LOCATION_SELECTION)
							.append(" AND ")
							.append("((")
							.append("appwidget_flags")
							.append("&")
							.append(1)
							.append(")=0)")
							.toString();
		}

		public long id;
		public int appWidgetId;
		public long forecastLocationId;
		public int appWidgetType;
		public int style;
		public int state;
		public int flags;
		public int status;
		public String iconId;
		public int backgroundOpacity;
		public int ccFontSize;
		public int numDaysInDaily;

	}

	/**
	 * Root of the record types; parseAll and parseFirst pick the concrete class from the forecast
	 * type number.
	 */
	public static abstract class ForecastRecord {
		public abstract void setForecastTypeId(long forecastTypeId);

		public abstract ContentValues toContentValues();

		/**
		 * Returns null for a null or empty cursor and for an unknown type even when rows exist;
		 * otherwise one record per row, each read, then unit-converted.
		 */
		public static ForecastRecord[] parseAll(Cursor c, int forecastType, WeatherPrefs
				weatherPrefs) {
			ForecastRecord records[] = null;
			if (c != null) {
				int count = c.getCount();
				if (count != 0) {
					// Sized from getCount before reading, and every branch below fills one slot
					// per row, so the array has no gaps.
					records = new ForecastEntry[count];
					ForecastEntry rec;
					int i = 0;
					switch (forecastType) {
						case 1:
							// Rewinds so the loop starts at the first row whatever position the
							// caller left.
							c.moveToPosition(-1);
							while (c.moveToNext()) {
								rec = new CurrentConditions();
								rec.readFromCursor(c);
								rec.applyUnits(weatherPrefs);
								records[i++] = rec;
							}
							break;

						case 2:
							c.moveToPosition(-1);
							while (c.moveToNext()) {
								rec = new ExpandedForecast();
								rec.readFromCursor(c);
								rec.applyUnits(weatherPrefs);
								records[i++] = rec;
							}
							break;

						case 4:
						case 64:
						case 128:
							c.moveToPosition(-1);
							while (c.moveToNext()) {
								rec = new DetailedForecast();
								rec.readFromCursor(c);
								rec.applyUnits(weatherPrefs);
								records[i++] = rec;
							}
							break;

						default:
							return null;
					}
				}
			}

			return records;
		}

		/**
		 * Reads only the row the cursor already points at and never moves it, so the caller must
		 * position it first, for example with moveToFirst; unknown types return null.
		 */
		public static ForecastRecord parseFirst(Cursor c, int forecastType,
		                                        WeatherPrefs weatherPrefs) {
			ForecastEntry rec = null;
			if (c != null && c.getCount() != 0) {
				switch (forecastType) {
					case 1:
						rec = new CurrentConditions();
						rec.readFromCursor(c);
						rec.applyUnits(weatherPrefs);
						break;

					case 2:
						rec = new ExpandedForecast();
						rec.readFromCursor(c);
						rec.applyUnits(weatherPrefs);
						break;

					case 4:
					case 64:
					case 128:
						rec = new DetailedForecast();
						rec.readFromCursor(c);
						rec.applyUnits(weatherPrefs);
						break;
				}
			}
			return rec;
		}
	}

	/**
	 * Base record: its readFromCursor takes index 1 as the forecast-type id and 2 to 7 as time,
	 * offset, icon, wind speed, wind direction and description, and never reads index 0.
	 */
	public static abstract class ForecastEntry extends ForecastRecord implements BaseColumns {
		public long forecastTypeId;
		public long time;
		public int timeOffset;
		public int icon;
		public double windSpeed;
		public int windDir;
		public String description;

		/**
		 * Display names are set only through setDisplayNames and are neither stored by
		 * toContentValues nor read from a cursor.
		 */
		public String displayName;
		public String displayTitle;

		/**
		 * Starts a new ContentValues with the base columns; subclasses call this first and add
		 * theirs, and _id is never written.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(ForecastEntryTable.FORECAST_FORECAST_TYPE_ID, forecastTypeId);
			values.put(ForecastEntryTable.FORECAST_TIME, time);
			values.put(ForecastEntryTable.FORECAST_TIME_OFFSET, timeOffset);
			values.put(ForecastEntryTable.FORECAST_ICON, icon);
			values.put(ForecastEntryTable.FORECAST_WIND_SPEED, windSpeed);
			values.put(ForecastEntryTable.FORECAST_WIND_DIR, windDir);
			values.put(ForecastEntryTable.FORECAST_DESCRIPTION, description);
			return values;
		}

		@Override
		public void setForecastTypeId(long forecastTypeId) {
			this.forecastTypeId = forecastTypeId;
		}

		public void setDisplayNames(String displayName, String displayTitle) {
			this.displayName = displayName;
			this.displayTitle = displayTitle;
		}

		public void readFromCursor(Cursor c) {
			forecastTypeId = c.getLong(1);
			time = c.getLong(2);
			timeOffset = c.getInt(3);
			icon = c.getInt(4);
			windSpeed = c.getDouble(5);
			windDir = c.getInt(6);
			description = c.getString(7);
		}

		/**
		 * Converts only wind speed; subclasses call this before converting their own fields.
		 */
		public void applyUnits(WeatherPrefs weatherPrefs) {
			windSpeed = WeatherUnits.convertSpeed(windSpeed, weatherPrefs.windUnit);
		}
	}

	/**
	 * Column names for the per-day fields; cloudiness, precip_prob, thunderstorm_prob and precip
	 * share names with the detailed-forecast columns.
	 */
	private static final class ExpandedForecastTable {

		static final String EXPANDED_LOW_TEMP = "low_temp";
		static final String EXPANDED_HIGH_TEMP = "high_temp";
		static final String EXPANDED_UV_INDEX = "uv_index";
		static final String EXPANDED_SUN_RISE = "sun_rise";
		static final String EXPANDED_SUN_SET = "sun_set";
		static final String EXPANDED_CLOUDINESS = "cloudiness";
		static final String EXPANDED_PRECIP_PROBABILITY = "precip_prob";
		static final String EXPANDED_THUNDERSTORM_PROBABILITY = "thunderstorm_prob";
		static final String EXPANDED_PRECIP = "precip";
		static final String EXPANDED_DAY = "day";

		private ExpandedForecastTable() {
		}
	}

	private static final class CurrentConditionsTable {

		static final String CC_LOCATION_NAME = "location_name";
		static final String CC_OBSERVATION_NAME = "observation_name";
		static final String CC_VISIBILITY = "visibility";
		static final String CC_DISTANCE = "distance";

		private CurrentConditionsTable() {
		}
	}

	private static final class DetailedForecastTable {

		static final String DETAILED_CLOUDINESS = "cloudiness";
		static final String DETAILED_PRECIP_PROBABILITY = "precip_prob";
		static final String DETAILED_THUNDERSTORM_PROBABILITY = "thunderstorm_prob";
		static final String DETAILED_PRECIP = "precip";

		private DetailedForecastTable() {
		}
	}

	private static final class ForecastMetricsTable {

		static final String FORECAST_TEMP = "temp";
		static final String FORECAST_FEELS_LIKE = "feels_like";
		static final String FORECAST_BARO_PRESSURE = "baro_pressure";
		static final String FORECAST_SEA_LEVEL_BARO_PRESSURE = "sea_level_baro_pressure";
		static final String FORECAST_HUMIDITY = "humidity";

		private ForecastMetricsTable() {
		}
	}

	/**
	 * Column names for the fields that every forecast record writes.
	 */
	static final class ForecastEntryTable implements BaseColumns {

		static final String FORECAST_DESCRIPTION = "description";
		static final String FORECAST_ICON = "icon";
		static final String FORECAST_TIME = "time";
		static final String FORECAST_TIME_OFFSET = "time_offset";
		static final String FORECAST_WIND_SPEED = "wind_speed";
		static final String FORECAST_WIND_DIR = "wind_dir";
		private static final String FORECAST_FORECAST_TYPE_ID = "forecast_type_id";
	}

}
