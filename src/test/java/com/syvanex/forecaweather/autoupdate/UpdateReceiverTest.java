/*
 * Checks UpdateReceiver's two broadcasts under Robolectric. The auto-update broadcast must enqueue
 * unique work only while the saved settings have auto-update on. The reschedule broadcast must arm
 * an AlarmManager alarm for the next run that the saved settings compute. Each test writes
 * settings with ForecastPrefs.save into the default shared preferences and calls onReceive
 * directly. It then reads the outcome back from WorkManager, or from the shadow alarm manager
 * through autoUpdateAlarm.
 */
package com.syvanex.forecaweather.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.TimeZone;

import prefs.ForecastPrefs;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test gets a fresh WorkManager because Robolectric keeps WorkManager's statics from
        // one test to the next; otherwise work enqueued by an earlier test could be counted here.
        TestWorkManager.start(app);
    }

    @Test
    public void queuesTheAutoUpdateOnlyWhileItIsOn() throws Exception {
        Intent alarm = new Intent("com.syvanex.forecaweather.ACTION_AUTOUPDATE");

        // The two save calls differ only in the first flag, so the counts of 0 and then 1 come
        // from that flag alone.
        ForecastPrefs.save(prefs, false, true, 127, 60, 0L, 0L);
        new UpdateReceiver().onReceive(app, alarm);
        // get() waits on the future; a work info exists as soon as work is enqueued, so a count of
        // 1 shows the receiver queued the work, not that it ran.
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ForecaWeatherWorkerAutoupdate").get().size());

        ForecastPrefs.save(prefs, true, true, 127, 60, 0L, 0L);
        new UpdateReceiver().onReceive(app, alarm);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ForecaWeatherWorkerAutoupdate").get().size());
    }

    @Test
    public void rescheduleArmsTheNextAutoUpdate() {
        // every 90 minutes from 06:00 to 22:00 on weekdays
        ForecastPrefs.save(prefs, true, true, 62, 90, 6 * 3600000L, 22 * 3600000L);
        new UpdateReceiver().onReceive(app, new Intent("com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES"));
        // Idling the main looper lets anything the receiver posted to it run before the alarm is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected time comes from the same saved settings, computed after the receiver ran,
        // with strict set to true so that a run exactly at now is skipped.
        long next = ForecastPrefs.load(prefs).getNextTime(TimeZone.getDefault(), System.currentTimeMillis(), true);
        assertEquals(next, autoUpdateAlarm(app).getTriggerAtMs());
    }

    /** The armed alarm that sends UpdateReceiver the auto-update broadcast. */
    public static ScheduledAlarm autoUpdateAlarm(Application app) {
        // Finds the alarm by the saved intent's action rather than by its position, and checks
        // that the intent is explicit for UpdateReceiver; when nothing matches, it fails with an
        // AssertionError.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.syvanex.forecaweather.ACTION_AUTOUPDATE".equals(intent.getAction())) {
                assertEquals(UpdateReceiver.class.getName(), intent.getComponent().getClassName());
                return alarm;
            }
        }
        throw new AssertionError("no auto-update alarm armed");
    }
}
