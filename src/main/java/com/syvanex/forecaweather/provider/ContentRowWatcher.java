/*
 * Watches one forecast-type row and tells a listener when it changes. bind reads the row's id,
 * flags, timestamp, type and location id from the cursor. It then registers a content observer on
 * that row's notification URI, after unregistering any earlier one. The observer's onChange calls
 * the listener with the location id and type saved at that bind. The listener is held through a
 * weak reference, so the watcher never keeps it alive and stops reporting once it is collected.
 */
package com.syvanex.forecaweather.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class ContentRowWatcher {

	public static interface RowChangeListener {
		void onRowUpdated(long locationId, int type);
	}

	/**
	 * Delivers self notifications as well, so changes made through the same resolver also reach
	 * the listener.
	 */
	private class RowChangeObserver extends ContentObserver {

		public RowChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			ContentRowWatcher.this.notifyListener();
		}
	}

	private ContentObserver observer;
	private long locationId;
	private long rowId;
	private WeakReference< RowChangeListener > listenerRef;
	public int type;
	public long timestamp;
	public int flags;

	public ContentRowWatcher(Handler handler, RowChangeListener listener) {
		// A rowId of -1 means no observer is registered, which bind checks before unregistering.
		this.rowId = -1;
		this.locationId = -1;
		this.observer = new RowChangeObserver(handler); 
		this.listenerRef = new WeakReference< RowChangeListener >(listener);
	}

	public void bind(ContentResolver cr, Cursor cursor) {
		if (rowId != -1) {
			cr.unregisterContentObserver(observer);
		}
		if (cursor != null) {
			// Expected columns: 0 id, 1 flags, 2 timestamp, 3 type, 4 location id.
			rowId = cursor.getLong(0);
			locationId = cursor.getInt(4);
			type = cursor.getInt(3);
			timestamp = cursor.getLong(2);
			flags = cursor.getInt(1);

			// With notifyForDescendants false, only changes to this exact row URI trigger
			// onChange.
			cr.registerContentObserver(ContentUris.withAppendedId(
					WeatherContract.ForecastTypeTable.FORECAST_NOTIFICATION_URI, rowId), false, observer);
			
		} else {
			// Passing a null cursor detaches the watcher and resets every field to -1 or 0.
			rowId = -1;
			locationId = -1;
			type = 0;
			timestamp = 0;
			flags = 0;
		}
	}
	
	private void notifyListener() {
		RowChangeListener listener = this.listenerRef.get();
		if (listener != null) {
			// Reports the location id and type captured at the last bind. The row is not re-read.
			listener.onRowUpdated(locationId, type);
		}
	}
}
