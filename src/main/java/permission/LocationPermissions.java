/*
 * Three paths lead from a location request: if already granted, the screen hears so at once; after
 * an earlier refusal, the rationale is shown first and its callback sends the request; otherwise
 * the system dialog opens straight away. The activity must pass its permission results to
 * onRequestPermissionsResult, which matches them by request code and sorts the answer into
 * granted, denied or never-ask.
 */
package permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvanex.forecaweather.activity.ForecastLocationsActivity;

/**
 * Asks for the location permissions on behalf of the locations list and hands the outcome to
 * its onLocationGranted, onLocationDenied, onLocationNeverAsk and showLocationRationale.
 */
public final class LocationPermissions {

    /**
     * Request code checked in onRequestPermissionsResult; results that carry any other code are
     * ignored.
     */
    private static final int REQUEST_LOCATION = 0;

    /**
     * Fine and coarse are requested together, and both must be granted for the request to count as
     * granted.
     */
    private static final String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private LocationPermissions() {
    }

    public static void requestLocation(final ForecastLocationsActivity target) {
        if (isGranted(target)) {
            target.onLocationGranted();
        } else if (shouldShowRationale(target)) {
            // The lambda is the proceed step of the rationale, so the request is sent only when
            // the screen runs it.
            target.showLocationRationale(() -> ActivityCompat.requestPermissions(target, PERMISSION_LOCATION, REQUEST_LOCATION));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    public static void onRequestPermissionsResult(ForecastLocationsActivity target, int requestCode, int[] grantResults) {
        // Empty results mean the request was interrupted: nothing was answered.
        if (requestCode != REQUEST_LOCATION || grantResults.length == 0) {
            return;
        }
        // One refusal is enough to fail, e.g. coarse granted and fine denied.
        boolean granted = true;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            target.onLocationGranted();
        } else if (shouldShowRationale(target)) {
            target.onLocationDenied();
        } else {
            target.onLocationNeverAsk();
        }
    }

    private static boolean isGranted(ForecastLocationsActivity target) {
        for (String permission : PERMISSION_LOCATION) {
            if (ContextCompat.checkSelfPermission(target, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True once the user has refused and not ticked "don't ask again". */
    private static boolean shouldShowRationale(ForecastLocationsActivity target) {
        for (String permission : PERMISSION_LOCATION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(target, permission)) {
                return true;
            }
        }
        return false;
    }
}
