// Stand-in for Google Play services' LocationSettingsResponse: the answer of SettingsClient when the
// settings satisfy the requests.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
