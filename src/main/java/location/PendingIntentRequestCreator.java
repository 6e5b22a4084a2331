/*
 * Parcelable creator that rebuilds a zzdb from a safe-parcel. It reads an int, two binders, a
 * PendingIntent and two strings by field number in a loop, then passes them to the zzdb
 * constructor in field order. newArray returns typed zzdb arrays.
 */
package location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzdb;

public final class PendingIntentRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        IBinder firstBinder = null;
        int end = SafeParcelReader.K(parcel);
        IBinder secondBinder = null;
        PendingIntent pendingIntent = null;
        String firstString = null;
        String secondString = null;
        int intValue = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            // Field numbers 1 to 6 each set one local, and a repeated number overwrites the
            // earlier value. Any other number goes to J, so absent fields stay 0 or null; for
            // example, a parcel with only field 4 yields zzdb(0, null, null, pendingIntent, null,
            // null).
            switch (SafeParcelReader.v(header)) {
                case 1:
                    intValue = SafeParcelReader.E(parcel, header);
                    break;
                case 2:
                    firstBinder = SafeParcelReader.D(parcel, header);
                    break;
                case 3:
                    secondBinder = SafeParcelReader.D(parcel, header);
                    break;
                case 4:
                    pendingIntent = SafeParcelReader.o(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    firstString = SafeParcelReader.p(parcel, header);
                    break;
                case 6:
                    secondString = SafeParcelReader.p(parcel, header);
                    break;
                default:
                    SafeParcelReader.J(parcel, header);
                    break;
            }
        }
        SafeParcelReader.u(parcel, end);
        return new zzdb(intValue, firstBinder, secondBinder, pendingIntent, firstString, secondString);
    }


    @Override
    public final Object[] newArray(int i) {
        return new zzdb[i];
    }


}
