/*
 * Supplies an abstract app-widget provider plus the static helpers that concrete widgets use to
 * build their RemoteViews. The helpers query locations and forecast types from the weather content
 * provider, render weather icons as square bitmaps cached as PNG files, write temperatures and
 * dates into text views, and pick backgrounds, dividers and font sizes. Button taps come back as
 * CATEGORY_ALTERNATIVE broadcasts whose data URI, built by getButtonPendingIntent, carries the
 * widget id, button id, location id and forecast types. onReceive parses that URI and either
 * rewrites the widget's stored state or style and redraws it, or enqueues a data update. Every
 * redraw goes through performUpdate, which hands the ids to AppWidgetWorker. The reflective
 * addView and removeAllViews handles are resolved once at class load and shared by addChildView
 * and removeAllViews.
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
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.activity.ForecastDetailsActivity;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.workers.AppWidgetWorker;

import app.weather.WeatherUnits;
import app.weather.WidgetUtils;
import app.weather.WeatherIcons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Abstract, so it is never instantiated directly; subclasses inherit onReceive, onUpdate and
 * onDeleted, and the static helpers can be called without any instance.
 */
abstract public class ForecastWidgetProvider extends AppWidgetProvider {
    /**
     * Mutable holder pairing a widget's update time with a dirty flag; its fields are public and
     * have no synchronization.
     */
    public static class WidgetRecord {
        public long updateTime;
        public boolean dirty;
    }

    /**
     * Indexed by the state value in setBackground. Index 0 holds 0, which means no drawable, so
     * the background view is hidden. The last entry also serves as the fallback for any state
     * outside 0..10.
     */
    public static final int[] backgroundResIds = new int[] { 0,
            R.drawable.appwidget_bg_1,
            R.drawable.appwidget_bg_2,
            R.drawable.appwidget_bg_3,
            R.drawable.appwidget_bg_4,
            R.drawable.appwidget_bg_5,
            R.drawable.appwidget_bg_6,
            R.drawable.appwidget_bg_7,
            R.drawable.appwidget_bg_8,
            R.drawable.appwidget_bg_9,
            R.drawable.appwidget_bg
    };


    /**
     * This array and the three that follow are parallel: index i gives the container, date, icon
     * and description ids of the i-th forecast slot, so all four must keep the same length and
     * order.
     */
    public final static int[] forecastItemIds = new int[] {
        R.id.appwidget_forecast_item_1,
        R.id.appwidget_forecast_item_2,
        R.id.appwidget_forecast_item_3,
        R.id.appwidget_forecast_item_4
    };

    public final static int[] dateIds = new int[] {
            R.id.date_1,
            R.id.date_2,
            R.id.date_3,
            R.id.date_4
    };

    public final static int[] iconIds = new int[] {
            R.id.icon_1,
            R.id.icon_2,
            R.id.icon_3,
            R.id.icon_4
    };

    public final static int[] descriptionIds = new int[] {
            R.id.description_1,
            R.id.description_2,
            R.id.description_3,
            R.id.description_4
    };

    /**
     * Only the length (2) is read, by button 5 in onReceive, to wrap the stored style counter
     * through 0, 1, 0.
     */
    public final static int[] dividerVisibilityFlags = new int[] {
            View.VISIBLE,
            View.INVISIBLE,
    };

    /**
     * The length of 1 makes button 5's sibling, button 8, write style 0 for any stored style of
     * zero or more, because style + 1 >= 1 always wraps.
     */
    public final static int[] singleVisibilityFlags = new int[] { 0 };

    /**
     * Button 4 reads only the length (3), so the stored style cycles 0, 1, 2 and then wraps from 3
     * back to 0.
     */
    public final static int[] cycleTypeFlags = new int[] {
            0,
            1,
            4
    };

    /**
     * One shared span instance is attached to the low-temperature text in both setRangeText and
     * setHiLoText.
     */
    public static final ForegroundColorSpan grayTextSpan = new ForegroundColorSpan(0xffbebebe);

    /**
     * Parallel to forecastMimeTypes: getMimeType returns the MIME type at the index where the flag
     * matches. For example, 4 sits at index 2 and maps to the detailed-forecast-1hr type.
     */
    public final static int[] forecastTypeFlags = new int[] { 1, 2, 4, 64 };

    public final static String[] forecastMimeTypes = new String[] {
        "vnd.syvanex.cursor.dir/forecaweather.current-conditions",
        "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast",
        "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-1hr",
        "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast-3hr"
    };

    /**
     * Single-bit masks tested by queryForecastCursor. Each bit that is set in the requested
     * bitfield adds a type clause to the selection, so a bit outside this set, such as 8, is
     * ignored.
     */
    public static final int[] forecastTypeMasks = new int[] { 1, 2, 4, 64 };

    /** Input-data key of AppWidgetWorker's widget ids. */
    public static final String KEY_APP_WIDGET_IDS = AppWidgetManager.EXTRA_APPWIDGET_IDS;

    /**
     * Columns read from the forecast location table by both location queries.
     */
    public static final String[] locationProjection = new String[] {
            "_id",
            "display_title",
            "flags",
            "update_status"
    };

    /**
     * Columns read from the forecast type table by queryForecastCursor.
     */
    public static final String[] widgetProjection = new String[] {
            "_id",
            "type",
            "update_time"
    };

    /**
     * Set by initReflection. A field stays null when RemoteViews has no such public method, and
     * the matching helper then does nothing.
     */
    public static Method addViewMethod;
    public static Method removeAllViewsMethod;

    public static String widgetIdsPrefKey = "PalmaryweatherWidgetIds";

    static {
        // Runs once when the class loads, so the reflective handles exist before any helper or
        // broadcast can use them.
        initReflection();
    }

    /**
     * Looks the methods up with getMethod, which finds only public ones. A NoSuchMethodException
     * is swallowed and leaves the field null. Calling this again simply resolves both handles
     * anew.
     */
    public static void initReflection() {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        try {
            addViewMethod = RemoteViews.class.getMethod("addView", Integer.TYPE, RemoteViews.class);
        }
        catch (NoSuchMethodException e) {
        }
        try {
            removeAllViewsMethod = RemoteViews.class.getMethod("removeAllViews", Integer.TYPE);
        }
        catch (NoSuchMethodException e) {
        }
    }

    /**
     * Appends the id to the location URI, so the result holds at most that one row. The sort order
     * is passed anyway, and the caller owns the returned cursor and must close it.
     */
    public static Cursor queryLocationCursor(ContentResolver resolver, long locationId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        Cursor cursor = resolver.query(
                ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
                locationProjection,
                null,
                null,
                "sort_order ASC");
        cursor.getCount();   // force query execution
        return cursor;
    }

    /**
     * Returns every location row in ascending sort_order. The caller must close the cursor.
     */
    public static Cursor queryLocationsCursor(ContentResolver resolver) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        Cursor cursor = resolver.query(
                WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                locationProjection,
                null,
                null,
                "sort_order ASC");
        cursor.getCount();   // force query execution
        return cursor;
    }

    /**
     * The single placeholder is bound to the location id through selectionArgs in
     * queryForecastCursor. The type values are written into the SQL directly because they come
     * only from the constant mask array.
     */
    public final static String locationSelection =
            "forecast_location_id" + "=?";

    /**
     * Builds the selection from the location filter plus an OR group of type equalities, one for
     * each requested mask. For example, forecastTypes = 5 (1|4) gives "forecast_location_id=? AND
     * (type=1 OR type=4)". A value of 0 adds no group, so every type row for the location is
     * returned.
     */
    public static Cursor queryForecastCursor(ContentResolver resolver, long locationId, int forecastTypes) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        String[] selectionArgs = new String[] { String.valueOf(locationId) };
        StringBuilder builder = new StringBuilder();
        builder.append(locationSelection);
        int count = 0;
        for (int t : forecastTypeMasks) {
            // Every mask is a single bit, so this test is the same as checking that the bit is set
            // in forecastTypes.
            if ((forecastTypes & t) == t) {
                if (count == 0) {
                    // The first matching mask opens the group, and later ones are joined with OR,
                    // so the SQL never has a leading OR.
                    builder.append(" AND (");
                }
                else {
                    builder.append(" OR ");
                }
                count += 1;
                builder.append("type")
                        .append("=")
                        .append(t);
            }
        }

        // Closes the group only when one was opened; otherwise the selection stays a bare location
        // filter.
        if (count > 0) {
            builder.append(")");
        }

        Cursor cursor = resolver.query(
                WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI,
                widgetProjection,
                builder.toString(),
                selectionArgs,
                null);

        cursor.getCount();   // force query execution
        return cursor;
    }

    /**
     * Linear scan over the parallel flag array. A type not in the list, for example 8 or a
     * combined mask such as 3, returns null.
     */
    public static String getMimeType(int forecastType) {
        int i = 0;
        for (int t : forecastTypeFlags) {
            if (t == forecastType) {
                return forecastMimeTypes[i];
            }
            i += 1;
        }

        return null;
    }

    /**
     * Calls RemoteViews.addView through the cached Method. When the method was not found or the
     * call throws, the exception is dropped and the views are left unchanged.
     */
    public static void addChildView(RemoteViews views, int viewId, RemoteViews nestedView) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        if (addViewMethod != null) {
            try {
                addViewMethod.invoke(views, viewId, nestedView);
            }
            catch (InvocationTargetException e) {
            }
            catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Same reflective pattern as addChildView, but for removeAllViews on the given container id.
     * It silently does nothing if the handle is null or the call fails.
     */
    public static void removeAllViews(RemoteViews views, int viewId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        if (removeAllViewsMethod != null) {
            try {
                removeAllViewsMethod.invoke(views, viewId);
            }
            catch (InvocationTargetException e) {
            }
            catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Looks in the same two places saveIconFile writes to, in the same order: first the icons
     * folder under the app-widget directory, then the app's private files directory. Returns null
     * when the file is in neither.
     */
    public static File findIconFile(Context context, String fileName) {
        File file = new File(new File(getAppWidgetDir(context), "icons"), fileName);
        if (file.exists()) {
            return file;
        }

        file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            return file;
        }

        return null;
    }

    /**
     * Prefers the icons folder and falls back to private internal storage when that folder cannot
     * be created. It returns the written file, or null if no output stream could be opened. The
     * bitmap is not recycled, so the caller keeps ownership.
     */
    public static File saveIconFile(Context context, String fileName, Bitmap bitmap) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        File fileReturn;
        FileOutputStream out = null;

        File dir = getOrCreateIconDir(context, "icons");
        if (dir != null) {
            fileReturn = new File(dir, fileName);

            try {
                 out = new FileOutputStream(fileReturn);
            }
            catch (FileNotFoundException e) {
                return null;
            }
        }
        else {
            // fallback - store on the internal storage
            try {
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fileReturn = context.getFileStreamPath(fileName);
            }
            catch (FileNotFoundException e) {
                return null;
            }
        }

        if (out != null) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output. The
            // stream is closed right after the bitmap is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            WidgetUtils.closeQuietly(out);
            return fileReturn;
        }

        return null;
    }

    /**
     * Builds the cache key "<size>-<iconCode>-<style>"; for example, size 48 and style 1 give
     * "48-<code>-1". getIconUri uses the same name for both lookup and save, so a saved icon is
     * found again on the next call.
     */
    public static String buildIconFileName(int icon, int size, int style) {
        StringBuilder builder = new StringBuilder();
        builder.append(size);
        builder.append("-");
        builder.append(WeatherIcons.getIconCode(icon));
        builder.append("-");
        builder.append(style);
        return builder.toString();
    }

    /**
     * Creates the directory on first use and drops a .nomedia marker in it, which keeps the media
     * scanner from indexing the icons. Returns null if mkdirs fails or the marker cannot be
     * created. An existing directory is returned without checking for the marker.
     */
    public static File getOrCreateIconDir(Context context, String name) {
        try {
            File dir = new File(getAppWidgetDir(context), name);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }

                File file = new File(dir, ".nomedia");
                file.createNewFile();
            }

            return dir;
        }
        catch (IOException e) {
        }

        return null;
    }

    /**
     * The app-widget directory is resolved by WidgetUtils from this relative path, and both icon
     * helpers build their paths under it.
     */
    public static File getAppWidgetDir(Context context) {
        return WidgetUtils.getFile(context, "PalmaryWeather/appwidget");
    }

    /**
     * Returns a cached icon when one exists; otherwise it renders the bitmap, saves it and returns
     * the new file. The Uri is parsed from a plain absolute path, so it has no file scheme, and
     * setIconImage reads it back as a path through toString. It returns null when rendering or
     * saving fails.
     */
    public static Uri getIconUri(Context context, int icon, int size, int style) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        String fileName = buildIconFileName(icon, size, style);
        File file = findIconFile(context, fileName);
        if (file != null) {
            return Uri.parse(file.getAbsolutePath());
        }

        Bitmap bitmap = getIconBitmap(context, icon, size, style);
        if (bitmap != null) {
            file = saveIconFile(context, fileName, bitmap);
            if (file != null) {
                return Uri.parse(file.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * Picks the source by requested size: above 96 uses loadBitmap, 65 to 96 uses
     * getWeatherBitmap, and 64 or below uses getIconBitmap. For example, size 80 takes the
     * getWeatherBitmap branch. The result is then forced to a size × size square.
     */
    public static Bitmap getIconBitmap(Context context, int icon, int size, int style) {
        Bitmap bitmap;
        if (size > 96) {
            bitmap = WeatherIcons.loadBitmap(context, icon, style);
        }
        else if (size > 64) {
            bitmap = WeatherIcons.getWeatherBitmap(context, icon, style);
        }
        else {
            bitmap = WeatherIcons.getIconBitmap(context, icon, style);
        }

        if (bitmap != null) {
            Bitmap temp = null;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Scales only when either side differs, so a source that is already the right size is
            // returned without being copied.
            if (bitmapWidth != size || bitmapHeight != size) {
                temp = Bitmap.createScaledBitmap(bitmap, size, size, true);
            }

            // The unscaled source is recycled only after a separate scaled copy exists, because
            // nothing references the source after that.
            if (temp != null) {
                bitmap.recycle();
                bitmap = temp;
            }
        }

        return bitmap;
    }


    /**
     * Deletes the app-widget table row of each removed widget id. Because the id is an int,
     * concatenating it into the where clause needs no quoting.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        ContentResolver resolver = context.getContentResolver();
        for (int appWidgetId : appWidgetIds) {
            AppLog.logDebug(getClass(), "Deleting appWidgetId=" + appWidgetId);
            resolver.delete(
                    WeatherContract.AppWidgetTable.APPWIDGET_URI,
                    "appwidget_id=" + appWidgetId, null);
        }
    }

    /**
     * Only logs; there is no per-provider setup when the first widget is added.
     */
    @Override
    public void onEnabled(Context context) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
    }

    /**
     * The body only logs. Button 7 in onReceive calls it with the parsed location id, which may be
     * -1, before redrawing.
     */
    public static void handleLocation(Context context, long locationId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
    }

    /**
     * Only logs; nothing is torn down when the last widget is removed.
     */
    @Override
    public void onDisabled(Context context) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
    }

    /**
     * Targets the configuration activity explicitly and uses the widget's table URI as the data.
     * setAction replaces the configure action given to the constructor. All calls share request
     * code 0, but each intent carries a different data URI for each widget, and PendingIntent
     * matching compares the data, so every widget gets its own PendingIntent.
     */
    public static PendingIntent getConfigurePendingIntent(Context context, String action, int appWidgetId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(new ComponentName(context, AppWidgetConfigurationActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(
                ContentUris.withAppendedId(WeatherContract.AppWidgetTable.APPWIDGET_URI, appWidgetId));
        intent.setAction(action);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Opens the configuration activity with the standard EDIT action for the given widget.
     */
    public static PendingIntent getEditPendingIntent(Context context, int appWidgetId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        return getConfigurePendingIntent(context, "android.intent.action.EDIT", appWidgetId);
    }

    /**
     * Opens the configuration activity with the app's own edit-location action for the given
     * widget.
     */
    public static PendingIntent getEditLocationPendingIntent(Context context, int appWidgetId) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        return getConfigurePendingIntent(context, "com.syvanex.forecaweather.ACTION_APPWIDGET_EDIT_LOCATION", appWidgetId);
    }

    /**
     * Uses setDataAndType because setting data and type separately would clear the other. When
     * getMimeType finds no match, the type is null and only the location URI remains. CLEAR_TOP
     * makes the details activity come to the front with any activities above it in its task
     * removed.
     */
    public static PendingIntent getDetailsPendingIntent(Context context, long locationId, int forecastType) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        final String mimeType = getMimeType(forecastType);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(context, ForecastDetailsActivity.class));
        intent.setDataAndType(
                ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
                mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Encodes "<appWidgetId>/<buttonId>/<forecastId>/<forecastType>" under the widget table URI.
     * onReceive reads path segments 1 to 4, so it relies on the base URI contributing exactly one
     * segment, and it reads the fourth value back as a location id. CATEGORY_ALTERNATIVE is what
     * routes the broadcast into the button branch. Because each widget and button gets a distinct
     * data path, each one has its own PendingIntent despite the shared request code 0.
     */
    public static PendingIntent getButtonPendingIntent(Context context, Class<?> cls,
                                                int appWidgetId, int buttonId, long forecastId, int forecastType) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        final Intent intent = new Intent();
        intent.setData(
                Uri.withAppendedPath(WeatherContract.AppWidgetTable.APPWIDGET_URI,
                        appWidgetId + "/" + buttonId + "/" + forecastId + "/" + forecastType));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setComponent(new ComponentName(context, cls));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        AppLog.logDebug(ForecastWidgetProvider.class, "Intent action: " + intentAction);

        // The superclass is called first so that standard widget broadcasts are dispatched to
        // onUpdate, onDeleted and the other callbacks. Only then are the button intents checked.
        super.onReceive(context, intent);

        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            AppLog.logDebug(ForecastWidgetProvider.class, "intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)");

            Uri data = intent.getData();
            if (data == null) {
                AppLog.logDebug(this.getClass(), "intent.getData() == null, return");
                return;
            }

            // 0 marks "not parsed"; if parsing fails the value stays 0 and the method returns at
            // the check below without touching any state.
            int appWidgetId = 0;
            try {
                appWidgetId = Integer.parseInt(data.getPathSegments().get(1));
            }
            catch (NumberFormatException e) {
                AppLog.logDebug(this.getClass(), "Cannot parse appWidgetId from data " + data.toString());
            }

            // -1 matches none of the button branches, so a button id that cannot be parsed leads
            // to no action.
            int buttonId = -1;
            try {
                buttonId = Integer.parseInt(data.getPathSegments().get(2));
            }
            catch (NumberFormatException e) {
                AppLog.logDebug(this.getClass(), "Cannot parse buttonId " + data.getPathSegments().get(2));
            }

            AppLog.logDebug(this.getClass(), "onReceive(): appWidgetId=" + appWidgetId + " buttonId=" + buttonId);

            if (appWidgetId == 0) {
                return;
            }

            ContentResolver resolver = context.getContentResolver();

            // Buttons 9 and 10 flip between two exclusive bits of the stored state: 9 sets 0x01
            // and clears 0x02, and 10 does the opposite. For example, a state of 3 becomes 1 after
            // button 9 and 2 after button 10. Other bits are kept.
            if (buttonId == 9) {
                int state = WeatherContract.AppWidgetTable.getState(resolver, appWidgetId);
                state = (state & ~0x02) | 0x01;
                WeatherContract.AppWidgetTable.updateState(resolver, appWidgetId, state);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 10) {
                int state = WeatherContract.AppWidgetTable.getState(resolver, appWidgetId);
                state = (state & ~0x01) | 0x02;
                WeatherContract.AppWidgetTable.updateState(resolver, appWidgetId, state);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 4) {
                // Advances the stored style and wraps it at the array length. For example, a
                // stored 2 becomes 3, which is at least 3, so 0 is written.
                int cycleTypes = cycleTypeFlags.length;
                int style = WeatherContract.AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
                WeatherContract.AppWidgetTable.updateStyle(resolver, appWidgetId,
                        style >= cycleTypes ? 0 : style);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 5) {
                int visibilityMax = dividerVisibilityFlags.length;
                int style = WeatherContract.AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
                WeatherContract.AppWidgetTable.updateStyle(resolver, appWidgetId,
                        style >= visibilityMax ? 0 : style);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 8) {
                int visibilityMax = singleVisibilityFlags.length;
                int style = WeatherContract.AppWidgetTable.getStyle(resolver, appWidgetId) + 1;
                WeatherContract.AppWidgetTable.updateStyle(resolver, appWidgetId,
                        style >= visibilityMax ? 0 : style);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 6) {
                // Counts the stored state from 0 to 35 and back: a stored 35 becomes 36, which is
                // above 35, so 0 is written. This is the same stored value whose low bits buttons
                // 9 and 10 rewrite.
                int state = WeatherContract.AppWidgetTable.getState(resolver, appWidgetId) + 1;
                WeatherContract.AppWidgetTable.updateState(resolver, appWidgetId,
                        state > 35 ? 0 : state);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 7) {
                // A location id that cannot be parsed stays -1 and is still passed to
                // handleLocation before the redraw.
                long locationId = -1;
                try {
                    locationId = Long.parseLong(data.getPathSegments().get(3));
                }
                catch (NumberFormatException e) {
                    AppLog.logDebug(this.getClass(), "Cannot parse locationId " + data.getPathSegments().get(3));
                }
                handleLocation(context, locationId);
                performUpdate(context, new int[] { appWidgetId });
            }
            else if (buttonId == 2
                    || buttonId == 1
                    || buttonId == 3) {
                // Buttons 1, 2 and 3 do not redraw directly; they queue a data fetch for the
                // location, limited to the encoded forecast types. A types value that cannot be
                // parsed stays 0.
                long locationId = -1;
                try {
                    locationId = Long.parseLong(data.getPathSegments().get(3));
                }
                catch (NumberFormatException e) {
                    AppLog.logDebug(this.getClass(), "Cannot parse locationId " + data.getPathSegments().get(3));
                }
                int forecastTypes = 0;
                try {
                    forecastTypes = Integer.parseInt(data.getPathSegments().get(4));
                }
                catch (NumberFormatException e) {
                    AppLog.logDebug(this.getClass(), "Cannot parse forecastTypes " + data.getPathSegments().get(4));
                }
                AppLog.logDebug(this.getClass(), "onReceive(): locationId=" + locationId + " forecastTypes=" + forecastTypes);
                WeatherContract.enqueueUpdate(context, locationId, forecastTypes);
            }
        }
    }

    /**
     * All system-driven redraws go through the same static path the button handlers use.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        performUpdate(context, appWidgetIds);
    }


    /**
     * Static, so the button branches and other code can request a redraw without a provider
     * instance. Any exception from AppWidgetWorker is logged and swallowed, so a failed update
     * never escapes the broadcast.
     */
    public static void performUpdate(Context context, int[] appWidgetIds) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        try {
            AppLog.logDebug(ForecastWidgetProvider.class, "ForecaWeatherAppWidgetProvider->performUpdate()");
            AppWidgetWorker.updateWidgets(context, appWidgetIds);
        } catch (Exception e) {
            AppLog.logWarning(ForecastWidgetProvider.class, e.getLocalizedMessage());
            AppLog.logException(ForecastWidgetProvider.class, e);
        }
    }

    // Shows the first "count" forecast items with their dividers; zero hides the style block
    public static void setDayDividers(Context context, RemoteViews views, int count) {
        // Parallel arrays: divider i is shown or hidden together with item i. For example, count 2
        // shows dividers 1–2 and items 1–2 and hides the third pair, and any count of 3 or more
        // shows all three. With count 0, only the first divider and the style view are changed, so
        // the other items keep the visibility given by the layout or by earlier actions.
        final int[] dividerIds = new int[] {
                R.id.day_vert_divider_1, R.id.day_vert_divider_2, R.id.day_vert_divider_3
        };
        final int[] itemIds = new int[] {
                R.id.appwidget_forecast_item_1, R.id.appwidget_forecast_item_2, R.id.appwidget_forecast_item_3
        };

        if (count == 0) {
            views.setInt(R.id.day_vert_divider_1, "setVisibility", View.GONE);
            views.setInt(R.id.appwidget_style, "setVisibility", View.GONE);
        }
        else {
            views.setInt(R.id.appwidget_style, "setVisibility", View.VISIBLE);
            for (int i = 0; i < dividerIds.length; ++i) {
                views.setInt(dividerIds[i], "setVisibility", i < count ? View.VISIBLE : View.GONE);
                views.setInt(itemIds[i], "setVisibility", i < count ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * measureStyle from -1 to 4 picks a main and secondary dimension pair. Any other value goes to
     * the default, which falls into case 3; for example, 7 gives font_size_5 and font_size_2. The
     * values set before the switch only initialize the variables.
     */
    public static void setFontSizes(Context context, RemoteViews views, int measureStyle) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        int mainSizeRes = R.dimen.font_size_1;
        int secondarySizeRes = R.dimen.font_size_min;

        switch (measureStyle) {
        case -1:
            mainSizeRes = R.dimen.font_size_1;
            secondarySizeRes = R.dimen.font_size_min;
            break;

        case 0:
            mainSizeRes = R.dimen.font_size_2;
            secondarySizeRes = R.dimen.font_size_min;
            break;

        case 1:
            mainSizeRes = R.dimen.font_size_3;
            secondarySizeRes = R.dimen.font_size_0;
            break;

        case 2:
            mainSizeRes = R.dimen.font_size_4;
            secondarySizeRes = R.dimen.font_size_1;
            break;

        default:
        case 3:
            mainSizeRes = R.dimen.font_size_5;
            secondarySizeRes = R.dimen.font_size_2;
            break;

        case 4:
            mainSizeRes = R.dimen.font_size_6;
            secondarySizeRes = R.dimen.font_size_3;
            break;
        }

        // getDimension already returns pixels for the current density, so the sizes are applied
        // with COMPLEX_UNIT_PX to avoid scaling them a second time.
        float mainTextSize = context.getResources().getDimension(mainSizeRes);
        float secondaryTextSize = context.getResources().getDimension(secondarySizeRes);

        views.setTextViewTextSize(R.id.appwidget_temperature, TypedValue.COMPLEX_UNIT_PX, mainTextSize);
        views.setTextViewTextSize(R.id.appwidget_hi_temperature, TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        views.setTextViewTextSize(R.id.appwidget_lo_temperature, TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        views.setTextViewTextSize(R.id.appwidget_description, TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        views.setTextViewTextSize(R.id.appwidget_title, TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        // Only the description and date views of the first three forecast slots get the secondary
        // size; the fourth slot's text is not resized here.
        final int[] infoTextIds = new int[] {
                R.id.description_1, R.id.date_1,
                R.id.description_2, R.id.date_2,
                R.id.description_3, R.id.date_3
        };

        for (int i = 0; i < infoTextIds.length; ++i) {
            views.setTextViewTextSize(infoTextIds[i], TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        }
    }

    /**
     * For example, state 3 shows appwidget_bg_3 and state 0 hides the background view. A state of
     * -1 or 11, or anything else outside the array, shows the last entry, appwidget_bg.
     */
    public static void setBackground(RemoteViews views, int state) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        int length = backgroundResIds.length;
        if (state < 0 || state >= length) {
            views.setViewVisibility(R.id.appwidget_background, View.VISIBLE);
            views.setImageViewResource(R.id.appwidget_background, backgroundResIds[length - 1]);
        }
        else if (backgroundResIds[state] == 0) {
            views.setViewVisibility(R.id.appwidget_background, View.INVISIBLE);
        }
        else {
            views.setViewVisibility(R.id.appwidget_background, View.VISIBLE);
            views.setImageViewResource(R.id.appwidget_background, backgroundResIds[state]);
        }
    }

    /**
     * All formatters share one builder, and each result is written to its view before the next
     * call reuses it. The pressure label and value are hidden together when the formatted pressure
     * is empty, and the empty text is still set on the value view.
     */
    public static void setCurrentConditions(Context context, RemoteViews views, StringBuilder builder,
                                     WeatherContract.CurrentConditions conditions, WeatherPrefs prefs) {

        setTemperatureText(views, builder, R.id.comfort_level_value,
                conditions.feelsLike, prefs.tempUnit);

        views.setTextViewText(R.id.humidity_value,
                WeatherUnits.formatHumidity(builder, conditions.humidity));

        String baroPressure = WeatherUnits.formatPressure(context, builder,
                conditions.baroPressure, prefs.pressureUnit, true);
        if (TextUtils.isEmpty(baroPressure)) {
            views.setViewVisibility(R.id.baro_pressure_label, View.GONE);
            views.setViewVisibility(R.id.baro_pressure_value, View.GONE);
        }
        else {
            views.setViewVisibility(R.id.baro_pressure_label, View.VISIBLE);
            views.setViewVisibility(R.id.baro_pressure_value, View.VISIBLE);
        }

        views.setTextViewText(R.id.baro_pressure_value, baroPressure);

        views.setTextViewText(R.id.visibility_value,
                WeatherUnits.formatDistance(context, builder,
                conditions.visibility, prefs.visibilityUnit));

        views.setTextViewText(R.id.wind_value,
                WeatherUnits.formatWind(context, builder,
                conditions.windSpeed, conditions.windDir, prefs.windUnit, true, true));
    }

    /**
     * The icon size is passed as both width and height, so forecast icons are always drawn as
     * squares.
     */
    public static void setForecastItem(Context context, StringBuilder builder, RemoteViews views,
                                       int iconViewId, int dateViewId, int tempViewId, int iconSize,
                                       WeatherContract.DetailedForecast forecast, int tempUnit) {
        setIconBitmap(context, views, forecast.icon, iconViewId, iconSize, iconSize);
        setDateText(context, builder, views, dateViewId, forecast.time, forecast.timeOffset);
        setTemperatureText(views, builder, tempViewId, forecast.temp, tempUnit);
    }

    public static void setDateText(Context context, StringBuilder builder, RemoteViews views, int viewId,
                            long time, int timeOffset) {
        // The builder is cleared first because callers reuse it across fields.
        builder.setLength(0);
        WidgetUtils.appendDateTime(context, builder, time,
                timeOffset,
                68);
        views.setTextViewText(viewId, builder.toString());
    }

    /**
     * Writes "high/low" into one view. The gray span starts at the slash and runs to the end, so
     * for a high text of length 3 the characters from index 3 onward are gray. The builder is
     * reset first because callers share it.
     */
    public static void setRangeText(RemoteViews views, StringBuilder builder, int viewId,
                             WeatherContract.ExpandedForecast forecast, int tempUnit) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        builder.setLength(0);
        WidgetUtils.appendTemperature(builder, forecast.highTemp, false, false, tempUnit);
        final int grayStart = builder.length();
        builder.append('/');
        WidgetUtils.appendTemperature(builder, forecast.lowTemp, false, false, tempUnit);
        final int grayEnd = builder.length();
        SpannableString spannableString = SpannableString.valueOf(builder.toString());
        spannableString.setSpan(grayTextSpan, grayStart, grayEnd, 0);
        views.setTextViewText(viewId, spannableString);
    }

    /**
     * The high temperature goes into its own view unstyled; the low temperature goes into the
     * second view and is gray from index 0 to its full length.
     */
    public static void setHiLoText(RemoteViews views, StringBuilder builder, int hiViewId, int loViewId,
                                   WeatherContract.ExpandedForecast forecast, int tempUnit) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        builder.setLength(0);
        WidgetUtils.appendTemperature(builder, forecast.highTemp, false, false, tempUnit);
        views.setTextViewText(hiViewId, SpannableString.valueOf(builder.toString()));
        builder.setLength(0);
        WidgetUtils.appendTemperature(builder, forecast.lowTemp, false, false, tempUnit);
        final int grayEnd = builder.length();
        SpannableString spannableString = SpannableString.valueOf(builder.toString());
        spannableString.setSpan(grayTextSpan, 0, grayEnd, 0);
        views.setTextViewText(loViewId, spannableString);
    }

    /**
     * Clears the shared builder, formats the temperature in the given unit and sets it as plain
     * text.
     */
    public static void setTemperatureText(RemoteViews views, StringBuilder builder, int viewId,
                                   double temp, int tempUnit) {
        builder.setLength(0);
        WidgetUtils.appendTemperature(builder, temp, false, false, tempUnit);
        views.setTextViewText(viewId, builder.toString());
    }

    /**
     * Always draws from getIconBitmap with style 1, whatever size is requested, and then scales it
     * to the exact width and height. When there is no bitmap the view is made invisible rather
     * than gone, so the layout keeps its space. An exception is logged and leaves the view's
     * visibility unchanged.
     */
    public static void setIconBitmap(Context context, RemoteViews views, int icon,
                              int viewId, int width, int height) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        Bitmap bitmap = WeatherIcons.getIconBitmap(
                context, icon, 1);

        try {
            if (bitmap != null) {
                Bitmap temp = null;

                final int bitmapWidth = bitmap.getWidth();
                final int bitmapHeight = bitmap.getHeight();

                if (bitmapWidth != width || bitmapHeight != height) {
                    temp = Bitmap.createScaledBitmap(
                            bitmap, width, height, true);
                }

                // RemoteViews keeps the scaled copy, so the unscaled source can be recycled once
                // the copy has been set.
                if (temp != null) {
                    views.setImageViewBitmap(viewId, temp);
                    bitmap.recycle();
                }
                else {
                    views.setImageViewBitmap(viewId, bitmap);
                }
                views.setViewVisibility(viewId, View.VISIBLE);
            }
            else {
                views.setViewVisibility(viewId, View.INVISIBLE);
            }
        }
        catch (Exception e) {
            AppLog.logWarning(ForecastWidgetProvider.class, e.getLocalizedMessage());
            AppLog.logException(ForecastWidgetProvider.class, e);
        }
    }

    /**
     * Goes through the file cache of getIconUri and decodes the saved PNG back into a bitmap.
     * uri.toString() is the absolute path because getIconUri parsed a plain path. The view is
     * hidden when no icon file could be produced.
     */
    public static void setIconImage(Context context, RemoteViews views, int viewId, int icon,
                             int listColumnHeight, int style) {
        AppLog.logDebug(ForecastWidgetProvider.class, "");
        Uri uri = getIconUri(context, icon, listColumnHeight, style);
        if (uri != null) {
            views.setViewVisibility(viewId, View.VISIBLE);
            views.setImageViewBitmap(viewId, BitmapFactory.decodeFile(uri.toString()));
        }
        else {
            views.setViewVisibility(viewId, View.INVISIBLE);
        }
    }

    /**
     * The result array must have at least two slots, and both start at -1; a null array or no
     * match leaves them -1. The scan runs in array order and the first hit returns. An entry whose
     * offset-shifted calendar day equals forecastTime's UTC day, or equals today's day at that
     * entry's offset, fills both slots. Otherwise the first entry later than forecastTime sets
     * only result[1]. For example, with entries for days D-1 and D and forecastTime on day D, the
     * result is {1, 1}, unless D-1 is today at its offset.
     */
    public static void findDayIndexes(WeatherContract.ForecastEntry[] entries, long forecastTime, int[] result) {
        result[0] = -1;
        result[1] = -1;

        if (entries == null) {
            return;
        }

        final int count = entries.length;
        final String id = "UTC";
        final Time time = new Time(id);
        // The UTC zone with no daylight adjustment and zero gmt offset means that set() gives
        // plain UTC fields. Any shift comes only from the explicit timeOffset additions.
        time.isDst = 0;
        time.gmtoff = 0;
        time.set(forecastTime);
        final int year = time.year;
        final int month = time.month;
        final int day = time.monthDay;

        final long currentTime = System.currentTimeMillis();

        for (int i = 0; i < count; ++i) {
            final WeatherContract.ForecastEntry forecast = entries[i];

            // The offset is added to epoch milliseconds, so it must itself be in milliseconds.
            // forecastTime has no offset added, and it is compared both by calendar day and, at
            // the last check, by raw time.
            final long entryTime = forecast.time + forecast.timeOffset;
            time.set(entryTime);
            final int entryYear = time.year;

            if (year == entryYear
                    && month == time.month
                    && day == time.monthDay) {
                result[0] = i;
                result[1] = i;
                return;
            }

            final int entryMonth = time.month;
            final int entryDay = time.monthDay;

            // This reuses the same Time object, so the entry's month and day are saved first,
            // before set() overwrites them with today's date at this entry's offset.
            time.set(currentTime + entries[i].timeOffset);
            if (entryYear == time.year
                    && entryMonth == time.month
                    && entryDay == time.monthDay) {
                result[0] = i;
                result[1] = i;
                return;
            }

            if (entryTime > forecastTime) {
                result[1] = i;
                return;
            }
        }
    }
}
