/*
 * Rebuilds a Status from a Parcel, using the same header loop as the Scope creator but with five
 * cases: 1 is the status code, 2 is the string, 3 and 4 are nested PendingIntent and
 * ConnectionResult read through their platform CREATORs, and 1000 is the version code. A case not
 * listed is passed to J, and after the loop ends the values go to the Status constructor.
 */
package api.result;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * 从 Parcel 读取 Status 的创建器。
 */
public final class StatusCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int k = SafeParcelReader.K(parcel);
        String str = null;
        PendingIntent pendingIntent = null;
        ConnectionResult connectionResult = null;
        // Missing fields keep these defaults: both codes stay at 0 and the objects stay null.
        int versionCode = 0;
        int statusCode = 0;
        while (parcel.dataPosition() < k) {
            int j = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.v(j)) {
                case 1:
                    statusCode = SafeParcelReader.E(parcel, j);
                    break;
                case 2:
                    str = SafeParcelReader.p(parcel, j);
                    break;
                case 3:
                    // A nested parcelable is read with the CREATOR of its own type, so cases 3 and
                    // 4 each produce an instance of the type given.
                    pendingIntent = SafeParcelReader.o(parcel, j, PendingIntent.CREATOR);
                    break;
                case 4:
                    connectionResult = SafeParcelReader.o(parcel, j, ConnectionResult.CREATOR);
                    break;
                // Case 1000 carries the version code and is kept separate from the status code
                // under case 1.
                case 1000:
                    versionCode = SafeParcelReader.E(parcel, j);
                    break;
                default:
                    SafeParcelReader.J(parcel, j);
                    break;
            }
        }
        SafeParcelReader.u(parcel, k);
        // The argument order does not follow the case numbers: the version (1000) comes first,
        // then the status (1), the string (2), the intent (3) and the result (4).
        return new Status(versionCode, statusCode, str, pendingIntent, connectionResult);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Status[i];
    }

}
