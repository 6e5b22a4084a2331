/*
 * Parcelable creator that rebuilds a zzdd from a safe-parcel holding a LocationRequest, a list of
 * ClientIdentity objects, four boolean flags, two strings and a long. The read loop fills locals
 * by field number, then builds the zzdd in one constructor call; newArray returns typed zzdd
 * arrays.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzdd;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

/**
 * Creates zzdd instances from a parcel.
 */
public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel o) {
        int end = SafeParcelReader.K(o);
        ArrayList clients = null;
        boolean typeOfLocation = false;
        boolean maxSmallestDisplacementMeters = false;
        boolean optionFlag = false;
        boolean locationReceivedProviderEnabled = false;
        String moduleId = null;
        String contextAttributionTag = null;

        LocationRequest request = null;

        // Starts at Long.MAX_VALUE, so a parcel lacking field 14 passes that value as the last
        // argument rather than 0.
        long limit = 9223372036854775807L;
        while (o.dataPosition() < end) {
            int header = SafeParcelReader.C(o);
            // Only numbers 1, 5 and 8 to 14 are read; numbers 2 to 4, 6, 7 and any others fall to
            // the default branch, and absent fields keep their null or false defaults.
            switch (SafeParcelReader.v(header)) {
                case 1:
                    // Nested parcelables are built through their own CREATOR, so
                    // LocationRequest.CREATOR and ClientIdentity.CREATOR decide how those parts
                    // are decoded.
                    request = SafeParcelReader.o(o, header, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = SafeParcelReader.t(o, header, ClientIdentity.CREATOR);
                    break;
                case 8:
                    typeOfLocation = SafeParcelReader.w(o, header);
                    break;
                case 9:
                    maxSmallestDisplacementMeters = SafeParcelReader.w(o, header);
                    break;
                case 10:
                    moduleId = SafeParcelReader.p(o, header);
                    break;
                case 11:
                    optionFlag = SafeParcelReader.w(o, header);
                    break;
                case 12:
                    locationReceivedProviderEnabled = SafeParcelReader.w(o, header);
                    break;
                case 13:
                    contextAttributionTag = SafeParcelReader.p(o, header);
                    break;
                case 14:
                    limit = SafeParcelReader.F(o, header);
                    break;
                default:
                    SafeParcelReader.J(o, header);
            }
        }

        SafeParcelReader.u(o, end);
        // Arguments follow field-number order; for example, a parcel with only fields 8 and 12 set
        // to true yields zzdd(null, null, true, false, null, false, true, null, Long.MAX_VALUE).
        return new zzdd(request, clients, typeOfLocation, maxSmallestDisplacementMeters, moduleId, optionFlag, locationReceivedProviderEnabled, contextAttributionTag, limit);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzdd[i];
    }
}
