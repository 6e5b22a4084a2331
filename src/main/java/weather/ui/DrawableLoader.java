/*
 * Produces an IconResult on ForecastLoader's worker thread from a context.
 */
package weather.ui;

import android.content.Context;

public interface DrawableLoader {
    IconResult load(Context context);
}
