/*
 * Shows a dialog for renaming a forecast location and writes the result to that location's
 * provider row. buildDialog loads the stored name and title, then either creates a dialog or
 * refills one already built. Both buttons call back into this object and read the locationId field
 * at click time, so the most recent build decides which row they change. Saving writes the text
 * and sets bit 1 in flags, and the default button clears that bit; each refreshes widgets for the
 * location after it writes.
 */
package com.syvanex.forecaweather.provider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.syvanex.forecaweather.R;

import app.weather.WidgetUtils;

public class DisplayNameEditor {
	/**
	 * The methods below read indices 0, 1 and 2 as name, title and flags.
	 */
	public static final String[] DISPLAY_NAME_PROJECTION = {
	        "display_name",
	        "display_title",
	        "flags",
	};
	
	public long locationId;
	
	/**
	 * Clears the user-name bit and leaves display_name as stored. For flags 5 the update writes 4.
	 * When the bit is already clear, or the row is missing so both values stay 0, nothing is
	 * written and widgets are not refreshed.
	 */
	private void useDefaultName(ContentResolver cr,
			Context context, DialogInterface dialog, int which) {
		do {
			if (locationId > 0) {
				int oldFlags = 0;
				int flags = 0;
				Cursor locationCursor = cr.query(ContentUris.withAppendedId(
						WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
						DISPLAY_NAME_PROJECTION, null, null, null);
				if (locationCursor != null) {
					if (locationCursor.moveToFirst()) {
						oldFlags = locationCursor.getInt(2);
						flags = oldFlags & ~1;
					}
					locationCursor.close();
				}
				if (flags != oldFlags) {
					ContentValues values = new ContentValues();
					values.put("flags", flags);
					cr.update(ContentUris.withAppendedId(
							WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
							values, null, null);
					WidgetUtils.updateWidgets(context, cr, locationId);
				}
			}
		} while (false);
	}
	
	/**
	 * Does nothing for empty text or a non-positive id. flags is added only when the row is found,
	 * for example 4 becomes 5, but display_name is written either way.
	 */
	private void saveDisplayName(EditText editText, ContentResolver cr,
			Context context, DialogInterface dialog, int which) {
		do {
			String displayName = editText.getText().toString();
			if (locationId > 0 && !TextUtils.isEmpty(displayName)) {
				ContentValues values = new ContentValues();
				Cursor locationCursor = cr.query(ContentUris.withAppendedId(
						WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
						DISPLAY_NAME_PROJECTION, null, null, null);
				if (locationCursor != null) {
					if (locationCursor.moveToFirst()) {
						// flag bit 1 marks a user-chosen display name
						values.put("flags", 
								locationCursor.getInt(2) | 1);
					}
					locationCursor.close();
				}
				values.put("display_name", displayName);
				cr.update(ContentUris.withAppendedId(
						WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
						values, null, null);
				WidgetUtils.updateWidgets(context, cr, locationId);
			}
		} while (false);
	}
	
	public Dialog createDialog(final Context context,
			final ContentResolver cr, long locationId) {
		return buildDialog(null, context, cr, locationId);
	}
	
	/**
	 * A null dialog means build a new one; otherwise the given dialog's views are refilled. An
	 * empty stored title falls back to the change-name string. Assigning the field here also
	 * repoints both button handlers at this id.
	 */
	public final Dialog buildDialog(AlertDialog dialog,
			final Context context, final ContentResolver cr, long locationId) {
		String displayTitle = "";
		String displayName = "";
		this.locationId = locationId;
		do {
			if (locationId > 0) {
				Cursor locationCursor = cr.query(ContentUris.withAppendedId(
						WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
						DISPLAY_NAME_PROJECTION, null, null, null);
				if (locationCursor != null) {
					if (locationCursor.moveToFirst()) {
						displayName = locationCursor.getString(0);
						displayTitle = locationCursor.getString(1);
					}
					locationCursor.close();
				}
			}
		} while (false);
		if (TextUtils.isEmpty(displayTitle)) {
			displayTitle = context.getString(R.string.context_menu_change_display_name);
		}
		if (dialog == null) {
			View changeDisplayName = LayoutInflater.from(context).inflate(
	                R.layout.change_display_name, null);
			// The positive listener captures this EditText, so saving reads whatever the user
			// typed into it.
			final EditText editText = (EditText) changeDisplayName.findViewById(R.id.edit_display_name);
			editText.setText(displayName);
		    editText.selectAll();
			dialog = new AlertDialog.Builder(context)
	        .setTitle(displayTitle)
	        .setIcon(R.drawable.ic_dialog_edit)
	        .setView(changeDisplayName)
	        .setNegativeButton(R.string.forecast_locations_use_default,
	        		new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							useDefaultName(cr, context, dialog, which);
						}
					})
	        .setPositiveButton(R.string.forecast_locations_change,
	        		new DialogInterface.OnClickListener() {
						
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		saveDisplayName(editText, cr, context, dialog, which);
	        	}
	        })
	        .create();
		} else {
			dialog.setTitle(displayTitle);
			dialog.setIcon(R.drawable.ic_dialog_edit);
			// A host that prepares a managed dialog before creating it (Robolectric) gets its
			// views built here first.
			dialog.create();
			// Requires a dialog built with the change_display_name layout, because these lookups
			// rely on its view ids.
			View changeDisplayName = dialog.findViewById(R.id.change_display_name);
			changeDisplayName.clearFocus();
			EditText editText = (EditText)dialog.findViewById(R.id.edit_display_name);
			editText.setText(displayName);
			editText.selectAll();
		}
		return dialog;
	}
	
	/**
	 * Refills an existing dialog for another location id, and through the field also redirects its
	 * buttons to that row.
	 */
	public void refreshDialog(AlertDialog dialog,
			final Context context, final ContentResolver cr, long locationId) {
		buildDialog(dialog, context, cr, locationId);
	}
}
