/*
 * Runs background updates end to end under Robolectric against the feed server from
 * TestSupport.startFeed. In the first test, a queued update of a location's current conditions
 * runs its worker, stores the conditions and shows the temperature notification. In the second, a
 * push message delivered to FCMService enqueues the update work, which then succeeds. setUp starts
 * the feed, sets the temp preference to "1" and calls TestSupport.online. It also gives each test
 * its own WorkManager, whose workers start when the main looper idles.
 */
package com.syvanex.forecaweather.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.service.FCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        feed = TestSupport.startFeed();
        // Celsius, so the notification shows the stored value unconverted
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp", "1").commit();
        TestSupport.online(app);
        TestWorkManager.start(app);
    }

    @After
    public void tearDown() {
        // Only the feed is stopped here; the next setUp replaces the WorkManager.
        TestSupport.stopFeed(feed);
    }

    /**
     * Turning the notification on for a location: flag 4, then an update of its current conditions;
     * once no location has the flag, the notification goes.
     */
    @Test
    public void theUpdateRunsTheWorkerAndTheNotificationShowsTheTemperature() {
        long id = TestSupport.addLocation(app, "524901", "Moscow");
        // Flag 4 marks the location for the notification, the enqueue with 1 asks for its current
        // conditions, and idling the main looper then runs the worker.
        WeatherContract.ForecastLocationTable.addFlags(resolver, id, 4);
        WeatherContract.enqueueUpdate(app, id, 1);
        shadowOf(Looper.getMainLooper()).idle();

        double temp;
        try (Cursor c = resolver.query(WeatherContract.ForecastLocationTable.WITH_CURRENT_CONDITIONS_URI,
                WeatherUpdater.NOTIFICATION_PROJECTION, "ForecastLocations._id=" + id, null, null)) {
            // Column 4 of NOTIFICATION_PROJECTION holds the temperature; a non-null value shows
            // the update stored conditions for this location.
            assertTrue("the worker's update stored the current conditions", c.moveToFirst() && !c.isNull(4));
            temp = c.getDouble(4);
        }
        // The notification is looked up under id 1545 in the shadow NotificationManager.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1545);
        // The notification's RemoteViews are inflated into a throwaway parent so that its text
        // view can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // The expected text rounds half away from zero and then appends the degree sign: 4.5 gives
        // 5, -3.5 gives (int) -4.0 = -4, and -3.2 gives (int) -3.7 = -3.
        assertEquals((int) (temp < 0 ? temp - 0.5 : temp + 0.5) + "\u02DA",
                ((TextView) view.findViewById(R.id.notification_temp)).getText().toString());
        assertEquals("com.syvanex.forecaweather.notif.channel.temp", notification.getChannelId());

        WeatherContract.ForecastLocationTable.clearFlags(resolver, 4);
        // With no location flagged, updating the notification removes it, so the lookup by id
        // returns null.
        WeatherUpdater.updateTemperatureNotification(app, false);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1545));
    }

    @Test
    public void aPushMessageEnqueuesTheUpdate() throws Exception {
        // The push library starts the service that the manifest routes its event to.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the push event intent against the manifest must give FCMService, the service
        // the push library starts for that event.
        ServiceInfo routed = app.getPackageManager().resolveService(push, 0).serviceInfo;
        assertEquals(FCMService.class.getName(), routed.name);
        // The service is created and started directly, with the resolved intent, flags 0 and start
        // id 1.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first work info of the unique update work is checked; after the looper idled,
        // it must have finished in SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("ForecaWeatherWorkerUpdate").get().get(0).getState());
    }
}
