/*
 * Query source for ForecastLoader's worker thread: loadRaw serves primary requests and loadCached
 * secondary ones; getType bit 2 keeps stale results delivered.
 */
package weather.ui;

import android.content.ContentResolver;
import android.content.Context;

import com.syvanex.forecaweather.provider.ForecastCursors;

public interface QuerySource {
    ForecastCursors loadRaw(Context context,
                            ContentResolver resolver, int type);

    ForecastCursors loadCached(Context context,
                               ContentResolver resolver, int type);

    int getType();
}
