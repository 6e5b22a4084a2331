/*
 * Configures a home-screen forecast widget. The activity shows a list dialog of settings, keeps
 * each chosen value in the default SharedPreferences, and then writes those values into the
 * widget's row through the weather content provider. onCreate works out the widget id and type. In
 * edit modes it first copies the existing widget row into preferences with loadWidgetSettings, so
 * the summaries that populateItems builds show the widget's current values. Picking the location
 * row starts a picker whose result arrives in onActivityResult; the option rows open single-choice
 * dialogs that save straight into preferences. Cancelling the list, pressing back or returning
 * from the picker all end in saveAndNotify, which inserts or updates the widget row and refreshes
 * the widget.
 */
package com.syvanex.forecaweather.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.activity.ForecastLocationsActivity;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.util.AppLog;

/**
 * State for one configuration session lives in instance fields, while most helpers are static and
 * receive the activity, context or preferences as arguments. The anonymous listeners inside reach
 * instance state through the static getters near the end of the class.
 */
public class AppWidgetConfigurationActivity extends AppCompatActivity {

    /**
     * Only row existence matters to validateLocationId, so the query asks for the id column alone.
     */
    public static final String[] ID_PROJECTION = new String[]{BaseColumns._ID
    };
    /**
     * Column order is relied on by getLocationTitle, which reads position 0 as the id, 1 as the
     * display title and 2 as the flags.
     */
    public static final String[] LOCATION_PROJECTION = new String[]{BaseColumns._ID, "display_title", "flags"
    };
    /**
     * loadWidgetSettings reads these by position: 0 location id, 1 background opacity, 2 flags, 3
     * font size, 4 number of days.
     */
    public static final String[] WIDGET_PROJECTION = new String[]{"appwidget_forecast_location_id", "appwidget_background_opacity", "appwidget_flags",
            "cc_font_size", "num_days_in_daily"
    };
    /**
     * One-slot argument array shared by validateLocationId and getLocationTitle; each writes the
     * location id into slot 0 immediately before its query with ID_SELECTION.
     */
    public static String[] SELECTION_ARGS = new String[1];

    public static final String ID_SELECTION = BaseColumns._ID + "=?";
    private static final String SLIDESHOW = "widget_slideshow";

    /**
     * Preference key for the chosen location id, stored as a long; -1 is read as no location
     * chosen.
     */
    private static final String WIDGET_LOCATION_ID = "widget_location_id";
    public ContentResolver resolver;


    /**
     * AppWidgetManager defines this as 0. It stays so when neither the extras nor the data URI
     * give an id, and then every record method returns -1 without touching the provider.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Replaced in onCreate by getWidgetTypeFromProvider; it then decides the layout, which list
     * rows exist, slideshow support and the per-type defaults in createWidgetRecord.
     */
    public int widgetType = AppWidgetConfigurationActivity.TYPE_FULL;
    public ItemAdapter adapter;
    /**
     * Set in onCreate from the intent action; saveAndNotify uses it to choose between inserting a
     * new row and the two kinds of update.
     */
    public int editMode = EDIT_MODE_INITIAL_CONFIGURATION;
    /**
     * List positions assigned by populateItems. For non-HOR4X1 widgets the font-size and days
     * fields keep their default 0, and the click handler tests position 0 first, so those fields
     * never match a click.
     */
    public int numDaysItemIndex;
    public int cellFontSizeItemIndex;
    public int backgroundOpacityItemIndex;

    /**
     * onSaveInstanceState stores MODE_FLAG_SAVE_INSTANCE under this key, which tells a recreated
     * activity not to build the list dialog again.
     */
    private static final String MODE_KEY = "com.syvanex.forecaweather.EXTRA_FLAGS";
    private static final int MODE_FLAG_SAVE_INSTANCE = 1;

    /**
     * Initial configuration inserts a new widget row; location edit updates only the location,
     * state, status and flags; options edit also rewrites opacity, font size and days.
     */
    private static final int EDIT_MODE_INITIAL_CONFIGURATION = 0;
    private static final int EDIT_MODE_WIDGET_LOCATION_EDIT = 1;
    private static final int EDIT_MODE_OPTIONS_EDIT = 2;

    /**
     * These are the only values getWidgetTypeFromProvider returns; a provider it does not
     * recognise maps to TYPE_FULL.
     */
    public static final int TYPE_TINY = 7;
    public static final int TYPE_SMALL = 6;
    public static final int TYPE_QUARTE = 5;
    public static final int TYPE_FULL = 0;
    public static final int TYPE_HOR4X1 = 11;

    /**
     * Stored as the row view's tag, so a recycled row gets its two text views back without calling
     * findViewById again.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView summaryView;
    }

    /**
     * Backs the configuration list dialog. An item's position is the row index that populateItems
     * assigns and that the click handler compares against the index fields.
     */
    public static class ItemAdapter
            extends ArrayAdapter<ListItem> {
        public final LayoutInflater inflater;

        public ItemAdapter(Context context) {
            // The 0 resource id is never used, because getView inflates its own row layout instead
            // of relying on ArrayAdapter's default view creation.
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = convertView;
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; a recycled view already
            // carries its holder in the tag.
            if (newView == null) {
                newView = inflater.inflate(R.layout.appwidget_configuration_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = newView.findViewById(R.id.label_title);
                holder.summaryView = newView.findViewById(R.id.label_summary);
                newView.setTag(holder);
            } else {
                holder = (ViewHolder) newView.getTag();
            }

            // Title and summary are read on every bind. Reassigning a ListItem's summary and then
            // notifying the adapter is therefore enough to redraw that row.
            ListItem item = getItem(position);
            holder.titleView.setText(item.title);
            holder.summaryView.setText(item.summary);
            return newView;
        }
    }

    /**
     * summary is deliberately mutable: the choice dialogs overwrite it after saving a new value.
     */
    public static class ListItem {
        public String title;
        public String summary;

        public ListItem(String title, String summary) {
            this.title = title;
            this.summary = summary;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked cancelled first. If the activity finishes before saveAndNotify sets RESULT_OK, or
        // no valid location exists, the host receives a cancelled configuration.
        setResult(RESULT_CANCELED);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // The id is taken from EXTRA_APPWIDGET_ID whenever any extras are present; only an intent
        // with no extras falls back to the data URI.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            final Uri uri = intent.getData();
            try {
                // parseId returns -1 when the URI has no last path segment and throws
                // NumberFormatException when that segment is not numeric. The catch leaves
                // appWidgetId at INVALID_APPWIDGET_ID.
                appWidgetId = (int) ContentUris.parseId(uri);
            } catch (NumberFormatException ignored) {
            }
            // Maps -1 onto INVALID_APPWIDGET_ID so that every later check only has to compare
            // against one value.
            if (appWidgetId == -1) {
                appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            }
        }

        resolver = getContentResolver();

        // The type has to be known before setContentView, because HOR4X1 widgets use their own
        // layout.
        widgetType = getWidgetTypeFromProvider(this, appWidgetId);
        setContentView(widgetType == TYPE_HOR4X1 ? R.layout.hor4x1_configuration
                : R.layout.appwidget_configuration);

        adapter = new ItemAdapter(this);

        final String action = intent.getAction();
        // An existing row is loaded only when the id is valid and the action is one of the two
        // edit actions; any other action stays in initial configuration. This load runs before
        // populateItems so that the summaries reflect the stored widget.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if ("com.syvanex.forecaweather.ACTION_APPWIDGET_EDIT_LOCATION".equals(action)) {
                editMode = EDIT_MODE_WIDGET_LOCATION_EDIT;
                loadWidgetSettings(this, resolver, appWidgetId, widgetType);
            } else if (Intent.ACTION_EDIT.equals(action)) {
                editMode = EDIT_MODE_OPTIONS_EDIT;
                loadWidgetSettings(this, resolver, appWidgetId, widgetType);
            }
        }

        int configFlags = 0;
        if (savedInstanceState != null) {
            // Without a bundle, or with a bundle lacking the key, this stays 0 and the dialog is
            // built.
            configFlags = savedInstanceState.getInt(MODE_KEY, 0);
        }

        // The dialog is only shown on a fresh start, not after a state restore.
        if (configFlags == 0) {
            populateItems();

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.activity_widget_configuration);
            dialogBuilder.setCancelable(true);
            // A null listener is passed here; clicks are handled instead by the listener installed
            // on the list view after create().
            dialogBuilder.setAdapter(adapter, null);
            // Cancelling the list with back or an outside touch counts as completing the session:
            // whatever preferences hold now is saved and the activity closes.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithResult(AppWidgetConfigurationActivity.this, getResolver(AppWidgetConfigurationActivity.this),
                            getAppWidgetId(AppWidgetConfigurationActivity.this), getWidgetType(AppWidgetConfigurationActivity.this),
                            getEditMode(AppWidgetConfigurationActivity.this));
                }
            });
            final AlertDialog dialog = dialogBuilder.create();
            // Only the location row dismisses this list. The option rows open a choice dialog on
            // top of it, and the list stays showing for further edits.
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // Request code 10 matches the case in onActivityResult, which stores the
                        // picked location and finishes. The final argument is false only for
                        // widget type 1.
                        ForecastLocationsActivity.startSlideshowPick(AppWidgetConfigurationActivity.this,
                                Intent.ACTION_PICK, 10,
                                isNotSmallWidget(getWidgetType(AppWidgetConfigurationActivity.this)));
                        // dismiss() does not fire the cancel listener, so finishing is left to
                        // onActivityResult once the picker returns.
                        dialog.dismiss();
                    } else if (position == getBackgroundOpacityItemIndex(AppWidgetConfigurationActivity.this)) {
                        showBackgroundOpacityDialog();
                    } else if (position == getCellFontSizeItemIndex(AppWidgetConfigurationActivity.this)) {
                        showCellFontSizeDialog();
                    } else if (position == getNumDaysItemIndex(AppWidgetConfigurationActivity.this)) {
                        showNumDaysDialog();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Rebuilds every row; clearing first keeps rows from being duplicated if this runs again. It
     * also sets the index fields that the click handler and the choice dialogs use to find rows.
     */
    public final void populateItems() {
        adapter.clear();
        // Row 0 is always the location. getLocationTitle may also save a fallback location id into
        // preferences as a side effect.
        adapter.add(new ListItem(getString(R.string.appwidget_configuration_set_location_title),
                getLocationTitle(this, resolver, widgetType)));
        // In location-edit mode the list has only the location row, and the index fields keep
        // their earlier values.
        if (editMode != EDIT_MODE_WIDGET_LOCATION_EDIT) {
            // HOR4X1 order is 0 location, 1 font size, 2 days, 3 opacity; every other type has 0
            // location, 1 opacity. The opacity row is added last in both branches, so its position
            // matches backgroundOpacityItemIndex.
            if (widgetType == TYPE_HOR4X1) {
                cellFontSizeItemIndex = 1;
                numDaysItemIndex = 2;
                backgroundOpacityItemIndex = 3;
                adapter.add(new ListItem(getString(R.string.hor4x1_configuration_cc_font_size_title), getCellFontSizeSummary(this)));
                adapter.add(new ListItem(getString(R.string.widget_config_num_days_in_daily_title), getNumDaysSummary(this)));
            } else {
                backgroundOpacityItemIndex = 1;
            }
            adapter.add(new ListItem(getString(R.string.appwidget_configuration_background_opacity_title), getBackgroundOpacitySummary(this)));
        }
    }

    /**
     * Returns false only for widget type 1.
     */
    public static boolean supportsSlideshow(int widgetType) {
        return widgetType != 1;
    }

    /**
     * Compares the bound provider's class name with the known provider classes. An invalid id,
     * missing provider info or an unlisted class all give 0, the same value as TYPE_FULL.
     */
    public static int getWidgetTypeFromProvider(Context context, int appWidgetId) {
        int widgetType = 0;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // getAppWidgetInfo can return null for an id with no bound provider, which is why the
            // info is checked before it is used.
            final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
            AppLog.logDebug(AppWidgetConfigurationActivity.class, "AppWidgetConfiguration: appWidgetId=" + appWidgetId + ", info=" + info);
            if (info != null) {
                final String type = info.provider.getClassName();
                AppLog.logDebug(AppWidgetConfigurationActivity.class, "AppWidgetConfiguration: " + type);
                if (type.equals(Hor4x1Provider.class.getName())) {
                    widgetType = TYPE_HOR4X1;
                } else if (type.equals(QuarteAppWidgetProvider.class.getName())) {
                    widgetType = TYPE_QUARTE;
                } else if (type.equals(SmallAppWidgetProvider.class.getName())) {
                    widgetType = TYPE_SMALL;
                } else if (type.equals(TinyAppWidgetProvider.class.getName())) {
                    widgetType = TYPE_TINY;
                }
            }
        }
        return widgetType;
    }

    public static CharSequence[] getBackgroundOpacityValues(Context context) {
        final Resources resources = context.getResources();
        return getBackgroundOpacityValueArray(resources);
    }

    /**
     * Holds the strings stored in preferences; getBackgroundOpacityEntries is the matching array
     * of display labels, read at the same positions.
     */
    public static CharSequence[] getBackgroundOpacityValueArray(Resources resources) {
        return resources.getStringArray(R.array.appwidget_configuration_background_opacity_values);
    }

    public static CharSequence[] getBackgroundOpacityEntries(Resources resources) {
        return resources.getStringArray(R.array.appwidget_configuration_background_opacity_entries);
    }

    /**
     * Returns the stored string, or the resource default when the key has never been written.
     */
    public static String getBackgroundOpacityPref(Resources resources, SharedPreferences prefs) {
        return getStringPreference(resources, prefs, "background_opacity",
                R.string.appwidget_configuration_background_opacity_default_value);
    }

    /**
     * Gives the display label for the stored opacity. A stored value missing from the values array
     * is replaced by the default and looked up again. The default must therefore appear in the
     * values array; otherwise the index stays -1 and the array access throws.
     */
    public static String getBackgroundOpacityText(Resources resources, SharedPreferences prefs) {
        int index = getBackgroundOpacityIndexFromPrefs(resources, prefs);
        if (index == -1) {
            saveBackgroundOpacityPref(prefs,
                    resources.getString(R.string.appwidget_configuration_background_opacity_default_value));
            index = getBackgroundOpacityIndexFromPrefs(resources, prefs);
        }

        final CharSequence[] array = getBackgroundOpacityEntries(resources);
        return array[index].toString();
    }

    /**
     * Position of the stored value in the values array, or -1 when it is not listed.
     */
    public static int getBackgroundOpacityIndexFromPrefs(Resources resources, SharedPreferences prefs) {
        CharSequence[] array = getBackgroundOpacityValueArray(resources);
        String pref = getBackgroundOpacityPref(resources, prefs);
        return indexOfValue(array, pref);
    }

    public static void saveBackgroundOpacityPref(SharedPreferences prefs, String value) {
        putStringPref(prefs, "background_opacity", value);
    }

    /**
     * Scans from the last element, so with duplicates the highest position wins: values
     * {"a","b","a"} with "a" gives 2. A null array, a null value or no match gives -1.
     */
    public static int indexOfValue(CharSequence[] values, String value) {
        if (value != null && values != null) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Same key as getBackgroundOpacityPref, but parsed to an int through getIntPreference;
     * createWidgetRecord and the updates write this number into the widget row.
     */
    public static int getBackgroundOpacityValue(Resources resources, SharedPreferences prefs) {
        return getIntPreference(resources, prefs, "background_opacity",
                R.string.appwidget_configuration_background_opacity_default_value);
    }

    /**
     * Stores the number as a string so getBackgroundOpacityValue parses it back to the same int.
     * For example, background index 4 is stored as "4".
     */
    public static void saveBackgroundOpacityIndex(SharedPreferences prefs, int value) {
        saveBackgroundOpacityPref(prefs, String.valueOf(value));
    }

    /**
     * Summary text for the opacity row; it may rewrite the preference with the default, as
     * described in getBackgroundOpacityText.
     */
    public static String getBackgroundOpacitySummary(Context context) {
        return getBackgroundOpacityText(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * read straight after it, as in the summary refresh, already sees the new value.
     */
    public static void putStringPref(SharedPreferences sp, String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static CharSequence[] getCellFontSizeValues(Context context) {
        final Resources resources = context.getResources();
        return getCellFontSizeValueArray(resources);
    }

    public static CharSequence[] getCellFontSizeValueArray(Resources resources) {
        return resources.getStringArray(R.array.hor4x1_configuration_cc_font_size_values);
    }

    public static CharSequence[] getCellFontSizeEntries(Resources resources) {
        return resources.getStringArray(R.array.hor4x1_configuration_cc_font_size_entries);
    }

    public static int getCellFontSizeItemIndex(AppWidgetConfigurationActivity activity) {
        return activity.cellFontSizeItemIndex;
    }

    public static String getCellFontSizePref(Resources resources, SharedPreferences prefs) {
        return getStringPreference(resources, prefs, "cc_font_size",
                R.string.hor4x1_configuration_cc_font_size_default_value);
    }

    /**
     * Uses the same repair-then-lookup pattern as getBackgroundOpacityText, on the font-size
     * values, entries and default.
     */
    public static String getCellFontSizeText(Resources resources, SharedPreferences prefs) {
        int index = getCellFontSizeIndexFromPrefs(resources, prefs);
        if (index == -1) {
            saveCellFontSizePref(prefs,
                    resources.getString(R.string.hor4x1_configuration_cc_font_size_default_value));
            index = getCellFontSizeIndexFromPrefs(resources, prefs);
        }

        final CharSequence[] array = getCellFontSizeEntries(resources);
        return array[index].toString();
    }

    public static int getCellFontSizeIndexFromPrefs(Resources resources, SharedPreferences prefs) {
        CharSequence[] array = getCellFontSizeValueArray(resources);
        String pref = getCellFontSizePref(resources, prefs);
        return indexOfValue(array, pref);
    }

    /**
     * Parsed font size written to the widget row for HOR4X1 creation and for every options-edit
     * update.
     */
    public static int getCellFontSizeValue(Resources resources, SharedPreferences prefs) {
        return getIntPreference(resources, prefs, "cc_font_size",
                R.string.hor4x1_configuration_cc_font_size_default_value);
    }

    public static int getCellFontSizeValueFromContext(Context context) {
        return getCellFontSizeValue(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Reads the preference as a string and parses it. A non-numeric stored value such as "x"
     * raises NumberFormatException and falls back to the parsed resource default, so that default
     * must be numeric or the fallback parse throws in turn.
     */
    public static int getIntPreference(Resources resources, SharedPreferences prefs, String key, int defaultValue) {
        final String str = getStringPreference(resources, prefs, key, defaultValue);
        int value;
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException ignored) {
            value = Integer.parseInt(resources.getString(defaultValue));
        }
        return value;
    }

    /**
     * The resource default is resolved on every call, even when the key is present and the default
     * goes unused.
     */
    public static String getStringPreference(Resources resources, SharedPreferences prefs, String key, int defaultValue) {
        return prefs.getString(key, resources.getString(defaultValue));
    }

    public static void saveCellFontSizePref(SharedPreferences prefs, String value) {
        putStringPref(prefs, "cc_font_size", value);
    }

    /**
     * Stores the number as a decimal string, matching what getCellFontSizeValue parses back.
     */
    public static void saveCellFontSizeIndex(SharedPreferences prefs, int value) {
        saveCellFontSizePref(prefs, String.valueOf(value));
    }

    public static String getCellFontSizeSummary(Context context) {
        return getCellFontSizeText(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static int getNumDaysValueFromContext(Context context) {
        return getNumDaysValue(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static CharSequence[] getNumDaysValues(Context context) {
        final Resources resources = context.getResources();
        return getNumDaysValueArray(resources);
    }

    public static CharSequence[] getNumDaysValueArray(Resources resources) {
        return resources.getStringArray(R.array.widget_config_num_days_in_daily_values);
    }

    public static CharSequence[] getNumDaysEntries(Resources resources) {
        return resources.getStringArray(R.array.widget_config_num_days_in_daily_entries);
    }

    public static int getNumDaysItemIndex(AppWidgetConfigurationActivity activity) {
        return activity.numDaysItemIndex;
    }

    public static String getNumDaysPref(Resources resources, SharedPreferences prefs) {
        return getStringPreference(resources, prefs, "num_days_in_daily",
                R.string.widget_config_num_days_in_daily_default_value);
    }

    /**
     * Same repair-then-lookup pattern for the days setting; its default must also be one of the
     * listed values.
     */
    public static String getNumDaysText(Resources resources, SharedPreferences prefs) {
        int index = getNumDaysIndexFromPrefs(resources, prefs);
        if (index == -1) {
            saveNumDaysPref(prefs,
                    resources.getString(R.string.widget_config_num_days_in_daily_default_value));
            index = getNumDaysIndexFromPrefs(resources, prefs);
        }

        final CharSequence[] array = getNumDaysEntries(resources);
        return array[index].toString();
    }

    public static int getNumDaysIndexFromPrefs(Resources resources, SharedPreferences prefs) {
        CharSequence[] array = getNumDaysValueArray(resources);
        String pref = getNumDaysPref(resources, prefs);
        return indexOfValue(array, pref);
    }

    /**
     * Parsed number of days written to the widget row for HOR4X1 creation and for options-edit
     * updates.
     */
    public static int getNumDaysValue(Resources resources, SharedPreferences prefs) {
        return getIntPreference(resources, prefs, "num_days_in_daily",
                R.string.widget_config_num_days_in_daily_default_value);
    }

    public static void saveNumDaysPref(SharedPreferences prefs, String value) {
        putStringPref(prefs, "num_days_in_daily", value);
    }

    public static void saveNumDaysIndex(SharedPreferences prefs, int value) {
        saveNumDaysPref(prefs, String.valueOf(value));
    }

    public static String getNumDaysSummary(Context context) {
        return getNumDaysText(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Returns locationId when a forecast location row with that _id exists, and -1 otherwise; an
     * input of -1 returns -1 without a query. Example: a stored 42 whose row was deleted yields an
     * empty cursor, so the result is -1.
     */
    public static long validateLocationId(ContentResolver resolver, long locationId) {
        long id;
        if (locationId != -1) {
            boolean isSet = false;
            Cursor cursor = null;
            try {
                SELECTION_ARGS[0] = String.valueOf(locationId);
                cursor = resolver.query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, ID_PROJECTION,
                        ID_SELECTION, SELECTION_ARGS, null);
                // moveToFirst is false on an empty cursor, which is how a missing row is detected.
                isSet = cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!isSet) {
                locationId = -1;
            }
            id = locationId;
        } else {
            id = locationId;
        }
        return id;
    }

    /**
     * Validates the stored location id and, when the row has gone, writes -1 back so later reads
     * see no location. Returns the validated id, which the update methods put into the widget row.
     */
    public static long getOrSaveLocationId(Context context, ContentResolver resolver) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final long locationId = prefs.getLong(WIDGET_LOCATION_ID, -1);
        final long newLocationId = validateLocationId(resolver, locationId);
        if (locationId != newLocationId) {
            saveLocationId(prefs, newLocationId);
        }
        return newLocationId;
    }

    /**
     * Chooses the label shown for the location row. It first tries the stored location, then falls
     * back to the lowest sort_order location, and finally lets slideshow or flag state override
     * the title.
     */
    public static String getLocationTitle(Context context, ContentResolver resolver, int widgetType) {
        String title = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int flags = 0;
        Cursor cursor = null;
        try {
            // With no stored id no query runs; cursor stays null and the fallback branch runs.
            final long locationId = prefs.getLong(WIDGET_LOCATION_ID, -1);
            if (locationId != -1) {
                SELECTION_ARGS[0] = String.valueOf(locationId);
                cursor = resolver.query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, LOCATION_PROJECTION,
                        ID_SELECTION, SELECTION_ARGS, null);
            }
            // Fall back to the first location when the stored one is missing.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                // The fallback location's id is saved, so the record methods later use the same
                // location that this row displays. On an empty table title stays null.
                cursor = resolver.query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, LOCATION_PROJECTION,
                        null, null, "sort_order ASC");
                if (cursor.moveToFirst()) {
                    title = cursor.getString(1);
                    flags = cursor.getInt(2);
                    final long id = cursor.getLong(0);
                    saveLocationId(prefs, id);
                }
            } else {
                title = cursor.getString(1);
                flags = cursor.getInt(2);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The slideshow label overrides any location title. Next, no location at all gives the
        // prompt text, and bit 2 of the location's flags replaces its display title with the
        // my-location label.
        if (isSlideshowForWidget(prefs, widgetType)) {
            title = context.getString(R.string.slideshow_title);
        } else if (title == null) {
            title = context.getString(R.string.appwidget_configuration_specify_your_location);
        } else if ((flags & 2) != 0) {
            title = context.getString(R.string.appwidget_configuration_my_location);
        }
        return title;
    }

    /**
     * True only when the shared slideshow preference is on and the widget type is not type 1.
     */
    public static boolean isSlideshowForWidget(SharedPreferences prefs, int widgetType) {
        return isSlideshowEnabled(prefs) && supportsSlideshow(widgetType);
    }

    public static boolean isSlideshowEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(AppWidgetConfigurationActivity.SLIDESHOW, false);
    }

    /**
     * Uses the same key that getOrSaveLocationId, getLocationTitle and createWidgetRecord read.
     */
    public static void saveLocationId(SharedPreferences prefs, long locationId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(WIDGET_LOCATION_ID, locationId);
        editor.apply();
    }

    /**
     * Preselects the stored value's position; -1, when the stored value is not listed, leaves
     * nothing checked. The click position indexes the entries array, and the same position in the
     * values array gives the string saved, so both arrays must have the same order and length.
     */
    public void showCellFontSizeDialog() {
        final int index = getCellFontSizeIndex(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hor4x1_configuration_cc_font_size_dialog_title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(R.array.hor4x1_configuration_cc_font_size_entries, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CharSequence[] cellFontSizeArray = getCellFontSizeChoices(AppWidgetConfigurationActivity.this);
                saveCellFontSizeValue(AppWidgetConfigurationActivity.this, cellFontSizeArray[which].toString());

                ((ListItem) getAdapter(AppWidgetConfigurationActivity.this)
                        .getItem(getCellFontSizeItemIndex(
                                AppWidgetConfigurationActivity.this))).summary =
                        getCellFontSizeLabel(AppWidgetConfigurationActivity.this);
                getAdapter(AppWidgetConfigurationActivity.this).notifyDataSetInvalidated();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as showCellFontSizeDialog, applied to the days entries, values and the row at
     * numDaysItemIndex.
     */
    public void showNumDaysDialog() {
        final int index = getNumDaysIndex(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.widget_config_num_days_in_daily_dialog_title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(R.array.widget_config_num_days_in_daily_entries, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CharSequence[] numDaysArray = getNumDaysChoices(AppWidgetConfigurationActivity.this);
                saveNumDaysValue(AppWidgetConfigurationActivity.this, numDaysArray[which].toString());

                ((ListItem) getAdapter(AppWidgetConfigurationActivity.this)
                        .getItem(getNumDaysItemIndex(
                                AppWidgetConfigurationActivity.this))).summary =
                        getNumDaysLabel(AppWidgetConfigurationActivity.this);
                getAdapter(AppWidgetConfigurationActivity.this).notifyDataSetInvalidated();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow for background opacity, updating the row at backgroundOpacityItemIndex.
     */
    public void showBackgroundOpacityDialog() {
        final int index = getBackgroundOpacityIndex(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appwidget_configuration_background_opacity_dialog_title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(R.array.appwidget_configuration_background_opacity_entries, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CharSequence[] backgroundOpacityArray = getBackgroundOpacityChoices(AppWidgetConfigurationActivity.this);
                saveBackgroundOpacityValue(AppWidgetConfigurationActivity.this, backgroundOpacityArray[which].toString());

                ((ListItem) getAdapter(AppWidgetConfigurationActivity.this)
                        .getItem(getBackgroundOpacityItemIndex(
                                AppWidgetConfigurationActivity.this))).summary =
                        getBackgroundOpacityLabel(AppWidgetConfigurationActivity.this);
                getAdapter(AppWidgetConfigurationActivity.this).notifyDataSetInvalidated();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * These static getters are how the anonymous listeners read the activity's instance state.
     */
    public static ItemAdapter getAdapter(AppWidgetConfigurationActivity activity) {
        return activity.adapter;
    }

    public static ContentResolver getResolver(AppWidgetConfigurationActivity activity) {
        return activity.resolver;
    }

    public static int getAppWidgetId(AppWidgetConfigurationActivity activity) {
        return activity.appWidgetId;
    }

    /**
     * Returns the same result as supportsSlideshow: false only for widget type 1.
     */
    public static boolean isNotSmallWidget(int widgetType) {
        return supportsSlideshow(widgetType);
    }

    public static int getEditMode(AppWidgetConfigurationActivity activity) {
        return activity.editMode;
    }

    public static int getWidgetType(AppWidgetConfigurationActivity activity) {
        return activity.widgetType;
    }

    public static CharSequence[] getBackgroundOpacityChoices(Context context) {
        return getBackgroundOpacityValues(context);
    }

    public static void saveBackgroundOpacityValue(Context context, String value) {
        saveBackgroundOpacityForContext(context, value);
    }

    public static void saveBackgroundOpacityForContext(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveBackgroundOpacityPref(prefs, value);
    }

    public static void saveCellFontSizeForContext(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveCellFontSizePref(prefs, value);
    }

    public static CharSequence[] getCellFontSizeChoices(Context context) {
        return getCellFontSizeValues(context);
    }

    public static void saveCellFontSizeValue(Context context, String value) {
        saveCellFontSizeForContext(context, value);
    }

    public static String getCellFontSizeLabel(Context context) {
        return getCellFontSizeSummary(context);
    }

    public static CharSequence[] getNumDaysChoices(Context context) {
        return getNumDaysValues(context);
    }

    public static void saveNumDaysValue(Context context, String value) {
        saveNumDaysForContext(context, value);
    }

    public static void saveNumDaysForContext(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveNumDaysPref(prefs, value);
    }

    public static String getNumDaysLabel(Context context) {
        return getNumDaysSummary(context);
    }

    public static int getBackgroundOpacityItemIndex(AppWidgetConfigurationActivity activity) {
        return activity.backgroundOpacityItemIndex;
    }

    /**
     * Returns -1 when the stored value is not in the values array; the choice dialogs pass this
     * straight through as the preselected position.
     */
    public static int getBackgroundOpacityIndex(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return getBackgroundOpacityIndexFromPrefs(context.getResources(), prefs);
    }

    public static int getCellFontSizeIndex(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return getCellFontSizeIndexFromPrefs(context.getResources(), prefs);
    }

    public static int getNumDaysIndex(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return getNumDaysIndexFromPrefs(context.getResources(), prefs);
    }

    public static String getBackgroundOpacityLabel(Context context) {
        return getBackgroundOpacitySummary(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    long locationId = ContentUris.parseId(data.getData());
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    saveLocationId(prefs, locationId);
                }
                finishWithResult(this, resolver, appWidgetId, widgetType, editMode);
                break;
            case 30:
                saveAndNotify(this, resolver, appWidgetId, widgetType, editMode);
                finish();
                break;
        }
    }

    /**
     * saveAndNotify sets the activity result before finish(), so the result is delivered with the
     * finishing activity.
     */
    public static void finishWithResult(Activity activity, ContentResolver resolver,
                                        int appWidgetId, int widgetType, int editMode) {
        saveAndNotify(activity, resolver, appWidgetId, widgetType, editMode);
        activity.finish();
    }

    /**
     * Reached when no dialog has the key, since a showing dialog handles back through its cancel
     * listener. Returning true consumes the event, so default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndNotify(this, resolver, appWidgetId, widgetType, editMode);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This flag makes onCreate skip the list dialog when the activity is recreated.
        outState.putInt(MODE_KEY, MODE_FLAG_SAVE_INSTANCE);
    }

    /**
     * Performs the write that matches the edit mode. A -1 location, from an invalid widget id, no
     * valid location or a failed insert, leaves the RESULT_CANCELED set in onCreate and skips the
     * refresh. Otherwise it sets RESULT_OK with the widget id, queues an update for the location
     * and redraws this one widget. Returns whether that happened.
     */
    public static boolean saveAndNotify(Activity activity, ContentResolver resolver,
                                        int appWidgetId, int widgetType, int editMode) {
        AppLog.logDebug(WeatherContract.class, "");
        boolean success = false;
        long locationId;
        if (editMode == EDIT_MODE_OPTIONS_EDIT) {
            locationId = updateWidgetRecordWithOpacity(activity, resolver, appWidgetId, widgetType);
        } else if (editMode == EDIT_MODE_WIDGET_LOCATION_EDIT) {
            locationId = updateWidgetRecordBasic(activity, resolver, appWidgetId, widgetType);
        } else {
            // New widgets are inserted with appwidget_type 3; the per-layout differences travel in
            // the widgetType argument instead.
            locationId = createWidgetRecord(activity, resolver, appWidgetId, 3, widgetType);
        }

        if (locationId != -1) {
            final Intent resultintent = new Intent();
            resultintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            activity.setResult(RESULT_OK, resultintent);

            WeatherContract.enqueueUpdate(activity, locationId, 3);
            final int[] appWidgetIds = new int[]{appWidgetId};
            ForecastWidgetProvider.performUpdate(activity, appWidgetIds);
            success = true;
        }
        return success;
    }

    /**
     * Validates the stored location, saves any correction, then inserts a full widget row. Returns
     * -1 when the widget id is invalid, no location is valid, or the insert returns no URI.
     */
    public static long createWidgetRecord(Context context, ContentResolver resolver,
                                          int appWidgetId, int type,
                                          int widgetType) {
        long locationId = -1;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences value = PreferenceManager.getDefaultSharedPreferences(context);
            long validLocationId = value.getLong(WIDGET_LOCATION_ID, -1);
            locationId = validateLocationId(resolver, validLocationId);

            if (validLocationId != locationId) {
                SharedPreferences.Editor editor = value.edit();
                editor.putLong(WIDGET_LOCATION_ID, locationId);
                editor.apply();
            }

            if (locationId != -1) {
                int flags = 0;
                if (isSlideshowForWidget(value, widgetType)) {
                    // Bit 1 of appwidget_flags marks slideshow; loadWidgetSettings reads the same
                    // bit back.
                    flags = 1;
                }
                ContentValues values = new ContentValues();
                values.put("appwidget_id", appWidgetId);
                values.put("appwidget_forecast_location_id", locationId);
                values.put("appwidget_type", type);
                values.put("appwidget_style", 0);
                values.put("appwidget_state", 0);
                values.put("appwidget_status", 0);
                values.put("appwidget_icon", "");
                values.put("appwidget_flags", flags);
                values.put("appwidget_background_opacity", getBackgroundOpacityInt(context));

                // Font size and number of daily days depend on the widget layout.
                int numDayInDaily = 3;
                int cellFontSize = 2;
                if (widgetType == TYPE_SMALL) {
                    numDayInDaily = 0;
                    cellFontSize = 1;
                } else if (widgetType == TYPE_TINY) {
                    numDayInDaily = 0;
                    cellFontSize = -1;
                } else if (widgetType == TYPE_HOR4X1) {
                    numDayInDaily = getNumDaysValueFromContext(context);
                    cellFontSize = getCellFontSizeValueFromContext(context);
                }

                values.put("cc_font_size", cellFontSize);
                values.put("num_days_in_daily", numDayInDaily);

                final Uri uri = resolver.insert(WeatherContract.AppWidgetTable.APPWIDGET_URI, values);

                // A null URI from insert is turned into -1, which makes saveAndNotify report
                // failure and leave the result cancelled.
                if (uri == null) {
                    locationId = -1;
                }
            }
        }
        return locationId;
    }

    /**
     * Parsed opacity stored into the widget row on insert and on options-edit updates.
     */
    public static int getBackgroundOpacityInt(Context context) {
        return getBackgroundOpacityValue(context.getResources(), PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Updates only location, state, status and flags, leaving opacity, font size and days as
     * stored. The row is matched by appwidget_id in a where clause built from the int id. The
     * returned value is the location id, whatever the update count.
     */
    public static long updateWidgetRecordBasic(Context context, ContentResolver resolver,
                                               int appWidgetId, int widgetType) {
        long locationId = -1;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            locationId = getOrSaveLocationId(context, resolver);

            if (locationId != -1) {
                int flags = 0;
                if (isSlideshowForWidget(PreferenceManager.getDefaultSharedPreferences(context), widgetType)) {
                    flags = 1;
                }
                ContentValues values = new ContentValues();
                values.put("appwidget_forecast_location_id", locationId);
                values.put("appwidget_state", 0);
                values.put("appwidget_status", 0);
                values.put("appwidget_flags", flags);
                resolver.update(WeatherContract.AppWidgetTable.APPWIDGET_URI, values, "appwidget_id=" + appWidgetId, null);
            }
        }
        return locationId;
    }

    /**
     * Like updateWidgetRecordBasic, but also writes opacity, font size and days from preferences,
     * whatever the widget type.
     */
    public static long updateWidgetRecordWithOpacity(Context context, ContentResolver resolver,
                                                     int appWidgetId, int widgetType) {
        long locationId = -1;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            locationId = getOrSaveLocationId(context, resolver);
            if (locationId != -1) {

                int flags = 0;
                if (isSlideshowForWidget(PreferenceManager.getDefaultSharedPreferences(context), widgetType)) {
                    flags = 1;
                }
                ContentValues values = new ContentValues();
                values.put("appwidget_forecast_location_id", locationId);
                values.put("appwidget_state", 0);
                values.put("appwidget_status", 0);
                values.put("appwidget_flags", flags);
                values.put("appwidget_background_opacity", getBackgroundOpacityInt(context));
                values.put("cc_font_size", getCellFontSizeValueFromContext(context));
                values.put("num_days_in_daily", getNumDaysValueFromContext(context));
                resolver.update(WeatherContract.AppWidgetTable.APPWIDGET_URI, values, "appwidget_id=" + appWidgetId, null);
            }
        }
        return locationId;
    }

    /**
     * Copies the matching widget row with the lowest _id into preferences, so the dialogs and
     * summaries start from the widget's current settings. Each value is written only when it
     * differs from what preferences currently hold. With no matching row, preferences stay as they
     * are.
     */
    public static void loadWidgetSettings(Context context, ContentResolver resolver,
                                          int appWidgetId, int widgetType) {

        Cursor cursor = null;
        try {
            cursor = resolver.query(WeatherContract.AppWidgetTable.APPWIDGET_URI, WIDGET_PROJECTION,
                    "appwidget_id=" + appWidgetId, null, "AppWidget._id ASC");

            if (cursor.moveToFirst()) {
                // Positions follow the column order of WIDGET_PROJECTION.
                final long locationId = cursor.getLong(0);
                final int backgroundOpacityValue = cursor.getInt(1);
                final int flags = cursor.getInt(2);
                final int cellFontSize = cursor.getInt(3);
                final int numDayInDaily = cursor.getInt(4);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (locationId != prefs.getLong(WIDGET_LOCATION_ID, -1)) {
                    saveLocationId(prefs, locationId);
                }

                // Compared as parsed ints: a stored "05" and a row value of 5 count as equal, so
                // nothing is written.
                if (backgroundOpacityValue != getBackgroundOpacityValue(context.getResources(), prefs)) {
                    saveBackgroundOpacityIndex(prefs, backgroundOpacityValue);
                }

                if (cellFontSize != getCellFontSizeValue(context.getResources(), prefs)) {
                    saveCellFontSizeIndex(prefs, cellFontSize);
                }

                if (numDayInDaily != getNumDaysValue(context.getResources(), prefs)) {
                    saveNumDaysIndex(prefs, numDayInDaily);
                }

                // Bit 1 is the slideshow flag written by createWidgetRecord and both update
                // methods.
                final boolean isSlideshow = (flags & 1)
                        != 0;

                // The shared slideshow preference changes only for types that support slideshow,
                // so loading a type-1 widget leaves it as it is.
                if (isSlideshow != isSlideshowEnabled(prefs) && supportsSlideshow(widgetType)) {
                    saveSlideshowEnabled(prefs, isSlideshow);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same key that isSlideshowEnabled reads. apply() makes the value visible to
     * in-process reads at once.
     */
    public static void saveSlideshowEnabled(SharedPreferences prefs, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SLIDESHOW, value);
        editor.apply();
    }

}
