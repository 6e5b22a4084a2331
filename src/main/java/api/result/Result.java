package api.result;

import com.google.android.gms.common.api.Status;

/**
 * Contract for a result that reports its outcome as a Status.
 */
public interface Result {
    Status getStatus();
}
