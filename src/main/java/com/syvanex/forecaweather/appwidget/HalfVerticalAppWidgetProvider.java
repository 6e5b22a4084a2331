/*
 * Builds the RemoteViews for a half-vertical home-screen weather widget from the widget's stored
 * row and the weather content provider. createViews reads the widget settings, looks up the chosen
 * location, then scans that location's forecast list to pick three row ids: current conditions,
 * hourly, and the newest other forecast. Those rows are queried and parsed with the user's
 * WeatherPrefs, and the layout shows either the weather content or one of the progress, retry and
 * no-data states. A missing location gives a set-location layout instead, and every cursor opened
 * on the way is closed before returning.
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
import com.syvanex.forecaweather.util.AppLog;

/**
 * Adds only the static view builder; the helpers it calls, such as setBackgroundResource,
 * loadIconBitmap and the pending-intent factories, come from the parent provider class.
 */
public class HalfVerticalAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

    /**
     * Returns null when the widget row's appWidgetId is 0, so callers must handle a null result;
     * otherwise it returns either the weather layout or the set-location layout.
     */
    public static RemoteViews createViews(Context context, ContentResolver resolver, int id) {
        Cursor cursorCurrent = null;
        Cursor cursorHourly = null;
        AppWidgetTable externSettings = AppWidgetTable.queryByAppWidget(resolver, id, 0);
        Cursor cursorForecastList = null;
        Cursor cursorDaily = null;
        Cursor cursorLoc = null;
        RemoteViews views = null;

        // An appWidgetId of 0 on the returned settings marks an unknown widget; nothing is built
        // and no cursor is opened.
        if (externSettings.appWidgetId != 0) {
            // A forecastLocationId of 0 means no location has been chosen, so cursorLoc stays null
            // and the set-location layout below is used.
            if (externSettings.forecastLocationId != 0L) {
                // Update views
                cursorLoc = queryLocation(resolver, externSettings.forecastLocationId);
            }
            // moveToPosition(0) is false for an empty cursor, so a location id with no matching
            // row also falls through to the set-location layout.
            if (cursorLoc != null && cursorLoc.moveToPosition(0)) {
                // Has location, get data for it
                final Resources res = context.getResources();
                Bitmap bitmap = null;
                CurrentConditions conditions = null;
                long weatherDataId = externSettings.forecastLocationId;

                // Stays -1 unless the forecast list has a type-1 row; the no-data branch needs
                // lastUpdate > 0, and setLastUpdate receives the value unchanged.
                long lastUpdate = -1L;

                // Row ids of 0 mean "not found" for the daily, hourly and current rows, and each
                // later query is skipped when its id is still 0.
                long d_id = 0L;
                long h_id = 0L;
                long c_id = 0L;

                final int style;
                {
                    int styleTmp = externSettings.style;
                    // An out-of-range stored style falls back to index 0; for example a stored -1
                    // reads singleCycleValues[0] instead of throwing.
                    if (styleTmp < 0 || styleTmp >= singleCycleValues.length) {
                        styleTmp = 0;
                    }
                    style = singleCycleValues[styleTmp];
                }

                // column 3 flags the current location; status 1 means an update is in progress
                if (cursorLoc.getInt(3) > 0
                        && externSettings.status != 1) {
                    // The in-memory status only becomes 1 when the table update changed at least
                    // one row, so a failed update does not switch the widget into the progress
                    // display.
                    int count = AppWidgetTable.updateStatus(resolver, externSettings.appWidgetId, 1);
                    if (count > 0) {
                        externSettings.status = 1;
                    }
                }

                views = new RemoteViews(context.getPackageName(), R.layout.appwidget_half_vertical);
                setBackgroundResource(views, externSettings.backgroundOpacity);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                WeatherPrefs settings = WeatherPrefs.getInstance(context);
                // Settings must be loaded before any parse call, because parsing and the
                // temperature unit both read from this WeatherPrefs instance.
                settings.load(prefs);

                // Each row of this cursor is read as column 0 = row id, column 1 = forecast type,
                // column 2 = timestamp.
                cursorForecastList = queryForecastsByType(resolver, weatherDataId, 3);
                int type = 0;
                long cTime = -1L;

                if (cursorForecastList != null) {
                    // Rewinds to before the first row so the moveToNext loop visits every row,
                    // including the first.
                    cursorForecastList.moveToPosition(-1);
                    while (cursorForecastList.moveToNext()) {
                        int t = cursorForecastList.getInt(1);
                        long ts = cursorForecastList.getLong(2);
                        long rowId = cursorForecastList.getLong(0);

                        // type 1 is current conditions, 128 hourly, the rest the newest other forecast
                        if (t == 1) {
                            c_id = rowId;
                            lastUpdate = ts;
                        } else if (t == 128) {
                            h_id = rowId;
                        } else {
                            // Only a strictly newer timestamp replaces the pick, so ties keep the
                            // earlier row; with rows (type 2, ts 100) and (type 4, ts 200) the
                            // result is type 4 with that row's id. cTime starts at -1, so the
                            // first row with ts >= 0 is always taken.
                            if (ts > cTime) {
                                cTime = ts;
                                type = t;
                                d_id = rowId;
                            }
                        }
                    }
                }

                if (c_id != 0L) {
                    // Loads the current-conditions rows tied to c_id in ascending _id order; only
                    // the first is parsed, as type 1.
                    cursorCurrent = ForecastLoader.queryWithLocationId(resolver, ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0L),
                            ForecastLoader.CURRENT_PROJECTION, c_id, "CurrentConditions._id ASC");
                    if (cursorCurrent != null && cursorCurrent.moveToFirst()) {
                        conditions = (CurrentConditions) ForecastRecord.parseFirst(cursorCurrent, 1, settings);
                        // The icon is decoded at the widget's medium-large icon size; a null
                        // bitmap later makes the icon view invisible.
                        bitmap = loadIconBitmap(context, conditions.icon, res.getDimensionPixelOffset(R.dimen.appwidget_medium_large_icon), 3);
                    }
                }

                ForecastEntry[] forecastEntries = null;
                // Daily entries are only needed for the content branch, so they are not queried
                // when current conditions are missing.
                if (d_id != 0L && conditions != null) {
                    ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(type, 0L);
                    cursorDaily = ForecastLoader.queryWithLocationId(resolver, queryArgs.uri, queryArgs.projection, d_id, queryArgs.sortOrder);
                    forecastEntries = (ForecastEntry[]) ForecastRecord.parseAll(cursorDaily, type, settings);
                }

                // when clicked, show the forecast activity
                views.setOnClickPendingIntent(R.id.appwidget_icon, forecastDetailsPendingIntent(context, weatherDataId, 1));
                views.setOnClickPendingIntent(R.id.appwidget_half_vertical, forecastDetailsPendingIntent(context, weatherDataId, 1));

                views.setOnClickPendingIntent(R.id.appwidget_edit_location, editPendingIntent(context, id));

                // The alert view starts hidden in this layout, though its click intent is still
                // attached.
                views.setViewVisibility(R.id.appwidget_alert, View.GONE);
                views.setOnClickPendingIntent(R.id.appwidget_alert, widgetButtonWithLocationPendingIntent(
                        context, HalfVerticalAppWidgetProvider.class, id, 7, weatherDataId, 0));

                views.setOnClickPendingIntent(R.id.appwidget_retry_button, widgetButtonWithLocationPendingIntent(
                        context, HalfVerticalAppWidgetProvider.class, id, 1, weatherDataId, 3));
                views.setOnClickPendingIntent(R.id.appwidget_forecast, widgetButtonPendingIntent(
                        context, HalfVerticalAppWidgetProvider.class, id, 8));

                // Assigned exactly once in every branch; it is true only for the in-progress,
                // no-data case and later decides whether the last-update row is hidden.
                final boolean retryHidden;
                if (conditions == null) {
                    views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    views.setViewVisibility(R.id.appwidget_info, View.GONE);
                    views.setViewVisibility(R.id.appwidget_details, View.GONE);

                    // Status is checked in this order: 2 shows retry; 0 with an earlier update
                    // shows "no data"; 1 shows progress; any other state hides all three.
                    if (externSettings.status == 2) {
                        views.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
                        views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                        retryHidden = false;
                    } else if (externSettings.status == 0 && lastUpdate > 0L) {
                        views.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
                        views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                        retryHidden = false;
                    } else if (externSettings.status == 1) {
                        views.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
                        views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                        views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                        retryHidden = true;
                    } else {
                        views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                        views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                        views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                        retryHidden = false;
                    }
                } else {
                    views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    views.setViewVisibility(R.id.appwidget_retry, View.GONE);

                    views.setViewVisibility(R.id.appwidget_info, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_details, View.VISIBLE);

                    // Column 1 of the location row supplies the title text.
                    views.setTextViewText(R.id.appwidget_title, cursorLoc.getString(1));
                    views.setTextViewText(R.id.appwidget_description, conditions.description);

                    StringBuilder builder = new StringBuilder();
                    final int units = settings.tempUnit;
                    // The same StringBuilder is passed to every text helper below so they can
                    // reuse one buffer.
                    setDoubleText(views, builder, R.id.appwidget_temperature, conditions.temp, units);

                    views.setViewVisibility(R.id.appwidget_details, View.VISIBLE);

                    MediumAppWidgetProvider.setDetailViews(context, views, builder, conditions, settings);

                    int shownType = 0;
                    int forecastEntriesIndexToShow;

                    // findForecastDayRange fills two indices: slot 0 picks the entry for the hi/lo
                    // text and slot 1 the fallback start of the list, with -1 meaning none.
                    long timeTomorrow = conditions.time + conditions.timeOffset;
                    int[] currentAndFirst = new int[2];
                    findForecastDayRange(forecastEntries, timeTomorrow, currentAndFirst);
                    int currentForecastIndex = currentAndFirst[0];

                    if (currentForecastIndex != -1) {
                        views.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.VISIBLE);
                        // The entries are cast to ExpandedForecast, so the type picked from the
                        // forecast list must map to daily entries.
                        setRangeText(views, builder, R.id.appwidget_hi_lo_temperature, (ExpandedForecast) forecastEntries[currentForecastIndex], units);
                    } else {
                        views.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.GONE);
                    }

                    // style 2 shows the hourly forecast, the others the following days
                    if (style == 2) {
                        if (h_id != 0L) {
                            shownType = 128;
                            ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForTypeId(128, 0L);
                            cursorHourly = ForecastLoader.queryWithLocationId(resolver, queryArgs.uri, queryArgs.projection, h_id, queryArgs.sortOrder);
                            forecastEntries = (ForecastEntry[]) ForecastRecord.parseAll(cursorHourly, 128, settings);

                            findForecastDayRange(forecastEntries, timeTomorrow, currentAndFirst);
                            forecastEntriesIndexToShow = currentAndFirst[1];
                        } else {
                            // Without an hourly row nothing can be listed, so the forecast strip
                            // is hidden.
                            forecastEntries = null;
                            forecastEntriesIndexToShow = -1;
                        }
                    } else {
                        // For the daily list the strip starts at the entry after the current day
                        // when one was found; with current index 2 of 5 entries it starts at 3,
                        // and with current index 4 of 5 it becomes -1 and the strip is hidden.
                        shownType = 2;
                        forecastEntriesIndexToShow = currentAndFirst[1];
                        if (currentForecastIndex != -1) {
                            if (forecastEntries != null && currentForecastIndex + 1 < forecastEntries.length) {
                                forecastEntriesIndexToShow = currentForecastIndex + 1;
                            } else {
                                forecastEntriesIndexToShow = -1;
                            }
                        }
                    }

                    AppLog.logDebug(HalfVerticalAppWidgetProvider.class, "style=" + style + ", current=" + currentForecastIndex + ", next=" + forecastEntriesIndexToShow);

                    if (forecastEntriesIndexToShow != -1) {
                        views.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);

                        final int iconSize = res.getDimensionPixelOffset(R.dimen.appwidget_half_vertical_icon);

                        final int count = forecastEntries.length;

                        // Exactly three slots are filled from consecutive entries; starting at 3
                        // with 5 entries fills slots 0 and 1 and makes slot 2 INVISIBLE, which
                        // keeps its layout space.
                        for (int i = 0; i < 3; ++i, ++forecastEntriesIndexToShow) {
                            if (forecastEntriesIndexToShow < count) {
                                views.setViewVisibility(dateIds[i], View.VISIBLE);
                                views.setViewVisibility(iconIds[i], View.VISIBLE);
                                views.setViewVisibility(descriptionIds[i], View.VISIBLE);
                                // Hourly entries are cast to DetailedForecast and daily ones to
                                // ExpandedForecast, so shownType must match the type the entries
                                // were parsed with.
                                if (shownType == 128) {
                                    updateCurrentConditions(context, builder, views, iconIds[i], dateIds[i], descriptionIds[i], iconSize, (DetailedForecast) forecastEntries[forecastEntriesIndexToShow], units);
                                } else {
                                    MediumAppWidgetProvider.updateForecastItem(context, builder, views, iconIds[i], dateIds[i], descriptionIds[i], iconSize, (ExpandedForecast) forecastEntries[forecastEntriesIndexToShow], units);
                                }
                            } else {
                                views.setViewVisibility(dateIds[i], View.INVISIBLE);
                                views.setViewVisibility(iconIds[i], View.INVISIBLE);
                                views.setViewVisibility(descriptionIds[i], View.INVISIBLE);
                            }
                        }
                    } else {
                        views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                    }
                    // With conditions shown, the last-update row stays visible.
                    retryHidden = false;
                }

                if (bitmap != null) {
                    views.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
                    views.setImageViewBitmap(R.id.appwidget_icon, bitmap);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space so the rest of the layout
                    // does not shift.
                    views.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);
                }

                setLastUpdate(context, views, lastUpdate);

                // The tap target on the last-update area names IntermediateAppWidgetProvider as
                // its class, with action code 2 and the same location id.
                views.setOnClickPendingIntent(R.id.last_update_container, widgetButtonWithLocationPendingIntent(
                        context, IntermediateAppWidgetProvider.class, id, 2, weatherDataId, 3));

                // While updating, a widget with data shows the progress container in place of the
                // tappable last-update container. Without data, retryHidden is always true here,
                // so both last-update views are GONE while the main progress view is shown.
                if (externSettings.status == 1) {
                    if (conditions == null) {
                        views.setViewVisibility(R.id.appwidget_last_update, retryHidden ? View.GONE : View.VISIBLE);
                        views.setViewVisibility(R.id.update_progress_container, View.GONE);
                        views.setViewVisibility(R.id.last_update_container, retryHidden ? View.GONE : View.VISIBLE);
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
                // Shown when no location is chosen or its row is missing; the only action offered
                // is picking a location.
                views = new RemoteViews(context.getPackageName(), R.layout.appwidget_half_vertical_set_location);

                setBackgroundResource(views, externSettings.backgroundOpacity);

                views.setOnClickPendingIntent(R.id.appwidget_set_location_button, editLocationPendingIntent(context, id));
            }

            // Every cursor is opened inside this branch, and each one that was opened is closed
            // here, whichever layout was built.
            if (cursorLoc != null) cursorLoc.close();
            if (cursorForecastList != null) cursorForecastList.close();
            if (cursorCurrent != null) cursorCurrent.close();
            if (cursorHourly != null) cursorHourly.close();
            if (cursorDaily != null) cursorDaily.close();
        }

        return views;
    }

}
