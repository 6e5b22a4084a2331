/*
 * Builds the home screen widget view for one widget id by reading content-provider rows in a fixed
 * order: the widget's settings row, its location, that location's forecast list, then the
 * current-conditions, daily and hourly records chosen from that list. Records are parsed with
 * WeatherPrefs loaded from the default shared preferences, and the style value decides whether a
 * details panel or a three-slot forecast table follows the current conditions. The stored status
 * (0, 1 or 2) decides whether progress, retry or no-data views replace missing data. Every cursor
 * opened is closed before buildRemoteViews returns, and onDeleted calls deleteIcons before the
 * base class handling.
 */
package com.syvanex.forecaweather.appwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import app.weather.WidgetUtils;
import com.syvanex.forecaweather.util.AppLog;

/**
 * Provides the intermediate-sized weather widget. It shows the current
 * conditions and, depending on the selected style, either the details of the
 * current conditions or up to three daily or hourly forecast items.
 */
public class IntermediateAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

	/**
	 * Returns null when the settings row has appWidgetId 0, and the set-location layout when the
	 * location id is 0 or its row can't be read. Otherwise it returns the full layout with every
	 * visibility and click intent set, so the result can replace an earlier view as a whole.
	 */
	public static RemoteViews buildRemoteViews(Context context, ContentResolver r, int appWidgetId) {
		RemoteViews v = null;
		final AppWidgetTable s = AppWidgetTable.queryByAppWidget(r, appWidgetId, 0);
		// Returning here comes before any cursor is opened, so there is nothing to close on this
		// path.
		if (s.appWidgetId == 0) {
			return v;
		}

		Cursor locCursor = null;
		Cursor forecCursor = null;
		Cursor currCurs = null;
		Cursor hourlyCurs = null;
		Cursor dailyCurs = null;
		// A location id of 0 leaves locCursor null, which sends control to the set-location layout
		// below.
		if (s.forecastLocationId != 0) {
			locCursor = queryLocation(r, s.forecastLocationId);
		}

		if (locCursor != null && locCursor.moveToPosition(0)) {
			long current = -1;
			long currentForecastId = 0;
			long hourlyForecastId = 0;
			long dailyForecastId = 0;
			int dailyForecastType = 0;
			final long locationId = s.forecastLocationId;
			final Resources resources = context.getResources();
			// An out-of-range stored style falls back to the first entry. For example, -1, or a
			// value equal to the array length, both use shortCycleValues[0].
			final int style = shortCycleValues[s.style < 0 || s.style >= shortCycleValues.length ? 0
					: s.style];

			// A loading location marks the stored row as updating, and the loaded settings object
			// follows when the row was written.
			if (locCursor.getInt(3) > 0 && s.status != 1
					&& AppWidgetTable.updateStatus(r, s.appWidgetId, 1) > 0) {
				// The in-memory status changes only when the update reports at least one written
				// row, so the status checks further down see 1 only in that case.
				s.status = 1;
			}

			v = new RemoteViews(context.getPackageName(), R.layout.appwidget_intermediate);
			setBackgroundResource(v, s.backgroundOpacity);

			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			final WeatherPrefs weatherSettings = WeatherPrefs.getInstance(context);
			weatherSettings.load(settings);
			forecCursor = queryForecastsByType(r, locationId, 3);
			CurrentConditions current_obj = null;
			Bitmap currBit = null;
			Uri currUri = null;
			if (forecCursor != null) {
				// Rewinding to -1 makes the first moveToNext land on row 0, whatever position the
				// cursor was left at.
				forecCursor.moveToPosition(-1);
				// Starting at -1 lets the first other-typed row with a date of 0 or more win. For
				// example, rows dated 100 and 200 pick the 200 row, and equal dates keep the
				// earlier row because the test is strictly greater.
				long latestDate = -1;
				while (forecCursor.moveToNext()) {
					// _ID,
					// TYPE,
					// DATE,
					final int type = forecCursor.getInt(1);
					final long forecastDate = forecCursor.getLong(2);
					final long id = forecCursor.getLong(0);
					// Type 1 is the current conditions, 128 the hourly forecast
					if (type == 1) {
						// A later type-1 row overwrites an earlier one. current keeps -1 when no
						// such row exists, which later rules out the no-data view and is passed to
						// setLastUpdate.
						current = forecastDate;
						currentForecastId = id;
					} else if (type == 128) {
						hourlyForecastId = id;
					} else {
						// Keep the forecast with the latest date
						if (forecastDate > latestDate) {
							dailyForecastId = id;
							latestDate = forecastDate;
							dailyForecastType = type;
						}

					}
				}
			}

			if (currentForecastId != 0) {
				currCurs = ForecastLoader.queryWithLocationId(r, ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0L),
						ForecastLoader.CURRENT_PROJECTION, currentForecastId, "CurrentConditions._id ASC");
				if (currCurs != null && currCurs.moveToFirst()) {
					current_obj = (CurrentConditions) ForecastRecord.parseFirst(currCurs, 1, weatherSettings);
					final int currentConditionIconId = current_obj.icon;
					final int frameDimension = resources
							.getDimensionPixelOffset(R.dimen.appwidget_intermediate_large_icon);
					// Frames above 96 pixels get a URI from resolveIconUri, keyed by the widget's
					// icon setting and id. Smaller frames get a bitmap, and the URI wins over the
					// bitmap when the icon is set further down.
					if (frameDimension > 96) {
						currUri = resolveIconUri(context, r, s.iconId, s.appWidgetId, currentConditionIconId,
								frameDimension, 0);
					} else {
						currBit = loadIconBitmap(context, currentConditionIconId, frameDimension, 0);
					}
				}
			}

			ForecastEntry[] entries = null;
			// Daily entries are parsed only when current conditions parsed; otherwise entries
			// stays null. The hourly style may later replace this array.
			if (dailyForecastId != 0 && current_obj != null) {
				final ForecastLoader.QuerySpec args = ForecastLoader.queryForTypeId(dailyForecastType, 0L);
				dailyCurs = ForecastLoader.queryWithLocationId(r, args.uri, args.projection, dailyForecastId, args.sortOrder);
				entries = (ForecastEntry[]) ForecastRecord.parseAll(dailyCurs, dailyForecastType, weatherSettings);
			}

			// Both the icon and the whole widget area open the same forecast-details intent for
			// this location.
			v.setOnClickPendingIntent(R.id.appwidget_icon, forecastDetailsPendingIntent(context, locationId, 1));
			v.setOnClickPendingIntent(R.id.appwidget_intermediate,
					forecastDetailsPendingIntent(context, locationId, 1));
			v.setOnClickPendingIntent(R.id.appwidget_edit_location, editPendingIntent(context, appWidgetId));

			// --- Start warning message ---
			v.setViewVisibility(R.id.appwidget_alert, View.GONE);
			v.setOnClickPendingIntent(R.id.appwidget_alert, widgetButtonWithLocationPendingIntent(context,
					IntermediateAppWidgetProvider.class, appWidgetId, 7, locationId, 0));
			// --- End warning message ---

			v.setOnClickPendingIntent(R.id.appwidget_retry_button, widgetButtonWithLocationPendingIntent(context,
					IntermediateAppWidgetProvider.class, appWidgetId, 1, locationId, 3));
			v.setOnClickPendingIntent(R.id.appwidget_style,
					widgetButtonPendingIntent(context, IntermediateAppWidgetProvider.class, appWidgetId, 5));

			boolean inProgress = false;
			// Without current conditions, status 2 shows retry. Status 0 shows no-data only when a
			// current-conditions row was found (current > 0), and status 1 shows progress and sets
			// inProgress. Any other case hides all three; for example, status 0 with no type-1 row
			// leaves the area blank.
			if (current_obj == null) {
				v.setViewVisibility(R.id.appwidget_style, View.GONE);
				v.setViewVisibility(R.id.appwidget_info, View.GONE);
				if (s.status == 2) {
					v.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
					v.setViewVisibility(R.id.appwidget_progress, View.GONE);
					v.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
				} else if (s.status == 0 && current > 0) {
					v.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
					v.setViewVisibility(R.id.appwidget_progress, View.GONE);
					v.setViewVisibility(R.id.appwidget_retry, View.GONE);
				} else if (s.status == 1) {
					inProgress = true;
					v.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
					v.setViewVisibility(R.id.appwidget_retry, View.GONE);
					v.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
				} else {
					v.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
					v.setViewVisibility(R.id.appwidget_progress, View.GONE);
					v.setViewVisibility(R.id.appwidget_retry, View.GONE);
				}
			} else {
				v.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
				v.setViewVisibility(R.id.appwidget_progress, View.GONE);
				v.setViewVisibility(R.id.appwidget_retry, View.GONE);
				v.setViewVisibility(R.id.appwidget_style, View.VISIBLE);
				v.setViewVisibility(R.id.appwidget_info, View.VISIBLE);

				v.setTextViewText(R.id.appwidget_title, locCursor.getString(1));
				v.setTextViewText(R.id.appwidget_description, current_obj.description);

				final StringBuilder builder = new StringBuilder();
				final int units = weatherSettings.tempUnit;
				setDoubleText(v, builder, R.id.appwidget_temperature, current_obj.temp, units);

				// Update high/low daily temperature
				final long time = current_obj.time + current_obj.timeOffset;
				final int[] boundaries = new int[2];
				// Index 0 of boundaries is read as the daily entry whose high and low are shown,
				// with -1 hiding both. Index 1 is used as the table's start in the hourly style
				// and in the daily style when no current day is found.
				findForecastDayRange(entries, time, boundaries);
				final int dailyIndex = boundaries[0];

				if (dailyIndex != -1) {
					v.setViewVisibility(R.id.appwidget_hi_temperature, View.VISIBLE);
					setDoubleText(v, builder, R.id.appwidget_hi_temperature,
							((ExpandedForecast) entries[dailyIndex]).highTemp, units);
					v.setViewVisibility(R.id.appwidget_lo_temperature, View.VISIBLE);
					setDoubleText(v, builder, R.id.appwidget_lo_temperature,
							((ExpandedForecast) entries[dailyIndex]).lowTemp, units);
				} else {
					v.setViewVisibility(R.id.appwidget_hi_temperature, View.GONE);
					v.setViewVisibility(R.id.appwidget_lo_temperature, View.GONE);
				}

				// Create the forecast table next
				int nextForecastIndex;
				int forecastType;
				// Style 4 shows details and no table. Style 2 swaps in the hourly entries and
				// reruns the range search over them with the same time. Any other style shows
				// daily entries starting after the current day. For example, dailyIndex 0 with 5
				// entries starts the table at 1 and fills slots with entries 1 to 3.
				if (style == 4) {
					// We're not showing forecast table
					v.setViewVisibility(R.id.appwidget_details, View.VISIBLE);
					MediumAppWidgetProvider.setDetailViews(context, v, builder, current_obj, weatherSettings);
					// -1 makes the table branch below hide the forecast area.
					nextForecastIndex = -1;
					forecastType = 0;
				} else if (style == 2) {
					if (hourlyForecastId != 0) {
						forecastType = 128;
						final ForecastLoader.QuerySpec args = ForecastLoader.queryForTypeId(forecastType, 0L);
						hourlyCurs = ForecastLoader.queryWithLocationId(r, args.uri, args.projection, hourlyForecastId,
								args.sortOrder);
						entries = (ForecastEntry[]) ForecastRecord.parseAll(hourlyCurs, forecastType,
								weatherSettings);
						findForecastDayRange(entries, time, boundaries);
						nextForecastIndex = boundaries[1];
					} else {
						nextForecastIndex = -1;
						forecastType = 0;
					}
				} else {
					forecastType = 2;
					if (dailyIndex == -1) {
						nextForecastIndex = boundaries[1];
					} else if (entries != null && dailyIndex + 1 < entries.length) {
						nextForecastIndex = dailyIndex + 1;
					} else {
						// No forecasts available after the current day
						nextForecastIndex = -1;
					}
				}

				AppLog.logDebug(IntermediateAppWidgetProvider.class,
						new StringBuilder().append("style=").append(style).append(", current=").append(dailyIndex)
								.append(", next=").append(nextForecastIndex).toString());

				// Forecast table
				if (nextForecastIndex != -1) {
					v.setViewVisibility(R.id.appwidget_details, View.GONE);
					v.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);
					final int dimen = resources.getDimensionPixelOffset(R.dimen.appwidget_intermediate_icon);
					// The three slots are filled from nextForecastIndex onward, and slots past the
					// end become INVISIBLE so they keep their layout space. For example, a start
					// of 3 with 4 entries fills slot 0 with entry 3 and blanks slots 1 and 2.
					final int totalForecastCount = entries.length;
					final int[] iconViewcIds = iconIds;
					final int[] dateIds = ForecaWeatherAppWidgetProvider.dateIds;
					final int[] descIds = descriptionIds;
					// Hourly slots are drawn by updateCurrentConditions from DetailedForecast
					// entries. Daily slots are drawn here from ExpandedForecast entries as an
					// icon, a formatted date and a temperature range.
					if (forecastType == 128) {
						for (int i = 0; i < 3; i++) {
							if (nextForecastIndex < totalForecastCount) {
								v.setViewVisibility(dateIds[i], View.VISIBLE);
								v.setViewVisibility(iconViewcIds[i], View.VISIBLE);
								v.setViewVisibility(descIds[i], View.VISIBLE);
								updateCurrentConditions(context, builder, v, iconViewcIds[i], dateIds[i], descIds[i],
										dimen, (DetailedForecast) entries[nextForecastIndex++], units);
							} else {
								v.setViewVisibility(dateIds[i], View.INVISIBLE);
								v.setViewVisibility(iconViewcIds[i], View.INVISIBLE);
								v.setViewVisibility(descIds[i], View.INVISIBLE);
							}
						}
					} else {
						for (int i = 0; i < 3; i++) {
							if (nextForecastIndex < totalForecastCount) {
								v.setViewVisibility(dateIds[i], View.VISIBLE);
								v.setViewVisibility(iconViewcIds[i], View.VISIBLE);
								v.setViewVisibility(descIds[i], View.VISIBLE);
								final ExpandedForecast daily = (ExpandedForecast) entries[nextForecastIndex++];
								setScaledImage(context, v, daily.icon, iconViewcIds[i], dimen, dimen);
								final long date = daily.time;
								final int offset = daily.timeOffset;
								// The builder is shared by every text field, so it must be cleared
								// before each date is appended.
								builder.setLength(0);
								WidgetUtils.appendDateTime(context, builder, date, offset, 179);
								v.setTextViewText(dateIds[i], builder.toString());
								setRangeText(v, builder, descIds[i], daily, units);
							} else {
								v.setViewVisibility(dateIds[i], View.INVISIBLE);
								v.setViewVisibility(iconViewcIds[i], View.INVISIBLE);
								v.setViewVisibility(descIds[i], View.INVISIBLE);
							}
						}
					}
				} else {
					v.setViewVisibility(R.id.appwidget_forecast, View.GONE);
				}
			}

			// The icon is hidden when neither a URI nor a bitmap was produced, which includes
			// every case without parsed current conditions.
			if (currUri != null) {
				v.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
				v.setImageViewUri(R.id.appwidget_icon, currUri);
			} else if (currBit != null) {
				v.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
				v.setImageViewBitmap(R.id.appwidget_icon, currBit);
			} else {
				v.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);
			}

			setLastUpdate(context, v, current);
			v.setOnClickPendingIntent(R.id.last_update_container, widgetButtonWithLocationPendingIntent(context,
					IntermediateAppWidgetProvider.class, appWidgetId, 2, locationId, 3));

			// While updating with data on screen, the last-update text stays, the progress
			// container shows and the tappable container hides. While updating without data, the
			// central progress view is already shown, so the last-update views are hidden.
			if (s.status == 1) {
				if (current_obj == null) {
					v.setViewVisibility(R.id.appwidget_last_update, inProgress ? View.GONE : View.VISIBLE);
					v.setViewVisibility(R.id.update_progress_container, View.GONE);
					v.setViewVisibility(R.id.last_update_container, inProgress ? View.GONE : View.VISIBLE);
				} else {
					v.setViewVisibility(R.id.appwidget_last_update, View.VISIBLE);
					v.setViewVisibility(R.id.update_progress_container, View.VISIBLE);
					v.setViewVisibility(R.id.last_update_container, View.GONE);
				}
			} else {
				v.setViewVisibility(R.id.appwidget_last_update, View.VISIBLE);
				v.setViewVisibility(R.id.update_progress_container, View.GONE);
				v.setViewVisibility(R.id.last_update_container, View.VISIBLE);
			}
		} else {
			// This branch is reached when there is no location id or no readable location row. Its
			// button opens location editing for this widget id.
			v = new RemoteViews(context.getPackageName(), R.layout.appwidget_common_set_location);
			setBackgroundResource(v, s.backgroundOpacity);
			v.setOnClickPendingIntent(R.id.appwidget_set_location_button, editLocationPendingIntent(context,
					appWidgetId));
		}

		// All five cursors are closed here on both layout paths; those never opened are still null
		// and are skipped.
		if (locCursor != null) {
			locCursor.close();
		}
		if (forecCursor != null) {
			forecCursor.close();
		}
		if (currCurs != null) {
			currCurs.close();
		}
		if (hourlyCurs != null) {
			hourlyCurs.close();
		}
		if (dailyCurs != null) {
			dailyCurs.close();
		}
		return v;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// deleteIcons runs for the removed ids before the base class handles the deletion.
		deleteIcons(context, appWidgetIds);

		super.onDeleted(context, appWidgetIds);
	}
}
