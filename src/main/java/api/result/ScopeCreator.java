/*
 * Rebuilds a Scope from a Parcel. It reads headers in a loop until the parcel position reaches k,
 * sends case 1 to the int and case 2 to the string, and then builds Scope(i, str) from them.
 */
package api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * 从 Parcel 读取 Scope 的创建器。
 */
public final class ScopeCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int k = SafeParcelReader.K(parcel);
        // If a field is missing from the parcel, these defaults stay in place, so the Scope gets 0
        // and null.
        int i = 0;
        String str = null;
        while (parcel.dataPosition() < k) {
            int j = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.v(j)) {
                case 1:
                    i = SafeParcelReader.E(parcel, j);
                    break;
                case 2:
                    str = SafeParcelReader.p(parcel, j);
                    break;
                // Any other case is passed to J instead of ending the read, so the loop goes on
                // through the remaining headers.
                default:
                    SafeParcelReader.J(parcel, j);
                    break;
            }
        }
        SafeParcelReader.u(parcel, k);
        return new Scope(i, str);
    }

    @Override
    public final Object[] newArray(int i) {
        // Creates an array of the requested size; every slot starts as null.
        return new Scope[i];
    }

}
