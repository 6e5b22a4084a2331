/*
 * Checks that a failed update of the locations list opens ReportActivity for a result, and that
 * the report shows the feed's error and then closes with a result. Before each test the feed is
 * started and the device is marked online, so the list's update reaches the feed and fails on a
 * location id the feed doesn't know.
 */
package com.syvanex.forecaweather.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        feed = TestSupport.startFeed();
        TestSupport.online(app);
        TestWorkManager.start(app);
    }

    @After
    public void tearDown() {
        TestSupport.stopFeed(feed);
    }

    /** The feed's error for an id it doesn't know comes back from the list's update as the report screen's alert. */
    @Test
    public void aFailedUpdateOpensTheReportWithTheFeedsError() {
        // The stored location has id "1", which the feed answers as unknown.
        TestSupport.addLocation(app, "1", "Nowhere");
        ForecastLocationsActivity list = Robolectric.buildActivity(ForecastLocationsActivity.class,
                ForecastLocationsActivity.createIntent(app, Intent.ACTION_VIEW)).setup().get();

        ShadowActivity.IntentForResult[] report = new ShadowActivity.IntentForResult[1];
        // Polls the list's started activities and keeps the first one with request code 50,
        // passing over any others. The one-element array lets the lambda hand the found intent
        // out, since a lambda can only capture effectively final locals.
        TestSupport.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 50) report[0] = next;
            return report[0] != null;
        });
        // The report screen is built from the very intent the list started, so it shows what the
        // list passed to it.
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report[0].intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location not found", shadowOf(alert).getTitle().toString());
        assertEquals("Unknown location id: 1", shadowOf(alert).getMessage().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // OK closes the report with RESULT_OK and 0 in the button extra. The default of -1 would
        // show up here if the extra were missing.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("com.syvanex.forecaweather.EXTRA_EXTRA_BUTTON", -1));
    }
}
