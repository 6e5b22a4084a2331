/*
 * Runs location searches by name or by coordinates on a background AsyncTask and keeps the results
 * in one shared list. Starting a search cancels a running one. onPreExecute clears the list, adds
 * a placeholder entry and resets the result code. Results are inserted ahead of the placeholder as
 * they arrive. onPostExecute removes the placeholder and notifies the update listeners. Task
 * callbacks check isSearching, so a cancelled or replaced task stops changing the list.
 */
package com.syvanex.forecaweather.provider;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.AsyncTask;

import app.weather.HttpManager;
import app.weather.WidgetUtils;

import com.syvanex.forecaweather.util.AppLog;

import weather.ui.WeatherObservable;
import weather.ui.WeatherObserver;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Process-wide holder for the results of one location search at a time. Observers registered
 * through registerObserver hear of every list change, and update listeners hear of the search
 * start, end and cancel. Update listeners are dropped when the search ends or is cancelled.
 */
public class LocationManager {

	static LocationManager instance;

	public static class LocationEntry {
		public final PWLocation location;

		/**
		 * Copies the name and short name from the location. With a null location, as for the
		 * placeholder, both stay null and toString returns null.
		 */
		LocationEntry(PWLocation location, Calendar calendar,
					  String localCountryCode) {
			this.location = location;
			if (location != null) {
				this.displayName = location.getName();
				this.locationKey = location.getShortName();
			} else {
				this.displayName = null;
				this.locationKey = null;
			}
		}

		public final String displayName;
		public final String locationKey;

		public String toString() {
			return displayName;
		}
	}

	private final DataSetObservable observable = new DataSetObservable();

	private final WeatherObservable updateListeners = new WeatherObservable();
	private final ArrayList<LocationEntry> entries = new ArrayList<>();

	private final Calendar calendar;
	private final String countryCode;
	private final HttpManager cache = new HttpManager();
	/**
	 * Placeholder entry with no location. It stays last in the list while a search runs and is
	 * removed by identity, since LocationEntry keeps Object equality.
	 */
	private final LocationEntry currentEntry;

	private String language;
	private LocationSearchTask searchTask;

	// Optional status
	private int resultCode;
	private String resultTitle;
	private String resultMessage;

	private LocationManager(Context context) {
		this.calendar = Calendar.getInstance();
		this.calendar.clear();
		this.countryCode = WidgetUtils.getTimeFormat(context);
		this.currentEntry = new LocationEntry(null, null, null);
		this.language = WeatherUpdater.getDeviceLanguage();
	}

	/**
	 * The instance is created on the first call with that call's context, and later contexts are
	 * ignored.
	 */
	public static LocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManager(context);
		}
		return instance;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public void requestWeatherForLocation(Location location) {
		AppLog.logDebug(getClass(), "");
		// A RUNNING task is cancelled and cleared first. A new task starts only when none remains
		// or the old one is FINISHED, so a task still PENDING is left in place and no new search
		// starts.
		cancelSearch();

		if (searchTask == null
				|| searchTask.getStatus() == AsyncTask.Status.FINISHED) {
			// Latitude and longitude are passed as two strings, and the second argument makes
			// doInBackground search by coordinates.
			this.searchTask = (LocationSearchTask) new LocationSearchTask()
					.execute(String.valueOf(location.getLatitude()),
							String.valueOf(location.getLongitude()));
		}
	}

	public void requestWeatherForQuery(String query) {
		cancelSearch();

		if (searchTask == null
				|| searchTask.getStatus() == AsyncTask.Status.FINISHED) {
			this.searchTask = (LocationSearchTask) new LocationSearchTask()
					.execute(query);
		}
	}

	public void unregisterObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public void cancelSearch() {
		if (isSearching()) {
			// cancel(true) may interrupt the background thread. Setting searchTask to null makes
			// isSearching false for the old task's callbacks, so they leave the list alone.
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	public void clearEntries() {
		this.entries.clear();
		notifyDataChanged();
	}

	public LocationEntry getEntry(int position) {
		return (position < entries.size()) ? entries.get(position) : null;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getResultTitle() {
		return resultTitle;
	}

	public int getResultCode() {
		return resultCode;
	}

	private void addEntry(LocationEntry entry, int position) {
		entries.add(position, entry);
		notifyDataChanged();
	}

	public boolean isSearching() {
		// Only a RUNNING task counts; a PENDING or FINISHED one does not.
		return searchTask != null
				&& searchTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void notifyDataChanged() {
		observable.notifyChanged();
	}

	public void registerUpdateListener(WeatherObserver listener) {
		updateListeners.registerObserver(listener);
	}

	public void registerObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	private void removeEntryAndNotify(LocationEntry entry) {
		boolean removed = entries.remove(entry);
		if (removed) {
			this.notifyDataChanged();
		}
	}

	class LocationSearchTask extends
			AsyncTask< String, LocationManager.LocationEntry, Void >
			implements DataRequest.LocationCallback
	{
		@Override
		public void onPreExecute() {
			AppLog.logDebug(getClass(), "");
			setResultCode(0);
			LocationManager.this.getEntries().clear();
			LocationManager.this.getEntries().add(currentEntry);
			notifyEntriesChanged();
			LocationManager.this.getUpdateListeners().notifyFailed();
		}

		@Override
		public void onProgressUpdate(LocationEntry... locations) {
			// Do not continue if cancelled or search was changed
			if (isCancelled() || !isSearching()) {
				return;
			}
			for (LocationEntry location : locations) {
				// Inserting at size - 1 keeps the placeholder last and the results in arrival
				// order: [P] becomes [A, P], then [A, B, P]. Index 0 is used if the list is empty.
				int i = LocationManager.this.getEntries().size() - 1;
				if (i < 0) {
					i = 0;
				}
				insertEntry(location, i);
			}
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// Also runs when no report came back, and the result code is then still 0 from
			// onPreExecute. Listeners are dropped after the loaded notification, so each must be
			// registered again for the next search.
			removeEntry(LocationManager.this.getCurrentEntry());

			LocationManager.this.getUpdateListeners().notifyLoaded();
			LocationManager.this.getUpdateListeners().unregisterAll();
		}

		@Override
		public void onCancelled() {
			// If search was changed do not remove changes done by next search
			// execution task, let it's own handler to decide what to do
			if (!isSearching()) {
				removeEntry(LocationManager.this.getCurrentEntry());

				LocationManager.this.getUpdateListeners().notifyCancelled();
				LocationManager.this.getUpdateListeners().unregisterAll();
			}
		}

		@Override
		public Void doInBackground(String... query) {
			AppLog.logDebug(getClass(), "");

			// One argument searches by name; two search by latitude and longitude.
			String q1 = query[0];
			String q2 = null;
			if (query.length > 1) {
				q2 = query[1];
			}

			int domainIndex = WeatherContract.getDefaultFlags();

			DataRequest.ReportResult result = null;
			// With MAX_RETRIES at 1 only one attempt is made. A larger value would move to the
			// next host while no report arrives and this task is still the current search.
			final int MAX_RETRIES = 1;
			for (int retry = 0; retry < MAX_RETRIES; retry++) {
				// each retry moves on to the next host
				AppLog.logDebug(getClass(), "Host: "
						+ WeatherContract.getHost(domainIndex));
				if (q2 == null) {
					result = DataRequest.searchLocationsByName(
							LocationManager.this.getCache(),
							WeatherContract.getHost(domainIndex), q1,
							LocationManager.this.getLanguage(), this);
				} else {
					result = DataRequest.searchLocationsByCoords(
							LocationManager.this.getCache(),
							WeatherContract.getHost(domainIndex), q1, q2, true,
							LocationManager.this.getLanguage(), this);
				}

				if (result != null || isCancelled() || !isSearching()) {
					break;
				}
				domainIndex = WeatherContract.getNoInterval(domainIndex);
			}
			if (result != null) {
                // These fields are written here on the background thread, before onPostExecute
                // notifies the listeners.
                LocationManager.this.setResultCode(result.errorCode);
                LocationManager.this.setResultTitle(result.subject);
                LocationManager.this.setResultMessage(result.message);
            }

			return null;
		}

		@Override
		public void onLocation(PWLocation location, ArrayList< PWLocation > all) {
			AppLog.logDebug(getClass(), "");
			// Each location passed in while this task is still the current search is published.
			// publishProgress hands the entry to onProgressUpdate on the main thread.
			if (location != null && !isCancelled() && isSearching()) {
				// It is difficult to say is it location match or not, so
				// just to reduce the number of possible failures let's
				// notify consumer of any valid details
				publishProgress(new LocationEntry(location,
						LocationManager.this.getCalendar(),
						LocationManager.this.getCountryCode()));
			}
		}
	}

	private Calendar getCalendar() {
		return calendar;
	}

	private LocationEntry getCurrentEntry() {
		return currentEntry;
	}

	private String getCountryCode() {
		return countryCode;
	}

	private HttpManager getCache() {
		return cache;
	}

	private String getLanguage() {
		return language;
	}

	private WeatherObservable getUpdateListeners() {
		return updateListeners;
	}

	private ArrayList< LocationManager.LocationEntry > getEntries() {
		return entries;
	}

	private void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	private void setResultTitle(String resultTitle) {
		this.resultTitle = resultTitle;
	}

	private void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	private void notifyEntriesChanged() {
		this.notifyDataChanged();
	}

	private void insertEntry(LocationEntry entry, int position) {
		this.addEntry(entry, position);
	}

	private void removeEntry(LocationEntry entry) {
		this.removeEntryAndNotify(entry);
	}
}
