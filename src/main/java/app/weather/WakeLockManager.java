/*
 * Holds at most one partial wake lock in a static field, acquired with a ten-minute timeout and
 * not reference-counted, so one release frees it.
 */
package app.weather;

import android.content.Context;
import android.os.PowerManager;

import com.syvanex.forecaweather.util.AppLog;

public class WakeLockManager {

    public static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock(Context context) {
        // A second acquire while a lock is held does nothing and does not restart the timeout.
        if (wakeLock != null)
            return;

        AppLog.logDebug(WakeLockManager.class, "Acquiring Partial Wake Lock");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return;

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppLog.getVersion());
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            AppLog.logDebug(WakeLockManager.class, "Releasing Partial Wake Lock");
            try {
                wakeLock.release();
            } catch (Exception ex) {
                AppLog.log(WakeLockManager.class, ex.getMessage());
            }
        }

        // The field is cleared even when release throws, so the next acquireWakeLock builds a
        // fresh lock.
        wakeLock = null;
    }
}
