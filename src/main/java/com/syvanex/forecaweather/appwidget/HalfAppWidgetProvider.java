/*
 * Builds the RemoteViews for the half-size weather widget from content-provider rows, and clears
 * cached icons when widgets are deleted. buildRemoteViews reads the widget's settings row, then
 * its location. It scans an index of forecast sets to choose which current-conditions, detail and
 * forecast sets to load, and parses them with the loaded WeatherPrefs. The result is either a "set
 * location" layout or a weather layout whose visible panels depend on the stored status and the
 * display style. Every cursor it opens is closed once at the end, whichever branch ran.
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
import app.weather.WidgetUtils;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherPrefs;

public class HalfAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

    /**
     * Returns null only when the settings object carries appWidgetId 0; that check comes before
     * any cursor is opened, so the early return leaves nothing to close.
     */
    public static RemoteViews buildRemoteViews(final Context context, final ContentResolver cr, final int appWidgetId) {
        final AppWidgetTable settings = AppWidgetTable.queryByAppWidget(cr, appWidgetId, 0);
        
        if (settings.appWidgetId == 0) {
            return null;
        }
        
        // The cursors are declared up front as null so the single cleanup block before the return
        // can close whichever ones this call actually opened.
        RemoteViews remoteViews = null;
        Cursor locationCursor = null;
        
        // A forecastLocationId of 0 means no location is set, so locationCursor stays null and the
        // "set location" layout is built instead.
        if (settings.forecastLocationId != 0) {
            locationCursor = queryLocation(cr, settings.forecastLocationId);
        }
        
        Cursor hourlyForecasts = null;
        ForecastEntry[] forecast = null;
        
        Cursor dailyForecasts = null;

        Cursor currentConditionsCursor = null;
        CurrentConditions currentConditions = null;

        Cursor detailsCursor = null;
        
        // An empty location cursor also falls through to the "set location" layout, because
        // moveToPosition(0) fails.
        if (locationCursor != null && locationCursor.moveToPosition(0)) {
            final Resources resources = context.getResources();
            
            long currentConditionsId = 0;
            long withDetailsId = 0;
            long withForecastId = 0;
            // Stays -1 unless a type-1 row is found in the index scan; later it separates the "no
            // data available" state from the blank state.
            long expires = -1;
            int forecastType = 0;
            
            final long locationId = settings.forecastLocationId;
            final int showOption = settings.style;
            // The stored style is used as an index and clamped, so -1 or any value at or past the
            // array length reads entry 0.
            final int style = shortCycleValues[showOption < 0 || showOption >= shortCycleValues.length ? 0 : showOption]; 
             
            // Column 3 of the location row holds its update status.
            final int locationStatus = locationCursor.getInt(3);
            
            // status: 1 = update in progress, 2 = update failed
            if (locationStatus > 0 && settings.status != 1) {
                // A non-zero location status marks the stored row as updating (status 1), and the
                // in-memory status follows when the row was written, so the progress view shows.
                final int pendingCount = AppWidgetTable.updateStatus(cr, settings.appWidgetId, 1);
                
                if (pendingCount > 0) {
                    settings.status = 1;
                }
            }
            
            // The weather layout; each panel below is shown or hidden explicitly, depending on
            // which data was found.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_half);
            
            setBackgroundResource(remoteViews, settings.backgroundOpacity);
            
            // The shared WeatherPrefs instance is reloaded from the default preferences before any
            // parsing, because every parse call below takes these settings.
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            final WeatherPrefs weatherSettings = WeatherPrefs.getInstance(context);
            weatherSettings.load(defaultPreferences);
            
            Bitmap itemIconBitmap = null;
            Uri itemIconUri = null;

            // Type 3 returns index rows read as column 0 = row id, column 1 = set type, column 2 =
            // time.
            dailyForecasts = queryForecastsByType(cr, locationId, 3);

            if (dailyForecasts != null) {
                
                // Rewinding to -1 makes the moveToNext loop start at the first row even if the
                // cursor was already positioned.
                dailyForecasts.moveToPosition(-1);
                long lastExpiration = -1;

                while (dailyForecasts.moveToNext()) {
                    final int type = dailyForecasts.getInt(1);
                    final long time = dailyForecasts.getLong(2);
                    final long id = dailyForecasts.getLong(0);

                    // Type 1 gives the current-conditions set and its time as expires, and type
                    // 128 gives the details set. If either type appears more than once, the last
                    // row wins. For example, rows of type 2 at time 100 and type 4 at time 200
                    // leave forecastType 4 with that row's id.
                    if (type == 1) {
                        expires = time;
                        currentConditionsId = id;
                    } else if (type == 128) {
                        withDetailsId = id;
                    } else {
                        // keep the forecast set with the latest time
                        if (time > lastExpiration) {
                            lastExpiration = time;
                            forecastType = type;
                            withForecastId = id; 
                        }
                    }
                }
            }
            
            if (currentConditionsId != 0) {
                
                // The id appended to the by-time URI is 0; the set to read is chosen by
                // currentConditionsId through queryWithLocationId.
                final Uri currentConditionsUri =
                    ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0); 
                
                currentConditionsCursor =
                    ForecastLoader.queryWithLocationId(cr, currentConditionsUri, ForecastLoader.CURRENT_PROJECTION, currentConditionsId, "CurrentConditions._id ASC");
                
                if (currentConditionsCursor != null && currentConditionsCursor.moveToFirst()) {
                    // Only the first row is parsed, with type 1, and the result is cast to
                    // CurrentConditions.
                    currentConditions = (CurrentConditions) ForecastRecord.parseFirst(currentConditionsCursor, 1, weatherSettings);

                    final int iconCode = currentConditions.icon;
                    // The pixel size of the large icon decides between the Uri path and the bitmap
                    // path; only one of the two locals ends up non-null.
                    final int size = resources.getDimensionPixelOffset(R.dimen.appwidget_half_large_icon);

                    // large icons are passed as a Uri instead of a bitmap
                    if (size > 96) {
                        itemIconUri = resolveIconUri(context, cr, settings.iconId, settings.appWidgetId, iconCode, size, 3);
                    } else {
                        itemIconBitmap = loadIconBitmap(context, iconCode, size, 3);
                    }
                }
            }
            
            // Forecast entries are only loaded when current conditions parsed, because they are
            // only drawn in the branch where currentConditions is non-null.
            if (withForecastId != 0 && currentConditions != null) {
                final ForecastLoader.QuerySpec args = ForecastLoader.queryForTypeId(forecastType, 0L);
                
                hourlyForecasts = ForecastLoader.queryWithLocationId(cr, args.uri, args.projection, withForecastId, args.sortOrder);

                forecast = (ForecastEntry[]) ForecastRecord.parseAll(hourlyForecasts, forecastType, weatherSettings);
            }

            // The click handlers are attached before the state is known, so the icon, edit, retry,
            // style and alert views respond in every state.
            remoteViews.setOnClickPendingIntent(R.id.appwidget_icon, forecastDetailsPendingIntent(context, locationId, 1));
            remoteViews.setOnClickPendingIntent(R.id.appwidget_edit_location, editPendingIntent(context, appWidgetId));
            
            remoteViews.setViewVisibility(R.id.appwidget_alert, View.GONE);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_alert, widgetButtonWithLocationPendingIntent(context, HalfAppWidgetProvider.class, appWidgetId, 7, locationId, 0));
            remoteViews.setOnClickPendingIntent(R.id.appwidget_retry_button, widgetButtonWithLocationPendingIntent(context, HalfAppWidgetProvider.class, appWidgetId, 1, locationId, 3));
            remoteViews.setOnClickPendingIntent(R.id.appwidget_style, widgetButtonPendingIntent(context, HalfAppWidgetProvider.class, appWidgetId, 5));
            
            // Without current conditions the panel is chosen from the status. Status 2 shows
            // retry. Status 0 with an expires value above zero shows "no data available". Status
            // 1, possibly just set above, shows progress. Any other combination hides all three.
            if (currentConditions == null) { 
                remoteViews.setViewVisibility(R.id.appwidget_style, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_info, View.GONE);
                
                if (settings.status == 2) {
                    remoteViews.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                } else if (settings.status == 0 &&
                        expires > 0) {
                    remoteViews.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
                } else if (settings.status == 1) {
                    remoteViews.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
                }
            } else {
                remoteViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_style, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_info, View.VISIBLE);
                
                remoteViews.setTextViewText(R.id.appwidget_title, locationCursor.getString(1));
                remoteViews.setTextViewText(R.id.appwidget_description, currentConditions.description);
                
                // One StringBuilder is shared by every text helper below; callers reset it with
                // setLength(0) before building new text.
                final StringBuilder stringBuilder = new StringBuilder();
                
                final int unit = weatherSettings.tempUnit;
                setDoubleText(remoteViews, stringBuilder, R.id.appwidget_temperature,
                        currentConditions.temp, unit);
                
                int currentIndex = -1;
                int nextIndex = -1;
                int shownType = 0;
                ForecastEntry[] shownForecast = null;
                
                // The local time used to find today's entries is the observation time plus its
                // time offset.
                final long currentTimestamp = currentConditions.time + currentConditions.timeOffset;
                // Used as an out-parameter: slot 0 receives the current day's index and slot 1 a
                // next index, or -1. The details lookup below overwrites both slots.
                final int[] currentIndexRange = new int[2];
                findForecastDayRange(forecast, currentTimestamp, currentIndexRange);
                
                currentIndex = currentIndexRange[0];
                // The high/low line appears only when an entry matches the current day, and it is
                // read as an ExpandedForecast.
                if (currentIndex != -1) {
                    remoteViews.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.VISIBLE);
                    setRangeText(remoteViews, stringBuilder, R.id.appwidget_hi_lo_temperature,
                            (ExpandedForecast) forecast[currentIndex], unit);
                } else {
                    remoteViews.setViewVisibility(R.id.appwidget_hi_lo_temperature, View.GONE);
                }
                
                // Style 4 shows the details panel and sets nextIndex to -1, so the forecast strip
                // is hidden below while the details stay visible.
                if (style == 4) {
                    remoteViews.setViewVisibility(R.id.appwidget_details, View.VISIBLE);
                    
                    updateDetailViews(context, remoteViews, stringBuilder, currentConditions, weatherSettings);
                    nextIndex = -1;
                } else if (style == 2) {
                    if (withDetailsId != 0) {
                        shownType = 128;
                        final ForecastLoader.QuerySpec args = ForecastLoader.queryForTypeId(128, 0L);
                        
                        detailsCursor = ForecastLoader.queryWithLocationId(cr, args.uri, args.projection, withDetailsId, args.sortOrder);

                        shownForecast = (ForecastEntry[]) ForecastRecord.parseAll(detailsCursor, 128, weatherSettings);
                        
                        findForecastDayRange(shownForecast, currentTimestamp, currentIndexRange);
                        
                        nextIndex = currentIndexRange[1];
                    } else {
                        nextIndex = -1;
                    }
                } else {
                    // Other styles draw the main forecast. When a current day was found, the strip
                    // starts at the entry after it: currentIndex 2 with 5 entries gives 3, while
                    // with 3 entries it gives -1 and hides the strip. Otherwise slot 1 of the
                    // range is kept.
                    nextIndex = currentIndexRange[1];
                    shownType = 2;
                    shownForecast = forecast;
                    
                    if (currentIndex != -1) {
                        if (forecast != null &&
                                currentIndex + 1 < forecast.length) {
                            nextIndex = currentIndex + 1;
                        } else {
                            nextIndex = -1;
                        }
                    }
                }
                
                AppLog.logDebug(HalfAppWidgetProvider.class, "style=" + style + ", current=" + currentIndex + ", next=" + nextIndex);
                
                // Five slots are filled from nextIndex onward. Slots past the end of the array are
                // made INVISIBLE, not GONE. For example, nextIndex 3 with 6 entries fills slots 0
                // to 2 with entries 3 to 5 and blanks slots 3 and 4.
                if (nextIndex != -1) {
                    remoteViews.setViewVisibility(R.id.appwidget_details, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);

                    final int defaultIconSize = resources.getDimensionPixelOffset(R.dimen.appwidget_half_icon);
                    
                    final int totalForecastsForDay = shownForecast.length;

                    int index = 0;
                    
                    // The loops below read indexes 0 to 4 of these inherited arrays, so each must
                    // hold at least five view ids.
                    final int[] icons = iconIds;
                    final int[] dates = dateIds;
                    final int[] descriptions = descriptionIds;
                    
                    // Detail entries are cast to DetailedForecast and drawn by
                    // updateCurrentConditions. Every other set is cast to ExpandedForecast and
                    // drawn here with an icon, a date and a high/low range, so the parsed type
                    // must match the cast.
                    if (shownType == 128) {
                        for (index = 0; index < 5; ++index) {
                            if (nextIndex < totalForecastsForDay) {
                                remoteViews.setViewVisibility(dates[index], View.VISIBLE);
                                remoteViews.setViewVisibility(icons[index], View.VISIBLE);
                                remoteViews.setViewVisibility(descriptions[index], View.VISIBLE);

                                updateCurrentConditions(context, stringBuilder, remoteViews, icons[index], dates[index], descriptions[index], 
                                        defaultIconSize, (DetailedForecast) shownForecast[nextIndex], unit);
                                
                            } else {
                                remoteViews.setViewVisibility(dates[index], View.INVISIBLE);
                                remoteViews.setViewVisibility(icons[index], View.INVISIBLE);
                                remoteViews.setViewVisibility(descriptions[index], View.INVISIBLE);
                            }
                            
                            ++nextIndex;
                        }
                    } else {
                        for (index = 0; index < 5; ++index) {
                            if (nextIndex < totalForecastsForDay) {
                                remoteViews.setViewVisibility(dates[index], View.VISIBLE);
                                remoteViews.setViewVisibility(icons[index], View.VISIBLE);
                                remoteViews.setViewVisibility(descriptions[index], View.VISIBLE);
                                
                                final ExpandedForecast currentForecast = (ExpandedForecast) shownForecast[nextIndex];

                                // Forecast icons are scaled to the square default half-widget icon
                                // size.
                                setScaledImage(context, remoteViews, currentForecast.icon,
                                        icons[index], defaultIconSize, defaultIconSize);
                                stringBuilder.setLength(0);
                                // The date text uses the entry's time and time offset, formatted
                                // with flag value 384.
                                WidgetUtils.appendDateTime(context, stringBuilder, currentForecast.time, currentForecast.timeOffset, 384);
                                remoteViews.setTextViewText(dates[index], stringBuilder.toString());
                                setRangeText(remoteViews, stringBuilder, descriptions[index], currentForecast, unit);
                            } else {
                                remoteViews.setViewVisibility(dates[index], View.INVISIBLE);
                                remoteViews.setViewVisibility(icons[index], View.INVISIBLE);
                                remoteViews.setViewVisibility(descriptions[index], View.INVISIBLE);
                            }
                            
                            ++nextIndex;
                        }
                    }
                } else {
                    // With no next index the forecast strip is hidden; the details panel's
                    // visibility is not changed here.
                    remoteViews.setViewVisibility(R.id.appwidget_forecast, View.GONE);
                }
            }
            
            // The main icon is applied after both branches. When current conditions are missing,
            // both locals are null and the icon is made INVISIBLE, keeping its space in the
            // layout.
            if (itemIconUri != null) {
                remoteViews.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
                remoteViews.setImageViewUri(R.id.appwidget_icon, itemIconUri);
            } else if (itemIconBitmap != null) {
                remoteViews.setViewVisibility(R.id.appwidget_icon, View.VISIBLE);
                remoteViews.setImageViewBitmap(R.id.appwidget_icon, itemIconBitmap);
            } else {
                remoteViews.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);
            }
        } else {
            // This layout only offers a button that opens location editing, on the same background
            // opacity as the weather layout.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_half_set_location);
            
            setBackgroundResource(remoteViews, settings.backgroundOpacity);
            
            remoteViews.setOnClickPendingIntent(R.id.appwidget_set_location_button, editLocationPendingIntent(context, appWidgetId));
        }
        
        // Each cursor is closed only if this call opened it, since any of them may still be null
        // depending on the branch taken.
        if (locationCursor != null) {
            locationCursor.close();
        }
        
        if (dailyForecasts != null) {
            dailyForecasts.close();
        }
        
        if (currentConditionsCursor != null) {
            currentConditionsCursor.close();
        }

        if (detailsCursor != null) {
            detailsCursor.close();
        }

        if (hourlyForecasts != null) {
            hourlyForecasts.close();
        }
        
        return remoteViews;
    }
    
    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        // Cached icons for the removed widget ids are deleted before the superclass handles the
        // deletion.
        deleteIcons(context, appWidgetIds);
        
        super.onDeleted(context, appWidgetIds);
    }
}
