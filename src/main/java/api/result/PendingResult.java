/*
 * Abstract result type bound to Result, with a nested callback that receives a Status.
 */
package api.result;

import com.google.android.gms.common.api.Status;

public abstract class PendingResult<R extends Result> {
    public interface StatusCallback {
        void onStatus(Status status);
    }

}
