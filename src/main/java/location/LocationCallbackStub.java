/*
 * Binder-side location callback that turns each incoming event into a notifier object and hands it
 * to the ListenerHandle held by its ListenerBinding, so delivery to the listener happens through
 * that handle. addListener installs the handle, removeAllUpdates clears it, and FlushCallback
 * reads the binding back through getClient.
 */
package location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import api.ListenerHandle;
import callbacks.LocationCallbackBinder;

public final class LocationCallbackStub extends LocationCallbackBinder {

    public final ListenerBinding client;

    public LocationCallbackStub(ListenerBinding client) {
        this.client = client;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        this.client.getListenerHandle().notifyListener(new LocationResultNotifier(this, result));
    }

    @Override
    public final void onFlush() {
        this.client.getListenerHandle().notifyListener(new FlushCallback(this));
    }

    public static ListenerBinding getClient(LocationCallbackStub stub) {
        return stub.client;
    }

    /**
     * Returns this so registration can be chained onto a freshly built stub.
     */
    public final LocationCallbackStub addListener(ListenerHandle listener) {
        this.client.setListenerHandle(listener);
        return this;
    }

    public final void removeAllUpdates() {
        this.client.getListenerHandle().clear();
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
        this.client.getListenerHandle().notifyListener(new LocationAvailabilityNotifier(this, availability));
    }
}
