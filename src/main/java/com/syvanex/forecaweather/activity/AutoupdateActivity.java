/*
 * Lets the user edit the automatic update schedule: an on/off switch, an update interval, a
 * from/to time window and the days of the week. A single AutoupdateSettings object is the shared
 * state. It is restored from the saved instance state or loaded from the default
 * SharedPreferences, and each listener callback changes it and then refreshes the switch with the
 * next computed update time. Saving writes the values to preferences, reinitialises the schedule,
 * updates the widgets and finishes; discarding only finishes. SaveAutoupdateState carries the
 * unsaved settings across activity recreation.
 */
package com.syvanex.forecaweather.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.prefs.AutoupdateSettings;
import com.syvanex.forecaweather.widget.EnableAlarm;
import com.syvanex.forecaweather.widget.FromToTime;
import com.syvanex.forecaweather.widget.RepeatOn;

import java.util.Calendar;
import java.util.TimeZone;

import app.weather.WidgetUtils;
import prefs.ForecastPrefs;

public class AutoupdateActivity extends AppCompatActivity implements EnableAlarm.OnEnableAlarmClickListener,
        FromToTime.OnFromToTimeSetListener, RepeatOn.OnDaysOfWeekSetListener, View.OnClickListener {

    /**
     * Menu item ids built from Menu.FIRST; onOptionsItemSelected dispatches on them, so they must
     * stay distinct.
     */
    private static final int MAIN_ACTIVITY_AUTOUPDATE_SAVE = Menu.FIRST + 0;
    private static final int MAIN_ACTIVITY_AUTOUPDATE_DISCARD = Menu.FIRST + 1;

    /**
     * Dialog ids handed to fromToTime.setup; onCreateDialog, onPrepareDialog and onFromToTimeSet
     * all switch on the same values.
     */
    private static final int AUTOUPDATE_FROM_DIALOG = 1;
    private static final int AUTOUPDATE_TO_DIALOG = 2;

    /**
     * Bundle key under which onSaveInstanceState stores the unsaved settings and onCreate reads
     * them back.
     */
    private static final String AUTOUPDATE_STATE = "com.syvanex.forecaweather.AUTOUPDATE_STATE";
    
    public View container;

    public AutoupdateSettings settings;

    public RepeatOn repeatOn;
    public FromToTime fromToTime;
    public EnableAlarm enableAlarm;
    // Selectable update intervals, in spinner order
    public static final int[] intervals = new int[] {1, 60, 90, 120, 180, 240, 300, 360, 420, 480};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Saved instance state takes precedence, so edits that were not yet saved survive
        // rotation; preferences are read only when there is no bundle or no parcel under the key.
        if (savedInstanceState != null) {
            final SaveAutoupdateState state = savedInstanceState.getParcelable(AUTOUPDATE_STATE);
            if (state != null) {
                settings = state.settings;
            }
        }

        if (settings == null) {
            settings = ForecastPrefs.load(prefs);
        }

        // bindViews looks up views with findViewById, so the layout must be set first, and
        // settings must already be non-null.
        setContentView(R.layout.autoupdate);
        bindViews(prefs);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // With managed dialogs the framework calls this once per id and reuses the dialog;
        // onPrepareDialog then reloads the current settings each time it is shown.
        switch (id) {
        case AUTOUPDATE_FROM_DIALOG:
            return fromToTime.createFromDialog(settings);
        case AUTOUPDATE_TO_DIALOG:
            return fromToTime.createToDialog(settings);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case AUTOUPDATE_FROM_DIALOG:
            fromToTime.prepareFromDialog(dialog, settings);
            return;
        case AUTOUPDATE_TO_DIALOG:
            fromToTime.prepareToDialog(dialog, settings);
            return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(AUTOUPDATE_STATE, new SaveAutoupdateState(settings));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MAIN_ACTIVITY_AUTOUPDATE_SAVE, 0,
                R.string.menu_save).setAlphabeticShortcut('\n')
                .setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, MAIN_ACTIVITY_AUTOUPDATE_DISCARD, 0,
                R.string.menu_discard).setAlphabeticShortcut('q')
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back saves rather than discards; returning true consumes the key, and saveSettings calls
        // finish itself.
        case KeyEvent.KEYCODE_BACK:
            saveSettings();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MAIN_ACTIVITY_AUTOUPDATE_SAVE:
            saveSettings();
            return true;
        case MAIN_ACTIVITY_AUTOUPDATE_DISCARD:
            discard();
            return true;
        }

        return false;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Refreshes the switch's next-time text before showing or hiding the schedule controls
        // beneath it.
        enableAlarm.refresh(enabled, getCurrentTime());
        container.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFromToTimeSet(int id, int hourOfDay, int minute) {
        final Calendar now = Calendar.getInstance();

        switch (id) {
            case AUTOUPDATE_FROM_DIALOG:
                // Both branches build the time through ForecastPrefs.timeOf from the current
                // calendar, the stored exact value and the chosen hour and minute, then redisplay
                // only the edited end of the window.
                settings.setFromTime(ForecastPrefs.timeOf(now, settings.getToExact(), 0, 0, minute, hourOfDay));
                fromToTime.showFromTime(settings);
                break;
            case AUTOUPDATE_TO_DIALOG:
                settings.setToTime(ForecastPrefs.timeOf(now, settings.getToExact(), 0, 0, minute, hourOfDay));
                fromToTime.showToTime(settings);
                break;
        }

        // Every time change can move the next update, so the switch is refreshed while its enabled
        // state stays unchanged.
        enableAlarm.refresh(enableAlarm.isEnabled(), getCurrentTime());
    }

    @Override
    public void onDaysOfWeekSet(final View v) {
        // RepeatOn reads its checked days against the current settings, and the result replaces
        // the stored day set.
        settings.setDaysOfWeek(repeatOn.getDaysOfWeek(settings));
        enableAlarm.refresh(enableAlarm.isEnabled(), getCurrentTime());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.save_button:
            saveSettings();
            break;
        case R.id.discard_button:
            discard();
            break;
        }
    }

    /**
     * Leaves without writing anything, so all in-memory edits are dropped.
     */
    public final void discard() {
        finish();
    }

    public final void bindViews(final SharedPreferences prefs) {
        container = findViewById(R.id.autoupdate_container);

        enableAlarm = (EnableAlarm) findViewById(R.id.enable_alarm);
        enableAlarm.setOnEnableAlarmClickListener(this);
        enableAlarm.setTitleOff(getString(R.string.autoupdate_enable_label));
        enableAlarm.setTitleOn(getString(R.string.autoupdate_next_label));

        final Spinner intervalSpinner = (Spinner) findViewById(R.id.autoupdate_interval_spinner);
        // Spinner position indexes into intervals, e.g. position 2 selects 90 minutes. Because the
        // listener is attached before setSelection below, the initial selection can also pass
        // through here and write intervals[pos] back into settings.
        intervalSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, final int pos, final long id) {
                settings.setIntervalMinutes(intervals[pos]);
                enableAlarm.refresh(enableAlarm.isEnabled(), currentTimeOf(AutoupdateActivity.this));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        fromToTime = (FromToTime) findViewById(R.id.from_to_time);
        // Registers the two dialog ids so the widget can request the matching from or to dialog.
        fromToTime.setup(this, AUTOUPDATE_FROM_DIALOG, AUTOUPDATE_TO_DIALOG);

        repeatOn = (RepeatOn) findViewById(R.id.edit_repeat_repeat_on);
        repeatOn.setOnDaysOfWeekSetListener(this);

        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.discard_button).setOnClickListener(this);

        // The enabled flag always comes from preferences, even when settings were restored from a
        // bundle.
        final boolean enabled = ForecastPrefs.isAutoUpdateEnabled(prefs);

        enableAlarm.initialize(enabled, getCurrentTime());
        // Positions the spinner on the stored interval's index in intervals through
        // WidgetUtils.indexOfOrZero.
        intervalSpinner.setSelection(WidgetUtils.indexOfOrZero(settings.getIntervalMinutes(), intervals));
        fromToTime.showTimes(settings);
        repeatOn.showDays(settings, 3);

        // Matches onEnabledChanged, so the schedule controls start hidden when updates are off.
        container.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public final long getCurrentTime() {
        // Next update time computed in the device's default time zone from the current wall-clock
        // time; every refresh in this class uses it.
        return settings.getNextTime(TimeZone.getDefault(), System.currentTimeMillis(), true);
    }
    
    public final void saveSettings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only these values reach preferences; toExact, toType, endTime and rruleType are kept in
        // the settings object but not passed.
        ForecastPrefs.save(prefs, enableAlarm.isEnabled(), true, settings.getFromType(),
                settings.getIntervalMinutes(), settings.getStartTime(), settings.getRepeatOn());
        // Runs after the write so that ForecastPrefs.initialize and the widget update both see the
        // new values; finish comes last.
        ForecastPrefs.initialize(this);
        WidgetUtils.updateWidgets(this, getContentResolver(), -1);
        finish();
    }

    public static class SaveAutoupdateState implements Parcelable {
        public AutoupdateSettings settings;

        public SaveAutoupdateState(final AutoupdateSettings settings) {
            this.settings = settings;
        }

        /**
         * Rebuilds settings from the parcel; a field added here needs a matching write at the same
         * position in writeToParcel.
         */
        public SaveAutoupdateState(final Parcel in) {
            // Read in the order written by writeToParcel
            final long toExact = in.readLong();
            final int toType = in.readInt();

            final int fromType = in.readInt();
            final int intervalMinutes = in.readInt();

            final long startTime = in.readLong();
            final long repeatOn = in.readLong();
            final long endTime = in.readLong();
            final int rruleType = in.readInt();

            // The constructor's parameter order differs from the read order, so each local must go
            // to its own slot: toType, intervalMinutes, fromType, rruleType, toExact, endTime,
            // startTime, repeatOn.
            settings = new AutoupdateSettings(toType, intervalMinutes, fromType, rruleType,
                    toExact, endTime, startTime, repeatOn);
        }

        @Override
        public int describeContents() {
            // Contains no file descriptors, so no special content flags.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int arg1) {
            // Writes three ints and five longs in a fixed order that the Parcel constructor reads
            // back one for one.
            out.writeLong(settings.getToExact());
            out.writeInt(settings.getToType());
            out.writeInt(settings.getFromType());
            out.writeInt(settings.getIntervalMinutes());
            out.writeLong(settings.getStartTime());
            out.writeLong(settings.getRepeatOn());
            out.writeLong(settings.getEndTime());
            out.writeInt(settings.getRruleType());
        }

        /**
         * getParcelable in onCreate rebuilds the state through this creator.
         */
        public static final Parcelable.Creator<SaveAutoupdateState> CREATOR =
                new Parcelable.Creator<SaveAutoupdateState>() {
                    @Override
                    public SaveAutoupdateState createFromParcel(final Parcel in) {
                        return new SaveAutoupdateState(in);
                    }

                    @Override
                    public SaveAutoupdateState[] newArray(final int size) {
                        return new SaveAutoupdateState[size];
                    }
                };
    }

    /**
     * Static accessors returning the activity's live fields, not copies.
     */
    public static AutoupdateSettings getSettings(final AutoupdateActivity activity) {
        return activity.settings;
    }

    public static EnableAlarm getEnableAlarm(final AutoupdateActivity activity) {
        return activity.enableAlarm;
    }

    public static long currentTimeOf(final AutoupdateActivity activity) {
        return activity.getCurrentTime();
    }

    /**
     * Returns the shared array itself, so changing an element alters the spinner's
     * position-to-minutes mapping.
     */
    public static int[] getIntervals() {
        return intervals;
    }
}
