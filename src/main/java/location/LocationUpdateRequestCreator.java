/*
 * Parcelable creator that rebuilds a zzdf from a safe-parcel. It reads an int, a nested zzdd,
 * three binders, a PendingIntent and a string by field number, then constructs the zzdf in one
 * call. newArray returns typed zzdf arrays.
 */
package location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzdd;
import com.google.android.gms.internal.location.zzdf;

public final class LocationUpdateRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String stringValue = null;
        // Used as the loop's bound for dataPosition and passed to u afterwards, so it acts as a
        // position rather than a count.
        int remainingBytes = SafeParcelReader.K(parcel);
        IBinder firstBinder = null;
        IBinder secondBinder = null;
        PendingIntent pendingIntent = null;
        IBinder thirdBinder = null;
        zzdd request = null;

        // Defaults to 1 rather than 0 when field 1 is absent.
        int intValue = 1;
        while (parcel.dataPosition() < remainingBytes) {
            int header = SafeParcelReader.C(parcel);
            // Field 7 has no case and goes to the default branch like any unknown number; absent
            // fields keep their null defaults.
            switch (SafeParcelReader.v(header)) {
                case 1:
                    intValue = SafeParcelReader.E(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.o(parcel, header, zzdd.CREATOR);
                    break;
                case 3:
                    firstBinder = SafeParcelReader.D(parcel, header);
                    break;
                case 4:
                    pendingIntent = SafeParcelReader.o(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    secondBinder = SafeParcelReader.D(parcel, header);
                    break;
                case 6:
                    thirdBinder = SafeParcelReader.D(parcel, header);
                    break;
                case 8:
                    stringValue = SafeParcelReader.p(parcel, header);
                    break;
                default:
                    SafeParcelReader.J(parcel, header);
            }
        }

        SafeParcelReader.u(parcel, remainingBytes);
        // Constructor order differs from field order: field 3 fills argument 3, field 5 fills
        // argument 4 and the field-4 PendingIntent fills argument 5.
        return new zzdf(intValue, request, firstBinder, secondBinder, pendingIntent, thirdBinder, stringValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdf[size];
    }
}
