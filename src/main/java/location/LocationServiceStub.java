/*
 * Base Binder for incoming calls. It attaches itself under the given descriptor and checks that
 * descriptor on each user-range transaction. It then passes the call to dispatchCall, which the
 * callback stubs in this package override to decode their arguments.
 */
package location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class LocationServiceStub extends Binder implements IInterface {

    public LocationServiceStub(String name) {
        this.attachInterface(this, name);
    }

    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range are handled by Binder itself.
        if (code > 16777215) {
            boolean handled = super.onTransact(code, data, reply, flags);
            if (handled) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        // Also reached for high codes that Binder's own handling declined.
        return this.dispatchCall(code, data, reply, flags);
    }

    public boolean dispatchCall(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
