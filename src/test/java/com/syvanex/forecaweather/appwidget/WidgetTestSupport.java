/*
 * Helpers for the widget tests. They store a location with forecast rows, bind a widget id to a
 * provider on the shadow AppWidgetManager, write the widget's row in the app widget table, and
 * read the text of a view the widget shows. Tests call addLocation and then place, pass both
 * results to storeWidget, and only then ask a provider to update. text reads what that update
 * drew.
 */
package com.syvanex.forecaweather.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;

import java.util.ArrayList;

/** A stored location with forecasts, and widgets placed on Robolectric's home screen. */
final class WidgetTestSupport {
    /**
     * Each call to place takes the next value from 100 upward, so widgets placed in one test never
     * share an id.
     */
    private static int nextId = 100;

    /** Stores a location whose current temperature is 17 and its daily rows from today. */
    static long addLocation(Context context, String name) {
        PWLocation location = new PWLocation();
        location.key = name;
        location.name = name;
        long now = System.currentTimeMillis();
        // now rounded down to a whole day in epoch time. For example, now = 1.5 days gives day = 1
        // day, so daily rows start at the day's start.
        long day = now - now % DateUtils.DAY_IN_MILLIS;
        // Flag 0 is passed. The lambda receives a row type and returns the rows to store for that
        // type.
        return TestSupport.addLocation(context, location, 0, type -> {
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            // Type 1 gets a single row and every other type gets eight.
            for (int i = 0; i < (type == 1 ? 1 : 8); i++) {
                WeatherContract.ForecastEntry row;
                if (type == 1) {
                    WeatherContract.CurrentConditions current = new WeatherContract.CurrentConditions();
                    current.temp = 17;
                    row = current;
                } else if (type == 2) {
                    WeatherContract.ExpandedForecast daily = new WeatherContract.ExpandedForecast();
                    // For i from 0 to 7, the daily highs run 20 to 27 and the lows 10 to 17.
                    daily.highTemp = 20 + i;
                    daily.lowTemp = 10 + i;
                    row = daily;
                } else {
                    row = new WeatherContract.DetailedForecast();
                }
                // The current row is timed now. Other rows step from day: type 2 by whole days and
                // the others by hours, so for i = 3 the times are day + 3 days or day + 3 hours.
                row.time = type == 1 ? now : day + i * (type == 2 ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS);
                row.description = "Clear";
                row.icon = 1;
                rows.add(row);
            }
            return rows;
        });
    }

    /** Binds a new widget id to the provider, as the home screen does when a widget is placed. */
    static int place(Context context, Class<? extends AppWidgetProvider> kind) {
        ComponentName provider = new ComponentName(context, kind);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = context.getApplicationInfo();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The provider is registered as installed first, so the shadow manager knows it when the
        // id is bound.
        shadowOf(manager).addInstalledProvider(info);
        int appWidgetId = nextId++;
        shadowOf(manager).bindAppWidgetId(appWidgetId, provider);
        return appWidgetId;
    }

    /** Stores the widget's row the way the configuration screen inserts it. */
    static void storeWidget(Context context, int appWidgetId, long locationId) {
        ContentValues values = new ContentValues();
        values.put("appwidget_id", appWidgetId);
        values.put("appwidget_forecast_location_id", locationId);
        values.put("appwidget_type", 3);
        values.put("appwidget_style", 0);
        values.put("appwidget_state", 0);
        values.put("appwidget_status", 0);
        values.put("appwidget_icon", "");
        values.put("appwidget_flags", 0);
        values.put("appwidget_background_opacity", 5);
        values.put("cc_font_size", 2);
        // num_days_in_daily 3 is the setting that the Hor4x1 day-columns test counts against.
        values.put("num_days_in_daily", 3);
        // Goes through the content resolver, so the row lands in the same table the providers
        // read.
        context.getContentResolver().insert(WeatherContract.AppWidgetTable.APPWIDGET_URI, values);
    }

    static String text(Context context, int appWidgetId, int viewId) {
        // Reads the views that the shadow manager holds for the id. The view with the given id is
        // cast to TextView, so it must be one.
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
