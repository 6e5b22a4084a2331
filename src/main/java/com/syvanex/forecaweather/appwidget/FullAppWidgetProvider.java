/*
 * Builds the RemoteViews for the full-size weather widget from content-provider rows, and triggers
 * refreshes for every instance. buildViews first loads the widget's settings row. It then applies
 * any pending next/previous-location request by stepping through the ordered location ids and
 * writing the result back. It then queries the location, its forecast types, current conditions
 * and the daily or hourly forecast. Depending on the widget style, it fills a four-slot forecast
 * list, a chart bitmap or a details panel, or falls back to a set-location layout. Every cursor
 * opened on the way is closed once the views are built.
 */
package com.syvanex.forecaweather.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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
import app.weather.WidgetUtils;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherPrefs;

/**
 * Helpers such as the pending-intent builders, the text, image and background setters,
 * cycleValues4 and the view id arrays are not declared here and are reached through the parent
 * provider.
 */
public class FullAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Icons stored for the removed widgets are deleted before the parent's own delete handling
        // runs.
        deleteIcons(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Returns null only when no settings row exists for appWidgetId. Otherwise it returns either
     * the full layout or the set-location layout. It may also write the widget's state, location
     * and status back to the provider before returning.
     */
    public static RemoteViews buildViews(Context context, ContentResolver resolver, int appWidgetId) {
        RemoteViews views = null;

        Cursor location = null;
        Cursor currentConditions = null;
        Cursor forecast = null;
        Cursor hourlyForecast = null;
        Cursor forecastTypes = null;

        // The result is dereferenced without a null check, so the lookup must return an object
        // even for unknown widgets. The INVALID_APPWIDGET_ID test below is what detects that case.
        final AppWidgetTable appWidgetSettings = AppWidgetTable.queryByAppWidget(resolver, appWidgetId, 0);

        if (appWidgetSettings.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // widget does not exist
            return views;
        }

        final int appWidgetState = appWidgetSettings.state;
        // Read once up front and used later only to decide whether the next/previous arrows are
        // shown.
        final int locationCount = ForecastLocationTable.getLocationCount(resolver);

        // first, see if we need to change location for the widget (bit 1: next, bit 2: previous)
        if ((appWidgetState & 1) != 0 || (appWidgetState & 2) != 0) {
            // yes, we need to switch to another location
            long locationId = appWidgetSettings.forecastLocationId;
            // If both request bits are set, bit 1 is tested first, so the widget moves to the next
            // location.
            boolean nextLocation = (appWidgetState & 1) != 0;
            Cursor cursor = ForecastLoader.queryLocationIds(resolver);
            if (cursor != null) {
                // A negative position means the current location id is not in the list. locationId
                // then stays unchanged, but the request bits are still cleared below.
                int position = ForecastLoader.findPositionById(cursor, locationId, 0);
                if (position >= 0) {
                    if (nextLocation) {
                        position++;
                    } else {
                        position--;
                    }
                    // Wraps around the list in both directions. With three locations, stepping
                    // next from position 2 gives 3, which becomes 0; stepping previous from 0
                    // gives -1, which becomes 2.
                    if (position < 0) {
                        position = cursor.getCount() - 1;
                        // Guards the empty-cursor case, where getCount() - 1 would be -1.
                        if (position < 0) {
                            position = 0;
                        }
                    } else if (position >= cursor.getCount()) {
                        position = 0;
                    }

                    if (cursor.moveToPosition(position)) {
                        locationId = cursor.getLong(0);
                    }
                }
                cursor.close();
            }

            // The state column is always put into these values, so the update below runs even when
            // the location did not change.
            ContentValues updateValues = new ContentValues();

            // clear the next/previous location request bits
            int newAppWidgetState = appWidgetState;
            newAppWidgetState &= ~(1 | 2);
            updateValues.put("appwidget_state", newAppWidgetState);
            // The in-memory settings are kept in step with the database so the rest of this build
            // sees the new state and location.
            appWidgetSettings.state = newAppWidgetState;

            // new location, so update AppWidget setting in DB
            if (locationId != appWidgetSettings.forecastLocationId) {
                appWidgetSettings.forecastLocationId = locationId;
                updateValues.put("appwidget_forecast_location_id", locationId);
            }

            // The row is addressed by the settings row id, not by the AppWidget id.
            resolver.update(ContentUris.withAppendedId(AppWidgetTable.APPWIDGET_URI, appWidgetSettings.id), updateValues, null, null);
        }

        // A location id of 0 means no location has been chosen, so location stays null and the
        // set-location layout is built.
        if (appWidgetSettings.forecastLocationId != 0) {
            location = queryLocation(resolver, appWidgetSettings.forecastLocationId);
        }

        // This branch is also skipped when a location id is set but its row no longer exists.
        if (location != null && location.moveToPosition(0)) {
            final Resources res = context.getResources();

            long currentConditionsId = 0;
            long forecastId = 0;
            long hourlyForecastId = 0;
            // Starting at -1 lets the first non-current, non-hourly forecast with a lastUpdate of
            // 0 or more win the comparison below.
            long bestLastUpdate = -1;
            long currentLastUpdate = -1;
            int forecastAggregation = 0;

            // The location id, reused for the forecast-type query and for every location-bound
            // pending intent.
            long alertsId = appWidgetSettings.forecastLocationId;
            final int selectedActivity = appWidgetSettings.style;
            final int widgetResId = appWidgetSettings.appWidgetId;

            // When column 3 of the location row is positive and the status is not already 1, the
            // status is stored as 1. The in-memory copy changes only if the provider reports an
            // updated row.
            boolean hasAlerts = location.getInt(3) > 0;
            if (hasAlerts && appWidgetSettings.status != 1) {
                if (AppWidgetTable.updateStatus(resolver, widgetResId, 1) > 0) {
                    appWidgetSettings.status = 1;
                }
            }
            // Snapshot of the status that drives the placeholders: 2 shows the retry button, 1
            // shows progress, and 0 with an earlier current-conditions update shows the no-data
            // text.
            final int requestId = appWidgetSettings.status;

            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_full);

            setBackgroundResource(views, appWidgetSettings.backgroundOpacity);

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final WeatherPrefs cachedSettings = WeatherPrefs.getInstance(context);
            // Preferences are loaded before any forecast row is parsed, because parsing and the
            // text setters take their units from cachedSettings.
            cachedSettings.load(sp);

            forecastTypes = queryForecastsByType(resolver, alertsId, 3);
            if (forecastTypes != null) {
                // Rewinds to before the first row so the loop visits every row, whatever position
                // the cursor was left at.
                forecastTypes.moveToPosition(-1);
                while (forecastTypes.moveToNext()) {
                    final int aggregation = forecastTypes.getInt(1);
                    final long lastUpdate = forecastTypes.getLong(2);
                    final long id = forecastTypes.getLong(0);
                    // Aggregation 1 and 128 rows are kept separately, and the last such row wins
                    // if there are duplicates. Among all other aggregations the newest lastUpdate
                    // is chosen, with ties keeping the earlier row. For example, rows with
                    // lastUpdate 100 and 150 select the one with 150.
                    if (aggregation == 1) {
                        // current conditions
                        currentConditionsId = id;
                        currentLastUpdate = lastUpdate;
                    } else if (aggregation == 128) {
                        // hourly forecast
                        hourlyForecastId = id;
                    } else if (lastUpdate > bestLastUpdate) {
                        bestLastUpdate = lastUpdate;
                        forecastAggregation = aggregation;
                        forecastId = id;
                    }
                }
            }

            final int largeIconSize = res.getDimensionPixelOffset(R.dimen.appwidget_full_large_icon);
            Uri largeImageUri = null;

            // query current weather conditions
            CurrentConditions current = null;
            if (currentConditionsId != 0) {
                // Only the first row of the current-conditions query is parsed.
                currentConditions = ForecastLoader.queryWithLocationId(resolver, ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0L), ForecastLoader.CURRENT_PROJECTION, currentConditionsId, "CurrentConditions._id ASC");
                if (currentConditions != null && currentConditions.moveToFirst()) {
                    current = (CurrentConditions) ForecastRecord.parseFirst(currentConditions, 1, cachedSettings);
                    // The large icon is resolved only when current conditions were parsed.
                    // Otherwise largeImageUri stays null and the icon view is made invisible
                    // further down.
                    largeImageUri = resolveIconUri(context, resolver, appWidgetSettings.iconId, appWidgetSettings.appWidgetId, current.icon, largeIconSize, 3);
                }
            }

            ForecastEntry[] daily = null;
            // Daily entries are loaded only alongside current conditions, because they are read
            // only in the current != null branch.
            if (forecastId != 0 && current != null) {
                final ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(forecastAggregation, 0L);
                forecast = ForecastLoader.queryWithLocationId(resolver, queryArgs.uri, queryArgs.projection, forecastId, queryArgs.sortOrder);
                daily = (ForecastEntry[]) ForecastRecord.parseAll(forecast, forecastAggregation, cachedSettings);
            }

            views.setOnClickPendingIntent(
                    R.id.appwidget_icon,
                    forecastDetailsPendingIntent(context, alertsId, 1));

            views.setOnClickPendingIntent(
                    R.id.appwidget_edit_location,
                    editPendingIntent(context, appWidgetId));

            // Arrows appear only with two or more locations, but their click intents are attached
            // either way.
            if (locationCount >= 2) {
                views.setViewVisibility(R.id.appwidget_next_location, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_prev_location, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.appwidget_next_location, View.GONE);
                views.setViewVisibility(R.id.appwidget_prev_location, View.GONE);
            }
            views.setOnClickPendingIntent(
                    R.id.appwidget_next_location,
                    widgetButtonPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 9));

            views.setOnClickPendingIntent(
                    R.id.appwidget_prev_location,
                    widgetButtonPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 10));

            // hide alert section initially
            views.setViewVisibility(R.id.appwidget_alert, View.GONE);

            // support for displaying alerts for this location
            views.setOnClickPendingIntent(
                    R.id.appwidget_alert,
                    widgetButtonWithLocationPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 7, alertsId, 0));

            views.setOnClickPendingIntent(
                    R.id.appwidget_retry_button,
                    widgetButtonWithLocationPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 1, alertsId, 3));

            views.setOnClickPendingIntent(
                    R.id.appwidget_style,
                    widgetButtonPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 4));

            // Without current conditions the info and style views are hidden, and exactly one or
            // none of retry, progress and no-data is shown, chosen from requestId.
            if (current == null) {
                views.setViewVisibility(R.id.appwidget_style, View.GONE);
                views.setViewVisibility(R.id.appwidget_info, View.GONE);
                // no current conditions available
                if (requestId == 2) {
                    // show retry button
                    views.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                } else if (requestId == 0 && currentLastUpdate > 0) {
                    views.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                } else if (requestId == 1) {
                    views.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                    views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                } else {
                    views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                views.setViewVisibility(R.id.appwidget_retry, View.GONE);

                views.setViewVisibility(R.id.appwidget_style, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_info, View.VISIBLE);

                views.setTextViewText(R.id.appwidget_title, location.getString(1));
                views.setTextViewText(R.id.appwidget_description, current.description);

                final StringBuilder sb = new StringBuilder();
                final int units = cachedSettings.tempUnit;

                setDoubleText(views, sb, R.id.appwidget_temperature, current.temp, units);

                // styles 0/1: daily forecast/chart, 2/3: hourly forecast/chart, others: details
                final int viewStyle = cycleValues4[(selectedActivity >= 0 && selectedActivity < cycleValues4.length ? selectedActivity : 0)];
                ForecastEntry[] entries = null;
                int current_position = -1;
                int next_position = -1;

                // The current time is shifted by its offset so that the forecast day lookup
                // matches entries against the location's local clock.
                final long localTime = current.time + current.timeOffset;
                final int[] forecastIndices = new int[2];

                // Index 0 receives the entry covering localTime and index 1 the next one; -1 marks
                // a missing entry.
                findForecastDayRange(daily, localTime, forecastIndices);
                current_position = forecastIndices[0];
                if (current_position != -1) {
                    views.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.VISIBLE);
                    setRangeText(views, sb, R.id.appwidget_hi_lo_temperature, (ExpandedForecast) daily[current_position], units);
                } else {
                    views.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.GONE);
                }

                int forecastType = 0;

                // When today's daily entry is found, the list starts right after it, or is hidden
                // when today is the last entry. For example, today at index 2 of 5 entries starts
                // the list at 3. If today is not found, index 1 from the lookup is used as is.
                if (viewStyle == 1 || viewStyle == 0) {
                    forecastType = 2;
                    entries = daily;
                    next_position = forecastIndices[1];
                    if (current_position != -1) {
                        if (entries == null || (current_position + 1) >= entries.length) {
                            next_position = -1;
                        } else {
                            next_position = current_position + 1;
                        }
                    }
                } else if (viewStyle == 3 || viewStyle == 2) {
                    // Without an hourly forecast id, entries stays null and next_position stays
                    // -1, so both the list and the chart are hidden for hourly styles.
                    if (hourlyForecastId != 0) {
                        forecastType = 128;
                        final ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(128, 0L);
                        hourlyForecast = ForecastLoader.queryWithLocationId(resolver, queryArgs.uri, queryArgs.projection, hourlyForecastId, queryArgs.sortOrder);
                        entries = (ForecastEntry[]) ForecastRecord.parseAll(hourlyForecast, 128, cachedSettings);
                        findForecastDayRange(entries, localTime, forecastIndices);
                        next_position = forecastIndices[1];
                    }
                }

                AppLog.logDebug(FullAppWidgetProvider.class, "style=" + viewStyle + ", current=" + current_position + ", next=" + next_position);

                if (viewStyle == 2 || viewStyle == 0) {
                    views.setViewVisibility(R.id.appwidget_chart, View.GONE);
                    views.setViewVisibility(R.id.appwidget_details, View.GONE);

                    // The list is shown only when there is a starting entry. Otherwise the whole
                    // forecast row is hidden rather than left with four empty slots.
                    if (next_position != -1) {
                        views.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);

                        final int iconSize = res.getDimensionPixelOffset(R.dimen.appwidget_full_icon);
                        final int forecastSize = entries.length;

                        if (forecastType == 128) {
                            // Fills four slots from next_position onward. Slots past the end are
                            // made INVISIBLE rather than GONE, so the layout keeps its width. For
                            // example, 6 entries starting at 4 fill two slots and leave two
                            // invisible.
                            for (int i = 0; i < 4; i++) {
                                if (next_position < forecastSize) {
                                    views.setViewVisibility(forecastItemIds[i], View.VISIBLE);

                                    final int iconProvider = iconIds[i];
                                    final int dateProvider = dateIds[i];
                                    final int temperatureProvider = descriptionIds[i];

                                    final DetailedForecast hf = (DetailedForecast) entries[next_position];
                                    setScaledImage(context, views, hf.icon, iconProvider, iconSize, iconSize);
                                    final long forecastDate = hf.time;
                                    final int forecastGmtOffset = hf.timeOffset;
                                    sb.setLength(0);
                                    // The two date/time calls use different format flags and are
                                    // joined by a newline, giving a two-line label in one text
                                    // view.
                                    WidgetUtils.appendDateTime(context, sb, forecastDate, forecastGmtOffset, 132);
                                    sb.append("\n");
                                    WidgetUtils.appendDateTime(context, sb, forecastDate, forecastGmtOffset, 68);
                                    views.setTextViewText(dateProvider, sb.toString());

                                    setDoubleText(views, sb, temperatureProvider, hf.temp, units);
                                } else {
                                    views.setViewVisibility(forecastItemIds[i], View.INVISIBLE);
                                }
                                next_position++;
                            }
                        } else {
                            for (int i = 0; i < 4; i++) {
                                if (next_position < forecastSize) {
                                    views.setViewVisibility(forecastItemIds[i], View.VISIBLE);

                                    final int iconProvider = iconIds[i];
                                    final int dateProvider = dateIds[i];
                                    final int temperatureProvider = descriptionIds[i];

                                    // Daily slots read from daily, which in this branch is the
                                    // same array as entries, and show the high/low range instead
                                    // of a single temperature.
                                    final ExpandedForecast df = (ExpandedForecast) daily[next_position];
                                    setScaledImage(context, views, df.icon, iconProvider, iconSize, iconSize);
                                    final long forecastDate = df.time;
                                    final int forecastGmtOffset = df.timeOffset;
                                    sb.setLength(0);
                                    WidgetUtils.appendDateTime(context, sb, forecastDate, forecastGmtOffset, 179);
                                    sb.append("\n");
                                    WidgetUtils.appendDateTime(context, sb, forecastDate, forecastGmtOffset, 520);
                                    views.setTextViewText(dateProvider, sb.toString());

                                    setRangeText(views, sb, temperatureProvider, df, units);
                                } else {
                                    views.setViewVisibility(forecastItemIds[i], View.INVISIBLE);
                                }
                                next_position++;
                            }
                        }
                    } else {
                        views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    }
                } else if (viewStyle == 1 || viewStyle == 3) {
                    views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    views.setViewVisibility(R.id.appwidget_details, View.GONE);

                    // The chart is rendered to a bitmap at the dimension-defined size, and
                    // forecastType tells the renderer whether entries are daily or hourly.
                    if (entries != null) {
                        views.setViewVisibility(R.id.appwidget_chart, View.VISIBLE);

                        final int chartW = res.getDimensionPixelOffset(R.dimen.appwidget_full_chart_width);
                        final int chartH = res.getDimensionPixelOffset(R.dimen.appwidget_full_chart_height);

                        final Bitmap bitmap = ChartAppWidgetProvider.renderChart(context, chartW, chartH, entries, forecastType, 0);
                        views.setImageViewBitmap(R.id.appwidget_chart, bitmap);
                    } else {
                        views.setViewVisibility(R.id.appwidget_chart, View.GONE);
                    }
                } else {
                    views.setViewVisibility(R.id.appwidget_chart, View.GONE);
                    views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    // Styles other than 0 to 3 replace both the list and the chart with a detail
                    // panel for the current conditions.
                    views.setViewVisibility(R.id.appwidget_details, View.VISIBLE);

                    // render detailed weather conditions for current time
                    updateDetailViews(context, views, sb, current, cachedSettings);
                }
            }

            // now set the large icon view
            if (largeImageUri != null) {
                views.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
                views.setImageViewUri(R.id.appwidget_icon, largeImageUri);
            } else {
                // no icon available
                views.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);
            }

            // Uses the current-conditions lastUpdate, which is -1 when no current-conditions type
            // row exists.
            setLastUpdate(context, views, currentLastUpdate);
            views.setOnClickPendingIntent(
                    R.id.last_update_container,
                    widgetButtonWithLocationPendingIntent(context, FullAppWidgetProvider.class, appWidgetId, 2, alertsId, 3));

            // While status is 1 and data is shown, a progress container replaces the tappable
            // last-update container. Without data, all three are hidden, since progress is already
            // shown in the main area.
            if (requestId == 1) {
                if (current == null) {
                    views.setViewVisibility(R.id.appwidget_last_update, View.GONE);
                    views.setViewVisibility(R.id.update_progress_container, View.GONE);
                    views.setViewVisibility(R.id.last_update_container, View.GONE);
                } else {
                    views.setViewVisibility(R.id.appwidget_last_update, View.VISIBLE);
                    views.setViewVisibility(R.id.update_progress_container, View.VISIBLE);
                    views.setViewVisibility(R.id.last_update_container, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_last_update, View.VISIBLE);
                views.setViewVisibility(R.id.update_progress_container, View.GONE);
                views.setViewVisibility(R.id.last_update_container, View.VISIBLE);
            }
        } else {
            // no location selected, or the selected location could not be loaded
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_full_set_location);
            setBackgroundResource(views, appWidgetSettings.backgroundOpacity);

            // tapping the button lets the user pick a location
            views.setOnClickPendingIntent(
                    R.id.appwidget_set_location_button,
                    editLocationPendingIntent(context, appWidgetId));
        }

        // Each cursor is closed only if it was opened, and this runs after both layout branches.
        if (location != null) {
            location.close();
        }
        if (forecast != null) {
            forecast.close();
        }
        if (currentConditions != null) {
            currentConditions.close();
        }
        if (hourlyForecast != null) {
            hourlyForecast.close();
        }
        if (forecastTypes != null) {
            forecastTypes.close();
        }

        return views;
    }

    public static void updateAllWidgets(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            // Collects the ids of every instance of this provider and passes them all to the
            // update service in one call.
            final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, FullAppWidgetProvider.class));
            if (appWidgetIds != null) {
                startUpdateService(context, appWidgetIds);
            }
        }
    }

    /**
     * Returns a fixed count of 3, independent of the widget's settings.
     */
    public static int getChartDayCount() {
        return 3;
    }

    /**
     * Returns a fixed count of 3, independent of the widget's settings.
     */
    public static int getForecastDayCount() {
        return 3;
    }
}
