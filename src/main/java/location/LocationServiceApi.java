/*
 * Binder interface for calls into the location service: starting and stopping updates, checking
 * settings, reading the last location and flushing locations. Results come back through callback
 * interfaces such as LocationSettingsCallback and LocationStatusCallback, whose stubs in this
 * package decode them.
 */
package location;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.internal.location.zzdb;
import com.google.android.gms.internal.location.zzdf;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

import api.StatusCallback;

public interface LocationServiceApi  extends IInterface {

    void requestLocationUpdates(zzdb receiver, StatusCallback listener);

    void checkLocationSettings(LocationSettingsRequest request, LocationSettingsCallback callback, String client);

    @Deprecated
    void removeLocationUpdates(zzdf request);

    @Deprecated
    Location getLastLocation();

    @Deprecated
    void getLastLocationWithCallback(LastLocationRequest request, LocationStatusCallback callback);

    void flushLocations(FlushLocationsCallback callback);

    /**
     * Variant of requestLocationUpdates that also carries a LocationRequest beside the zzdb
     * receiver.
     */
    void requestLocationUpdatesWithRequest(zzdb receiver, LocationRequest request, StatusCallback listener);
}
