// Stand-in for Google Play services' LocationCallback: receives the locations of FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
