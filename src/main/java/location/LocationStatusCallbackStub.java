/*
 * Receiving end of LocationStatusCallback: transaction 1 is decoded into a Status and a Location
 * and handed to the abstract onLocationStatus, while any other code is reported as unhandled.
 */
package location;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends LocationServiceStub implements LocationStatusCallback {
    private static final String LOCATION_SERVICE_STATUS_CALLBACK_NAME = "com.google.android.gms.location.internal.ILocationStatusCallback";

    public LocationStatusCallbackStub() {
        super(LOCATION_SERVICE_STATUS_CALLBACK_NAME);
    }

    @Override
    public final boolean dispatchCall(int code, Parcel parcel, Parcel reply, int flags) {
        Status status;
        Location location;
        switch (code) {
            case 1:
                // The Status is read before the Location because parcel reads are sequential and
                // must follow the order in which the sender wrote them.
                status = (Status)ParcelHelper.createParcelable(parcel, Status.CREATOR);
                location = (Location)ParcelHelper.createParcelable(parcel, Location.CREATOR);
                ParcelHelper.finishRead(parcel);
                this.onLocationStatus(status, location);
                return true;
            default:
                return false;
        }
    }
}
