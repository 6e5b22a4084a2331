/*
 * Checks that the launcher hands off to the locations list: LaunchActivity finishes at once after
 * starting a VIEW intent for ForecastLocationsActivity, and the list built from that same intent
 * shows no rows because nothing is stored.
 */
package com.syvanex.forecaweather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherOpensTheEmptyLocationsList() {
        TestWorkManager.start(RuntimeEnvironment.getApplication());
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(launch.get().isFinishing());
        // The start is read from the application's shadow, where this test finds it, rather than
        // from the activity's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForecastLocationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());

        ForecastLocationsActivity list = Robolectric.buildActivity(ForecastLocationsActivity.class, next).setup().get();
        ListView locations = list.findViewById(com.syvanex.forecaweather.R.id.locations_list);
        assertEquals(0, locations.getAdapter().getCount());
    }
}
