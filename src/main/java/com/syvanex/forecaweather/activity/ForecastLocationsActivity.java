/*
 * Shows the saved forecast locations as a list in one of three modes, chosen by the launching
 * intent's action: view, edit (rows are dragged to reorder) or pick (the chosen row's URI is
 * returned to the caller). onStart starts an asynchronous provider query through
 * LocationsQueryHandler, and the resulting cursor goes into LocationsAdapter, which binds each row
 * through a ViewHolder. A LocationsObserver registered in onResume re-queries after every provider
 * change, and two broadcast receivers react to finished weather updates and restored connectivity.
 * The shared displayType field picks the projection, URI and MIME type, and it must agree with the
 * column indices bindView reads. Listeners and the observer are registered in onResume and
 * released in onPause, and onStop drops the cursor.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ads.AdBannerHelper;
import prefs.ForecastPrefs;
import permission.LocationPermissions;
import rationale.RationaleRequest;
import app.weather.AppPreferences;
import app.weather.WeatherIcons;
import app.weather.WidgetUtils;

import com.google.android.gms.ads.AdView;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.appwidget.AppWidgetConfigurationActivity;
import com.syvanex.forecaweather.provider.DisplayNameEditor;
import com.syvanex.forecaweather.provider.LocationManager;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.util.AppLog;
import com.syvanex.forecaweather.widget.TemperatureView;
import com.syvanex.forecaweather.widget.TouchInterceptor;

import java.lang.ref.WeakReference;

public class ForecastLocationsActivity extends AppCompatActivity implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Projection for the single-row query in getSelectedTitle, which reads only index 1
     * (display_title).
     */
    public static final String[] TITLE_PROJECTION = {
            "display_name", // 0
            "display_title", // 1
            "flags", // 2
    };

    /**
     * Used whenever displayType isn't 2. bindView reads columns by position: 0 id, 1 title, 2 sort
     * order, 3 update status, 4 flags, 5 icon, 6 description, 7 temperature, 8 time, 9 time
     * offset. The expanded projection keeps the same positions, so reordering either array breaks
     * row binding.
     */
    public static final String[] CURRENT_CONDITIONS_PROJECTION = {
            "ForecastLocations._id", // 0
            "display_title", // 1
            "sort_order", // 2
            "update_status", // 3
            "flags", // 4
            "icon", // 5
            "current_conditions_description", // 6
            "temp", // 7
            "time", // 8
            "time_offset", // 9
    };

    /**
     * Same positions as the current-conditions projection for indices 0–9, with high_temp at 7 and
     * an extra low_temp at 10. bindView reads index 10 only when displayType is 2, so the shorter
     * projection is never asked for it.
     */
    public static final String[] EXPANDED_FORECAST_PROJECTION = {
            "ForecastLocations._id", // 0
            "display_title", // 1
            "sort_order", // 2
            "update_status", // 3
            "flags", // 4
            "icon", // 5
            "expanded_forecast_description", // 6
            "high_temp", // 7
            "time", // 8
            "time_offset", // 9
            "low_temp", // 10
    };

    /**
     * Parallel to MENU_VIEW_IDS: the menu item at index i sets displayType to DISPLAY_TYPES[i].
     * For example, the expanded-forecast item at index 1 sets displayType to 2.
     */
    public static final int[] DISPLAY_TYPES = { 0, 2, };

    public static final int[] MENU_VIEW_IDS = { R.id.menu_view_current_conditions, R.id.menu_view_expanded_forecast };

    /**
     * Created in onCreate; onStart uses it to refresh the banner and onKeyDown hands it back and
     * home presses.
     */
    public AdBannerHelper adHelper = null;
    public AdView adView = null;

    /**
     * Builds dialog 1 (change display name) for selectedId, and refreshes it each time it is shown
     * again.
     */
    public DisplayNameEditor dialogFactory;

    /**
     * Request code for AutoupdateActivity, started from dialog 5. When it returns, the
     * notification is enabled for selectedId if the notification preference is now on.
     */
    private static final int REQUEST_CHECK_LOCATION = 30;
    /**
     * When this request returns, the location permission is requested again if my-location is
     * still enabled.
     */
    private static final int REQUEST_CHECK_SETTINGS = 110;

    private static final int DIALOG_ABOUT = 4;

    /**
     * Context-menu id for disabling a location's notification, kept apart from id 10, which
     * enables it.
     */
    private static final int MENU_UPDATE_LOCATION = Menu.FIRST + 10;

    /**
     * A value of 2 selects the expanded-forecast projection, URI and MIME type, and any other
     * value selects current conditions. onCreate, onResume and onStart load it from preferences,
     * and the view menu changes and saves it.
     */
    public int displayType;

    public ContentResolver contentResolver;
    /**
     * Runs the list queries off the main thread and delivers the cursor through onQueryComplete.
     */
    public LocationsQueryHandler queryHandler;

    /**
     * Created during construction on the main thread; the content observer delivers its onChange
     * calls through it.
     */
    public Handler handler = new Handler();

    public LocationsAdapter adapter;
    public LocationsObserver contentObserver;

    /**
     * Row id targeted by the context menu and the dialogs. Code that uses it checks for a value
     * greater than 0, so -1 means nothing is selected.
     */
    public long selectedId = -1; // saved

    public int mode; // 0 view, 1 edit, MODE_PICK pick
    private static final int MODE_PICK = 2;

    /**
     * Error code of the last finished update broadcast. While it is nonzero, onStart and the
     * connectivity receiver enqueue no updates, and a repeat of the same code opens no new report.
     */
    public int errorCode; // saved

    public IntentFilter connectivityFilter;
    /**
     * Registered only between onResume and onPause, so connectivity changes are ignored while the
     * activity is in the background.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // look for going from a disconnected state to a connected one
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // The network is reachable again, so an update check is enqueued unless the last
                // update finished with an error.
                if (!noConnectivity) {
                    if (errorCode == 0) { // don't update weather if last call finished with error
                        checkUpdate(ForecastLocationsActivity.this);
                    }
                }
            }
        }

    };

    public IntentFilter updateFilter;
    /**
     * Registered in onResume through WidgetUtils.registerAppReceiver and unregistered in onPause.
     * Its filter holds the update start and complete actions.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syvanex.forecaweather.weatherupdate.complete".equals(action)) {
                // Every completion, successful or not, puts the title refresh button back to its
                // static icon.
                setRefreshIcon(false);
                final int newErrorCode = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
                if (!isFinishing()) {
                    // The report screen opens only for a new nonzero code. Because errorCode is
                    // overwritten below after each completion, a second failure with the same code
                    // stays silent. Request code 50 is handled in onActivityResult.
                    if (newErrorCode != 0 && newErrorCode != errorCode) {

                        ReportActivity.startReportForResult(
                                ForecastLocationsActivity.this,
                                50,
                                newErrorCode,
                                intent.getStringExtra("com.syvanex.forecaweather.EXTRA_SUBJECT"),
                                intent.getStringExtra("com.syvanex.forecaweather.EXTRA_MESSAGE"));
                    }
                    else if (intent.getIntExtra("com.syvanex.forecaweather.EXTRA_ERROR", 0) == 0 && newErrorCode == 0) {
                        // On a clean completion, a follow-up update check is enqueued only when
                        // bit 1 of the flags extra is clear; when that bit is set, the completion
                        // ends here.
                        if ((1 & intent.getIntExtra(
                                "com.syvanex.forecaweather.EXTRA_FLAGS", 0)) == 0) {
                            checkUpdate(ForecastLocationsActivity.this);
                        }
                    }
                }

                // Stored even when the activity is finishing, so the next broadcast compares
                // against it. A zero value re-enables updates in onStart and in the connectivity
                // receiver.
                errorCode = newErrorCode;
            }
            else if ("com.syvanex.forecaweather.weatherupdate.start".equals(action)) {
                // nothing to do when an update starts
            }
        }

    };

    /**
     * Attached only in edit mode. It rewrites sort_order for the dragged row and for every row
     * between its old and new positions, so the order persists in the provider.
     */
    public TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {

        // Cursor produced by onDrop and handed to the adapter in onDropFinished.
        public Cursor pendingCursor;

        @Override
        public void onDrop(int from, int to) {
            Cursor c;
            if (from == to) {
                // Dropped where it started: the adapter keeps the cursor it has.
                pendingCursor = adapter.getCursor();
                return;
            }

            // The observer is detached during the row updates so that each single update doesn't
            // start an asynchronous re-query; it is attached again once all rows are written.
            contentResolver.unregisterContentObserver(contentObserver);
            c = adapter != null ? adapter.getCursor() : null;
            if (c != null && !c.isClosed()) {
                final ContentResolver r = contentResolver;
                final ContentValues values = new ContentValues();
                c.moveToPosition(to);
                // Index 2 is sort_order and index 0 is the row id in both projections. The dragged
                // row takes over the sort order of the row it was dropped on.
                int sortOrder = c.getInt(2);
                c.moveToPosition(from);
                int newSortOrder = sortOrder;

                values.put("sort_order", newSortOrder);
                r.update(ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, c.getLong(0)), values, null, null);
                // Dragging down shifts the rows between the two positions up by one. With sort
                // orders A10 B11 C12 D13 and B dragged from 1 to 3: B gets 13, D gets 12 and C
                // gets 11, giving A10 C11 D12 B13.
                if (from < to) {
                    for (int p = to; p > from && !c.isClosed(); --p) {
                        c.moveToPosition(p);
                        values.put("sort_order", --sortOrder);
                        r.update(ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, c.getLong(0)), values, null,
                                null);
                    }
                }
                else if (from > to) {
                    // Dragging up shifts the rows between the two positions down by one. With A10
                    // B11 C12 D13 and D dragged from 3 to 1: D gets 11, B gets 12 and C gets 13,
                    // giving A10 D11 B12 C13.
                    for (int p = to; p < from && !c.isClosed(); ++p) {
                        c.moveToPosition(p);
                        values.put("sort_order", ++sortOrder);
                        r.update(ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, c.getLong(0)), values, null,
                                null);
                    }
                }
            }
            contentResolver.registerContentObserver(ForecastLocationTable.FORECAST_LOCATION_URI, true, contentObserver);

            // After a reorder, an update check is enqueued for all locations (-1) in the current
            // display mode.
            WeatherContract.enqueueCheckUpdate(ForecastLocationsActivity.this, -1, currentDisplayType());

            // re-query synchronously; the adapter takes the new cursor when the drop finishes
            pendingCursor = queryCursor(true, null);
        }

        @Override
        public void onDropFinished() {
            // When the drop didn't move the row, pendingCursor is the adapter's own cursor, and
            // changeCursor with the same cursor leaves it open.
            if (adapter != null) {
                adapter.changeCursor(pendingCursor);
            }
        }

    };

    /**
     * ACTION_VIEW matches neither the edit nor the pick branch in onCreate, so the list opens in
     * view mode.
     */
    public static void showLocations(Context context) {
        context.startActivity(createIntent(context, Intent.ACTION_VIEW));
    }

    /**
     * The action decides the mode in onCreate: ACTION_EDIT gives edit mode, and ACTION_PICK or
     * ACTION_GET_CONTENT gives pick mode.
     */
    public static void startActivityForAction(Activity activity, String action, int requestCode) {
        activity.startActivityForResult(createIntent(activity, action), requestCode);
    }

    /**
     * The slideshow row is shown only in pick mode. onCreate reads the extra back as 1 or 0 and
     * compares it with 1.
     */
    public static void startSlideshowPick(Activity activity, String action, int requestCode, boolean isSlideshowEnabled) {
        Intent intent = createIntent(activity, action);
        intent.putExtra("com.syvanex.forecaweather.EXTRA_SLIDESHOW", isSlideshowEnabled ? 1 : 0);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clears flag bit 4 through clearFlags, which takes no location id. When enabling, it then
     * sets the bit on locationId and enqueues an update for that location. The temperature
     * notification is refreshed in both cases, and the context menu reads the same bit to offer
     * enable or disable.
     */
    public static void refreshLocation(Context context, ContentResolver contentResolver, long locationId, boolean isNotificationEnabled) {
        ForecastLocationTable.clearFlags(contentResolver, 4);
        if (isNotificationEnabled) {
            ForecastLocationTable.addFlags(contentResolver, locationId, 4);
            WeatherContract.enqueueUpdate(context, locationId, 1);
        }

        WeatherUpdater.updateTemperatureNotification(context, true);
    }

    public static void checkUpdate(Context context) {
        startUpdate(context);
    }

    /**
     * Cancels the location search and clears its entries. Called before the add-location screen
     * opens and in onDestroy when the activity is finishing.
     */
    public static void closeProvider(Context context) {
        LocationManager locationManager = LocationManager.getInstance(context);
        locationManager.cancelSearch();
        locationManager.clearEntries();
    }

    /**
     * The display type comes from the stored view mode through toDisplayMode, so a stored 2
     * enqueues 2 and any other value enqueues 1.
     */
    public static void startUpdate(Context context) {
        AppLog.logDebug(ForecastLocationsActivity.class, "About to start ForecaWeather.checkUpdate");
        WeatherContract.enqueueCheckUpdate(context, -1, getDisplayTypeFor(context, WeatherPreferenceActivity.getViewMode(PreferenceManager.getDefaultSharedPreferences(context))));
    }

    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, ForecastLocationsActivity.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Maps a view mode to the type sent with update requests: 2 stays 2 and any other value
     * becomes 1. For example, current-conditions mode 0 gives 1.
     */
    public static int toDisplayMode(int dataType) {
        switch (dataType) {
            case 2:
                return 2;
        }
        return 1;
    }

    public static int getDisplayTypeFor(Context context, int dataType) {
        return toDisplayMode(dataType);
    }

    /**
     * The secondary-forecast preference value is OR-ed with 0x47, so the bits of 0x47 are set in
     * every result.
     */
    public static int getRequestFlags(Context context) {
        return WeatherPrefs.getSecondaryForecast(PreferenceManager.getDefaultSharedPreferences(context)) | 0x47;
    }

    /**
     * Cancelling token 0 first means an older, not-yet-started asynchronous query can't deliver a
     * cursor after this one. With returnCursor true, it returns a synchronous cursor, or null when
     * the provider throws UnsupportedOperationException. Otherwise it starts an asynchronous query
     * and returns null, and the cursor arrives in onQueryComplete.
     */
    public final Cursor queryCursor(boolean returnCursor, String where) {
        queryHandler.cancelOperation(0);

        final String[] projection = getProjection();
        final Uri uri = getUri();
        final String sortOrder = "sort_order ASC";

        if (returnCursor) {
            try {
                return contentResolver.query(uri, projection, null, null, sortOrder);
            } catch (UnsupportedOperationException e) {
            }
        }
        else {
            // Keeps the adapter from reporting itself empty, so the empty view stays hidden until
            // the result arrives.
            adapter.setLoading(true);

            queryHandler.startQuery(0, null, uri, projection, null, null, sortOrder);
        }

        return null;
    }

    /**
     * Must be chosen together with getProjection, because the projection names columns that only
     * the matching URI's query supplies.
     */
    public final Uri getUri() {
        return displayType != 2 ? ForecastLocationTable.WITH_CURRENT_CONDITIONS_URI
                : ForecastLocationTable.WITH_EXPANDED_FORECAST_URI;
    }

    /**
     * Passed to the details screen so it opens the same kind of forecast the list is showing.
     */
    public final String getMimeType() {
        return displayType != 2 ? "vnd.syvanex.cursor.dir/forecaweather.current-conditions"
                : "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast";
    }

    /**
     * Holds the activity weakly, so a pending query doesn't keep a destroyed activity reachable.
     * The constructor casts its argument, so the activity passed in must be a
     * ForecastLocationsActivity.
     */
    public static class LocationsQueryHandler extends AsyncQueryHandler {

        public final WeakReference<ForecastLocationsActivity> activityRef;

        public LocationsQueryHandler(Context activity, ContentResolver cr) {
            super(cr);
            activityRef = new WeakReference<ForecastLocationsActivity>((ForecastLocationsActivity) activity);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final ForecastLocationsActivity activity = activityRef.get();
            // When the activity is gone or finishing, no adapter takes the cursor, so it is closed
            // here. Otherwise the adapter owns it, and changeCursor closes the previous cursor.
            if (activity != null && !activity.isFinishing()) {
                activity.adapter.setLoading(false);
                activity.adapter.changeCursor(cursor);
            }
            else if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Binds rows from either projection; each row's ViewHolder is stored as the view's tag.
     */
    public static class LocationsAdapter extends CursorAdapter {

        public final int layoutId;
        public final LayoutInflater inflater;

        /**
         * Used to retry the sync animation until its view is attached to a window.
         */
        public Handler handler = new Handler();
        /**
         * Shared across every bindView call and reset with setLength(0) before each piece of text,
         * so it may only be used on the main thread.
         */
        public StringBuilder textBuilder = new StringBuilder();

        /**
         * Starts true so the empty view isn't shown before the first query completes.
         */
        public boolean loading = true;

        public TextAppearanceSpan labelSpan;

        public LocationsAdapter(Context context, int layoutId, Cursor c) {
            super(context, c);
            this.layoutId = layoutId;
            inflater = LayoutInflater.from(context);
            labelSpan = new TextAppearanceSpan(context, R.style.TextAppearanceSmall_Bold_Secondary_Label);
        }

        @Override
        public boolean isEmpty() {
            // While loading, the adapter reports itself non-empty even without rows, so the
            // ListView doesn't flash its empty view.
            return !loading && super.isEmpty();
        }

        /**
         * Also used for the context-menu header with a null parent. Views missing from a layout
         * leave their holder fields null; bindView checks temperature and syncIcon for null.
         */
        public View inflateHolder(int layoutId, ViewGroup parent) {
            final View view = inflater.inflate(layoutId, parent, false);

            final ViewHolder holder = new ViewHolder();

            holder.labelTitle = (TextView) view.findViewById(R.id.label_title);
            holder.labelDescription = (TextView) view.findViewById(R.id.label_description);
            holder.weatherIcon = (ImageView) view.findViewById(R.id.weather_icon);
            holder.temperature = (TextView) view.findViewById(R.id.temperature);
            holder.highLowTemperature = (TemperatureView) view.findViewById(R.id.high_low_temperature);
            holder.syncIcon = (ImageView) view.findViewById(R.id.sync);

            view.setTag(holder);

            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflateHolder(layoutId, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A view whose tag isn't a holder is left unbound.
            final ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                final int tempUnit = WeatherPrefs.getInstance(context).tempUnit;
                // The cast requires the adapter's context to be this activity.
                final int displayType = ((ForecastLocationsActivity) context).displayType;
                StringBuilder text = textBuilder;
                final int flags = cursor.getInt(4);

                holder.labelTitle.setText(cursor.getString(1));
                // Bit 2 of the flags column puts the location drawable at the start of the title;
                // otherwise the title's compound drawables are cleared.
                if ((flags & 2) != 0) {
                    Resources resources = context.getResources();
                    holder.labelTitle.setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(R.drawable.blue_location), null, null, null);
                }
                else {
                    holder.labelTitle.setCompoundDrawables(null, null, null, null);
                }

                try {
                    if (holder.temperature != null) {
                        // A null temperature hides both temperature views. In expanded mode with
                        // both a high (7) and a low (10), the paired TemperatureView is shown;
                        // otherwise a single temperature is shown.
                        if (cursor.isNull(7)) {
                            holder.temperature.setVisibility(View.GONE);
                            holder.highLowTemperature.setVisibility(View.GONE);
                        }
                        else if (displayType == 2) {
                            text.setLength(0);
                            if (!cursor.isNull(7) && !cursor.isNull(10)) {
                                WidgetUtils.appendTemperature(text, cursor.getDouble(7), true, false, tempUnit);
                                String currentHigh = text.toString();

                                text.setLength(0);
                                WidgetUtils.appendTemperature(text, cursor.getDouble(10), true, false, tempUnit);
                                String currentLow = text.toString();
                                holder.highLowTemperature.setTemperatures(currentHigh, currentLow);

                                holder.highLowTemperature.setVisibility(View.VISIBLE);
                                holder.temperature.setVisibility(View.GONE);
                            }
                            else {
                                text.setLength(0);
                                WidgetUtils.appendTemperature(text, cursor.getDouble(7), true, false, tempUnit);
                                holder.temperature.setText(text.toString());

                                holder.temperature.setVisibility(View.VISIBLE);
                                holder.highLowTemperature.setVisibility(View.GONE);
                            }
                        }
                        else {
                            text.setLength(0);
                            WidgetUtils.appendTemperature(text, cursor.getDouble(7), true, false, tempUnit);
                            holder.temperature.setText(text.toString());

                            holder.temperature.setVisibility(View.VISIBLE);
                            holder.highLowTemperature.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logDebug(getClass(), e.getLocalizedMessage());
                    e.printStackTrace();
                }

                if (cursor.isNull(6)) {
                    holder.labelDescription.setVisibility(View.GONE);
                } 
                else {

                    text.setLength(0);
                    // When a time is present, a date/time prefix is built from time (8) and offset
                    // (9) using the flag chosen for the display type. A newline is added only when
                    // appendDateTime reports that it wrote something.
                    if (!cursor.isNull(8)) {
                        int flag = 0;
                        if (displayType == 1) {
                            flag = 1152;
                        }
                        else if (displayType == 2) {
                            flag = 939;
                        }
        
                        if (flag != 0 && WidgetUtils.appendDateTime(context, text, cursor.getLong(8), cursor.getLong(9), flag)) {
                            text.append("\n");
                        }
                    }

                    // labelLen marks the end of the prefix so that only the prefix gets labelSpan.
                    // For a 10-character prefix, the span covers 0–10 and the description after it
                    // keeps the default style.
                    final int labelLen = text.length();
                    SpannableString ss = SpannableString.valueOf(text.append(cursor.getString(6)).toString());
                    if (labelLen > 0) {
                        ss.setSpan(labelSpan, 0, labelLen, 0);
                    }

                    holder.labelDescription.setText(ss);
                    holder.labelDescription.setVisibility(View.VISIBLE);
                }

                // The condition icon, built from column 5, is drawn only when update_status is
                // non-null; otherwise the image is cleared.
                if (!cursor.isNull(3)) {
                    holder.weatherIcon.setImageDrawable(WeatherIcons.createIconDrawableFromCursor(context, cursor, 5));
                }
                else {
                    holder.weatherIcon.setImageDrawable(null);
                }

                ImageView syncIcon = holder.syncIcon;
                if (syncIcon != null) {
                    // A positive status means the location is updating, so the sync icon is shown
                    // animating. An existing animation restarts; otherwise the animated resource
                    // is set and started through startSyncAnimation.
                    int status = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    if (status > 0) {
                        AnimationDrawable syncAnimation = (AnimationDrawable) syncIcon.getDrawable();
                        if (syncAnimation != null) {
                            syncAnimation.start();
                        }
                        else {
                            syncIcon.setImageResource(R.drawable.ic_weather_sync_small);
                            startSyncAnimation(syncIcon);
                        }
                        syncIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        // When the status is null or 0, the drawable is cleared so the next
                        // updating row sets a fresh animation from the resource.
                        AnimationDrawable syncAnimation = (AnimationDrawable) syncIcon.getDrawable();
                        if (syncAnimation != null) {
                            syncIcon.setImageDrawable(null);
                        }
                        syncIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * If the view has no window token yet, the method re-posts itself to the handler until the
         * view is attached. It then rewinds to frame 0 and starts, so the animation doesn't resume
         * mid-cycle.
         */
        public final void startSyncAnimation(final ImageView syncIcon) {
            final AnimationDrawable syncAnimation = (AnimationDrawable) syncIcon.getDrawable();
            if (syncAnimation != null) {
                if (syncIcon.getWindowToken() == null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            startSyncAnimation(syncIcon);
                        }

                    });
                    return;
                }
                syncAnimation.selectDrawable(0);
                syncAnimation.start();
            }
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

    }

    /**
     * Caches the views of one row so bindView doesn't look them up again. Fields stay null where
     * the layout lacks the view.
     */
    public static class ViewHolder {
        public TextView labelTitle;
        public TextView labelDescription;
        public ImageView weatherIcon;
        public TextView temperature;
        public TemperatureView highLowTemperature;
        public ImageView syncIcon;
    }

    /**
     * An inner class so it can call queryCursor. deliverSelfNotifications returns true, so changes
     * made by this activity's own deletes and renames also refresh the list.
     */
    public class LocationsObserver extends ContentObserver {

        public LocationsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Re-queries asynchronously; the new cursor replaces the adapter's cursor in
            // onQueryComplete.
            queryCursor(false, null);
        }

    }

    /**
     * Converts displayType to the type sent with update requests; for example, 0 gives 1 and 2
     * gives 2.
     */
    public final int currentDisplayType() {
        return getDisplayTypeFor(this, displayType);
    }

    public final void applyMenuDisplayType(int menuId) {
        // A menu id not found in MENU_VIEW_IDS leaves displayType unchanged.
        final int index = WidgetUtils.indexOf(MENU_VIEW_IDS, menuId);
        if (index != -1) {
            displayType = DISPLAY_TYPES[index];
        }
    }

    public final void loadDisplayType(SharedPreferences preferences) {
        displayType = WeatherPreferenceActivity.getViewMode(preferences);
    }

    public final void saveDisplayType(SharedPreferences preferences) {
        WeatherPreferenceActivity.setViewMode(preferences, displayType);
    }

    public final String[] getProjection() {
        return displayType != 2 ? CURRENT_CONDITIONS_PROJECTION
                : EXPANDED_FORECAST_PROJECTION;
    }

    public final void setupViewMenu(Menu menu) {
        // Checks the view-menu item whose DISPLAY_TYPES entry equals displayType.
        WidgetUtils.checkMenuItem(menu, DISPLAY_TYPES, MENU_VIEW_IDS, displayType);
    }

    public final void addLocation() {
        // The location search is reset before the add screen opens. In pick mode, the add screen
        // runs for result 40, and onActivityResult forwards the chosen URI as this activity's own
        // result.
        closeProvider(this);

        if (mode == MODE_PICK) {
            AddLocationActivity.launchPick(this, 40);
        }
        else {
            AddLocationActivity.launchView(this);
        }
    }

    /**
     * The activity finishes after launching the details screen and reports RESULT_OK with no data
     * to its caller.
     */
    public final void openForecast(long locationId) {
        ForecastDetailsActivity.viewLocation(this, locationId, getMimeType());

        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Runs a synchronous provider query on the calling thread. It returns null when nothing is
     * selected or the row no longer exists.
     */
    public final String getSelectedTitle() {
        String title = null;

        if (selectedId > 0) {
            final Cursor cursor = contentResolver.query(
                    ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, selectedId), TITLE_PROJECTION, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(1);
                }
                cursor.close();
            }
        }

        return title;
    }

    public final String getDeleteMessage() {
        String title = getSelectedTitle();
        // An empty or null title falls back to the generic delete message.
        if (!TextUtils.isEmpty(title)) {
            return String.format(getString(R.string.forecast_locations_delete_confirmation), title);
        }
        return getString(R.string.forecast_locations_delete_location);
    }

    /**
     * The animated drawable is used while active and the static icon otherwise; refreshButton must
     * already be set by onCreate.
     */
    public final void setRefreshIcon(boolean isActive) {
        int resId = isActive ? R.drawable.ic_title_refresh_animated : R.drawable.ic_title_refresh;
        refreshButton.setImageDrawable(ContextCompat.getDrawable(this, resId));
    }

    public ImageButton refreshButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action chooses the mode, layout, ad unit and row layout; any action other than edit,
        // pick or get-content falls back to view mode.
        super.onCreate(savedInstanceState);

        int layoutId, layoutRootId, adUnitId, itemLayoutId;
        boolean isSlideshowAvailable = false;
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            mode = 1;
            layoutId = R.layout.edit_locations;
            layoutRootId = R.id.edit_locations_main_layout;
            adUnitId = R.string.ad_unit_id_edit_locations;
            itemLayoutId = R.layout.edit_forecast_locations_item;
        }
        else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            mode = MODE_PICK;
            layoutId = R.layout.pick_location;
            layoutRootId = R.id.pick_location_main_layout;
            adUnitId = R.string.ad_unit_id_pick_location;
            itemLayoutId = R.layout.forecast_locations_item;
            isSlideshowAvailable = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_SLIDESHOW", 0) == 1;
        }
        else {
            mode = 0;
            layoutId = R.layout.forecast_locations;
            layoutRootId = R.id.forecast_locations_main_layout;
            adUnitId = R.string.ad_unit_id_forecast_locations;
            itemLayoutId = R.layout.forecast_locations_item;
        }

        setContentView(layoutId);
        setSupportActionBar(findViewById(R.id.top_toolbar));

        adHelper = new AdBannerHelper(this);
        // The banner is placed inside the root view of the chosen layout, using the ad unit string
        // for that mode.
        adView = AdBannerHelper.createAdView(this, layoutRootId, getString(adUnitId));

        // All three title buttons send clicks to onClick, which switches on the view id.
        refreshButton = findViewById(R.id.btn_title_refresh);
        refreshButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.btn_title_add);
        button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.btn_title_mylocation);
        button.setOnClickListener(this);

        contentResolver = getContentResolver();
        // onStart queries and updates in the saved view mode, before onResume reloads it
        loadDisplayType(PreferenceManager.getDefaultSharedPreferences(this));

        // Must exist before onStart, because queryCursor cancels and starts operations on it.
        queryHandler = new LocationsQueryHandler(this, contentResolver);

        // Starts with no cursor; the first cursor arrives from onStart's asynchronous query.
        adapter = new LocationsAdapter(this, itemLayoutId, null);

        // Registered with the provider in onResume, so it doesn't re-query while the activity is
        // paused.
        contentObserver = new LocationsObserver(handler);

        ListView listView = (ListView) findViewById(R.id.locations_list);
        listView.setAdapter(adapter);
        // In pick mode, a click returns the row's URI and finishes. Otherwise it opens that
        // location's forecast, which also finishes this screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == MODE_PICK) {
                    Intent data = new Intent();
                    data.setData(ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, id));
                    setResult(RESULT_OK, data);
                    finish();
                }
                else {
                    openForecast(id);
                }
            }
        });
        // In edit mode, the list view from the edit layout is cast to TouchInterceptor to receive
        // drops, so that layout must use that view class.
        if (mode == 1) {
            ((TouchInterceptor) listView).setDropListener(dropListener);
        }
        else if (mode == MODE_PICK) {
            setupPick(isSlideshowAvailable);
        }
        // Shown only once loading is false and the cursor has no rows, as decided by
        // LocationsAdapter.isEmpty.
        listView.setEmptyView(findViewById(R.id.locations_tap_menu));
        listView.setCacheColorHint(0);

        // Long-presses build their menu in this activity's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        // Both update actions are registered, although a start broadcast changes nothing.
        updateFilter = new IntentFilter();
        updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.start");
        updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.complete");

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        dialogFactory = new DisplayNameEditor();
    }

    /**
     * Shows or hides the divider and the slideshow row together. The checkbox mirrors the stored
     * slideshow preference, and each click on the row toggles it and saves the new value right
     * away.
     */
    private void setupPick(boolean isSlideshowEnabled) {
        int visibility = isSlideshowEnabled ? View.VISIBLE : View.GONE;
        View divider = findViewById(R.id.slideshow_devider);
        if (divider != null) {
            divider.setVisibility(visibility);
        }

        final View slideshow = findViewById(R.id.slideshow);
        if (slideshow != null) {
            slideshow.setVisibility(visibility);

            if (visibility == View.VISIBLE) {

                final CheckBox checkBox = (CheckBox) slideshow.findViewById(R.id.slideshow_checkbox);
                checkBox.setChecked(AppWidgetConfigurationActivity.isSlideshowEnabled(PreferenceManager
                        .getDefaultSharedPreferences(this)));
                slideshow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkBox.toggle();
                        AppWidgetConfigurationActivity.saveSlideshowEnabled(
                                PreferenceManager.getDefaultSharedPreferences(ForecastLocationsActivity.this),
                                checkBox.isChecked());
                    }
                });

                // The selected state follows focus, so the row is highlighted under key
                // navigation.
                slideshow.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setSelected(hasFocus);
                    }

                });
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the selection so that dialogs shown again after recreation still target the
        // same row, and restores errorCode so updates stay suppressed after an error.
        selectedId = state.getLong("saved_id", -1);
        errorCode = state.getInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("saved_id", selectedId);
        outState.putInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
    }

    @Override
    public void onResume() {
        AppLog.logDebug(getClass(), "");
        super.onResume();

        if (adView != null)
            adView.resume();

        ContentResolver resolver = contentResolver;

        // Preferences are loaded into WeatherPrefs before rows are bound, because bindView reads
        // the temperature unit from it.
        WeatherPrefs.getInstance(this).load(PreferenceManager.getDefaultSharedPreferences(this));

        resolver.registerContentObserver(ForecastLocationTable.FORECAST_LOCATION_URI, true, contentObserver);
        registerReceiver(connectivityReceiver, connectivityFilter);
        WidgetUtils.registerAppReceiver(this, updateReceiver, updateFilter);

        loadDisplayType(PreferenceManager.getDefaultSharedPreferences(this));

        // onStart runs before onResume, so this value takes effect at the next onStart, for
        // example when returning from another screen.
        permissionPending = AppPreferences.getInstance().isMyLocationEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.forecast_locations_menu, menu);
        switch (mode) {
            case 1:
                menu.removeItem(R.id.menu_sort);
                break;

            case MODE_PICK:
                menu.removeItem(R.id.menu_sort);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isEnabled = false;
        // The cursor is null after onStop or before the first query, and in that case sort and
        // delete-all stay hidden, as they do for zero rows.
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            isEnabled = cursor.getCount() > 0;
        }

        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        if (sortItem != null) {
            sortItem.setVisible(isEnabled);
        }

        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        if (deleteAllItem != null) {
            deleteAllItem.setVisible(isEnabled);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_update:
                refreshAll();
                return true;

            case R.id.menu_add:
                addLocation();
                return true;

            case R.id.menu_sort:
                startActivityForAction(this, Intent.ACTION_EDIT, 20);
                return true;

            case R.id.menu_view:
                // The view submenu is prepared with its current check mark, and the case breaks,
                // so the default handling also runs.
                setupViewMenu(item.getSubMenu());
                break;

            case R.id.menu_my_location:
                AppPreferences prefs = AppPreferences.getInstance();
                prefs.setLocationCheckDisabled(false);
                prefs.setMyLocationEnabled(true);
                LocationPermissions.requestLocation(ForecastLocationsActivity.this);
                return true;
    
            case R.id.menu_view_current_conditions:
            case R.id.menu_view_expanded_forecast:
                // The new view mode is saved, an update for all locations is enqueued in that
                // mode, and the list is re-queried with the new projection.
                applyMenuDisplayType(itemId);
                saveDisplayType(PreferenceManager.getDefaultSharedPreferences(this));
                WeatherContract.enqueueUpdate(this, -1, currentDisplayType());
                queryCursor(false, null);
                break;

            case R.id.menu_delete_all:
                showDialog(3);
                return true;

            case R.id.menu_settings:
                WeatherPreferenceActivity.start(this);
                return true;

            case R.id.menu_about:
                showDialog(DIALOG_ABOUT);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        final Context context = this;
        switch (id) {

            case 2: {
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.context_menu_delete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getDeleteMessage())
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The selection may have been cleared while the dialog was open,
                                // so nothing is deleted without a positive id; afterwards the
                                // selection is reset.
                                if (selectedId > 0) {
                                    WidgetUtils.deleteAndRefresh(ForecastLocationsActivity.this, contentResolver, selectedId);
                                    selectedId = -1;
                                }
                            }

                        }).create();
            }

            case 1:
                return dialogFactory.createDialog(context, contentResolver, selectedId);

            case DIALOG_ABOUT:
                return new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_launcher_weather)
                        .setTitle(R.string.menu_about)
                        .setView(LayoutInflater.from(context).inflate(R.layout.about, null))
                        .setPositiveButton(R.string.done, null)
                        .create();

            case 3:
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.menu_delete_all)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.forecast_locations_delete_all_confirmation)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // After every location is deleted, the temperature notification is
                                // turned off, the alert city and start intent preferences are
                                // cleared, and all widgets are refreshed.
                                contentResolver.delete(ForecastLocationTable.FORECAST_LOCATION_URI, null, null);

                                final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ForecastLocationsActivity.this);
                                WeatherUpdater.updateTemperatureNotification(ForecastLocationsActivity.this, false);
                                WeatherPreferenceActivity.setWeatherAlertCity(p, "", 0);
                                WeatherPreferenceActivity.clearStartActivityIntent(p);
                                WidgetUtils.updateWidgets(ForecastLocationsActivity.this, contentResolver, -1);
                            }

                        }).create();

            case 5:
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_autoupdate_disabled_title)
                        .setMessage(R.string.dialog_autoupdate_disabled_status_bar_message)
                        .setNegativeButton(R.string.dialog_autoupdate_disabled_cancel, null)
                        .setPositiveButton(R.string.dialog_autoupdate_disabled_enable, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The result comes back as REQUEST_CHECK_LOCATION, where the
                                // notification is enabled if the preference was switched on.
                                startActivityForResult(new Intent(context, AutoupdateActivity.class), REQUEST_CHECK_LOCATION);
                            }

                        }).create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {

            case 2:
                ((AlertDialog) dialog).setMessage(getDeleteMessage());
                break;

            case 1:
                dialogFactory.refreshDialog((AlertDialog) dialog, this, contentResolver, selectedId);
                break;

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A menu for anything other than a list adapter item is left empty.
        final AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The selection is recorded here, and the context-item and dialog handlers all act on
        // selectedId.
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        if (cursor == null) {
            // the requested item isn't available, so forget the selection
            selectedId = -1;
            return;
        }

        selectedId = cursor.getLong(0);

        // The header reuses row binding with syncIcon set to null, so bindView skips the sync
        // animation in the header.
        View headerView = adapter.inflateHolder(R.layout.forecast_locations_context_menu_header, null);
        if (headerView != null) {
            ((ViewHolder) headerView.getTag()).syncIcon = null;
            adapter.bindView(headerView, this, cursor);
            menu.setHeaderView(headerView);
        }
        else {
            menu.setHeaderTitle(cursor.getString(1));
        }

        final int flags = cursor.getInt(4);

        // Item ids: 1 view forecast, 4 rename, 6 update, 7 delete, 10 enable notification,
        // MENU_UPDATE_LOCATION disable notification.
        menu.add(0, 4, 0, R.string.context_menu_change_display_name);
        // Disable is offered only when the row carries flag bit 4 and notifications are enabled in
        // preferences; otherwise enable is offered.
        if ((flags & 4) != 0 && ForecastPrefs.isNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
            menu.add(0, MENU_UPDATE_LOCATION, 0, R.string.context_menu_disable_notification);
        }
        else {
            menu.add(0, 10, 0, R.string.context_menu_enable_notification);
        }

        menu.add(0, 6, 0, R.string.context_menu_update_location);
        menu.add(0, 7, 0, R.string.context_menu_delete);

        if (mode != MODE_PICK) {
            menu.add(0, 1, 0, R.string.context_menu_view_forecast);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cases that end in break fall through to return false; the cases that return true
        // stop there.
        switch (item.getItemId()) {

            case 1:
                openForecast(selectedId);
                break;

            case 4:
                showDialog(1);
                break;

            case 10: {
                // With notifications turned off globally, dialog 5 offers to turn them on instead
                // of enabling the notification for this row.
                if (ForecastPrefs.isNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
                    refreshLocation(this, contentResolver, selectedId, true);
                }
                else {
                    showDialog(5);
                    return true;
                }
                break;
            }

            case MENU_UPDATE_LOCATION:
                refreshLocation(this, contentResolver, selectedId, false);
                break;

            case 6:
                refreshSelected();
                return true;

            case 7:
                showDialog(2);
                return true;
        }

        return false;
    }

    public final void refreshAll() {
        // Without a network, nothing is enqueued and only a toast is shown.
        if (WidgetUtils.isNetworkAvailable(this)) {
            WeatherContract.enqueueUpdate(this, -1, currentDisplayType());
        }
        else {
            WidgetUtils.showToast(this, R.string.no_network_message, true);
        }
    }

    public final void refreshSelected() {
        if (WidgetUtils.isNetworkAvailable(this)) {
            // Same as refreshAll, but limited to the row picked in the context menu.
            WeatherContract.enqueueUpdate(this, selectedId, currentDisplayType());
        }
        else {
            WidgetUtils.showToast(this, R.string.no_network_message, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.logDebug(BaseWeatherActivity.class, "");

        // Home and back are consumed and passed to the ad helper's exit handling, so whether the
        // activity closes is left to it. Other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                adHelper.handleExit(true, this);
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        super.onPause();

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(updateReceiver);

        contentResolver.unregisterContentObserver(contentObserver);
    }

    @Override
    public void onDestroy() {
        // The location search is reset only when the activity is really finishing, not when it is
        // destroyed for recreation.
        if (isFinishing()) {
            closeProvider(this);
        }

        if (adView != null) {
            adView.destroy();
        }
        adView = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_LOCATION:
                if (ForecastPrefs.isNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
                    refreshLocation(this, contentResolver, selectedId, true);
                }
                break;

            // The location picked on the add screen is passed on as this activity's own result.
            case 40:
                if (resultCode == RESULT_OK && data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        final Intent result = new Intent();
                        result.setData(uri);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
                break;

            // When the edit screen returns OK, this screen finishes with the same data.
            case 20:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;

            case 50:
                // Button values 5 and 1 from the report screen close this screen; other values
                // keep it open.
                if (data != null) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        final int button = extras
                                .getInt("com.syvanex.forecaweather.EXTRA_EXTRA_BUTTON", 0);
                        if (button == 5 || button == 1) {
                            finish();
                        }
                    }
                }
                break;
            case REQUEST_CHECK_SETTINGS:
                AppLog.logDebug(getClass(), "request code: REQUEST_CHECK_SETTINGS");
                AppLog.logDebug(getClass(), "result code: " + resultCode);
                AppLog.logDebug(getClass(), "intent: ");

                // Assigns permissionPending from the my-location preference and, when it is true,
                // requests the location permission again.
                if (permissionPending = AppPreferences.getInstance().isMyLocationEnabled()) {
                    LocationPermissions.requestLocation(this);
                }
                break;
        }
    }

    @Override
    public void onStop() {
        adapter.setLoading(true);
        adapter.changeCursor(null);

        AppPreferences.getInstance().unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        AppPreferences.getInstance().registerListener(this);
        
        if (permissionPending) {
            LocationPermissions.requestLocation(this);
        }

        loadDisplayType(PreferenceManager.getDefaultSharedPreferences(this));

        if (errorCode == 0) { // don't update weather after error
            AppLog.logDebug(getClass(), "About to start ForecaWeather.update()");
            WeatherContract.enqueueUpdate(this, -1, currentDisplayType());
        }

        queryCursor(false, null);

        if (adHelper != null && adView != null) {
            adHelper.refreshAd(adView, this);
            adView.resume();
        }

        WidgetUtils.showWhatsNewDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_refresh:
                refreshAll();
                break;

            case R.id.btn_title_add:
                addLocation();
                break;

            case R.id.btn_title_mylocation:
                // Same steps as the my-location menu item: the location check is re-enabled and
                // my-location is turned on before the permission is requested.
                AppPreferences prefs = AppPreferences.getInstance();
                prefs.setLocationCheckDisabled(false);
                prefs.setMyLocationEnabled(true);
                LocationPermissions.requestLocation(this);
                break;
        }

    }

    /**
     * Starts true. It is cleared on denial or never-ask and recomputed in onResume and after
     * REQUEST_CHECK_SETTINGS; while true, onStart requests the location permission.
     */
    public boolean permissionPending = true;

    /**
     * On grant, my-location is enabled, an update is requested with data type 2 and the flags from
     * getRequestFlags, and the list is re-queried.
     */
    public void onLocationGranted() {
        AppPreferences.getInstance().setMyLocationEnabled(true);
        AppLog.logDebug(getClass(), "");
        WeatherContract.requestUpdate(this, this, getSupportFragmentManager(),
                2,
                getRequestFlags(this));

        queryCursor(false, null);
    }

    /**
     * On denial, my-location is turned off and permissionPending is cleared, so onStart stops
     * asking.
     */
    public void onLocationDenied() {
        permissionPending = false;
        AppPreferences.getInstance().setMyLocationEnabled(false);
        AppLog.logDebug(getClass(), "");
        Toast toast = Toast.makeText(this, R.string.perm_location_denied, Toast.LENGTH_LONG);
        toast.setDuration (Toast.LENGTH_LONG);
        toast.show();
    }

    public void onLocationNeverAsk() {
        AppPreferences prefs = AppPreferences.getInstance();
        permissionPending = false;
        // The never-ask toast is shown only when my-location was still on, so it isn't repeated
        // once the preference has been turned off.
        if (!prefs.isMyLocationEnabled()) {
            return;
        }

        prefs.setMyLocationEnabled(false);
        AppLog.logDebug(getClass(), "");
        Toast toast = Toast.makeText(this, R.string.perm_location_never_ask, Toast.LENGTH_LONG);
        toast.setDuration (Toast.LENGTH_LONG);
        toast.show();
    }

    public void showLocationRationale(final RationaleRequest handler) {
        AppLog.logDebug(getClass(), "");
        // The dialog offers only a proceed button, which continues the pending permission request.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.perm_location_rationale)
                .setPositiveButton(R.string.perm_rationale_proceed, (dialog1, which) -> handler.proceed())
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant result is routed to LocationPermissions, which decides between the granted,
        // denied and never-ask outcomes.
        LocationPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // When the stored last-location latitude changes, the content view is invalidated so that
        // it redraws.
        if (key.equals(AppPreferences.lastLocationLatKey)) {
            final View v = getWindow().getDecorView().findViewById(android.R.id.content);
            v.invalidate();
        }
    }

}
