/*
 * Posts font-request outcomes to a Handler, so the callback methods run on that handler's thread
 * rather than on the thread that produced the result.
 */
package fonts;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Dispatches the results to the callback using the given handler.
 *
 * This ensures that FontRequests.FontCallback is always invoked on the handler's thread.
 */
public class FontCallbackDispatcher {

    public final FontRequests.FontCallback callback;
    public final Handler handler;

    public FontCallbackDispatcher(@NonNull FontRequests.FontCallback callback,
                                  @NonNull Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Posts the failure instead of calling the callback directly. The reason is the nonzero status
     * code produced by FontRequestManager.
     */
    public final void dispatchFailure(final int reason) {
        final FontRequests.FontCallback fontCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fontCallback.onFontRetrievalFailed(reason);
            }
        });
    }

    /**
     * A result counts as success only when its statusCode is 0, and in that case it carries a
     * typeface. Every other code is forwarded as a failure reason.
     */
    public void dispatchResult(FontRequestManager.FontResult fontResult) {
        if (fontResult.isSuccess()) {
            dispatchTypeface(fontResult.typeface);
        } else {
            dispatchFailure(fontResult.statusCode);
        }
    }

    public final void dispatchTypeface(Typeface typeface) {
        final FontRequests.FontCallback fontCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fontCallback.onTypefaceRetrieved(typeface);
            }
        });
    }

}
