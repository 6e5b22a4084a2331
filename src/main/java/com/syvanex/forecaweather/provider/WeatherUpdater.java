/*
 * Refreshes weather data for saved forecast locations through the app's content provider, and
 * reports progress to home-screen widgets, a status bar notification and broadcasts. Each command
 * (update, check or auto-update) becomes an UpdateTask that runs at once on the caller's thread.
 * runUpdate first re-resolves a location that follows the device position, using resolveLocation
 * and searchLocation. executeCommand then marks forecast-type rows dirty, walks the pending rows
 * location by location, fetches each one through DataRequest and stores the result with
 * saveForecasts. startWidgetUpdates sets widget rows to status 1 while work runs, and
 * updateWidgetStatus rewrites them afterwards; each step is followed by a widget redraw. All
 * passes of one instance share an active-update counter guarded by lock, a sequence counter that
 * chooses between complete and skip broadcasts, and weak references to the context and resolver
 * that release clears.
 */
package com.syvanex.forecaweather.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.activity.ForecastDetailsActivity;
import com.syvanex.forecaweather.appwidget.ForecastWidgetProvider;
import com.syvanex.forecaweather.util.AppLog;

import app.weather.AppPreferences;
import app.weather.HttpManager;
import app.weather.WeatherIcons;
import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import weather.ui.ForecastAdapter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers build SQL selections and work with the provider directly. The instance state
 * matters only to the command pipeline that UpdateTask drives.
 */
public class WeatherUpdater {
// ------------------------------ FIELDS ------------------------------

    public static final String[] WIDGET_PROJECTION = {"appwidget_id", "appwidget_type"};
    /**
     * updateTemperatureNotification reads these by position: 0 location id, 1 title, 2 update
     * time, 3 description, 4 temperature, 5 icon, 6 feels-like, 7 wind direction, 8 wind speed, 9
     * observation time.
     */
    public static final String[] NOTIFICATION_PROJECTION = {
            "ForecastLocations._id",
            "display_title",
            "update_time",
            "current_conditions_description",
            "temp",
            "icon",
            "feels_like",
            "wind_dir",
            "wind_speed",
            "time"};
    /**
     * resolveLocation reads these by position: the row id, the flags bitmask (tested for bit 2),
     * and the city id that searchLocation compares against the search result.
     */
    public static final String[] LOCATION_PROJECTION = {
            "_id",
            "flags",
            "city_id"};
    /**
     * Small status bar icons for below-zero temperatures, indexed by the absolute rounded value.
     * The 71 entries cover 0 through 70, and colder readings use the last one.
     */
    public static final int[] TEMP_ICONS_NEGATIVE = {
            R.drawable.ic_stat_0,
            R.drawable.ic_stat_n_1, R.drawable.ic_stat_n_2, R.drawable.ic_stat_n_3, R.drawable.ic_stat_n_4, R.drawable.ic_stat_n_5,
            R.drawable.ic_stat_n_6, R.drawable.ic_stat_n_7, R.drawable.ic_stat_n_8, R.drawable.ic_stat_n_9, R.drawable.ic_stat_n_10,
            R.drawable.ic_stat_n_11, R.drawable.ic_stat_n_12, R.drawable.ic_stat_n_13, R.drawable.ic_stat_n_14, R.drawable.ic_stat_n_15,
            R.drawable.ic_stat_n_16, R.drawable.ic_stat_n_17, R.drawable.ic_stat_n_18, R.drawable.ic_stat_n_19, R.drawable.ic_stat_n_20,
            R.drawable.ic_stat_n_21, R.drawable.ic_stat_n_22, R.drawable.ic_stat_n_23, R.drawable.ic_stat_n_24, R.drawable.ic_stat_n_25,
            R.drawable.ic_stat_n_26, R.drawable.ic_stat_n_27, R.drawable.ic_stat_n_28, R.drawable.ic_stat_n_29, R.drawable.ic_stat_n_30,
            R.drawable.ic_stat_n_31, R.drawable.ic_stat_n_32, R.drawable.ic_stat_n_33, R.drawable.ic_stat_n_34, R.drawable.ic_stat_n_35,
            R.drawable.ic_stat_n_36, R.drawable.ic_stat_n_37, R.drawable.ic_stat_n_38, R.drawable.ic_stat_n_39, R.drawable.ic_stat_n_40,
            R.drawable.ic_stat_n_41, R.drawable.ic_stat_n_42, R.drawable.ic_stat_n_43, R.drawable.ic_stat_n_44, R.drawable.ic_stat_n_45,
            R.drawable.ic_stat_n_46, R.drawable.ic_stat_n_47, R.drawable.ic_stat_n_48, R.drawable.ic_stat_n_49, R.drawable.ic_stat_n_50,
            R.drawable.ic_stat_n_51, R.drawable.ic_stat_n_52, R.drawable.ic_stat_n_53, R.drawable.ic_stat_n_54, R.drawable.ic_stat_n_55,
            R.drawable.ic_stat_n_56, R.drawable.ic_stat_n_57, R.drawable.ic_stat_n_58, R.drawable.ic_stat_n_59, R.drawable.ic_stat_n_60,
            R.drawable.ic_stat_n_61, R.drawable.ic_stat_n_62, R.drawable.ic_stat_n_63, R.drawable.ic_stat_n_64, R.drawable.ic_stat_n_65,
            R.drawable.ic_stat_n_66, R.drawable.ic_stat_n_67, R.drawable.ic_stat_n_68, R.drawable.ic_stat_n_69, R.drawable.ic_stat_n_70};
    /**
     * Small icons for zero and above, indexed by the rounded temperature. The 171 entries cover 0
     * through 170, and higher values are clamped to the last entry.
     */
    public static final int[] TEMP_ICONS = {
            R.drawable.ic_stat_0, R.drawable.ic_stat_1,
            R.drawable.ic_stat_2, R.drawable.ic_stat_3, R.drawable.ic_stat_4, R.drawable.ic_stat_5, R.drawable.ic_stat_6, R.drawable.ic_stat_7, R.drawable.ic_stat_8, R.drawable.ic_stat_9,
            R.drawable.ic_stat_10, R.drawable.ic_stat_11, R.drawable.ic_stat_12, R.drawable.ic_stat_13, R.drawable.ic_stat_14, R.drawable.ic_stat_15, R.drawable.ic_stat_16, R.drawable.ic_stat_17,
            R.drawable.ic_stat_18, R.drawable.ic_stat_19, R.drawable.ic_stat_20, R.drawable.ic_stat_21, R.drawable.ic_stat_22, R.drawable.ic_stat_23, R.drawable.ic_stat_24, R.drawable.ic_stat_25,
            R.drawable.ic_stat_26, R.drawable.ic_stat_27, R.drawable.ic_stat_28, R.drawable.ic_stat_29, R.drawable.ic_stat_30, R.drawable.ic_stat_31, R.drawable.ic_stat_32, R.drawable.ic_stat_33,
            R.drawable.ic_stat_34, R.drawable.ic_stat_35, R.drawable.ic_stat_36, R.drawable.ic_stat_37, R.drawable.ic_stat_38, R.drawable.ic_stat_39, R.drawable.ic_stat_40, R.drawable.ic_stat_41,
            R.drawable.ic_stat_42, R.drawable.ic_stat_43, R.drawable.ic_stat_44, R.drawable.ic_stat_45, R.drawable.ic_stat_46, R.drawable.ic_stat_47, R.drawable.ic_stat_48, R.drawable.ic_stat_49,
            R.drawable.ic_stat_50, R.drawable.ic_stat_51, R.drawable.ic_stat_52, R.drawable.ic_stat_53, R.drawable.ic_stat_54, R.drawable.ic_stat_55, R.drawable.ic_stat_56, R.drawable.ic_stat_57,
            R.drawable.ic_stat_58, R.drawable.ic_stat_59, R.drawable.ic_stat_60, R.drawable.ic_stat_61, R.drawable.ic_stat_62, R.drawable.ic_stat_63, R.drawable.ic_stat_64, R.drawable.ic_stat_65,
            R.drawable.ic_stat_66, R.drawable.ic_stat_67, R.drawable.ic_stat_68, R.drawable.ic_stat_69, R.drawable.ic_stat_70, R.drawable.ic_stat_71, R.drawable.ic_stat_72, R.drawable.ic_stat_73,
            R.drawable.ic_stat_74, R.drawable.ic_stat_75, R.drawable.ic_stat_76, R.drawable.ic_stat_77, R.drawable.ic_stat_78, R.drawable.ic_stat_79, R.drawable.ic_stat_80, R.drawable.ic_stat_81,
            R.drawable.ic_stat_82, R.drawable.ic_stat_83, R.drawable.ic_stat_84, R.drawable.ic_stat_85, R.drawable.ic_stat_86, R.drawable.ic_stat_87, R.drawable.ic_stat_88, R.drawable.ic_stat_89,
            R.drawable.ic_stat_90, R.drawable.ic_stat_91, R.drawable.ic_stat_92, R.drawable.ic_stat_93, R.drawable.ic_stat_94, R.drawable.ic_stat_95, R.drawable.ic_stat_96, R.drawable.ic_stat_97,
            R.drawable.ic_stat_98, R.drawable.ic_stat_99, R.drawable.ic_stat_100, R.drawable.ic_stat_101, R.drawable.ic_stat_102, R.drawable.ic_stat_103, R.drawable.ic_stat_104, R.drawable.ic_stat_105,
            R.drawable.ic_stat_106, R.drawable.ic_stat_107, R.drawable.ic_stat_108, R.drawable.ic_stat_109, R.drawable.ic_stat_110, R.drawable.ic_stat_111, R.drawable.ic_stat_112, R.drawable.ic_stat_113,
            R.drawable.ic_stat_114, R.drawable.ic_stat_115, R.drawable.ic_stat_116, R.drawable.ic_stat_117, R.drawable.ic_stat_118, R.drawable.ic_stat_119, R.drawable.ic_stat_120, R.drawable.ic_stat_121,
            R.drawable.ic_stat_122, R.drawable.ic_stat_123, R.drawable.ic_stat_124, R.drawable.ic_stat_125, R.drawable.ic_stat_126, R.drawable.ic_stat_127, R.drawable.ic_stat_128, R.drawable.ic_stat_129,
            R.drawable.ic_stat_130, R.drawable.ic_stat_131, R.drawable.ic_stat_132, R.drawable.ic_stat_133, R.drawable.ic_stat_134, R.drawable.ic_stat_135, R.drawable.ic_stat_136, R.drawable.ic_stat_137,
            R.drawable.ic_stat_138, R.drawable.ic_stat_139, R.drawable.ic_stat_140, R.drawable.ic_stat_141, R.drawable.ic_stat_142, R.drawable.ic_stat_143, R.drawable.ic_stat_144, R.drawable.ic_stat_145,
            R.drawable.ic_stat_146, R.drawable.ic_stat_147, R.drawable.ic_stat_148, R.drawable.ic_stat_149, R.drawable.ic_stat_150, R.drawable.ic_stat_151, R.drawable.ic_stat_152, R.drawable.ic_stat_153,
            R.drawable.ic_stat_154, R.drawable.ic_stat_155, R.drawable.ic_stat_156, R.drawable.ic_stat_157, R.drawable.ic_stat_158, R.drawable.ic_stat_159, R.drawable.ic_stat_160, R.drawable.ic_stat_161,
            R.drawable.ic_stat_162, R.drawable.ic_stat_163, R.drawable.ic_stat_164, R.drawable.ic_stat_165, R.drawable.ic_stat_166, R.drawable.ic_stat_167, R.drawable.ic_stat_168, R.drawable.ic_stat_169,
            R.drawable.ic_stat_170};
    /**
     * Single-bit forecast types that the selection builders iterate over, so any types mask is
     * reduced to these bits. Bit 128 is accepted by getUriForType and getUpdateIntervalMinutes,
     * but it never adds a condition in markForUpdate, checkUpdateNeeded or executeCommand.
     */
    public static final int[] FORECAST_TYPES = {1, 2, 4, 64};
    /**
     * The positions here match the index constants declared inside executeCommand: 0 row id, 1
     * type, 2 location id, 3 city id, 4 name, 5 flags.
     */
    public static final String[] FORECAST_TYPE_PROJECTION = {
            "_id",
            "type",
            "forecast_location_id",
            "city_id",
            "name",
            "flags"};
    /**
     * One array shared by all callers. resolveLocation writes its single slot just before it
     * queries with FLAGS_SELECTION.
     */
    public static String[] SELECTION_ARGS = new String[1];
    /**
     * Selects forecast-type rows that are dirty and not in progress. executeCommand sets status to
     * 1 while it fetches a row, and saveForecasts or clearDirtyFlag set both columns back to 0.
     */
    public static final String PENDING_SELECTION = "_dirty=1 AND status=0";
    /**
     * The same filter limited to one location, which is bound through the single ? argument.
     */
    public static final String PENDING_LOCATION_SELECTION = PENDING_SELECTION + " AND " +
            "forecast_location_id=?";
    public static final String FORECAST_TYPE_SELECTION =
            "forecast_type_id=?";
    /**
     * Bit test on the flags column with the mask bound as an argument. For example, 4 selects
     * notification locations and 2 selects locations that follow the device position.
     */
    public static final String FLAGS_SELECTION = "((flags&?)!=0)";
    /**
     * A widget counts as active when appwidget_status is 1, which is the value startWidgetUpdates
     * writes while a refresh is underway.
     */
    public static final String WIDGET_ACTIVE_SELECTION = "appwidget_status=1";
    /**
     * Leaves out active widgets whose flag bit 1 is set. updateWidgetStatus uses this selection
     * when startUpdateManager is false.
     */
    public static final String WIDGET_ACTIVE_UNFLAGGED_SELECTION = WIDGET_ACTIVE_SELECTION + " AND " +
            "((appwidget_flags&1)=0)";
    /**
     * Maps a locale language code to the code sent to the weather service. getDeviceLanguage falls
     * back to en for any code that is missing here.
     */
    public static final HashMap<String, String> SUPPORTED_LANGUAGES = new HashMap<>();

    static {
        SUPPORTED_LANGUAGES.put("en", "en");
        SUPPORTED_LANGUAGES.put("ru", "ru");
    }

    /**
     * Monitor that guards activeUpdates in incrementUpdates and decrementUpdates.
     */
    public final Object lock = new Object();
    /**
     * Held weakly so the updater does not keep a context alive. Once either reference is cleared
     * or collected, runUpdate silently does nothing.
     */
    public final WeakReference<Context> contextRef;
    public final WeakReference<ContentResolver> resolverRef;
    /**
     * Each enqueued command takes the next value as its sequence number. runUpdate compares that
     * number with the current value to choose between the complete and skip broadcasts.
     */
    public final AtomicInteger commandCounter = new AtomicInteger();

    /**
     * Where and what to check once a device position becomes available. setPending fills these
     * when resolveLocation finds no last known location, and requeuePending replays them as a
     * check command.
     */
    public long pendingLocationId = -1;
    public int pendingTypes = 0;
    /**
     * Number of update passes in progress. Each pass raises it once and lowers it again in its
     * finally block.
     */
    public int activeUpdates;
    public LocationFinder locationHelper;
    public AppPreferences locationProvider;
    public String language;

    /**
     * If this queue holds anything when executeCommand reaches the next location boundary, the
     * pass stops there. release empties the queue.
     */
    public LinkedBlockingQueue<Object> commandQueue;

// --------------------------- CONSTRUCTORS ---------------------------

    public WeatherUpdater(Context context) {
        ContentResolver cr = context.getContentResolver();
        language = getDeviceLanguage();
        commandQueue = new LinkedBlockingQueue<>();
        contextRef = new WeakReference<>(context);
        resolverRef = new WeakReference<>(cr);
        // resolveLocation asks this helper for the last known location and, when there is none,
        // asks it to start a search.
        locationHelper = new LocationFinder(context, false, null);
        locationProvider = AppPreferences.getOrCreate(context);
        // The constructor must set every field first, because this synchronously runs a full check
        // command that reads the references, the location helper, the preferences and the
        // language. On a new instance the pending values are -1 and 0. resolveLocation still runs,
        // but checkUpdateNeeded gets no type to test, so executeCommand returns -1.
        requeuePending();
    }

// -------------------------- STATIC METHODS --------------------------
    public static void createNotificationChannel(Context context) {
        // Creates the temperature channel with default importance, no sound and no badge, and logs
        // any failure instead of throwing it. Calling this before every notification is harmless,
        // because creating a channel that already exists only updates its name and description.
        AppLog.logDebug(WeatherUpdater.class, "");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
            String name = context.getString(R.string.notif_channel_temp_name);
            String description = context.getString(R.string.notif_channel_temp_description);
            // This channel id must match the one passed to NotificationCompat.Builder in
            // updateTemperatureNotification.
            NotificationChannel channel = new NotificationChannel("com.syvanex.forecaweather.notif.channel.temp",
                    name,
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            try {
                manager.createNotificationChannel(channel);
            }catch (Exception e) {
                AppLog.logException(WeatherUpdater.class, e);
            }
        }
    }

    /**
     * Finishes a widget refresh. It collects active widgets (all of them when startUpdateManager
     * is true, otherwise only those without flag bit 1), writes the given value into
     * appwidget_status, and asks the widget provider to redraw the collected ids. The write uses
     * the plain active selection, so it covers every row with status 1 whichever query ran. When
     * no widget is active, nothing is written. processedWidgets is cleared first so the next
     * startWidgetUpdates round may start every widget again.
     */
    public static void updateWidgetStatus(Context context, ContentResolver cr, HashSet<Integer> processedWidgets, boolean startUpdateManager, int permissionDenied) {
        AppLog.logDebug(WeatherUpdater.class, "");

        processedWidgets.clear();
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = startUpdateManager ? cr.query(WeatherContract.AppWidgetTable.APPWIDGET_URI,
                    WIDGET_PROJECTION,
                    WIDGET_ACTIVE_SELECTION,
                    null,
                    "AppWidget._id ASC")
                    : cr.query(WeatherContract.AppWidgetTable.APPWIDGET_URI,
                    WIDGET_PROJECTION,
                    WIDGET_ACTIVE_UNFLAGGED_SELECTION,
                    null,
                    "AppWidget._id ASC");
            cursor.moveToPosition(-1);

            while(cursor.moveToNext()) {
                list.add(cursor.getInt(0));
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        int count = list.size();
        if(count > 0) {
            // Copies the boxed ids into the int array that performUpdate takes.
            int widgets[] = new int[count];
            Iterator<Integer> iter = list.iterator();

            for(int i = 0; i < count; ++i) {
                widgets[i] = iter.next();
            }

            ContentValues cv = new ContentValues();
            // The callers here pass 0 after a successful pass and 2 after a failed one. Since only
            // rows with status 1 match, those rows leave the active state.
            cv.put("appwidget_status", permissionDenied);
            cr.update(WeatherContract.AppWidgetTable.APPWIDGET_URI, cv, WIDGET_ACTIVE_SELECTION, null);
            AppLog.logDebug(WeatherUpdater.class, "End AppWidget Update");
            ForecastWidgetProvider.performUpdate(context, widgets);
        }
    }

    /**
     * Picks the provider table that holds records of a forecast type: 1 for current conditions, 2
     * for the expanded forecast, and 4, 64 and 128 for the detailed forecast. Any other value
     * yields null, which saveForecasts treats as nothing to store.
     */
    public static Uri getUriForType(int type) {
        AppLog.logDebug(WeatherUpdater.class, "");

        switch(type) {
            case 1:
                return WeatherContract.CurrentConditions.CURRENT_CONDITIONS_URI;
            case 2:
                return WeatherContract.ExpandedForecast.EXPANDED_FORECAST_URI;
            case 4:
            case 64:
            case 128:
                return WeatherContract.DetailedForecast.DETAILED_FORECAST_URI;
            default:
                return null;
        }
    }

    /**
     * Maps the default locale's language through SUPPORTED_LANGUAGES. For example, de and an empty
     * code both become en, while ru stays ru.
     */
    public static String getDeviceLanguage() {
        AppLog.logDebug(WeatherUpdater.class, "");
        String language = Locale.getDefault().getLanguage();

        if(!TextUtils.isEmpty(language)) {
            language = SUPPORTED_LANGUAGES.get(language);
        } else {
            language = null;
        }

        return (language == null) ? "en" : language;
    }

    /**
     * Minutes after which a stored type counts as stale in appendStaleCondition: 5 for type 4, 55
     * for types 2, 64 and 128, and 3 for type 1 and any unlisted value.
     */
    public static int getUpdateIntervalMinutes(int type) {
        AppLog.logDebug(WeatherUpdater.class, "type = " + type);
        int updateIntervalInMinutes;

        switch(type) {
            case 4:
                AppLog.logDebug(WeatherUpdater.class, "Was requested for ForecastTypes.DETAILED_FORECAST_1HR");

                updateIntervalInMinutes = 5;
                break;

            case 64:
            case 128:
                AppLog.logDebug(WeatherUpdater.class, "Was requested for ForecastTypes.DETAILED_FORECAST_3/6HR");

                updateIntervalInMinutes = 55;
                break;

            case 2:
                AppLog.logDebug(WeatherUpdater.class, "Was requested for ForecastTypes.EXPANDED_FORECAST");

                updateIntervalInMinutes = 55;
                break;

            default:
                AppLog.logDebug(WeatherUpdater.class, "Was requested for ForecastTypes.CURRENT_CONDITIONS");

                updateIntervalInMinutes = 3;
                break;
        }

        AppLog.logDebug(WeatherUpdater.class, "updateIntervalInMinutes = " + updateIntervalInMinutes);

        return updateIntervalInMinutes;
    }

    /**
     * Stores a fetched result for one forecast-type row and returns the row count of the first
     * update. The row is first marked clean and idle with its new expiry, and also gets
     * update_time when a list is given. If no row was updated, nothing else happens and 0 or less
     * is returned. Otherwise, for a known type and a non-null list, all previous records of that
     * row are deleted and the list is bulk-inserted.
     */
    public static int saveForecasts(ContentResolver cr, long forecastTypeId, int forecastType, long expiryTime, ArrayList<?> list) {
        AppLog.logDebug(WeatherUpdater.class, "");
        ContentValues cv = new ContentValues();
        int status;

        cv.put("_dirty", 0);
        cv.put("status", 0);
        cv.put("expires", expiryTime);

        // A null list leaves update_time unchanged, so appendStaleCondition's time test can still
        // find the row stale even though it is no longer dirty.
        if(list != null) cv.put("update_time", System.currentTimeMillis());

        Uri uri = ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, forecastTypeId);

        status = cr.update(uri, cv, null, null);

        // Stops when the forecast-type row no longer exists, so records are never written without
        // their parent row.
        if(status <= 0) return status;

        uri = getUriForType(forecastType);

        if(uri == null) return status;

        if(list != null) {
            String args[] = {String.valueOf(forecastTypeId)};

            // Old records are replaced as a whole, so an empty list leaves the type with no
            // records at all.
            cr.delete(uri, FORECAST_TYPE_SELECTION, args);
        }

        if(list != null) {
            int size = list.size();

            if(size > 0 && status > 0) {
                ContentValues vals[] = new ContentValues[size];

                for(int i = 0; i < size; ++i) {
                    Object obj = list.get(i);
                    // Every element must be a ForecastRecord. Anything else throws
                    // ClassCastException before the insert, after the delete has already run.
                    WeatherContract.ForecastRecord record = (WeatherContract.ForecastRecord)obj;

                    // Links each record to its parent row before conversion, so the inserted
                    // values carry the forecast-type id.
                    record.setForecastTypeId(forecastTypeId);
                    vals[i] = record.toContentValues();
                }

                cr.bulkInsert(uri, vals);
            }
        }

        return status;
    }

    /**
     * Broadcasts a progress event. The fourth argument goes into EXTRA_ERROR and the fifth into
     * EXTRA_FLAGS. runUpdate passes its status code in the fourth (0 done, 1 no network, -1
     * skipped or failed, -2 nothing pending), and resolveLocation passes 1 in the fifth when a
     * location search starts.
     */
    public static void sendStatusBroadcast(Context context, String action, long locationId, int widgetManaged, int permissionDenied) {
        AppLog.logDebug(WeatherUpdater.class, action);
        Intent start = new Intent(action);
        start.putExtra("com.syvanex.forecaweather.EXTRA_LOCATION", locationId);
        start.putExtra("com.syvanex.forecaweather.EXTRA_ERROR", widgetManaged);
        start.putExtra("com.syvanex.forecaweather.EXTRA_FLAGS", permissionDenied);
        context.sendBroadcast(start);
    }

    /**
     * Carries a service error to listeners. The subject and message extras are added only when
     * they are non-null, so receivers must allow either to be absent.
     */
    public static void sendErrorBroadcast(Context context, String action, long locationId, int code, String subject, String message) {
        AppLog.logDebug(WeatherUpdater.class, action + " " + subject + " " + message);
        Intent start = new Intent(action);
        start.putExtra("com.syvanex.forecaweather.EXTRA_LOCATION", locationId);
        start.putExtra("com.syvanex.forecaweather.EXTRA_ERROR_CODE", code);

        if(subject != null) {
            start.putExtra("com.syvanex.forecaweather.EXTRA_SUBJECT", subject);
        }

        if(message != null) {
            start.putExtra("com.syvanex.forecaweather.EXTRA_MESSAGE", message);
        }

        context.sendBroadcast(start);
    }

    /**
     * Marks a forecast-type row clean and idle without touching its records or update_time, and
     * returns the updated row count. executeCommand calls it when a fetch fails or returns an
     * error.
     */
    public static int clearDirtyFlag(ContentResolver cr, long forecastTypeId) {
        AppLog.logDebug(WeatherUpdater.class, "");
        ContentValues cv = new ContentValues();

        cv.put("_dirty", 0);
        cv.put("status", 0);

        Uri uri = ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, forecastTypeId);

        return cr.update(uri, cv, null, null);
    }

    /**
     * Reverse-geocodes the given coordinates. When the first match names a different city than
     * currentCityId, it rewrites the stored location through updateLocation and returns that
     * call's result. A same-city match only notifies observers of the location row and returns
     * false; no match returns false and saves nothing. The saved last position is the input
     * coordinates, not the match's, stamped with the current time; isNearLastLocation later
     * compares against it.
     */
    public static boolean searchLocation(Context context, ContentResolver cr, HttpManager httpManager, long locationId, String currentCityId, String language, float longitude, float latitude) {
        AppLog.logDebug(WeatherUpdater.class, "locationId = " + locationId + "cityId = " + currentCityId + " Longitude = " + longitude + ";  Latitude = " + latitude);
        boolean update = false;
        int flags = WeatherContract.getDefaultFlags();
        DataRequest.ReportResult result = null;

        // A single attempt: on a null result the host flags pass through getNoInterval, and then
        // the loop ends.
        for(int i = 0; i < 1; ++i) {

            String apiHost = WeatherContract.getHost(flags);

            AppLog.logDebug(WeatherUpdater.class, "Host: " + apiHost);
            result = DataRequest.searchLocationsByCoords(httpManager, WeatherContract.getHost(flags), String.valueOf(latitude), String.valueOf(longitude), true, language, null);

            if(result == null) {
                flags = WeatherContract.getNoInterval(flags);
                continue;
            }
            break;
        }

        if(result != null && result.items.size() > 0) {
            // Only the first match is used, in the order DataRequest returns them.
            PWLocation location = (PWLocation)result.items.get(0);
            String newCityId = location.key;
            String name = location.getFullName();
            double newLongitude = location.longitude;
            double newLatitude = location.latitude;
            AppLog.logDebug(WeatherUpdater.class, "Location is found: " + newCityId + ", " + name + ", Longitude: " + newLongitude + ", Latitude: " + newLatitude);
            AppPreferences locationProvider = AppPreferences.getOrCreate(context);
            locationProvider.setLastLocationValues(latitude, longitude, new java.util.Date().getTime());

            // A null currentCityId never equals the key, so a location without a stored city id is
            // always updated.
            if(!location.key.equals(currentCityId)) {
                update = WeatherContract.ForecastLocationTable.updateLocation(cr, locationId, location);
            } else {
                cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId), null);
            }
        }

        return update;
    }

    /**
     * Starts a refresh for widgets whose type bitmask shares a bit with types. Each chosen
     * widget's status becomes 1, which WIDGET_ACTIVE_SELECTION matches later, and the provider
     * redraws all of them together. With a processedWidgets set, widgets already in it are skipped
     * and new ones are added, so each widget starts at most once until the set is cleared. With
     * null, every matching widget is taken. Example: types 4 picks a widget with mask 5 but not
     * one with mask 2.
     */
    public static void startWidgetUpdates(Context context, ContentResolver cr, HashSet<Integer> processedWidgets, WidgetEntry[] items, int types) {
        AppLog.logDebug(WeatherUpdater.class, "");
        int newWidgets[];

        // loadWidgets returns null when there are no widgets, so this covers the empty case.
        if(items == null) {
            AppLog.logDebug(WeatherUpdater.class, "items = null, skip widget update");
            return;
        }

        ArrayList<Integer> list = new ArrayList<>();

        if(processedWidgets != null) {
            for(WidgetEntry entry : items) {

                if((entry.widgetTypes & types) != 0 && !processedWidgets.contains(entry.widgetId)) {
                    list.add(entry.widgetId);
                    processedWidgets.add(entry.widgetId);
                }
            }
        } else {
            for(WidgetEntry entry : items) {

                if((entry.widgetTypes & types) != 0) {
                    list.add(entry.widgetId);
                }
            }
        }

        int count = list.size();

        if(count > 0) {
            newWidgets = new int[count];
            Iterator<Integer> iter = list.iterator();

            for(int i = 0; i < count; ++i) {
                newWidgets[i] = iter.next();
                // Status is written for each widget before the single combined redraw.
                WeatherContract.AppWidgetTable.updateStatus(cr, newWidgets[i], 1);
            }

            AppLog.logDebug(WeatherUpdater.class, "Start AppWidget Update");
            ForecastWidgetProvider.performUpdate(context, newWidgets);
        }
    }

    /**
     * Refills the caller's list with the id and type mask of each widget tied to locationId, as
     * queryByLocation filters them for startUpdateManager. Returns the entries as an array, or
     * null when there are none. The list is cleared first, so passing the same list again discards
     * earlier entries.
     */
    public static WidgetEntry[] loadWidgets(ContentResolver cr, ArrayList<WidgetEntry> list, long locationId, boolean startUpdateManager) {
        AppLog.logDebug(WeatherUpdater.class, "");
        WidgetEntry items[] = null;
        list.clear();
        Cursor cursor = WeatherContract.AppWidgetTable.queryByLocation(cr, WIDGET_PROJECTION, locationId, startUpdateManager);

        if(cursor != null) {
            cursor.moveToPosition(-1);

            while(cursor.moveToNext()) {
                WidgetEntry entry = new WidgetEntry();
                entry.widgetId = cursor.getInt(0);
                entry.widgetTypes = cursor.getInt(1);
                list.add(entry);
            }

            cursor.close();
        }

        int size = list.size();

        if(size > 0) items = list.toArray(new WidgetEntry[size]);

        return items;
    }

    /**
     * Sets _dirty on the forecast-type rows chosen by location and type, and reports whether any
     * row changed. A locationId of -1 means every location and types 0 means every type. Example:
     * location 7 with types 5 gives forecast_location_id=7 AND ((type=1) OR (type=4)), while
     * location -1 with types 5 gives (type=1) OR (type=4). When both are defaults, an empty
     * selection string is passed.
     */
    public static boolean markForUpdate(ContentResolver cr, long locationId, int types) {
        AppLog.logDebug(WeatherUpdater.class, "update(ContentResolver cr, long locationId, int types)");

        ContentValues cv = new ContentValues();
        cv.put("_dirty", 1);
        StringBuilder where = new StringBuilder();

        if(locationId != -1)
            appendLocationCondition(where, locationId);

        if(types != 0) {
            int query_count = 0;

            for(int i = 0; i < FORECAST_TYPES.length; ++i) {

                // Keeps only the bits present in types. Each entry is a single bit, so this test
                // is the same as a non-zero AND.
                if((types & FORECAST_TYPES[i]) != FORECAST_TYPES[i]) continue;

                // The opening parenthesis groups the OR list under the location condition. Without
                // a location, no prefix or grouping is added.
                if(query_count == 0 && locationId != -1)
                    where.append(" AND (");

                if(query_count > 0)
                    where.append(" OR ");

                appendTypeCondition(where, FORECAST_TYPES[i]);
                ++query_count;
            }
            if(query_count > 0 && locationId != -1)
                where.append(")");
        }
        return cr.update(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, cv, where.toString(), null) <= 0 ? false : true;
    }

    /**
     * Shows the first location flagged 4, in sort order, in notification 1545. When that location
     * has no temperature, notificationHelper.cancel is called with the same id instead.
     */
    public static void updateTemperatureNotification(Context context, boolean locationComplete) {
        final String DEGREE_SIGN = "\u02DA";

        ContentResolver cr = context.getContentResolver();

        if(cr == null) {
            AppLog.log(WeatherUpdater.class, "Content resolver is null, skip notificaton update");
            return;
        }

        // Double.MIN_VALUE is the smallest positive double and serves as a no-reading marker. It
        // stays set when no location has flag 4 or when the first one has a null temperature, and
        // either case cancels the notification.
        double temp = Double.MIN_VALUE;
        double flTemp = Double.MIN_VALUE;
        String name = null;
        String conditions = null;
        long locationId = 0;
        long time = 0;
        long updateTime = 0;
        Bitmap tempIcon = null;
        // A value of -1 for the wind direction means its image is left as the layout defines it.
        int windDirectionIcon = -1;
        int weatherIcon = -1;

        double windSpeed = 0.0;

        Cursor cursor = null;
        try {
            // locations shown in the status bar notification
            String args[] = {String.valueOf(4)};
            cursor = cr.query(WeatherContract.ForecastLocationTable.WITH_CURRENT_CONDITIONS_URI, NOTIFICATION_PROJECTION, FLAGS_SELECTION, args, "sort_order ASC");

            if(cursor.moveToFirst()) {
                locationId = cursor.getLong(0);
                name = cursor.getString(1);

                // Conditions and feels-like temperature are taken only together with a non-null
                // temperature. The other columns are read independently of it.
                if(!cursor.isNull(4)) {
                    temp = cursor.getDouble(4);
                    conditions = cursor.getString(3);
                    flTemp = cursor.getDouble(6);
                }

                if(!cursor.isNull(2)) {
                    updateTime = cursor.getLong(2);
                }

                if(!cursor.isNull(5)) {
                    weatherIcon = cursor.getInt(5);
                }

                if(!cursor.isNull(7)) {
                    // Turns the stored direction value into a drawable id through ForecastAdapter.
                    windDirectionIcon = ForecastAdapter.getWindIconRes(cursor.getInt(7));
                }

                if(!cursor.isNull(8)) {
                    windSpeed = cursor.getDouble(8);
                }

                if(!cursor.isNull(9)) {
                    time = cursor.getLong(9);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);

        // An exact comparison is enough, because the marker is only ever assigned, never computed.
        if(temp == Double.MIN_VALUE) {
            notificationHelper.cancel(1545);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            WeatherPrefs weather_prefs = WeatherPrefs.getInstance(context);
            // Preferences are reloaded on every call, so a unit change shows on the next refresh.
            weather_prefs.load(preferences);
            temp = WeatherUnits.convertTemperature(temp, weather_prefs.tempUnit);
            flTemp = WeatherUnits.convertTemperature(flTemp, weather_prefs.tempUnit);
            float tempF = (float)temp;
            // Rounds half away from zero. For example, 2.5 becomes 3.0 and truncates to 3, and
            // -3.6 becomes -3.6 - 0.5 = -4.1 and truncates to -4.
            int tempRoundedSmall = (int)(tempF < 0 ? tempF - 0.5f : tempF + 0.5f);
            float flTempF = (float)flTemp;
            int flTempRoundedSmall = (int)(flTempF < 0 ? flTempF - 0.5f : flTempF + 0.5f);
            int tempIcons[] = TEMP_ICONS;
            int temp_i = tempRoundedSmall;

            // Negative values switch to the negative icon set and use their magnitude as the
            // index; for example, -4 picks entry 4 of TEMP_ICONS_NEGATIVE.
            if(tempRoundedSmall < 0) {
                temp_i = -tempRoundedSmall;
                tempIcons = TEMP_ICONS_NEGATIVE;
            }

            // Clamps the index to the end of the array: -80 selects entry 70 of the negative set,
            // and 200 selects entry 170 of the positive set.
            int wtempIconSmall = tempIcons[temp_i >= tempIcons.length ? tempIcons.length - 1 : temp_i];

            // Tapping opens the details screen for this location's current conditions. NEW_TASK is
            // required to start an activity from a context that is not an activity, and CLEAR_TOP
            // removes activities stacked above an existing instance.
            Intent intent = ForecastDetailsActivity.createViewIntent(context, Intent.ACTION_VIEW, ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId), "vnd.syvanex.cursor.dir/forecaweather.current-conditions");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On API 31 and later, the mutability of a PendingIntent must be stated explicitly.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            // On API 26 and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created first.
            createNotificationChannel(context);

            // Which bitmap loader runs depends on API 21. Both take the stored icon code and the
            // same size argument, 1.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempIcon = WeatherIcons.loadBitmap(context, weatherIcon, 1);
            } else {
                tempIcon = WeatherIcons.getIconBitmap(context, weatherIcon, 1);
            }

            // Wind speed is shown rounded, with the meters-per-second label. It does not go
            // through the temperature unit conversion.
            String units = context.getString(R.string.meters_per_second);
            windSpeed = Math.round(windSpeed);

            // API 26 and later get a decorated custom layout, with separate collapsed and expanded
            // views that carry the same fields. Older releases get a single small layout.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
                RemoteViews customBigView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_big);
                String timeText = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(time);
                // The expanded description puts a blank line and the obtained-time text from
                // WidgetUtils below the conditions.
                String description = conditions + "\n\n" + WidgetUtils.formatObtainedTime(context, time);

                customView.setImageViewBitmap(R.id.notification_icon, tempIcon);
                customView.setTextViewText(R.id.notification_time, timeText);
                customView.setTextViewText(R.id.notification_temp, String.valueOf(tempRoundedSmall) + DEGREE_SIGN);
                customView.setTextViewText(R.id.notification_description, description);
                customView.setTextViewText(R.id.notification_fl, String.valueOf(flTempRoundedSmall) + DEGREE_SIGN);
                customView.setTextViewText(R.id.notification_wind, String.valueOf(windSpeed) + units);

                if(windDirectionIcon != -1) {
                    customView.setImageViewResource(R.id.notification_wind_dir, windDirectionIcon);
                }

                customBigView.setImageViewBitmap(R.id.notification_icon, tempIcon);
                customBigView.setTextViewText(R.id.notification_time, timeText);
                customBigView.setTextViewText(R.id.notification_temp, String.valueOf(tempRoundedSmall) + DEGREE_SIGN);
                customBigView.setTextViewText(R.id.notification_description, description);
                customBigView.setTextViewText(R.id.notification_fl, String.valueOf(flTempRoundedSmall) + DEGREE_SIGN);
                customBigView.setTextViewText(R.id.notification_wind, String.valueOf(windSpeed) + units);

                if(windDirectionIcon != -1) {
                    customBigView.setImageViewResource(R.id.notification_wind_dir, windDirectionIcon);
                }

                // Ongoing and high priority keep the notification in place. setWhen uses the
                // location's update time, while the layout shows the observation time.
                Notification notification = new NotificationCompat.Builder(context, "com.syvanex.forecaweather.notif.channel.temp")
                        .setCustomContentView(customView)
                        .setCustomBigContentView(customBigView)
                        .setSmallIcon(wtempIconSmall)
                        .setSubText(name)
                        .setWhen(updateTime)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                // The fixed id makes each call replace the previous notification, and the cancel
                // call above removes it using the same id.
                notificationHelper.notify(1545, notification);
            } else {
                // In the layout for releases before API 26, the title comes from the location
                // name. This notification is not ongoing, so the user can dismiss it.
                RemoteViews customViewOld = new RemoteViews(context.getPackageName(), R.layout.notification_small);
                String timeText = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(time);
                customViewOld.setTextViewText(R.id.notification_time, timeText);
                customViewOld.setTextViewText(R.id.notification_title, name);
                customViewOld.setImageViewBitmap(R.id.notification_icon, tempIcon);
                customViewOld.setTextViewText(R.id.notification_temp, String.valueOf(tempRoundedSmall) + DEGREE_SIGN);
                customViewOld.setTextViewText(R.id.notification_description, conditions);
                customViewOld.setTextViewText(R.id.notification_fl, String.valueOf(flTempRoundedSmall) + DEGREE_SIGN);

                // windSpeed starts at 0 and is already rounded, so this test passes unless the
                // stored speed is negative.
                if(windSpeed >= 0.0) {
                    windSpeed = Math.round(windSpeed);
                    units = context.getString(R.string.meters_per_second);
                    customViewOld.setTextViewText(R.id.notification_wind, String.valueOf(windSpeed) + units);
                }

                if(windDirectionIcon != -1) {
                    customViewOld.setImageViewResource(R.id.notification_wind_dir, windDirectionIcon);
                }


                Notification notification = new NotificationCompat.Builder(context, "com.syvanex.forecaweather.notif.channel.temp")
                        .setSmallIcon(wtempIconSmall)
                        .setSubText(name)
                        .setWhen(updateTime)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(false)
                        .setContent(customViewOld)
                        .build();
                notificationHelper.notify(1545, notification);
            }
        }
    }

    /**
     * Appends (type=N) with no separator; callers add AND or OR themselves.
     */
    public static void appendTypeCondition(StringBuilder where, int type) {
        where.append("(");
        where.append("type");
        where.append("=");
        where.append(type);
        where.append(")");
        AppLog.logDebug(WeatherUpdater.class, where.toString());
    }

    /**
     * Appends forecast_location_id=N with no parentheses, so it must come first and callers join
     * any later condition with AND.
     */
    public static void appendLocationCondition(StringBuilder where, long locationId) {
        where.append("forecast_location_id");
        where.append("=");
        where.append(locationId);
        AppLog.logDebug(WeatherUpdater.class, where.toString());
    }

    // matches rows of the type that are older than its update interval, dated in the future or dirty
    public static void appendStaleCondition(StringBuilder where, long time, int type) {
        where.append("((");
        where.append("type");
        where.append("=");
        where.append(type);
        where.append(") AND ((");
        where.append("update_time");
        where.append("<");
        where.append(time - getUpdateIntervalMinutes(type) * 60 * 1000);
        where.append(") OR (");
        where.append("update_time");
        where.append(">");
        where.append(time);
        where.append(") OR (");
        where.append("_dirty");
        where.append("!=0");
        where.append(")))");
        // Example for type 4 at time T: ((type=4) AND ((update_time<T-300000) OR (update_time>T)
        // OR (_dirty!=0))). The interval product stays within int range, since the largest is
        // 55*60*1000 = 3300000.
        AppLog.logDebug(WeatherUpdater.class, where.toString());
    }

    /**
     * Marks stale rows dirty and reports whether any row matched. The selection is built the same
     * way as in markForUpdate, but each type adds appendStaleCondition for obtainedTime instead of
     * a plain type test. With types 0, or only bits outside FORECAST_TYPES, nothing is updated and
     * false is returned.
     */
    public static boolean checkUpdateNeeded(ContentResolver cr, long obtainedTime, long locationId, int types) {

        AppLog.logDebug(WeatherUpdater.class, "(ContentResolver cr, long time, long locationId, int types)" );

        StringBuilder where = new StringBuilder();
        boolean needUpdate = false;

        if(locationId != -1)
            appendLocationCondition(where, locationId);

        if(types != 0) {
            int query_count = 0;

            AppLog.logVerbose(WeatherUpdater.class, "types == " + types);

            for(int i = 0; i < FORECAST_TYPES.length; ++i) {

                if((types & FORECAST_TYPES[i]) != FORECAST_TYPES[i]) continue;

                if(query_count == 0 && locationId != -1)
                    where.append(" AND (");

                if(query_count > 0)
                    where.append(" OR ");

                appendStaleCondition(where, obtainedTime, FORECAST_TYPES[i]);
                ++query_count;
                AppLog.logVerbose(WeatherUpdater.class, "Set needUpdate to true");

                // Set as soon as one type adds a condition, so the update runs only with a
                // non-empty selection.
                needUpdate = true;
            }

            if(query_count > 0 && locationId != -1)
                where.append(")");
        } else
            AppLog.logDebug(WeatherUpdater.class, "types == 0, update will be skipped");

        AppLog.logDebug(WeatherUpdater.class, "needUpdate = " + needUpdate);

        if(needUpdate) {
            AppLog.logDebug(WeatherUpdater.class, "Start update");
            ContentValues cv = new ContentValues();
            cv.put("_dirty", 1);

            // Rows that are already dirty also match the stale condition, so true can come from
            // rows that were dirty before this call.
            if(cr.update(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, cv, where.toString(), null) <= 0)
                return false;

            return true;
        } else
            AppLog.logDebug(WeatherUpdater.class, "Skip update");

        return false;
    }

    // --------------------- GETTER / SETTER METHODS ---------------------
    public Location getLastLocation() {
        // Delegates to LocationFinder. A null result means there is no last known location, and
        // resolveLocation then defers the request.
        AppLog.logDebug(WeatherUpdater.class, "");
        return locationHelper.getLastLocation();
    }

// -------------------------- OTHER METHODS --------------------------
    public final boolean isNearLastLocation(float longitude, float latitude) {
        // Compares a position with the one searchLocation last stored. Identical coordinates count
        // as near without computing a distance; otherwise near means at most 0.02 km (20 m) by
        // WidgetUtils.distanceKm. The float arguments are widened to double for the comparison, so
        // a stored double that a float cannot represent exactly always goes through the distance
        // check.
        AppLog.logDebug(getClass(), "");
        Location location = locationProvider.getLastLocation();
        double lastLatitude = location.getLatitude();
        double lastLongitude = location.getLongitude();
        boolean result = true;

        if(latitude != lastLatitude || longitude != lastLongitude) {
            double currentDistanceKm = WidgetUtils.distanceKm(latitude, longitude, lastLatitude, lastLongitude);
            AppLog.logDebug(getClass(), "Distance between current and last location: " + currentDistanceKm + " km");
            result = (currentDistanceKm <= 0.02);
        }
        return result;
    }

    public final void requeuePending() {
        // Replays the deferred request as a check command, so only stale data is fetched and no
        // update is forced.
        AppLog.logDebug(WeatherUpdater.class, "");
        enqueueCheck(pendingLocationId, pendingTypes);
    }

    public final void incrementUpdates() {
        AppLog.logDebug(WeatherUpdater.class, "");

        // Paired with decrementUpdates, either in the finally block of executeCommand or at the
        // end of the location search in resolveLocation.
        synchronized(lock) {
            ++activeUpdates;
        }
    }

    public final void setPending(long locationId, int types) {
        // Overwrites any earlier pending request; requeuePending reads these values.
        AppLog.logDebug(WeatherUpdater.class, "");
        pendingLocationId = locationId;
        pendingTypes = types;
    }

    public final void decrementUpdates() {
        AppLog.logDebug(WeatherUpdater.class, "");

        // Never drops below zero, so an unmatched decrement is absorbed.
        synchronized(lock) {
            if(activeUpdates > 0) {
                --activeUpdates;
            }
        }
    }

    public final void enqueueCommand(int command, long locationId, int types) {
        // Runs the command at once on the calling thread instead of putting it on commandQueue.
        // The task gets a fresh HttpManager, which is closed after runUpdate returns.
        AppLog.logDebug(getClass(), "(int command, long locationId, int types)");

        // Each later command raises the counter, which marks this one as superseded once it
        // finishes.
        int sequenceId = commandCounter.incrementAndGet();

        UpdateTask task = new UpdateTask(sequenceId, this, command, types, locationId);
        HttpManager httpManager = new HttpManager();
        task.runUpdate(httpManager);
        httpManager.close();
    }

    public void enqueueUpdate(long locationId, int types) {
        AppLog.logDebug(WeatherUpdater.class, "(long locationId, int types)");

        // Command 1 forces the chosen rows dirty through markForUpdate.
        enqueueCommand(1, locationId, types );
    }

    public void enqueueAutoUpdate(long locationId, int types)
    {
        AppLog.logDebug(WeatherUpdater.class, "");

        // Command 3 refreshes only stale rows, like a check, but logs its skip at the normal log
        // level.
        enqueueCommand( 3, locationId, types );
    }

    public void enqueueCheck(long locationId, int types)
    {
        AppLog.logDebug(WeatherUpdater.class, "");

        // Command 2 refreshes only the rows that checkUpdateNeeded finds stale.
        enqueueCommand( 2, locationId, types );
    }

    public final long resolveLocation(Context context, ContentResolver cr, HttpManager httpManager, long locationId, int types) {
        // For a location that follows the device position, compares the last known location with
        // the last searched position and re-geocodes when it moved more than 20 m. With locationId
        // above 0 that row is read; otherwise the first flag-2 location by sort order is used.
        // Returns the location id when searchLocation changed the stored city, and -1 otherwise,
        // including for locations without flag 2 and when no row exists.
        AppLog.logDebug(WeatherUpdater.class, "");
        long current_loc_id = 0;
        // Receives the location row's flags bitmask from LOCATION_PROJECTION.
        int permissionDenied = 0;
        String current_city_id = null;
        Cursor cursor = null;

        try {
            if(locationId > 0) {
                Uri uri = ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId);
                cursor = cr.query(uri, LOCATION_PROJECTION, null, null, null);
            } else {
                // Selects locations with flag bit 2 through the shared SELECTION_ARGS array.
                SELECTION_ARGS[0] = String.valueOf(2);
                cursor = cr.query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, LOCATION_PROJECTION, FLAGS_SELECTION, SELECTION_ARGS, "sort_order ASC");
            }

            if(cursor.moveToFirst()) {
                current_loc_id = cursor.getLong(0);
                permissionDenied = cursor.getInt(1);
                current_city_id = cursor.getString(2);
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        // location follows the device position
        if((permissionDenied & 2) != 0) {
            Location location = getLastLocation();

            // Without a last known location, the request is stored for requeuePending. A location
            // search starts only if my-location is enabled in preferences, and -1 is returned
            // either way.
            if(location == null) {
                setPending(locationId, types);
                boolean myLocationEnabled = AppPreferences.getOrCreate(context).isMyLocationEnabled();

                if(myLocationEnabled)
                    locationHelper.findLocation(0, types);
            } else {
                float longitude = (float)location.getLongitude();
                float latitude = (float)location.getLatitude();
                AppLog.logDebug(getClass(), "Last fix: Longitude = " + longitude + "; " + "Latitude = " + latitude);

                boolean near = isNearLastLocation(longitude, latitude);

                if(!near) {
                AppLog.logDebug(getClass(), "Last saved location is not equal to current one. Try search location.");
                    ArrayList<WidgetEntry> listTemp = new ArrayList<>();
                    HashSet<Integer> processedWidgets = new HashSet<>();
                    // The search is bracketed for observers. Before it, the counter goes up, a
                    // start broadcast carries 1 in EXTRA_FLAGS, and the location's status and its
                    // widgets are marked busy. After it, the location status is cleared, the
                    // widgets get status 0, and the counter drops.
                    incrementUpdates();
                    sendStatusBroadcast(context, "com.syvanex.forecaweather.weatherupdate.start", locationId, 0, 1);
                    // Uses startUpdateManager true. The processedWidgets set filled here is
                    // cleared again by updateWidgetStatus at the end of the search.
                    WidgetEntry[] widgets = loadWidgets(cr, listTemp, current_loc_id, true);
                    WeatherContract.ForecastLocationTable.setStatus(cr, current_loc_id);
                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, current_loc_id), null);
                    startWidgetUpdates(context, cr, processedWidgets, widgets, types);
                    boolean update = searchLocation(context, cr, httpManager, current_loc_id, current_city_id, language, longitude, latitude);
                    WeatherContract.ForecastLocationTable.clearStatus(cr, current_loc_id);
                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, current_loc_id), null);
                    updateWidgetStatus(context, cr, processedWidgets, true, 0);
                    decrementUpdates();

                    // A changed city makes runUpdate run a check for this location, with types 1,
                    // 2 and 4 added.
                    if(update) {
                        return current_loc_id;
                    }
                } else {
                    // A nearby position still notifies observers of the location row, even though
                    // nothing was searched.
                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, current_loc_id), null);
                }
            }
        }

        return -1;
    }

    public void release() {
        // After this, runUpdate on any task of this instance finds no context or resolver and
        // returns without work or broadcasts. commandQueue is emptied, so executeCommand no longer
        // stops early because of it.
        AppLog.logDebug(WeatherUpdater.class, "");

        if(contextRef != null) {
            contextRef.clear();
        }

        if(resolverRef != null) {
            resolverRef.clear();
        }

        if(commandQueue != null) {
            commandQueue.clear();
        }
    }

// ------------------------ INNER CLASSES ------------------------
    public static class WidgetEntry {
        public int widgetId;
        /**
         * Bitmask that startWidgetUpdates tests against forecast type bits.
         */
        public int widgetTypes;
    }

    /**
     * Filled by executeCommand only when the service answers with a non-zero error code. A
     * resultCode of 0 means no error, and runUpdate then sends a status broadcast instead of an
     * error broadcast.
     */
    public static class UpdateResult {
        public int resultCode;
        public long locationId;
        public String subject;
        public String message;
    }

    /**
     * One command invocation, bound to its owner for shared state and to a sequence number that
     * shows whether a newer command has started.
     */
    public static class UpdateTask {
        public final int command;
        public final int sequence;
        public int types;
        public long locationId;
        public final WeatherUpdater owner;

        public UpdateTask(int sequence, WeatherUpdater owner, int command, int types, long locationId) {
            this.sequence = sequence;
            this.command = command;
            this.types = types;
            this.locationId = locationId;
            this.owner = owner;
        }

        /**
         * Runs one update pass. Returns 0 when it ends without a fetch failure, -1 when the
         * command needs no update or a fetch failed, and -2 when no row is pending. Commands 1, 2
         * and 3 first mark rows dirty through markForUpdate or checkUpdateNeeded; other values go
         * straight to the pending rows. Pending rows are processed in location order with one
         * fetch per forecast-type row, and location and widget statuses are set on entry and
         * cleared in finally. Once the pass reaches the query, the given HttpManager is closed in
         * finally.
         */
        public static int executeCommand(Context context, ContentResolver cr, HttpManager httpManager, WeatherUpdater owner, long locationId, int types, int command, UpdateResult result)
        {
            AppLog.logDebug(WeatherUpdater.class, "");

            AppLog.logDebug(WeatherUpdater.class, "Command=" + command + ", LocationId=" + locationId + ", Types=" + types);

            if(command == 1) {
                AppLog.logVerbose(WeatherUpdater.class, "command == UPDATE");

                if(!markForUpdate(cr, locationId, types)) {
                    AppLog.logDebug(WeatherUpdater.class, "WeatherUpdate.update() returned false for command UPDATE. Skip update");
                    // Returning here skips the try block, so nothing is broadcast and httpManager
                    // stays open for the caller.
                    return -1;
                }
            } else if(command == 2) {
                AppLog.logVerbose(WeatherUpdater.class, "command == CHECK_UPDATE");

                if(!checkUpdateNeeded(cr, System.currentTimeMillis(), locationId, types)) {
                    AppLog.logDebug(WeatherUpdater.class, "WeatherUpdate.checkUpdate() returned false for command CHECK_UPDATE. Skip update");
                    return -1;
                }
            } else if(command == 3) {
                AppLog.logVerbose(WeatherUpdater.class, "command == AUTOUPDATE");

                if(!checkUpdateNeeded(cr, System.currentTimeMillis(), locationId, types)) {
                    AppLog.log(WeatherUpdater.class, "WeatherUpdate.checkUpdate() returned false for command AUTOUPDATE. Skip update" );
                    return -1;
                }
            }

            // Both values are read from the owner once per pass: the language for every fetch, and
            // the queue at each location boundary.
            String language = owner.language;
            AbstractCollection<Object> queue = owner.commandQueue;
            // One expiry holder serves every row. It is reset to 0 before each fetch, which fills
            // it for saveForecasts.
            WeatherContract.CacheExpiry expiryTime = new WeatherContract.CacheExpiry();

            Cursor cursor = null;
            // Stays -1 until the first row; the finally block uses it to tell whether any location
            // was entered.
            long curlocationId = -1;
            // A value of 1 or more ends the row loop. It also decides the 0 or -1 return value and
            // the final widget status of 0 or 2.
            int failCount = 0;
            int locationFlags = 0;
            boolean firstRun = true;
            boolean incUpdates = false;
            ArrayList<WidgetEntry> listTemp = new ArrayList<>();
            HashSet<Integer> processedWidgets = new HashSet<>();

            try {
                StringBuilder where = new StringBuilder();
                String args[] = null;

                // Example: location 7 with types 3 gives _dirty=1 AND status=0 AND
                // forecast_location_id=? AND (type=1 OR type=2), with argument 7.
                if(locationId > 0) {
                    args = new String[1];
                    args[0] = String.valueOf(locationId);
                    where.append(PENDING_LOCATION_SELECTION);
                } else
                    where.append(PENDING_SELECTION);

                if(types != 0) {
                    int query_count = 0;

                    for(int i = 0; i < FORECAST_TYPES.length; ++i) {

                        if((types & FORECAST_TYPES[i]) != FORECAST_TYPES[i]) continue;

                        if(query_count == 0) {
                            where.append(" AND (");
                        }

                        if(query_count > 0) {
                            where.append(" OR ");
                        }

                        ++query_count;
                        where.append("type").append("=").append(FORECAST_TYPES[i]);
                    }

                    if(query_count > 0) {
                        where.append(")");
                    }
                }

                // Sorting by location order, then location id, then type keeps each location's
                // rows together, which the boundary handling below depends on.
                cursor = cr.query(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, FORECAST_TYPE_PROJECTION, where.toString(), args, "sort_order ASC, forecast_location_id ASC, type ASC");
                int cityIdColumn = 3;
                int locationIdColumn = 2;
                int cityNameColumn = 4;
                int flagsColumn = 5;
                int typeColumn = 1;
                int typeIdColumn = 0;

                if(cursor.getCount() == 0) {
                    cursor.close();
                    // The finally block still runs. It closes the cursor again and closes the
                    // HttpManager, but touches no status because no location was entered.
                    return -2;
                }

                int flags = WeatherContract.getDefaultFlags();
                WidgetEntry widgets[] = null;
                cursor.moveToPosition(-1);

                while(cursor.moveToNext()) {
                    long forecastTypeId = cursor.getLong(typeIdColumn);
                    int type = cursor.getInt(typeColumn);
                    long newlocationId = cursor.getLong(locationIdColumn);
                    String city_id = cursor.getString(cityIdColumn);

                    // The counter increment and the start broadcast happen once per pass, on the
                    // first row. The broadcast carries the requested locationId, which may be -1.
                    if(!incUpdates) {
                        owner.incrementUpdates();
                        incUpdates = true;

                        sendStatusBroadcast(context, "com.syvanex.forecaweather.weatherupdate.start", locationId, 0, 0);
                    }

                    // When leaving a location, the pass stops here if anything waits in
                    // commandQueue, and finally then cleans up that location. Otherwise the
                    // location's status is cleared, the notification is redrawn, and unflagged
                    // active widgets are finished with status 0.
                    if(newlocationId != curlocationId && curlocationId != -1) {
                        if(!queue.isEmpty()) {
                            break;
                        }
                        WeatherContract.ForecastLocationTable.clearStatus(cr, curlocationId);
                        AppLog.logDebug(WeatherUpdater.class, "Start update temperature notification");
                        updateTemperatureNotification(context, false);
                        updateWidgetStatus(context, cr, processedWidgets, false, 0);
                    }

                    // Claims the row by setting its status to 1. changed is false when no row was
                    // updated, and that counts as a failure below.
                    boolean changed = WeatherContract.ForecastTypeTable.setStatus(cr, forecastTypeId, 1) > 0;

                    if(newlocationId != curlocationId) {
                        curlocationId = newlocationId;
                        locationFlags = cursor.getInt(flagsColumn);

                        // the first location also refreshes every active widget
                        if(firstRun) {
                            // Passes locationId 0 with startUpdateManager true. No processed set
                            // is given, so these widgets stay eligible for the per-row rounds.
                            WidgetEntry[] allWidgets = loadWidgets(cr, new ArrayList<WidgetEntry>(), 0L, true);
                            startWidgetUpdates(context, cr, null, allWidgets, types);
                            firstRun = false;
                        }

                        // The new location's widgets go into listTemp; each row's round then picks
                        // among them by type.
                        widgets = loadWidgets(cr, listTemp, newlocationId, false);
                        WeatherContract.ForecastLocationTable.setStatus(cr, newlocationId);
                        // The location is marked busy before any of its rows are fetched, and
                        // observers are notified so they see the busy state.
                        cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, newlocationId), null);
                    }

                    if(changed) {
                        cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_NOTIFICATION_URI, forecastTypeId), null);
                        // Starts only widgets whose mask includes this row's type and that have
                        // not already been started in this pass.
                        startWidgetUpdates(context, cr, processedWidgets, widgets, type);
                        DataRequest.ReportResult items = null;
                        // One attempt per row: a null answer counts as one failure and switches
                        // the flags, and then the loop ends.
                        for(int i = 0; i < 1; ++i) {
                            String apiHost = WeatherContract.getHost(flags);

                            AppLog.logDebug(WeatherUpdater.class, "Host: " + apiHost);

                            String logMessage = new StringBuilder()
                                    .append("LocationId=").append(curlocationId)
                                    .append(", ForecastTypeId=").append(forecastTypeId)
                                    .append(", ").append(cursor.getString(cityNameColumn))
                                    .append(", ").append(city_id)
                                    .append(", ").append(type).toString();

                            AppLog.logDebug(WeatherUpdater.class, logMessage);
                            // Cleared so that the previous row's expiry cannot carry over into
                            // this one.
                            expiryTime.setExpiryTime(0L);

                            // Types other than 1, 2, 4, 64 and 128 fetch nothing, so items stays
                            // null and the row counts as a failure.
                            if(type == 1) {
                                items = DataRequest.fetchCurrentConditions(httpManager, WeatherContract.getHost(flags), city_id, language, expiryTime, null);
                            } else if(type == 2 || type == 4 || type == 64 || type == 128) {
                                items = DataRequest.fetchForecastsByType(httpManager, WeatherContract.getHost(flags), city_id, type, language, expiryTime, null);
                            }

                            if(items == null) {
                                ++failCount;
                                flags = WeatherContract.getNoInterval(flags);
                                continue;
                            }
                            failCount = 0;
                            break;
                        }
                        if(items != null) {

                            if(items.errorCode == 0) {
                                // The expiry filled by the fetch is stored with the records. A
                                // saveResult above 0 means the row still existed, so observers are
                                // notified.
                                int saveResult = saveForecasts(cr, forecastTypeId, type, expiryTime.getExpiryTime(), items.items);

                                if(saveResult > 0)
                                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_NOTIFICATION_URI, forecastTypeId), null);
                            } else {
                                // A service error is recorded for runUpdate and ends the whole
                                // pass. failCount stays 0 here, so the pass still returns 0 and
                                // the widgets get status 0.
                                if(result != null) {
                                    result.locationId = newlocationId;
                                    result.resultCode = items.errorCode;
                                    result.subject = items.subject;
                                    result.message = items.message;
                                }

                                if(clearDirtyFlag(cr, forecastTypeId) > 0)
                                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_NOTIFICATION_URI, forecastTypeId), null);

                                break;
                            }
                        } else if(clearDirtyFlag(cr, forecastTypeId) > 0)
                            cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastTypeTable.FORECAST_NOTIFICATION_URI, forecastTypeId), null);
                    } else
                        ++failCount;

                    // Any failure so far stops the pass at this row.
                    if(failCount < 1) continue;

                    break;
                }
            } finally {
                if(cursor != null)
                    cursor.close();

                // Runs on every exit after the first row, including a break: the last location's
                // status is cleared and its observers are notified.
                if(curlocationId != -1) {
                    WeatherContract.ForecastLocationTable.clearStatus(cr, curlocationId);
                    cr.notifyChange(ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, curlocationId), null);

                    // location is shown in the status bar notification
                    if((locationFlags & 4) != 0)
                        updateTemperatureNotification(context, false);

                    // Widget status 2 marks a pass that ended on a failure, and 0 marks any other
                    // end.
                    updateWidgetStatus(context, cr, processedWidgets, true, failCount == 0 ? 0 : 2);
                }

                if(incUpdates)
                    owner.decrementUpdates();

                // Because of this close, the HttpManager passed in belongs to this call once the
                // query has been reached.
                httpManager.close();
            }

            return failCount == 0 ? 0 : -1;
        }

        public void runUpdate(HttpManager httpManager) {
            // Runs this task from start to finish and broadcasts its outcome. Without a network,
            // nothing is fetched and the status is 1. Otherwise resolveLocation may re-geocode a
            // location that follows the device position. If that changed the city, a check pass
            // for that location runs first with its own HttpManager, and then the requested
            // command runs. Both passes share the owner's counters.
            AppLog.logDebug(getClass(), "");
            WeatherUpdater owner = this.owner;
            int stat;
            // Either reference may already have been cleared by release or collected, and then
            // nothing happens at all.
            Context c = owner.contextRef.get();
            ContentResolver cr = owner.resolverRef.get();

            if(c != null && cr != null) {
                UpdateResult result = new UpdateResult();

                if(!WidgetUtils.isNetworkAvailable(c)) {
                    AppLog.log(getClass(), "Network is unavailable");
                    stat = 1;
                } else {
                    AppLog.logDebug(getClass(), "Will go to update");
                    AppLog.logDebug(getClass(), "Trying to update current location");
                    long statLoc = owner.resolveLocation(c, cr, httpManager, locationId, types);

                    if(statLoc != -1) {
                        AppLog.logDebug(getClass(), "Current location was updated, start load");
                        // Types 1, 4 and 2 are added so that current conditions and both forecasts
                        // are checked for the new city. No result object is passed, so errors from
                        // this pass are not broadcast.
                        executeCommand(c, cr, new HttpManager(), owner, statLoc, types | 1 | 4 | 2, 2, null);
                    }

                    AppLog.logDebug(getClass(), "Current location was not updated, start load");
                    stat = executeCommand(c, cr, httpManager, owner, locationId, types, command, result);
                }

                // If another command took a sequence number in the meantime, this one reports
                // under the skip action, so listeners can tell its result has been superseded.
                if(sequence == owner.commandCounter.get()) {

                    if(result.resultCode != 0) {
                        sendErrorBroadcast(c, "com.syvanex.forecaweather.weatherupdate.complete", result.locationId, result.resultCode, result.subject, result.message);
                    } else {
                        sendStatusBroadcast(c, "com.syvanex.forecaweather.weatherupdate.complete", locationId, stat, 0);
                    }
                } else {

                    if(result.resultCode != 0) {
                        sendErrorBroadcast(c, "com.syvanex.forecaweather.weatherupdate.skip", result.locationId, result.resultCode, result.subject, result.message);
                    } else {
                        sendStatusBroadcast(c, "com.syvanex.forecaweather.weatherupdate.skip", locationId, stat, 0);
                    }
                }
            }

        }
    }
}
