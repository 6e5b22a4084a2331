/*
 * Client-side wrapper around a remote IBinder. newRequestParcel starts a request stamped with the
 * interface descriptor, and the two transact methods send it and manage parcel lifetimes. The
 * request parcel is recycled after every call, on success or failure, so callers must not reuse
 * it. Any throwable, including a checked RemoteException from transact, leaves unchanged through
 * caughtException.
 */
package location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class LocationServiceProxy implements IInterface {

    public final IBinder binder;
    public final String descriptor;

    public LocationServiceProxy(IBinder binder, String name) {
        this.binder = binder;
        this.descriptor = name;
    }

    public final IBinder asBinder(){
        return binder;
    }

    public final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        // The token lets the receiving LocationServiceStub's enforceInterface check match the
        // descriptor before dispatch.
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    public final Parcel transactWithReply(int code, Parcel parcel) {
        try {
            Parcel reply = Parcel.obtain();

            try {
                this.binder.transact(code, parcel, reply, 0);
                reply.readException();
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                parcel.recycle();
            }
            // The reply is returned unrecycled and belongs to the caller from here on; it is
            // recycled here only when transact or readException throws a RuntimeException.
            return reply;
        } catch (Throwable e) {
            throw caughtException(e);
        }
    }

    /**
     * Like transactWithReply, this uses flag 0 and waits for the reply, but it recycles the reply
     * itself after readException, so only a remote exception reaches the caller.
     */
    public final void transactOneWay(int code, Parcel parcel) {
        try {
            Parcel reply = Parcel.obtain();

            try {
                this.binder.transact(code, parcel, reply, 0);
                reply.readException();
            } finally {
                parcel.recycle();
                reply.recycle();
            }

        } catch (Throwable e) {
            throw caughtException(e);
        }
    }


    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException caughtException(Throwable e) throws T {
        throw (T) e;
    }
}
