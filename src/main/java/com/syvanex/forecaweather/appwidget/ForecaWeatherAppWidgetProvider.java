/*
 * Base provider for the app's home-screen widgets. It turns widget-manager callbacks and widget
 * button broadcasts into changes to stored widget state, then queues runs of the update service.
 * Its static helpers fill RemoteViews for the concrete subclasses. Button PendingIntents put
 * appWidgetId, button id and, for some buttons, a location id and a forecast-type bitmask into
 * path segments after the appwidget URI; onReceive reads those segments back and dispatches on the
 * button id. Weather icons are rendered at the requested pixel size and saved as PNG files, in an
 * icons directory if possible and otherwise in app-private storage, so later updates find them by
 * name.
 */
package com.syvanex.forecaweather.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.activity.ForecastDetailsActivity;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastTypeTable;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import app.weather.WakeLockManager;
import app.weather.WidgetUtils;
import com.syvanex.forecaweather.util.AppLog;
import app.weather.WeatherUnits;
import app.weather.WeatherIcons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Abstract, so it is only used through subclasses. These inherit onUpdate, onReceive and onDeleted
 * and call the protected static helpers while building their layouts.
 */
public abstract class ForecaWeatherAppWidgetProvider extends
		AppWidgetProvider {

	/**
	 * Parallel to cursorMimeTypes: index i maps a single forecast-type flag to a MIME type, for
	 * example flag 4 to the third entry. The two arrays must keep the same order and length.
	 */
	private static final int[] forecastTypeFlags = { 1, 2, 4, 64 };
	private static final String[] cursorMimeTypes = new String[] {
			"vnd.syvanex.cursor.dir/forecaweather.current-conditions",
			"vnd.syvanex.cursor.dir/forecaweather.expanded-forecast",
			"vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr",
			"vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr",
	};

	/**
	 * Single-bit forecast type values that queryForecastsByType tests against the requested
	 * bitmask. Other bits in a mask are ignored.
	 */
	private static final int[] typeFlags = { 1, 2, 4, 64 };

	private static final String[] locationProjection = new String[] { "_id",
			"display_title", "flags",
			"update_status" };

	/**
	 * Selection with one placeholder, bound to the location id in queryForecastsByType.
	 */
	private static final String locationWhereClause = "forecast_location_id" + "="
			+ "?";

	private static final String[] forecastProjection = new String[] { "_id",
			"type", "update_time", };

	/**
	 * Index 0 stands for no drawable, and setBackgroundResource hides the background view for it.
	 * The last entry is the fallback for any out-of-range variant.
	 */
	protected static final int[] backgroundResIds = new int[] { 0, // Transparent
			R.drawable.appwidget_bg_1, R.drawable.appwidget_bg_2, R.drawable.appwidget_bg_3,
			R.drawable.appwidget_bg_4, R.drawable.appwidget_bg_5, R.drawable.appwidget_bg_6,
			R.drawable.appwidget_bg_7, R.drawable.appwidget_bg_8, R.drawable.appwidget_bg_9,
			R.drawable.appwidget_bg };

	/**
	 * Five forecast slots. dateIds, iconIds and descriptionIds line up with this array by index,
	 * so slot i uses entry i of each.
	 */
	protected static final int[] forecastItemIds = new int[] { R.id.appwidget_forecast_item_1,
			R.id.appwidget_forecast_item_2, R.id.appwidget_forecast_item_3,
			R.id.appwidget_forecast_item_4, R.id.appwidget_forecast_item_5 };

	protected static final int[] dateIds = new int[] { R.id.date_1, R.id.date_2, R.id.date_3,
			R.id.date_4, R.id.date_5 };

	protected static final int[] iconIds = new int[] { R.id.icon_1, R.id.icon_2, R.id.icon_3,
			R.id.icon_4, R.id.icon_5 };

	protected static final int[] descriptionIds = new int[] { R.id.description_1,
			R.id.description_2, R.id.description_3, R.id.description_4, R.id.description_5, };

	/**
	 * onReceive uses only the lengths of these three arrays, to wrap a widget's style index: two
	 * values give 0,1,0; one value always gives 0; three values give 0,1,2,0.
	 */
	protected static final int[] shortCycleValues = new int[] { 0, 4 };
	protected static final int[] singleCycleValues = new int[] { 0 };
	protected static final int[] cycleValues4 = new int[] { 0, 1, 4 };

	/**
	 * One span instance shared by every setRangeText call, colouring the high-temperature part of
	 * a range.
	 */
	protected static final ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xffbebebe);

	/**
	 * Looked up once by reflection. Each stays null when RemoteViews has no such method, and the
	 * compat wrappers below then do nothing.
	 */
	private static Method removeAllViewsMethod;
	private static Method addViewMethod;
	static {
		try {
			addViewMethod = RemoteViews.class.getMethod("addView", int.class, RemoteViews.class);
		} catch (NoSuchMethodException e) {
			// Not supported
		}

		try {
			removeAllViewsMethod = RemoteViews.class.getMethod("removeAllViews", int.class);
		} catch (NoSuchMethodException e) {
			// Not supported
		}
	}

	protected static PendingIntent editLocationPendingIntent(final Context context,
			final int appWidgetId) {
		// Uses a custom action, so this intent differs from editPendingIntent's even though both
		// carry the same widget data URI.
		return configurePendingIntent(context,
				"com.syvanex.forecaweather.ACTION_APPWIDGET_EDIT_LOCATION", appWidgetId);
	}

	/**
	 * Each PendingIntent uses request code 0, but intents that differ in data or type are kept
	 * apart. So every location and forecast type gets its own PendingIntent. An unknown
	 * forecastType makes getCursorMimeType return null, which becomes the intent's type.
	 */
	protected static PendingIntent forecastDetailsPendingIntent(final Context context,
			final long locationId, final int forecastType) {
		final String cursorMimeType = getCursorMimeType(forecastType);
		final Intent forecastDetailsIntent = new Intent(Intent.ACTION_VIEW);
		forecastDetailsIntent.setComponent(new ComponentName(context,
				ForecastDetailsActivity.class));
		forecastDetailsIntent.setDataAndType(
				ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
				cursorMimeType);
		forecastDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return PendingIntent.getActivity(context, 0, forecastDetailsIntent, PendingIntent.FLAG_MUTABLE);
	}

	protected static PendingIntent widgetButtonPendingIntent(final Context context,
			final Class<?> targetClass, final int appWidgetId, final int buttonId) {
		// onReceive reads the appWidgetId from path segment 1 and the button id from segment 2.
		// This layout and that parsing must stay in step.
		final Uri dataUri = Uri.withAppendedPath(AppWidgetTable.APPWIDGET_URI,
				appWidgetId + "/" + buttonId);
		final Intent actionIntent = new Intent();
		actionIntent.setData(dataUri);
		actionIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		actionIntent.setComponent(new ComponentName(context, targetClass));
		return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_MUTABLE);
	}

	protected static PendingIntent widgetButtonWithLocationPendingIntent(final Context context,
			final Class<?> targetClass, final int appWidgetId, final int buttonId,
			final long locationId, final int forecastTypes) {
		// Segments 3 and 4 carry the location id and forecast-type mask, which onReceive parses
		// for buttons 1, 2, 3 and 7.
		final Uri dataUri = Uri.withAppendedPath(AppWidgetTable.APPWIDGET_URI,
				appWidgetId + "/" + buttonId + "/" + locationId + "/" + forecastTypes);
		final Intent actionIntent = new Intent();
		actionIntent.setData(dataUri);
		actionIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		actionIntent.setComponent(new ComponentName(context, targetClass));
		return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_MUTABLE);
	}

	private static PendingIntent configurePendingIntent(final Context context,
			final String actionId, final int appWidgetId) {
		final Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configureIntent.setComponent(new ComponentName(context,
				AppWidgetConfigurationActivity.class));
		configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configureIntent.setData(ContentUris.withAppendedId(AppWidgetTable.APPWIDGET_URI,
				appWidgetId));
		configureIntent.setAction(actionId);
		return PendingIntent.getActivity(context, 0, configureIntent, PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * getCount is called only for its side effect of running the query before the cursor is
	 * returned. The count itself is discarded.
	 */
	protected static Cursor queryLocations(final ContentResolver resolver) {
		final Cursor cursor = resolver.query(ForecastLocationTable.FORECAST_LOCATION_URI,
				locationProjection, null, null,
				"sort_order ASC");
		cursor.getCount();
		return cursor;
	}

	protected static Cursor queryLocation(final ContentResolver resolver, final long locationId) {
		final Uri uri = ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, locationId);
		final Cursor cursor = resolver.query(uri,
				locationProjection, null, null,
				"sort_order ASC");
		cursor.getCount();
		return cursor;
	}

	/**
	 * Builds the selection from the mask. For example, forecastTypes 5 (1|4) gives
	 * "forecast_location_id=? AND (type=1 OR type=4)". A mask with none of the typeFlags bits adds
	 * no type filter, so every type for the location matches. Type values go into the text as
	 * integers, and only the location id is bound.
	 */
	protected static Cursor queryForecastsByType(final ContentResolver resolver,
			final long locationId, final int forecastTypes) {
		int typeCount = 0;
		final StringBuilder selBuilder = new StringBuilder();
		final String[] selArgs = new String[] { String.valueOf(locationId) };
		selBuilder.append(locationWhereClause);

		for (int typeFlag : typeFlags) {
			if ((typeFlag & forecastTypes) == typeFlag) {
				if (typeCount == 0) {
					selBuilder.append(" AND (");
				} else {
					selBuilder.append(" OR ");
				}
				typeCount++;
				selBuilder.append("type");
				selBuilder.append("=");
				selBuilder.append(typeFlag);
			}
		}
		if (typeCount > 0) {
			selBuilder.append(")");
		}
		final Cursor cursor = resolver.query(ForecastTypeTable.FORECAST_TYPES_URI, forecastProjection,
				selBuilder.toString(), selArgs, null);
		cursor.getCount();
		return cursor;
	}

	/**
	 * The source is picked by the target width: above 96 the themed bitmap, 65 to 96
	 * getWeatherBitmap variant 1, 64 or less getIconBitmap variant 0. The result is then forced to
	 * a width-by-width square; for example, a 96x96 source with width 80 is scaled to 80x80. The
	 * source is recycled only when a scaled copy replaces it. Returns null if the loader returned
	 * null.
	 */
	protected static Bitmap loadIconBitmap(final Context context, final int icon, final int width,
			final int themeId) {
		Bitmap bitmap = null;
		if (width > 96) {
			bitmap = WeatherIcons.loadBitmap(context, icon, themeId);
		} else if (width > 64) {
			bitmap = WeatherIcons.getWeatherBitmap(context, icon, 1);
		} else {
			bitmap = WeatherIcons.getIconBitmap(context, icon, 0);
		}

		if (bitmap != null) {
			final int bitmapWidth = bitmap.getWidth();
			final int bitmapHeight = bitmap.getHeight();

			Bitmap resized = null;
			if (bitmapWidth != width || bitmapHeight != width) {
				resized = Bitmap.createScaledBitmap(bitmap, width, width, true);
			}

			if (resized != null) {
				bitmap.recycle();
				bitmap = resized;
			}
		}

		return bitmap;
	}

	/**
	 * The cache name is width_id_appWidgetId, with a negative iconId clamped to 0 only in the
	 * name; loading still uses the raw iconId. A file found under that name is reused as is.
	 * Otherwise the icon is rendered, the widget's previous files named oldName are deleted, the
	 * new file is saved and its name is recorded in AppWidgetTable so deleteIcons can find it
	 * later. The returned Uri is parsed from a bare absolute path. It is null when loading or
	 * saving fails.
	 */
	protected static Uri resolveIconUri(final Context context, final ContentResolver resolver,
			final String oldName, final int appWidgetId, final int iconId, final int width,
			final int themeId) {
		final int id = iconId < 0 ? 0 : iconId;
		Uri fileUri = null;
		final String name = width + "_" + id + "_" + appWidgetId;
		final File file = getIconFile(context, name);
		if (file != null) {
			fileUri = Uri.parse(file.getAbsolutePath());
		} else {
			final Bitmap bitmap = loadIconBitmap(context, iconId, width, themeId);
			if (bitmap != null) {
				if (!TextUtils.isEmpty(oldName)) {
					deleteIconFiles(context, oldName);
				}

				final File newFile = saveIconFile(context, name, bitmap);
				if (newFile != null) {
					AppWidgetTable.updateIcon(resolver, appWidgetId, name);
					fileUri = Uri.parse(newFile.getAbsolutePath());
				}
			}
		}
		return fileUri;
	}

	private static File saveIconFile(final Context context, final String name,
			final Bitmap bitmap) {
		// In the private-storage branch, file is set only after openFileOutput succeeds, so the
		// early return on failure returns null.
		File file = null;
		FileOutputStream outputStream = null;
		// The icons directory is tried first. Otherwise the icon goes to app-private storage, where
		// this app decodes it from the path.
		final File iconsDir = getIconDirectory(context, "icons");
		if (iconsDir != null) {
			file = new File(iconsDir, name);
			try {
				outputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				return null;
			}
		} else {
			try {
				outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
				file = context.getFileStreamPath(name);
			} catch (FileNotFoundException e) {
				return file;
			}
		}

		if (outputStream != null) {
			// Quality 100 has no effect for PNG, which is lossless. The stream is closed whether
			// or not compress succeeds.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			WidgetUtils.closeQuietly(outputStream);
		} else {
			file = null;
		}
		return file;
	}

	/**
	 * Creates the directory on first use and drops a .nomedia marker in it so media scanners skip
	 * the icons. Returns null when mkdirs fails or creating the marker throws. An existing
	 * directory is returned without further checks.
	 */
	private static File getIconDirectory(final Context context, final String iconsDir) {
		File dir = null;
		try {
			dir = new File(WidgetUtils.getFile(context, "PalmaryWeather/appwidget"), iconsDir);
			if (!dir.exists()) {
				if (dir.mkdirs()) {
					new File(dir, ".nomedia").createNewFile();
				} else {
					dir = null;
				}
			}
		} catch (IOException e) {
			dir = null;
		}
		return dir;
	}

	/**
	 * Names its files size-code-0, with hyphens, unlike resolveIconUri's underscore names, so the
	 * two caches never share a file. Theme 0 is always used. The saved icon is decoded again from
	 * its path: the Uri was parsed from a plain absolute path, so toString gives that path back.
	 * With no file, the view is made invisible rather than gone, so the layout keeps its space.
	 */
	protected static void setIconView(final Context context, final RemoteViews views,
			final int iconViewId, final int iconId, final int iconSize) {
		Uri fileUri = null;
		final String name = iconSize + "-" + WeatherIcons.getIconCode(iconId) + "-0";
		final File file = getIconFile(context, name);
		if (file != null) {
			fileUri = Uri.parse(file.getAbsolutePath());
		} else {
			final Bitmap bitmap = loadIconBitmap(context, iconId, iconSize, 0);
			if (bitmap != null) {
				final File newFile = saveIconFile(context, name, bitmap);
				if (newFile != null) {
					fileUri = Uri.parse(newFile.getAbsolutePath());
				} else {
					fileUri = null;
				}
			}
		}

		if (fileUri != null) {
			views.setViewVisibility(iconViewId, View.VISIBLE);
			views.setImageViewBitmap(iconViewId,
					BitmapFactory.decodeFile(fileUri.toString()));
		} else {
			views.setViewVisibility(iconViewId, View.INVISIBLE);
		}
	}

	/**
	 * Removes each deleted widget's rows from AppWidgetTable. The numeric id is concatenated
	 * straight into the selection.
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		final ContentResolver resolver = context.getContentResolver();
		for (final int appWidgetId : appWidgetIds) {
			AppLog.logDebug(getClass(), "Deleting appWidgetId=" + appWidgetId);

			resolver.delete(AppWidgetTable.APPWIDGET_URI,
					"appwidget_id" + "=" + appWidgetId, null);
		}
	}

	@Override
	public void onEnabled(final Context context) {
	}

	@Override
	public void onDisabled(final Context context) {
	}

	/**
	 * Scales the source to exactly width by height only when its size differs. The source is
	 * recycled after the scaled copy has been handed to the views. The view is shown or made
	 * invisible depending on whether a source bitmap loaded.
	 */
	protected static void setScaledImage(final Context context, final RemoteViews views,
			final int srcResId, final int destViewId, final int width, final int height) {
		final Bitmap srcBitmap = WeatherIcons.getIconBitmap(context, srcResId, 0);
		if (srcBitmap != null) {
			Bitmap bitmap = null;
			final int bitmapWidth = srcBitmap.getWidth();
			final int bitmapHeight = srcBitmap.getHeight();
			if (bitmapWidth != width || bitmapHeight != height) {
				bitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
			}

			if (bitmap != null) {
				views.setImageViewBitmap(destViewId, bitmap);
				srcBitmap.recycle();
			} else {
				views.setImageViewBitmap(destViewId, srcBitmap);
			}

			views.setViewVisibility(destViewId, View.VISIBLE);
		} else {
			views.setViewVisibility(destViewId, View.INVISIBLE);
		}
	}

	/**
	 * Same configuration activity and data as editLocationPendingIntent; only the ACTION_EDIT
	 * action tells them apart.
	 */
	protected static PendingIntent editPendingIntent(final Context context, final int appWidgetId) {
		return configurePendingIntent(context, Intent.ACTION_EDIT, appWidgetId);
	}

	/**
	 * sb is a scratch buffer reused by the formatting helpers. An empty pressure string hides both
	 * the label and the value, and the empty text is still set on the value.
	 */
	protected static void updateDetailViews(final Context context, final RemoteViews views,
			final StringBuilder sb, final CurrentConditions conditions,
			final WeatherPrefs settings) {
		setDoubleText(views, sb, R.id.comfort_level_value, conditions.feelsLike,
				settings.tempUnit);

		views.setTextViewText(R.id.humidity_value,
				WeatherUnits.formatHumidity(sb, conditions.humidity));

		final String pressure = WeatherUnits.formatPressure(context, sb, conditions.baroPressure,
				settings.pressureUnit, true);
		if (TextUtils.isEmpty(pressure)) {
			views.setViewVisibility(R.id.baro_pressure_label, View.GONE);
			views.setViewVisibility(R.id.baro_pressure_value, View.GONE);
		} else {
			views.setViewVisibility(R.id.baro_pressure_label, View.VISIBLE);
			views.setViewVisibility(R.id.baro_pressure_value, View.VISIBLE);
		}
		views.setTextViewText(R.id.baro_pressure_value, pressure);

		views.setTextViewText(R.id.visibility_value,
				WeatherUnits.formatDistance(context, sb, conditions.visibility,
						settings.visibilityUnit));

		views.setTextViewText(R.id.wind_value,
				WeatherUnits.formatWind(context, sb, conditions.windSpeed,
						conditions.windDir, settings.windUnit, true, true));
	}

	/**
	 * Checks both places saveIconFile can write to, because the name alone does not show which one
	 * was used.
	 */
	private static void deleteIconFiles(final Context context, final String iconFileName) {
		final File iconsDir = new File(WidgetUtils.getFile(context, "PalmaryWeather/appwidget"),
				"icons");
		File iconFile = new File(iconsDir, iconFileName);
		if (iconFile.exists()) {
			iconFile.delete();
		}
		iconFile = context.getFileStreamPath(iconFileName);
		if (iconFile.exists()) {
			iconFile.delete();
		}
	}

	/**
	 * msb is cleared first because appendDateTime appends to it. The forecast's own timeOffset is
	 * passed so the time is shown in the location's zone, not the device's. The icon is scaled to
	 * an iconSize square.
	 */
	public static void updateCurrentConditions(final Context context, final StringBuilder msb,
			final RemoteViews views, final int iconViewId, final int timeViewId,
			final int temperatureViewId, final int iconSize, final DetailedForecast forecast, final int temperatureUnit) {
		setScaledImage(context, views, forecast.icon, iconViewId, iconSize, iconSize);

		final long time = forecast.time;
		final int gmtOffset = forecast.timeOffset;

		msb.setLength(0);
		WidgetUtils.appendDateTime(context, msb, time, gmtOffset, 68);
		views.setTextViewText(timeViewId, msb.toString());

		setDoubleText(views, msb, temperatureViewId, forecast.temp, temperatureUnit);
	}

	/**
	 * Shows "Last update: " with the time for today or the date for another day in
	 * appwidget_last_update. Zero or negative times clear the text.
	 */
	protected static void setLastUpdate(final Context context, final RemoteViews views,
			final long lastUpdate) {
		String text = "";
		if (lastUpdate > 0) {
			final Date date = new Date(lastUpdate);
			// DateUtils.isToday compares against the device's current date, so an update from
			// yesterday evening shows a date rather than a time.
			text = context.getString(R.string.last_update) + ": " + (DateUtils.isToday(lastUpdate)
					? DateFormat.getTimeFormat(context).format(date)
					: DateFormat.getDateFormat(context).format(date));
		}
		views.setTextViewText(R.id.appwidget_last_update, text);
	}

	/**
	 * The wake lock is not reference counted and times out after 60 000 ms, so it is released even
	 * if nothing releases it. One that is already held is reused, not stacked. Setting
	 * updateRequested and queuing the ids happen under the same lock as the wake-lock check, then
	 * the service is started.
	 */
	public static void startUpdateService(final Context context, final int[] appWidgetIds) {
		synchronized (WidgetUpdateQueue.lock) {
			if (WakeLockManager.wakeLock == null || !WakeLockManager.wakeLock.isHeld()) {
				AppLog.logDebug(ForecaWeatherAppWidgetProvider.class,
						"No held wakelock found, so acquiring new one");
				WakeLockManager.wakeLock = ((PowerManager) context
						.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								AppLog.getVersion());
				WakeLockManager.wakeLock.setReferenceCounted(false);
				WakeLockManager.wakeLock.acquire(60000);
			}

			WidgetUpdateQueue.updateRequested = true;
			WidgetUpdateQueue.addAppWidgetIds(appWidgetIds);
			context.startService(new Intent(context, ForecaWeatherAppWidgetService.class));
		}
	}

	/**
	 * No-op when the method is missing or the call throws; callers get no signal either way.
	 */
	public static void removeAllViewsCompat(final RemoteViews views, final int viewId) {
		if (removeAllViewsMethod != null) {
			try {
				removeAllViewsMethod.invoke(views, viewId);
			} catch (InvocationTargetException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			}
		}
	}

	public static void addViewCompat(final RemoteViews views, final int viewId,
			final RemoteViews nestedView) {
		if (addViewMethod != null) {
			try {
				addViewMethod.invoke(views, viewId, nestedView);
			} catch (InvocationTargetException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			}
		}
	}

	/**
	 * Clears sb, formats one temperature in the given unit with both appendTemperature flags
	 * false, and sets it as the view's text.
	 */
	protected static void setDoubleText(final RemoteViews views, final StringBuilder sb,
			final int viewId, final double value, final int temperatureUnit) {
		sb.setLength(0);
		WidgetUtils.appendTemperature(sb, value, false, false, temperatureUnit);
		views.setTextViewText(viewId,
				sb.toString());
	}

	/**
	 * minEnd marks the end of the low value, before the slash. The span therefore covers the slash
	 * and the high value. For example, if the low appends as 12 and the high as 20, the text is
	 * "12/20", minEnd is 2, maxEnd is 5, and "/20" is coloured.
	 */
	protected static void setRangeText(final RemoteViews views, final StringBuilder sb,
			final int viewId, final ExpandedForecast entry, final int temperatureUnit) {
		sb.setLength(0);
		WidgetUtils.appendTemperature(sb, entry.lowTemp, false, false, temperatureUnit);
		final int minEnd = sb.length();
		sb.append("/");
		WidgetUtils.appendTemperature(sb, entry.highTemp, false, false, temperatureUnit);
		final int maxEnd = sb.length();

		final SpannableString spannable = SpannableString.valueOf(sb.toString());
		spannable.setSpan(highlightSpan, minEnd, maxEnd, 0);
		views.setTextViewText(viewId,
				spannable);
	}

	// out[0] and out[1] receive the index of the entry on the reference day (or today);
	// otherwise out[1] receives the index of the first entry after the reference time.
	protected static void findForecastDayRange(final ForecastEntry[] forecastEntries,
			final long referenceTime, final int out[]) {
		out[0] = -1;
		out[1] = -1;
		if (forecastEntries != null) {
			final int length = forecastEntries.length;
			// A UTC Time with zero offset makes set() give the calendar fields of the raw millis.
			// Entry times are shifted by their own timeOffset before comparison, so their local
			// date is compared. referenceTime is used unshifted.
			final Time tmp = new Time("UTC");
			tmp.isDst = 0;
			tmp.gmtoff = 0;
			tmp.set(referenceTime);
			final int firstYear = tmp.year, firstMonth = tmp.month, firstDay = tmp.monthDay;
			final long now = System.currentTimeMillis();
			for (int i = 0; i < length; i++) {
				final long startTime = forecastEntries[i].time
						+ forecastEntries[i].timeOffset;
				tmp.set(startTime);
				if (firstYear == tmp.year && firstMonth == tmp.month
						&& firstDay == tmp.monthDay) {
					out[0] = i;
					out[1] = i;
					break;
				}
				final int startYear = tmp.year, startMonth = tmp.month, startDay = tmp.monthDay;

				// Second test: whether the entry falls on today's date as seen in that entry's own
				// zone.
				tmp.set(now + forecastEntries[i].timeOffset);
				if (startYear == tmp.year && startMonth == tmp.month
						&& startDay == tmp.monthDay) {
					out[0] = i;
					out[1] = i;
					break;
				}

				// Fallback: the first entry starting after referenceTime fills only out[1], and
				// out[0] stays -1. For example, with no date match and entry 2 the first later
				// one, out is {-1, 2}. Null or empty input, or no match at all, leaves both at -1.
				if (startTime > referenceTime) {
					out[1] = i;
					break;
				}
			}
		}
	}

	/**
	 * Checks the icons directory first, then app-private files, the same two places saveIconFile
	 * uses. Returns null when neither holds the name.
	 */
	private static File getIconFile(Context context, String name) {
		File file = new File(WidgetUtils.getFile(context, "PalmaryWeather/appwidget"),
				"icons");
		file = new File(file, name);

		if (!file.exists()) {
			file = context.getFileStreamPath(name);
			if (!file.exists()) {
				file = null;
			}
		}

		return file;
	}

	/**
	 * Linear search for an exact flag match, so a combined mask such as 3, or any unlisted value,
	 * returns null.
	 */
	protected static String getCursorMimeType(final int forecastType) {
		final String mimeTye;
		for (int i = 0, length = forecastTypeFlags.length; i < length; i++) {
			if (forecastTypeFlags[i] == forecastType) {
				mimeTye = cursorMimeTypes[i];
				return mimeTye;
			}
		}
		return null;
	}

	/**
	 * Deletes files by the name that resolveIconUri recorded for each widget. Widgets with no
	 * recorded name are skipped.
	 */
	protected static void deleteIcons(final Context context, final int[] appWidgetIds) {
		final ContentResolver resolver = context.getContentResolver();
		for (final int appWidgetId : appWidgetIds) {
			final String oldName = AppWidgetTable.getIcon(resolver, appWidgetId);
			if (!TextUtils.isEmpty(oldName)) {
				deleteIconFiles(context, oldName);
			}
		}
	}

	/**
	 * An out-of-range variant shows the last entry as the default; with 11 entries, variant 11 or
	 * -1 uses index 10. Variant 0 hides the view and leaves its image unchanged.
	 */
	protected static void setBackgroundResource(final RemoteViews views, int varient) {
		final int length = backgroundResIds.length;
		if (varient < 0 || varient >= length) {
			views.setViewVisibility(R.id.appwidget_background, View.VISIBLE);
			views.setImageViewResource(R.id.appwidget_background, backgroundResIds[length - 1]);
		} else {
			if (backgroundResIds[varient] == 0) {
				views.setViewVisibility(R.id.appwidget_background, View.INVISIBLE);
			} else {
				views.setViewVisibility(R.id.appwidget_background, View.VISIBLE);
				views.setImageViewResource(R.id.appwidget_background, backgroundResIds[varient]);
			}
		}
	}

	/**
	 * All rendering is left to the update service.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		startUpdateService(context, appWidgetIds);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		// Only broadcasts with the alternative category, as built by the widgetButton helpers, are
		// handled here. Segments that fail to parse are logged and keep their defaults, and an
		// appWidgetId of 0 makes the broadcast do nothing.
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			final Uri data = intent.getData();
			int appWidgetId = 0, buttonId = -1;
			long locationId = -1;
			int forecastTypes = 0;

			try {
				appWidgetId = Integer.parseInt(data.getPathSegments().get(1));
			} catch (NumberFormatException e) {
				AppLog.logDebug(getClass(), "Cannot parse appWidgetId " + data.getPathSegments().get(1));
			}

			try {
				buttonId = Integer.parseInt(data.getPathSegments().get(2));
			} catch (NumberFormatException e) {
				AppLog.logDebug(getClass(), "Cannot parse buttonId " + data.getPathSegments().get(2));
			}

			AppLog.logDebug(getClass(), "onReceive(): appWidgetId=" + appWidgetId
					+ " buttonId=" + buttonId);

			if (appWidgetId != 0) {
				final ContentResolver resolver = context.getContentResolver();

				if (buttonId == 0) {
					ChartAppWidgetProvider.cycleChartType(resolver, appWidgetId);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 9) {
					// Buttons 9 and 10 set one of the two low bits and clear the other, keeping
					// the rest. For example, state 6 becomes (6&~2)|1 = 5 on button 9, and 5
					// becomes (5&~1)|2 = 6 on button 10.
					final int unit = AppWidgetTable.getState(resolver, appWidgetId);
					AppWidgetTable.updateState(resolver, appWidgetId,
							(unit & ~2) | 1);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 10) {
					final int unit = AppWidgetTable.getState(resolver, appWidgetId);
					AppWidgetTable.updateState(resolver, appWidgetId,
							(unit & ~1) | 2);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 4) {
					final int length = cycleValues4.length;
					// Steps the stored style by one and wraps at the array length, so with three
					// values it goes 0, 1, 2, 0.
					int index = AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
					if (index >= length) {
						index = 0;
					}
					AppWidgetTable.updateStyle(resolver, appWidgetId, index);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 5) {
					final int length = shortCycleValues.length;
					int index = AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
					if (index >= length) {
						index = 0;
					}
					AppWidgetTable.updateStyle(resolver, appWidgetId, index);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 8) {
					final int length = singleCycleValues.length;
					int index = AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
					if (index >= length) {
						index = 0;
					}
					AppWidgetTable.updateStyle(resolver, appWidgetId, index);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 6) {
					// Replaces the whole state value, stepping it through 0 to 35 and wrapping
					// back to 0.
					int index = AppWidgetTable.getState(resolver, appWidgetId) + 1;
					if (index > 35) {
						index = 0;
					}
					AppWidgetTable.updateState(resolver, appWidgetId, index);
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 7) {
					try {
						locationId = Long.parseLong(data.getPathSegments().get(3));
					} catch (NumberFormatException e) {
						AppLog.logDebug(getClass(), "Cannot parse locationId " + data.getPathSegments().get(3));
					}
					// Button 7 parses a location id and then only queues a redraw of this widget.
					startUpdateService(context, new int[] { appWidgetId });
				} else if (buttonId == 2
						|| buttonId == 1
						|| buttonId == 3) {
					try {
						locationId = Long.parseLong(data.getPathSegments().get(3));
					} catch (NumberFormatException e) {
						AppLog.logDebug(getClass(), "Cannot parse locationId " + data.getPathSegments().get(3));
					}
					try {
						forecastTypes = Integer.parseInt(data.getPathSegments().get(4));
					} catch (NumberFormatException e) {
						AppLog.logDebug(getClass(), "Cannot parse forecastTypes " + data.getPathSegments().get(4));
					}
					AppLog.logDebug(getClass(), "onReceive(): locationId=" + locationId
							+ " forecastTypes=" + forecastTypes);
					// Button 3 opens the chart for the location and types. Buttons 1 and 2 enqueue
					// a data update for them instead, with no widget redraw started here.
					if (buttonId == 3) {
						ChartAppWidgetProvider.openForecastChart(context, resolver,
								locationId, appWidgetId, forecastTypes);
					} else {
						WeatherContract.enqueueUpdate(context, locationId, forecastTypes);
					}
				}
			}
		}
	}
}
