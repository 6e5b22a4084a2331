/*
 * Checks that the units of measure settings change the temperature shown in the locations list.
 * One location is stored with a single current-conditions row at 20 degrees, and each check opens
 * a fresh list and reads the temperature of its only row. The units are changed on
 * WeatherPreferenceActivity and UnitsOfMeasurePreferenceActivity by tapping list preferences as a
 * user would. The choose helper does the tap and then picks the entry.
 */
package com.syvanex.forecaweather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** English units on the settings screen, then Celsius on the custom units screen: the list follows each. */
    @Test
    public void choosingUnitsChangesTheTemperatureTheListShows() {
        TestWorkManager.start(app);
        PWLocation location = new PWLocation();
        location.key = location.name = "Riga";
        // The lambda returns the same single current row, temperature 20 and timed now, whatever
        // row type it is asked for.
        TestSupport.addLocation(app, location, 1, type -> {
            WeatherContract.CurrentConditions current = new WeatherContract.CurrentConditions();
            current.time = System.currentTimeMillis();
            current.temp = 20;
            ArrayList<WeatherContract.ForecastEntry> rows = new ArrayList<>();
            rows.add(current);
            return rows;
        });
        assertEquals("20\u00B0", shownTemperature());

        ActivityController<WeatherPreferenceActivity> screen = Robolectric.buildActivity(WeatherPreferenceActivity.class).setup();
        WeatherPreferenceActivity settings = screen.get();
        choose(settings, "units_of_measure", 0);
        // Entry 0 switches to English units, so 20 becomes 20 × 9/5 + 32 = 68.
        assertEquals("68\u00B0", shownTemperature());

        // Entry 2 changes no unit by itself. It starts the custom units screen, whose intent is
        // captured and checked next.
        choose(settings, "units_of_measure", 2);
        Intent custom = shadowOf(settings).getNextStartedActivity();
        assertEquals(UnitsOfMeasurePreferenceActivity.class.getName(), custom.getComponent().getClassName());
        UnitsOfMeasurePreferenceActivity units = Robolectric.buildActivity(UnitsOfMeasurePreferenceActivity.class, custom).setup().get();
        // Entry 1 of the temp setting brings back Celsius, so the list shows 20 again.
        choose(units, "temp", 1);
        // The custom screen must report the back key as handled.
        assertTrue(units.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("20\u00B0", shownTemperature());
        // back on settings, the mode follows the units: Celsius among English units is custom
        screen.pause().resume();
        assertEquals("Custom", settings.getPreferenceScreen().findPreference("units_of_measure").getSummary().toString());
    }

    /** Taps the setting, then the entry in its list dialog. */
    private static void choose(PreferenceActivity activity, String key, int entry) {
        // Finds the preference's position in the root adapter and clicks that position, as tapping
        // the row does, which opens its dialog. The match is by identity.
        PreferenceScreen screen = activity.getPreferenceScreen();
        DialogPreference preference = (DialogPreference) screen.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) screen.onItemClick(activity.getListView(), null, i, 0);
        }
        // Picks the dialog entry by its index in the list.
        shadowOf((AlertDialog) preference.getDialog()).clickOnItem(entry);
        // a plain ListPreference posts its dismiss to the dialog's window, which Robolectric doesn't attach
        if (preference.getDialog() != null) preference.getDialog().dismiss();
        // Runs the main looper's posted work, so the new value has reached its listeners before
        // the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownTemperature() {
        // A new list is built on each call so that it reads the current settings. The wait ensures
        // the single stored location has been loaded before its row is read.
        ForecastLocationsActivity list = Robolectric.buildActivity(ForecastLocationsActivity.class,
                ForecastLocationsActivity.createIntent(app, Intent.ACTION_VIEW)).setup().get();
        TestSupport.waitFor(() -> list.adapter.getCount() == 1);
        return LocationsListTest.row(list, R.id.temperature);
    }
}
