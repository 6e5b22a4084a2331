/*
 * Callback interface through which the service delivers one LocationSettingsResult to its caller.
 */
package location;

import android.os.IInterface;

import com.google.android.gms.location.LocationSettingsResult;

public interface LocationSettingsCallback extends IInterface {

    void onSettingsResult(LocationSettingsResult locationSettingsResult);
}
