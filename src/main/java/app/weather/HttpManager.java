package app.weather;

import android.os.Looper;

import com.syvanex.forecaweather.util.AppLog;

import l5.l_2;
import l5.q_2;

public class HttpManager {

    public final h6.h_2 client;
    /**
     * Non-null until close2 runs. close2 and finalize both treat it as the not-yet-closed flag.
     */
    public RuntimeException leakException = new IllegalStateException("DefaultHttpClient created and never closed");

    public HttpManager() {
        z5.h_2 schemeRegistry;

        p6.b_2 params = new p6.b_2();

        p6.f_2.e(params, l5.t_2.s);
        p6.f_2.c(params, "UTF-8");

        p6.c_2.j(params, false);
        p6.c_2.g(params, 20 * 1000);
        p6.c_2.h(params, 20 * 1000);
        p6.c_2.i(params, 8 * 1024);

        x5.a_2.d(params, 100);
        x5.a_2.c(params, new x5.c_2(20));
        r5.b_2.d(params, true);

        String userAgent;
        userAgent = "PWA/1.3.12.66";
        p6.f_2.d(params, userAgent);

        schemeRegistry = new z5.h_2();
        schemeRegistry.d(new z5.d_2("http", z5.c_2.i(), 80));

        j6.g_2 cm = new j6.g_2(params, schemeRegistry);
        client = new h6.k_2(cm, params);
    }

    /**
     * Runs the shutdown at most once, because leakException is cleared afterwards even if shutdown
     * throws. Later calls do nothing.
     */
    public void close2() {
        AppLog.debug(this.getClass(), "");
        if (leakException != null) {

            try {
                client.a().shutdown();
            } catch (Exception e) {
                AppLog.error(this.getClass(), "exception in HttpManager->close()");
                AppLog.logException(getClass(), e);
            }
            leakException = null;
        }
    }

    /**
     * Returns null when the call throws, and the exception is only logged. A call from the main
     * thread is logged as a warning but still runs.
     */
    public q_2 execute(l_2 request, q5.f_2 context) {
        if (Looper.myLooper() == Looper.getMainLooper() ||
            Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AppLog.warn(getClass(), "About to run network request in main thread");
        }

        q_2 httpResponse = null;
        try {
            httpResponse = client.c(request, context);
        } catch (Exception e) {
            AppLog.logException(getClass(), e);
        }

        return httpResponse;
    }

    /**
     * Closes the client only if close2 was never called.
     */
    @Override
    public void finalize() throws Throwable {
        AppLog.debug(this.getClass(), "");
        super.finalize();
        if (leakException != null)
            close2();
    }
}
