/*
 * Builds the RemoteViews for a medium weather widget from content-provider rows. The widget's
 * settings row selects a location. The forecast rows listed for that location are scanned to find
 * ids for current conditions, hourly forecasts and the newest forecast of any other type, and
 * those ids drive further queries. The stored style decides whether the lower area shows condition
 * details, two hourly entries or two following forecast entries. When conditions are missing, the
 * widget status picks a retry, progress or no-data view, and without a location row a set-location
 * layout is returned instead.
 */
package com.syvanex.forecaweather.appwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import app.weather.WidgetUtils;
import com.syvanex.forecaweather.util.AppLog;
import app.weather.WeatherUnits;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherPrefs;

public class MediumAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

    /**
     * Returns null when no settings row exists for the widget. Returns the set-location layout
     * when the location id is 0 or its row is missing, and otherwise returns the filled medium
     * layout; on the normal path every cursor opened here is closed before returning.
     */
    public static RemoteViews buildViews(Context context, ContentResolver resolver,
                                         int appWidgetId) {
        RemoteViews view = null;

        // An id of 0 is treated as "no stored settings", which skips all work and leaves the
        // result null.
        AppWidgetTable settings = AppWidgetTable.queryByAppWidget(resolver, appWidgetId, 0);

        if (settings.id != 0) {
            Cursor locationCursor = null;
            Cursor forecastCursor = null;
            Cursor hourlyForecastCursor = null;
            Cursor dailyForecastCursor = null;
            Cursor conditionsCursor = null;

            // A location id of 0 leaves locationCursor null, which routes to the set-location
            // layout below.
            if (settings.forecastLocationId != 0) {
                locationCursor = queryLocation(resolver, settings.forecastLocationId);
            }

            if (locationCursor != null && locationCursor.moveToPosition(0)) {

                Resources res = context.getResources();

                long locationId = settings.forecastLocationId;

                int style = settings.style;

                // out-of-range style indexes fall back to the first style
                style = style >= 0 && style < shortCycleValues.length ? shortCycleValues[style] : shortCycleValues[0];
                // Column 3 of the location row is checked before the row is marked as updating.
                // A written row switches status to 1 for this build, which shows the
                // progress indicator when no conditions are available.
                if (locationCursor.getInt(3) > 0 && settings.status != 1) {
                    // The local status changes only when the update reports at least one written
                    // row, so the view choices below match what was actually stored.
                    int count = AppWidgetTable.updateStatus(resolver, settings.appWidgetId, 1);
                    if (count > 0) {
                        settings.status = 1;
                    }
                }

                // create a view
                view = new RemoteViews(context.getPackageName(), R.layout.appwidget_medium);
                setBackgroundResource(view, settings.backgroundOpacity);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                WeatherPrefs weatherSettings = WeatherPrefs.getInstance(context);
                // The shared WeatherPrefs instance is reloaded from preferences on every build,
                // so unit changes show on the next update.
                weatherSettings.load(prefs);

                // conditionsTime stays -1 when no type-1 row is listed, which keeps the no-data
                // view from showing in the status-0 branch.
                long conditionsTime = -1;
                long conditionsId = 0;
                long hourlyForecastId = 0;
                long dailyForecastId = 0;
                int type = 0;
                // Columns read below are 0 for the row id, 1 for the forecast type and 2 for its
                // time.
                forecastCursor = queryForecastsByType(resolver, locationId, 3);
                if (forecastCursor != null) {
                    long forecastTime = -1;
                    // Rewinding to before the first row lets the moveToNext loop visit every row,
                    // starting with the first.
                    forecastCursor.moveToPosition(-1);
                    // type 1 is current conditions, 128 is hourly; any other type keeps the latest one
                    while (forecastCursor.moveToNext()) {
                        int t = forecastCursor.getInt(1);
                        long time = forecastCursor.getLong(2);
                        if (t == 1) {
                            conditionsId = forecastCursor.getLong(0);
                            conditionsTime = time;
                        } else if (t == 128) {
                            hourlyForecastId = forecastCursor.getLong(0);
                        } else if (time > forecastTime) {
                            type = t;
                            dailyForecastId = forecastCursor.getLong(0);
                            forecastTime = time;
                        }
                    }
                }

                CurrentConditions currentConditions = null;
                Bitmap imageBitmap = null;

                if (conditionsId != 0) {
                    conditionsCursor = ForecastLoader.queryWithLocationId(resolver,
                            ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0L),
                            ForecastLoader.CURRENT_PROJECTION, conditionsId,
                            "CurrentConditions._id ASC");
                    if (conditionsCursor != null && conditionsCursor.moveToFirst()) {
                        // The parsed record is read from the cursor's first row and uses the
                        // freshly loaded unit settings.
                        currentConditions = (CurrentConditions) ForecastRecord.parseFirst(conditionsCursor, 1,
                                weatherSettings);


                        // The bitmap is applied only after all text is set, at the end of the
                        // location branch.
                        imageBitmap = loadIconBitmap(context, currentConditions.icon,
                                res.getDimensionPixelOffset(R.dimen.appwidget_medium_large_icon), 3);
                    }
                }

                ForecastEntry[] forecastEntries = null;
                // Forecast entries are parsed only when conditions exist, because they are read
                // only in the branch that renders conditions.
                if (dailyForecastId != 0 && currentConditions != null) {
                    ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(type, 0L);
                    dailyForecastCursor = ForecastLoader.queryWithLocationId(resolver,
                            queryArgs.uri, queryArgs.projection, dailyForecastId, queryArgs.sortOrder);
                    forecastEntries = (ForecastEntry[]) ForecastRecord.parseAll(dailyForecastCursor, type,
                            weatherSettings);
                }

                view.setOnClickPendingIntent(R.id.appwidget_icon,
                        forecastDetailsPendingIntent(context, locationId, 1));

                view.setOnClickPendingIntent(R.id.appwidget_medium,
                        forecastDetailsPendingIntent(context, locationId, 1));

                view.setOnClickPendingIntent(R.id.appwidget_edit_location,
                        editPendingIntent(context, appWidgetId));

                // The alert view is always hidden here; its click intent is still attached.
                view.setViewVisibility(R.id.appwidget_alert, View.GONE);
                view.setOnClickPendingIntent(R.id.appwidget_alert,
                        widgetButtonWithLocationPendingIntent(context,
                                MediumAppWidgetProvider.class, appWidgetId,
                                7, locationId, 0));


                view.setOnClickPendingIntent(R.id.appwidget_retry_button,
                        widgetButtonWithLocationPendingIntent(context,
                                MediumAppWidgetProvider.class,
                                appWidgetId, 1,
                                locationId, 3));

                view.setOnClickPendingIntent(R.id.appwidget_style,
                        widgetButtonPendingIntent(context, MediumAppWidgetProvider.class,
                                appWidgetId, 5));

                // Without conditions, one state view is shown at most. Status 2 shows retry, and
                // status 1 shows progress. Status 0 shows no-data only if a conditions row was
                // listed (conditionsTime > 0) but no record was loaded from it. Any other case
                // hides all three.
                if (currentConditions == null) {
                    view.setViewVisibility(R.id.appwidget_style, View.GONE);
                    view.setViewVisibility(R.id.appwidget_info, View.GONE);

                    if (settings.status == 2) {
                        view.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
                        view.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        view.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    } else if (settings.status == 0 && conditionsTime > 0) {
                        view.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
                        view.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        view.setViewVisibility(R.id.appwidget_retry, View.GONE);
                    } else if (settings.status == 1) {
                        view.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
                        view.setViewVisibility(R.id.appwidget_retry, View.GONE);
                        view.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    } else {
                        view.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                        view.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        view.setViewVisibility(R.id.appwidget_retry, View.GONE);
                    }
                } else {
                    view.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    view.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    view.setViewVisibility(R.id.appwidget_retry, View.GONE);
                    view.setViewVisibility(R.id.appwidget_style, View.VISIBLE);
                    view.setViewVisibility(R.id.appwidget_info, View.VISIBLE);

                    view.setTextViewText(R.id.appwidget_title, locationCursor.getString(1));
                    view.setTextViewText(R.id.appwidget_description, currentConditions.description);

                    StringBuilder sb = new StringBuilder();

                    int tUnit = weatherSettings.tempUnit;
                    setDoubleText(view, sb, R.id.appwidget_temperature,
                            currentConditions.temp, tUnit);

                    // Adding the offset gives the location's local time, which is the value the
                    // day-range search matches against.
                    long timeFrom =
                            currentConditions.time + currentConditions.timeOffset;

                    int[] indexes = new int[2];

                    // indexes[0] receives the current entry and indexes[1] the next one; the code
                    // below treats -1 in either slot as "not found".
                    findForecastDayRange(forecastEntries, timeFrom, indexes);

                    int currentForecastIndex = indexes[0];
                    int nextForecastIndex;

                    if (currentForecastIndex != -1) {
                        view.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.VISIBLE);
                        setRangeText(view, sb, R.id.appwidget_hi_lo_temperature,
                                (ExpandedForecast) forecastEntries[currentForecastIndex], tUnit);
                    } else {
                        view.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.GONE);
                    }

                    // The details style fills the detail views and forces nextForecastIndex to -1,
                    // so the two forecast slots are hidden.
                    if (style == 4) {
                        nextForecastIndex = -1;
                        view.setViewVisibility(R.id.appwidget_details, View.VISIBLE);

                        setDetailViews(context, view, sb, currentConditions, weatherSettings);

                        forecastEntries = null;
                    } else if (style == 2) {
                        // The hourly style replaces the daily entries with the hourly list and
                        // reruns the range search on it, so the next index refers to hourly
                        // entries.
                        if (hourlyForecastId != 0) {
                            long t = hourlyForecastId;

                            // 128 marks hourly forecasts
                            type = 128;

                            ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(type, 0L);

                            hourlyForecastCursor = ForecastLoader.queryWithLocationId(resolver,
                                    queryArgs.uri, queryArgs.projection, t, queryArgs.sortOrder);
                            forecastEntries = (ForecastEntry[]) ForecastRecord.parseAll(hourlyForecastCursor,
                                    type, weatherSettings);

                            findForecastDayRange(forecastEntries, timeFrom, indexes);
                            nextForecastIndex = indexes[1];
                        } else {
                            forecastEntries = null;
                            nextForecastIndex = -1;
                        }
                    } else {
                        // Other styles take the entry right after the current one when it exists.
                        // For example, with current 2 and 4 entries, next is 3; with 3 entries,
                        // next is -1 and the forecast area is hidden.
                        nextForecastIndex = indexes[1];
                        if (currentForecastIndex != -1) {
                            // show the forecasts following the current one
                            if (forecastEntries != null && currentForecastIndex + 1 < forecastEntries.length) {
                                nextForecastIndex = currentForecastIndex + 1;
                            } else {
                                nextForecastIndex = -1;
                            }
                        }
                    }

                    AppLog.logDebug(MediumAppWidgetProvider.class, "style="
                            + style +
                            ", current="
                            + currentForecastIndex + ", next="
                            + nextForecastIndex);

                    // Two slots are filled from nextForecastIndex onward; a slot past the end of
                    // the list becomes INVISIBLE so it keeps its space. For example, with next 3
                    // and length 4, slot 0 shows entry 3 and slot 1 is invisible.
                    if (nextForecastIndex != -1) {
                        view.setViewVisibility(R.id.appwidget_details, View.GONE);
                        view.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);

                        int iconSize =
                                res.getDimensionPixelOffset(R.dimen.appwidget_medium_icon);

                        int dailyForecastsLength = forecastEntries.length;
                        // These id arrays are indexed by slot, so slot i uses the i-th icon, date
                        // and description view.
                        int[] forecastIcon = iconIds;
                        int[] forecastDate = dateIds;
                        int[] forecastRange = descriptionIds;
                        // Only the hourly style sets type to 128, since the scan above never
                        // stores 128 in type.
                        if (type == 128) {
                            for (int i = 0; i < 2; i++) {
                                if (nextForecastIndex < dailyForecastsLength) {
                                    view.setViewVisibility(forecastDate[i], View.VISIBLE);
                                    view.setViewVisibility(forecastIcon[i], View.VISIBLE);
                                    view.setViewVisibility(forecastRange[i], View.VISIBLE);

                                    updateCurrentConditions(context, sb, view, forecastIcon[i],
                                            forecastDate[i], forecastRange[i], iconSize,
                                            (DetailedForecast) forecastEntries[nextForecastIndex],
                                            tUnit);
                                } else {
                                    view.setViewVisibility(forecastDate[i], View.INVISIBLE);
                                    view.setViewVisibility(forecastIcon[i], View.INVISIBLE);
                                    view.setViewVisibility(forecastRange[i], View.INVISIBLE);
                                }
                                nextForecastIndex++;
                            }
                        } else {
                            for (int i = 0; i < 2; i++) {
                                if (nextForecastIndex < dailyForecastsLength) {
                                    view.setViewVisibility(forecastDate[i], View.VISIBLE);
                                    view.setViewVisibility(forecastIcon[i], View.VISIBLE);
                                    view.setViewVisibility(forecastRange[i], View.VISIBLE);

                                    updateForecastItem(context, sb, view, forecastIcon[i],
                                            forecastDate[i], forecastRange[i], iconSize,
                                            (ExpandedForecast) forecastEntries[nextForecastIndex],
                                            tUnit);
                                } else {
                                    view.setViewVisibility(forecastDate[i], View.INVISIBLE);
                                    view.setViewVisibility(forecastIcon[i], View.INVISIBLE);
                                    view.setViewVisibility(forecastRange[i], View.INVISIBLE);
                                }
                                nextForecastIndex++;
                            }
                        }
                    } else {
                        view.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    }
                }

                // The large icon is handled apart from the style, and INVISIBLE keeps its space in
                // the layout when no bitmap was loaded.
                if (imageBitmap != null) {
                    view.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
                    view.setImageViewBitmap(R.id.appwidget_icon, imageBitmap);
                } else {
                    view.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);
                }
            } else {
                // This layout only offers a button that opens location editing for this widget.
                view = new RemoteViews(context.getPackageName(), R.layout.appwidget_medium_set_location);
                setBackgroundResource(view, settings.backgroundOpacity);

                view.setOnClickPendingIntent(R.id.appwidget_set_location_button,
                        editLocationPendingIntent(context,
                                appWidgetId));
            }

            // Each cursor may still be null here, because its query was skipped or returned
            // nothing.
            if (locationCursor != null) {
                locationCursor.close();
            }
            if (forecastCursor != null) {
                forecastCursor.close();
            }
            if (conditionsCursor != null) {
                conditionsCursor.close();
            }
            if (hourlyForecastCursor != null) {
                hourlyForecastCursor.close();
            }
            if (dailyForecastCursor != null) {
                dailyForecastCursor.close();
            }
        }

        // Null only when no settings row was found for the widget.
        return view;
    }

    /**
     * Fills one daily forecast slot: a square icon of iconSize pixels, a date label built in sb,
     * and the temperature range text for the entry.
     */
    public static void updateForecastItem(Context context, StringBuilder sb, RemoteViews view,
                                          int forecastIcon, int forecastDate, int forecastRange, int iconSize,
                                          ExpandedForecast currentForecast, int tUnit) {
        setScaledImage(context, view, currentForecast.icon, forecastIcon, iconSize, iconSize);

        long time = currentForecast.time;
        int gmtOffset = currentForecast.timeOffset;
        // sb is shared across slots and other setters, so it must be cleared first; otherwise the
        // date would be appended after older text.
        sb.setLength(0);
        // The date uses the entry's own offset, so it is shown in the location's local time.
        WidgetUtils.appendDateTime(context, sb, time, gmtOffset, 179);

        view.setTextViewText(forecastDate, sb.toString());

        // setRangeText receives the same builder, after the date text has already been copied into
        // the view.
        setRangeText(view, sb, forecastRange, currentForecast, tUnit);
    }

    /**
     * Fills the detail views for the details style from current conditions, formatting each value
     * with the units from the loaded preferences and reusing sb as scratch space.
     */
    public static void setDetailViews(Context context, RemoteViews view, StringBuilder sb,
                                      CurrentConditions currentConditions, WeatherPrefs weatherSettings) {
        int tUnit = weatherSettings.tempUnit;
        setDoubleText(view, sb, R.id.comfort_level_value,
                currentConditions.feelsLike, tUnit);

        String humidity =
                WeatherUnits.formatHumidity(sb, currentConditions.humidity);

        view.setTextViewText(R.id.humidity_value, humidity);

        String pressure = WeatherUnits.formatPressure(context, sb,
                currentConditions.baroPressure, weatherSettings.pressureUnit, true);

        // An empty pressure string hides both the label and the value, so no label shows without a
        // number.
        if (TextUtils.isEmpty(pressure)) {
            view.setViewVisibility(R.id.baro_pressure_label, View.GONE);
            view.setViewVisibility(R.id.baro_pressure_value, View.GONE);
        } else {
            view.setViewVisibility(R.id.baro_pressure_label, View.VISIBLE);
            view.setViewVisibility(R.id.baro_pressure_value, View.VISIBLE);
        }

        view.setTextViewText(R.id.baro_pressure_value,
                pressure);

        // The two true flags are passed through to the wind formatter unchanged.
        final String windValue =
                WeatherUnits.formatWind(context, sb,
                        currentConditions.windSpeed,
                        currentConditions.windDir,
                        weatherSettings.windUnit, true, true);
        view.setTextViewText(R.id.wind_value, windValue);
    }
}
