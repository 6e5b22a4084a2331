/*
 * Parcelable creator that rebuilds a zzdh from a safe-parcel. It reads fields in a loop until the
 * end position and keeps each value in a local, then passes all nine values to the zzdh
 * constructor in one call. newArray supplies typed zzdh arrays for the Parcelable machinery.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzdh;

/**
 * Creates zzdh instances from a parcel.
 */
public final class GeofenceCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel o) {
        int end = SafeParcelReader.K(o);
        float floatValue = 0.0F;
        short shortValue = 0;
        double firstDouble = 0.0;
        double secondDouble = 0.0;
        long longValue = 0L;
        int firstInt = 0;
        int secondInt = 0;
        String stringValue = null;
        // Defaults to -1 rather than 0, so a parcel without field 9 yields a zzdh whose last
        // argument is -1; every other absent field falls back to 0 or null.
        int thirdInt = -1;

        while (o.dataPosition() < end) {
            int header = SafeParcelReader.C(o);
            // Fields may arrive in any order, and each case overwrites its local, so a repeated
            // field number keeps the last value read; unrecognized numbers go to J.
            switch (SafeParcelReader.v(header)) {
                case 1:
                    stringValue = SafeParcelReader.p(o, header);
                    break;
                case 2:
                    longValue = SafeParcelReader.F(o, header);
                    break;
                case 3:
                    shortValue = SafeParcelReader.H(o, header);
                    break;
                case 4:
                    firstDouble = SafeParcelReader.y(o, header);
                    break;
                case 5:
                    secondDouble = SafeParcelReader.y(o, header);
                    break;
                case 6:
                    floatValue = SafeParcelReader.A(o, header);
                    break;
                case 7:
                    firstInt = SafeParcelReader.E(o, header);
                    break;
                case 8:
                    secondInt = SafeParcelReader.E(o, header);
                    break;
                case 9:
                    thirdInt = SafeParcelReader.E(o, header);
                    break;
                default:
                    SafeParcelReader.J(o, header);
            }
        }

        SafeParcelReader.u(o, end);
        // Argument order differs from field-number order: field 7 (firstInt) is passed second,
        // ahead of fields 3 to 6, and the long from field 2 is passed seventh.
        return new zzdh(stringValue, firstInt, shortValue, firstDouble, secondDouble, floatValue, longValue, secondInt, thirdInt);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzdh[i];
    }
}
