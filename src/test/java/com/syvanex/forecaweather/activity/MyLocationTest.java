/*
 * Tests the "My location" button on ForecastLocationsActivity in three cases: permission granted
 * with a simulated GPS fix, permission granted with no fix, and permission refused. Before each
 * test the work manager test double and a local feed server are started, and after each test the
 * feed is stopped. In the granted cases the location check is disabled through AppPreferences, so
 * nothing searches until the button is clicked. A found place is checked through the content
 * provider row that carries flag 2.
 */
package com.syvanex.forecaweather.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.weather.AppPreferences;
import app.weather.LocationDialogFragment;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.workers.TestWorkManager;
import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** "My location" on the locations list: permission, device position, coordinate search, the place added. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in startFeed and released in stopFeed, so each test talks to its own freshly started
     * feed.
     */
    private FeedServer feed;

    @Before
    public void startFeed() throws Exception {
        TestWorkManager.start(app);
        feed = TestSupport.startFeed();
    }

    @After
    public void stopFeed() {
        TestSupport.stopFeed(feed);
    }

    @Test
    public void myLocationAddsTheNearestCity() throws Exception {
        // Both location permissions are granted up front, so no permission request interrupts the
        // button's search.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The fix carries coordinates that the feed's coordinate search is expected to answer with
        // "Saint Petersburg", which the test asserts below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.95);
        fix.setLongitude(30.32);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix to the app as the device's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // My location was turned off, so starting the list searches nothing until the button asks.
        AppPreferences.getOrCreate(app).setLocationCheckDisabled(true);
        ActivityController<ForecastLocationsActivity> list = Robolectric.buildActivity(ForecastLocationsActivity.class).setup();

        list.get().findViewById(R.id.btn_title_mylocation).performClick();

        // The search goes through the feed server, so the test polls until a row with flag 2 is
        // stored rather than checking right after the click.
        TestSupport.waitFor(() -> myLocationName() != null);
        assertEquals("Saint Petersburg", myLocationName());

        // Leaving the list ends its location updates.
        list.destroy();
        // Listeners registered on the shadow manager must all be gone once the activity is
        // destroyed.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    /** The name of the row that my location stored (flag 2), or null. */
    private String myLocationName() {
        // Reads only the name column of rows whose flags column equals "2".
        try (Cursor c = app.getContentResolver().query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                new String[]{"name"}, "flags=?", new String[]{"2"}, null)) {
            // Null means no such row yet, which is the condition the waitFor above keeps polling
            // on. The try-with-resources closes the cursor on both paths.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void withoutAPositionTheDialogCanStopTheSearch() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppPreferences.getOrCreate(app).setLocationCheckDisabled(true);
        ForecastLocationsActivity activity = Robolectric.buildActivity(ForecastLocationsActivity.class).setup().get();

        activity.findViewById(R.id.btn_title_mylocation).performClick();
        // Idling the main looper lets the click's posted work add the dialog fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        LocationDialogFragment dialog = (LocationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's handler before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getOrCreate(app).isMyLocationEnabled());
    }

    @Test
    public void refusedPermissionTurnsMyLocationOff() {
        // Refused once before: starting the list explains first, and proceeding asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        ForecastLocationsActivity activity = Robolectric.buildActivity(ForecastLocationsActivity.class).setup().get();
        // Only androidx AlertDialogs are clicked, which here is the rationale dialog. Clicking its
        // positive button lets the permission request go out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) { // the what's-new dialog is the platform's
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the request without answering it, so the test feeds the result back
        // itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denial for each of the two location permissions.
        int[] refused = {PERMISSION_DENIED, PERMISSION_DENIED};

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(app.getString(R.string.perm_location_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getOrCreate(app).isMyLocationEnabled());

        // Refused with "don't ask again": my location goes off with its own message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        activity.findViewById(R.id.btn_title_mylocation).performClick();
        // The earlier request's code and permissions are reused, because the button's new request
        // is answered the same way.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(app.getString(R.string.perm_location_never_ask), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getOrCreate(app).isMyLocationEnabled());
    }
}
