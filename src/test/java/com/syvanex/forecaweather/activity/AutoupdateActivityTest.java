/*
 * Drives the auto-update flow end to end under Robolectric: the locations list offers the settings
 * screen, that screen saves an enabled schedule with one day unchecked, and the test then checks
 * the stored preferences and the alarm that saving arms. Preferences and the test work manager are
 * set up before any activity is built, so the list and the settings screen read this starting
 * state when they are created.
 */
package com.syvanex.forecaweather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.autoupdate.UpdateReceiverTest;
import com.syvanex.forecaweather.widget.RepeatOn;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

import prefs.ForecastPrefs;

@RunWith(RobolectricTestRunner.class)
public class AutoupdateActivityTest {

    @Test
    public void savingStoresTheSettingsAndArmsTheAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The 127 passed here is the value that getFromType is later compared against with one bit
        // cleared; 127 has its seven low bits set.
        ForecastPrefs.save(prefs, false, true, 127, 60, 0L, 0L);
        TestWorkManager.start(app);

        // with auto-update off, switching a location's notification on offers the auto-update screen
        ForecastLocationsActivity list = Robolectric.buildActivity(ForecastLocationsActivity.class).setup().get();
        list.onContextItemSelected(new RoboMenuItem(10));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, so the settings screen has
        // been started before the shadow is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(30, started.requestCode);

        AutoupdateActivity activity = Robolectric.buildActivity(AutoupdateActivity.class, started.intent).setup().get();
        // its Save and Discard menu sits on the screen's action bar
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.enable_alarm).performClick();
        activity.findViewById(R.id.edit_repeat_day_of_week1_checkbox).performClick();
        activity.findViewById(R.id.save_button).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(ForecastPrefs.isAutoUpdateEnabled(prefs));
        // Clicking the first day's checkbox clears the bit at that day's value minus one; for
        // example, a value of 2 expects 127 & ~2 = 125.
        int unchecked = RepeatOn.DAY_OF_WEEK_VALUES[activity.repeatOn.firstDay];
        assertEquals(127 & ~(1 << (unchecked - 1)), ForecastPrefs.load(prefs).getFromType());

        // The expected trigger is recomputed from the stored schedule and the current clock, and
        // it must match the alarm that the test receiver reports as scheduled.
        long next = ForecastPrefs.load(prefs).getNextTime(TimeZone.getDefault(), System.currentTimeMillis(), true);
        assertEquals(next, UpdateReceiverTest.autoUpdateAlarm(app).getTriggerAtMs());
    }
}
