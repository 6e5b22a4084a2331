// Stand-in for Google Play services' LocationRequest: the parameters of FusedLocationProviderClient's updates.
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    private static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager takes one interval only, so this one is not handed on. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** LocationManager delivers every location at once, so there is no batch to wait for. */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    /** High accuracy takes satellite fixes, every other priority the network's. */
    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
