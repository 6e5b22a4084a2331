/*
 * ClientCall that captures an UpdateRegistration and a LocationRequest at construction. When
 * accept runs, it forwards both, together with the supplied task source, to the LocationClient's
 * requestLocationUpdates.
 */
package location;

import com.google.android.gms.location.LocationRequest;

import api.ClientCall;
import tasks.CompletionSource;

public final class LocationRequestAccepter implements ClientCall {

    public final UpdateRegistration client;
    public final LocationRequest request;

    public LocationRequestAccepter(UpdateRegistration client, LocationRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public final void accept(Object o1, Object o2) {
        UpdateRegistration registration = this.client;
        LocationRequest locationRequest = this.request;
        // The two Object arguments are cast without checks, so a caller passing other types gets a
        // ClassCastException.
        LocationClient locationClient = (LocationClient)o1;
        CompletionSource taskSource = (CompletionSource)o2;
        com.google.android.gms.common.api.a_2.g_2 key = LocationApi.clientKey;
        locationClient.requestLocationUpdates(registration, locationRequest, taskSource);
    }
}
