/*
 * Builds the RemoteViews for a forecast widget from the weather content provider. buildWidgetViews
 * looks up the widget row and picks its locations: all of them when flag bit 0 is set, otherwise
 * the one linked location. It then chooses a layout from the widget type and the location count,
 * and calls bindCurrentConditions once per location, either into the root views or into child
 * views added to a flip container. bindCurrentConditions reads the stored forecast records for a
 * location and loads the current conditions plus a daily or detailed forecast. It fills in text,
 * icons and click intents, and reports through a shared WidgetRecord whether it bound any data and
 * when the current-conditions record was created. buildWidgetViews uses those results and the
 * widget status to choose between showing the content, retry, progress or no-data views.
 */
package com.syvanex.forecaweather.appwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.util.AppLog;

import app.weather.WidgetUtils;

import java.text.DateFormat;

/**
 * Shares its binding code with the quarter and small widget providers, which extend it without
 * changes.
 */
public class Hor4x1Provider extends ForecastWidgetProvider {

    /**
     * Returns null only when no widget row matches widgetId and appWidgetType. Otherwise it
     * returns either the set-location prompt or a populated layout. Once the locations cursor is
     * opened, it is closed on both return paths.
     */
    public static RemoteViews buildWidgetViews(
            Context context,
            ContentResolver cr,
            int widgetId,
            boolean smallIcons,
            int appWidgetType) {

        AppLog.logDebug(Hor4x1Provider.class, "");

        final AppWidgetTable widget = AppWidgetTable.queryByAppWidget(cr, widgetId, appWidgetType);

        if (widget.appWidgetId == 0) {
            // Widget is not found
            return null;
        }

        RemoteViews views;

        final String pkgName = context.getPackageName();

        Cursor locations = null;

        final boolean singleMode;

        // Only bit 0 of flags is tested here; any other flag bits do not affect which locations
        // are loaded.
        if ((widget.flags & 1) != 0) {
            // single mode means we process all locations in a slideshow
            // widget layout needs to be selected according to location count
            locations = ForecastWidgetProvider.queryLocationsCursor(cr);
            singleMode = true;
        } else {
            // in multi mode we have single location linked to the widget
            // that's why we can stick to single layout case
            final long locationId = widget.forecastLocationId;
            // A locationId of 0 means no location is linked, so locations stays null and the
            // set-location prompt below is returned.
            if (locationId != 0) {
                locations = ForecastWidgetProvider.queryLocationCursor(cr, locationId);
            }
            singleMode = false;
        }

        // moveToPosition(0) both checks that the cursor has rows and leaves it on the first row.
        // The plain-layout branch relies on that position, since it binds whichever row is
        // current.
        if (locations == null || !locations.moveToPosition(0)) {
            if (locations != null) {
                locations.close();
            }
            // The prompt layout still gets the configured background, font sizes and day dividers
            // so it matches the widget's style. Its button opens location editing for this widget
            // id.
            views = new RemoteViews(pkgName, R.layout.appwidget_common_set_location);
            setBackground(views, widget.backgroundOpacity);
            setFontSizes(context, views, widget.ccFontSize);
            setDayDividers(context, views, widget.numDaysInDaily);
            views.setOnClickPendingIntent(
                    R.id.appwidget_set_location_button,
                    getEditLocationPendingIntent(context, widgetId));
            return views;
        }

        final int widgetLayout;

        // type 3 is the tiny widget
        if (appWidgetType == 3) {
            // The flip layout is used only in single mode with more than one location. For
            // example, single mode with exactly one location falls back to the plain layout and
            // binds just that row.
            if (locations.getCount() > 1 && singleMode) {
                widgetLayout = R.layout.appwidget_tiny_flip;
            } else {
                widgetLayout = R.layout.appwidget_tiny;
            }
        } else {
            if (locations.getCount() > 1 && singleMode) {
                widgetLayout = R.layout.hor4x1_slideshow;
            } else {
                widgetLayout = R.layout.hor4x1;
            }
        }

        views = new RemoteViews(pkgName, widgetLayout);
        setBackground(views, widget.backgroundOpacity);

        long nextUpdateTime = -1;
        boolean validWidget = false;

        // Preferences are loaded once before any binding, so every location is formatted with the
        // same temperature unit and settings.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherPrefs prefs = WeatherPrefs.getInstance(context);
        prefs.load(sharedPrefs);

        // A single WidgetRecord is reused for every location. bindCurrentConditions overwrites
        // both of its fields on each call, so they must be read before the next call.
        WidgetRecord record = new WidgetRecord();

        if (widgetLayout == R.layout.hor4x1_slideshow) {

            // The container is emptied before one child per location is added, so a location
            // without data leaves no child behind.
            removeAllViews(views, R.id.appwidget_content);

            // Rewinds to before the first row, because the earlier check left the cursor at
            // position 0 and moveToNext would otherwise skip that row.
            locations.moveToPosition(-1);
            while (locations.moveToNext()) {

                RemoteViews child = new RemoteViews(pkgName, R.layout.hor4x1_content);
                bindCurrentConditions(context, cr, widget, locations,
                        child, prefs, record, smallIcons, widgetLayout, appWidgetType);

                // Only children with bound current conditions are added. validWidget becomes true
                // as soon as one location has data.
                if (record.dirty) {
                    validWidget = true;
                    addChildView(views, R.id.appwidget_content, child);
                }

                // nextUpdateTime ends up as the last positive updateTime seen in the loop, not the
                // largest one.
                if (record.updateTime > 0) {
                    nextUpdateTime = record.updateTime;
                }
            }
        } else if (widgetLayout == R.layout.appwidget_tiny_flip) {

            // Same per-location loop as the slideshow, but each child uses the tiny info layout.
            removeAllViews(views, R.id.appwidget_content);

            locations.moveToPosition(-1);
            while (locations.moveToNext()) {

                RemoteViews child = new RemoteViews(pkgName, R.layout.appwidget_tiny_info);
                bindCurrentConditions(context, cr, widget, locations,
                        child, prefs, record, smallIcons, widgetLayout, appWidgetType);

                if (record.dirty) {
                    validWidget = true;
                    addChildView(views, R.id.appwidget_content, child);
                }

                if (record.updateTime > 0) {
                    nextUpdateTime = record.updateTime;
                }
            }
        } else {
            // assume first location
            bindCurrentConditions(context, cr, widget, locations,
                    views, prefs, record, smallIcons, widgetLayout, appWidgetType);

            // In the plain layout the row at position 0 is bound straight into the root views, so
            // the result comes directly from that one call.
            validWidget = record.dirty;
            nextUpdateTime = record.updateTime;
        }

        // With data from at least one location, the content is shown and every status overlay is
        // hidden.
        if (validWidget) {
            views.setViewVisibility(R.id.appwidget_content, View.VISIBLE);

            views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
            views.setViewVisibility(R.id.appwidget_progress, View.GONE);
            views.setViewVisibility(R.id.appwidget_retry, View.GONE);
        } else {
            // Without data, the icon is hidden and the widget status picks the overlay. No-data is
            // shown only when the status is 0 and some location had a current-conditions record
            // with a positive creation time, so a widget that has never fetched shows no overlay.
            views.setViewVisibility(R.id.appwidget_content, View.GONE);
            views.setViewVisibility(R.id.appwidget_icon, View.INVISIBLE);

            final int widgetStatus = widget.status;

            // status 2: failed, 0: ok, 1: busy
            if (widgetStatus == 2) {
                views.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
            } else if (widgetStatus == 0 && nextUpdateTime > 0) {
                views.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                views.setViewVisibility(R.id.appwidget_retry, View.GONE);
            } else if (widgetStatus == 1) {
                views.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_retry, View.GONE);
                views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
            } else {
                views.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
                views.setViewVisibility(R.id.appwidget_progress, View.GONE);
                views.setViewVisibility(R.id.appwidget_retry, View.GONE);
            }
        }

        // The cursor was left open through binding because bindCurrentConditions reads the
        // location id and title from its current row.
        locations.close();
        return views;
    }

    /**
     * Fills one forecast slot with its icon, date text and temperature range. The StringBuilder is
     * scratch space that callers share across slots.
     */
    public static void bindForecastItem(
            Context context, StringBuilder sb,
            RemoteViews views,
            int iconId, int timeId, int descriptionId,
            int forecastIconWidth,
            ExpandedForecast forecast, int tempUnit) {

        setIconImage(context, views, iconId, forecast.icon,
                forecastIconWidth, 1);

        setTimeText(context, sb, views, timeId, forecast.time, forecast.timeOffset);

        setRangeText(views, sb, descriptionId, forecast, tempUnit);
    }

    /**
     * Clears the builder first, because callers pass one shared builder that may still hold text
     * from the previous slot.
     */
    public static void setTimeText(
            Context context, StringBuilder sb, RemoteViews views, int timeId,
            long time, int timeOffset) {

        sb.setLength(0);

        WidgetUtils.appendDateTime(context, sb, time, timeOffset, 384);

        views.setTextViewText(timeId, sb.toString());
    }

    /**
     * Precondition: locations sits on a row where column 0 is the location id, column 1 the title
     * and column 3 the refresh indicator. This method may set the widget status to 1 in both the
     * database and the passed widget object. record is written only at the end; record.dirty is
     * true only when current conditions were parsed.
     */
    public static void bindCurrentConditions(
            Context context,
            ContentResolver resolver,
            AppWidgetTable widget,
            Cursor locations,
            RemoteViews views,
            WeatherPrefs prefs,
            WidgetRecord record,
            boolean smallIcons,
            int layout,
            int appWidgetType) {

        final Resources res = context.getResources();

        final int widgetId = widget.appWidgetId;

        final int ccIconSizeRes = smallIcons
                ? R.dimen.widget_cc_icon_size_small : R.dimen.widget_cc_icon_size;

        final int forecastIconSizeRes = smallIcons
                ? R.dimen.widget_forecast_icon_size_small : R.dimen.widget_forecast_icon_size;

        // A style outside the array falls back to index 0. For example, style -1, or a style equal
        // to cycleTypeFlags.length, uses cycleTypeFlags[0].
        final int style = widget.style;
        final int numDaysFlags = cycleTypeFlags[style
                < 0 || style >= cycleTypeFlags.length ? 0 : style];

        boolean dirty = false;

        final long locationId = locations.getLong(0);

        // check if a refresh request is needed
        if (locations.getInt(3) > 0) {
            // Status 1 means a refresh is already running. The in-memory status changes only if
            // the database update changed a row, so buildWidgetViews later sees the busy state and
            // can show the progress overlay.
            boolean started = (widget.status == 1);

            if (!started) {
                // we are going to refresh the weather for this location
                int res2 = AppWidgetTable.updateStatus(resolver, widget.appWidgetId, 1);
                if (res2 > 0) {
                    widget.status = 1;
                }
            }
        }

        // Reads the stored forecast records for this location. Column 0 is the record id, column 1
        // its format and column 2 its creation time.
        final Cursor cursor = ForecastWidgetProvider.queryForecastCursor(resolver, locationId, 3);

        long lastCreated = -1;
        long updateTime = -1;
        int maxFormat = 0;
        long currConditionsId = 0;
        long forecastId = 0;
        long detailedForecastId = 0;

        if (cursor != null) {
            cursor.moveToPosition(-1);
            // Example: rows (format 1, t=100), (format 2, t=50) and (format 4, t=80) give
            // currConditionsId from the first row, and forecastId from the format 4 row with
            // maxFormat 4. If there are several format 1 rows, the last one read wins.
            while (cursor.moveToNext()) {
                final int format = cursor.getInt(1);
                final long createTime = cursor.getLong(2);
                final long id = cursor.getLong(0);
                // format 1 is current conditions, 128 the detailed forecast,
                // otherwise the most recently created forecast is used
                if (format == 1) {
                    updateTime = createTime;
                    currConditionsId = id;
                } else if (format == 128) {
                    detailedForecastId = id;
                } else if (createTime > lastCreated) {
                    maxFormat = format;
                    lastCreated = createTime;
                    forecastId = id;
                }
            }
        }

        final Cursor currCursor;
        final Cursor forecastCursor;
        Cursor detailCursor = null;

        CurrentConditions currConditions = null;
        ForecastEntry[] forecastEntries;

        // Without a current-conditions record nothing is bound below, and dirty stays false.
        if (currConditionsId != 0) {

            currCursor = ForecastLoader.queryWithLocationId(
                    resolver, ContentUris.withAppendedId(CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, 0),
                    ForecastLoader.CURRENT_PROJECTION, currConditionsId, "CurrentConditions._id ASC");

            // Only the first row is parsed. currCursor stays open because the alarm time in column
            // 17 is read from it later.
            if (currCursor != null && currCursor.moveToFirst()) {
                currConditions = (CurrentConditions)
                        ForecastRecord.parseFirst(currCursor, 1, prefs);
            }
        } else {
            currCursor = null;
        }

        // The forecast is loaded only when current conditions were parsed, since all the code that
        // uses it sits inside the currConditions block.
        if (forecastId != 0 && currConditions != null) {
            final ForecastLoader.QuerySpec forecastQuery =
                    ForecastLoader.queryForTypeId(maxFormat, 0);
            forecastCursor = ForecastLoader.queryWithLocationId(
                    resolver,
                    forecastQuery.uri,
                    forecastQuery.projection,
                    forecastId, forecastQuery.sortOrder);

            forecastEntries = (ForecastEntry[])
                    ForecastRecord.parseAll(forecastCursor, maxFormat, prefs);
        } else {
            forecastEntries = null;
            forecastCursor = null;
        }

        // Click targets are set even when there is no data, so the retry button works in the
        // no-data state. The icon and the temperature container open details with mode 1, the
        // style view opens details with mode 2, and the location/description area opens widget
        // editing.
        views.setOnClickPendingIntent(R.id.appwidget_icon,
                getDetailsPendingIntent(context, locationId, 1));
        views.setOnClickPendingIntent(R.id.temp_and_icon_hor_container,
                getDetailsPendingIntent(context, locationId, 1));

        views.setOnClickPendingIntent(R.id.loc_and_desc_vert_container,
                getEditPendingIntent(context, widgetId));

        views.setOnClickPendingIntent(R.id.appwidget_retry_button,
                getButtonPendingIntent(context, Hor4x1Provider.class, widgetId, 1, locationId, 3));

        views.setOnClickPendingIntent(R.id.appwidget_style,
                getDetailsPendingIntent(context, locationId, 2));

        setFontSizes(context, views, widget.ccFontSize);
        setDayDividers(context, views, widget.numDaysInDaily);

        if (currConditions != null) {
            dirty = true;

            final String nextAlarm;

            // The alarm time is shown only on non-tiny layouts and only when column 17 is not
            // null, formatted in the device's short time style. It then prefixes the title with a
            // bullet separator.
            if (layout != R.layout.appwidget_tiny && layout != R.layout.appwidget_tiny_flip
                    && !currCursor.isNull(17)) {
                final long alarmTime = currCursor.getLong(17);
                nextAlarm = DateFormat.getTimeInstance(DateFormat.SHORT).format(alarmTime);
            } else {
                nextAlarm = "";
            }

            final StringBuilder sb = new StringBuilder();

            sb.setLength(0);

            if (nextAlarm.length() > 0) {
                sb.append(nextAlarm).append(" \u2022 ");
            }

            String title = locations.getString(1);

            // small (2) and tiny (3) widgets show only the part before the first comma
            if (appWidgetType == 2 || appWidgetType == 3) {
                // Because the check is idx > 0, a title without a comma, or one that starts with a
                // comma, is kept whole. For example, "Oslo, Norway" becomes "Oslo".
                int idx = title.indexOf(',');
                if (idx > 0) {
                    title = title.substring(0, idx);
                }
            }

            sb.append(title);

            views.setTextViewText(R.id.appwidget_title, sb.toString());

            views.setTextViewText(R.id.appwidget_description, currConditions.description);

            sb.setLength(0);

            final int tempUnit = prefs.tempUnit;

            setTemperatureText(views, sb, R.id.appwidget_temperature,
                    currConditions.temp, tempUnit);

            // findDayIndexes writes two indexes into location. location[0] is used as the entry
            // holding today's high and low, with -1 meaning none. location[1] is used as the first
            // forecast slot when no entry for today is found.
            final long findTime = currConditions.time + currConditions.timeOffset;
            final int[] location = new int[2];

            findDayIndexes(forecastEntries, findTime, location);
            final int dayIndex = location[0];
            if (dayIndex != -1) {
                views.setViewVisibility(R.id.appwidget_hi_temperature, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_lo_temperature, View.VISIBLE);
                setHiLoText(views, sb, R.id.appwidget_hi_temperature, R.id.appwidget_lo_temperature,
                        (ExpandedForecast) forecastEntries[dayIndex], tempUnit);
            } else {
                views.setViewVisibility(R.id.appwidget_hi_temperature, View.GONE);
                views.setViewVisibility(R.id.appwidget_lo_temperature, View.GONE);
            }

            int startDay;
            int forecastType;

            // With flag value 4, current-condition details replace the forecast row; startDay -1
            // then hides the forecast strip.
            if (numDaysFlags == 4) {
                views.setViewVisibility(R.id.appwidget_details, View.VISIBLE);
                setCurrentConditions(context, views, sb, currConditions, prefs);
                forecastEntries = null;
                startDay = -1;
                forecastType = 0;
            } else if (numDaysFlags != 2) {
                startDay = location[1];
                if (dayIndex != -1) {
                    if (forecastEntries != null) {
                        startDay = dayIndex + 1;
                        if (startDay >= forecastEntries.length) {
                            startDay = -1;
                        }
                    } else {
                        startDay = -1;
                    }
                }
                forecastType = 2;
            } else if (detailedForecastId != 0) {
                final ForecastLoader.QuerySpec detailQuery =
                        ForecastLoader.queryForTypeId(128, 0);
                detailCursor = ForecastLoader.queryWithLocationId(
                        resolver,
                        detailQuery.uri,
                        detailQuery.projection,
                        detailedForecastId, detailQuery.sortOrder);

                forecastEntries = (ForecastEntry[])
                        ForecastRecord.parseAll(detailCursor, 128, prefs);

                findDayIndexes(forecastEntries, findTime, location);

                startDay = location[1];
                forecastType = 128;
            } else {
                forecastEntries = null;
                startDay = -1;
                forecastType = 0;
            }

            // Four slots are filled starting from startDay. Slots past the last entry become
            // INVISIBLE rather than GONE, so the spacing between slots stays fixed. For example,
            // startDay 3 with 5 entries fills slots 0 and 1 and hides slots 2 and 3.
            if (startDay != -1) {
                views.setViewVisibility(R.id.appwidget_details, View.GONE);
                views.setViewVisibility(R.id.appwidget_forecast, View.VISIBLE);

                final int fiThumbWidth =
                        res.getDimensionPixelOffset(forecastIconSizeRes);

                final int totalDays = forecastEntries.length;
                final int[] iconIds = ForecastWidgetProvider.iconIds;
                final int[] timeIds = ForecastWidgetProvider.dateIds;
                final int[] tempIds = ForecastWidgetProvider.descriptionIds;

                // Detailed entries are bound through setForecastItem, and daily entries through
                // bindForecastItem as ExpandedForecast.
                if (forecastType == 128) {
                    for (int i = 0, day = startDay; i < 4; i++, day++) {
                        if (day < totalDays) {
                            views.setViewVisibility(timeIds[i], View.VISIBLE);
                            views.setViewVisibility(iconIds[i], View.VISIBLE);
                            views.setViewVisibility(tempIds[i], View.VISIBLE);

                            setForecastItem(context,
                                    sb, views,
                                    iconIds[i], timeIds[i], tempIds[i],
                                    fiThumbWidth,
                                    (DetailedForecast) forecastEntries[day],
                                    tempUnit);
                        } else {
                            views.setViewVisibility(timeIds[i], View.INVISIBLE);
                            views.setViewVisibility(iconIds[i], View.INVISIBLE);
                            views.setViewVisibility(tempIds[i], View.INVISIBLE);
                        }
                    }
                } else {
                    for (int i = 0, day = startDay; i < 4; i++, day++) {
                        if (day < totalDays) {
                            views.setViewVisibility(timeIds[i], View.VISIBLE);
                            views.setViewVisibility(iconIds[i], View.VISIBLE);
                            views.setViewVisibility(tempIds[i], View.VISIBLE);

                            bindForecastItem(context,
                                    sb, views,
                                    iconIds[i], timeIds[i], tempIds[i],
                                    fiThumbWidth,
                                    (ExpandedForecast) forecastEntries[day],
                                    tempUnit);
                        } else {
                            views.setViewVisibility(timeIds[i], View.INVISIBLE);
                            views.setViewVisibility(iconIds[i], View.INVISIBLE);
                            views.setViewVisibility(tempIds[i], View.INVISIBLE);
                        }
                    }
                }
            } else {
                views.setViewVisibility(R.id.appwidget_forecast, View.GONE);
            }

            // The current-conditions icon is drawn at the size dimension chosen by smallIcons.
            setIconImage(context, views, R.id.appwidget_icon, currConditions.icon,
                    res.getDimensionPixelOffset(ccIconSizeRes), 0);
        }

        // All four cursors are closed here. The record fields are written afterwards, and the
        // caller reads them once this method returns.
        if (cursor != null) cursor.close();
        if (currCursor != null) currCursor.close();
        if (detailCursor != null) detailCursor.close();
        if (forecastCursor != null) forecastCursor.close();
        record.dirty = dirty;
        record.updateTime = updateTime;
    }
}
