/*
 * Notifier passed to a listener handle by LocationCallbackStub.onFlush; when invoked, it reaches
 * back through the owning stub's getClient to that stub's ListenerBinding and calls flush on it.
 */
package location;

import callbacks.UpdateListener;

import api.ListenerHandle;

public final class FlushCallback implements ListenerHandle.Notifier {

    public final LocationCallbackStub owner;

    public FlushCallback(LocationCallbackStub owner) {
        this.owner = owner;
    }

    @Override
    public final void notifyListener(Object listener) {
        UpdateListener updateListener = (UpdateListener) listener;
        LocationCallbackStub.getClient(this.owner).flush();
    }

    @Override
    public final void onNotifyListenerFailed() {

    }
}
