/*
 * Callback interface that receives a Status together with a Location from the location service.
 */
package location;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface LocationStatusCallback extends IInterface {

    void onLocationStatus(Status status, Location location);
}
