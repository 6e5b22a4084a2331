/*
 * Parcelable creator that rebuilds a GoogleSignInOptionsExtensionParcelable from a safe-parcel
 * holding two ints and a Bundle, then hands them to its constructor; newArray returns typed arrays
 * of that class.
 */
package signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInOptionsExtensionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int firstValue = 0;
        Bundle bundle = null;
        int secondValue = 0;

        int end;
        int header;
        // end is set once before the loop, and reading continues until dataPosition reaches it;
        // absent fields stay 0 or null.
        for (end = SafeParcelReader.K(parcel); parcel.dataPosition() < end; ) {
            header = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.v(header)) {
                case 1:
                    firstValue = SafeParcelReader.E(parcel, header);
                    break;
                case 2:
                    secondValue = SafeParcelReader.E(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.f(parcel, header);
                    break;
                default:
                    SafeParcelReader.J(parcel, header);
            }
        }

        SafeParcelReader.u(parcel, end);
        // Constructor order is field 1, field 2, then the field-3 Bundle, so a parcel with only
        // field 3 yields (0, 0, bundle).
        return new GoogleSignInOptionsExtensionParcelable(firstValue, secondValue, bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptionsExtensionParcelable[size];
    }
}
