/*
 * Receiving end of LocationSettingsCallback. The descriptor passed to LocationServiceStub must
 * match the one the sender writes, and dispatchCall decodes transaction 1 into a
 * LocationSettingsResult before calling the abstract onSettingsResult.
 */
package location;

import android.os.Parcel;

import com.google.android.gms.location.LocationSettingsResult;

public abstract class LocationSettingsCallbackStub extends LocationServiceStub implements LocationSettingsCallback {

    private static final String LOCATION_SETTINGS_CALLBACK_NAME = "com.google.android.gms.location.internal.ISettingsCallbacks";

    public LocationSettingsCallbackStub() {
        super(LOCATION_SETTINGS_CALLBACK_NAME);
    }

    @Override
    public final boolean dispatchCall(int code, Parcel parcel, Parcel reply, int flags) {
        LocationSettingsResult locationSettingsResult;
        switch (code) {
            case 1:
                locationSettingsResult = (LocationSettingsResult)ParcelHelper.createParcelable(parcel, LocationSettingsResult.CREATOR);
                ParcelHelper.finishRead(parcel);
                this.onSettingsResult(locationSettingsResult);
                return true;
            default:
                // Returning false reports the code to Binder as unhandled.
                return false;
        }
    }
}
