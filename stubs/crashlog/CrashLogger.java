// Stand-in for the crash-reporting service (Crashlytics) behind AppLog.logToCrashlytics: no such service here,
// so each row goes to android.util.Log.
package crashlog;

import android.util.Log;

public class CrashLogger {

    private static final String TAG = "CrashLogger";
    private static final CrashLogger instance = new CrashLogger();

    public static CrashLogger getInstance() {
        return instance;
    }

    public void log(String row) {
        Log.i(TAG, row);
    }

    public void logDetails(String details) {
        Log.i(TAG, details);
    }

    public void recordException(Throwable t) {
        Log.e(TAG, "recorded exception", t);
    }
}
