/*
 * Builds one pooled HTTP client, runs GET requests through it and shuts its connection manager
 * down once. The leakException field doubles as the open flag: close clears it after shutdown, and
 * finalize calls close only while it is still set. An explicit close followed by garbage
 * collection therefore shuts down once.
 */
package app.weather;

import android.os.Looper;

import com.syvanex.forecaweather.util.AppLog;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

public class HttpManager {

    public final DefaultHttpClient client;
    /**
     * Non-null until close runs. close and finalize both treat it as the not-yet-closed flag.
     */
    public RuntimeException leakException = new IllegalStateException("DefaultHttpClient created and never closed");

    /**
     * Client settings: HTTP/1.1 with UTF-8 content, 20-second connect and read timeouts, 8 KB
     * socket buffers, a pool of at most 100 connections with 20 per route, automatic redirects and
     * a fixed User-Agent.
     */
    public HttpManager() {
        SchemeRegistry schemeRegistry;

        BasicHttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // With stale checking off, pooled connections are reused without the pre-use stale check.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);

        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
        HttpClientParams.setRedirecting(params, true);

        String userAgent;
        userAgent = "PWA/1.3.12.66";
        HttpProtocolParams.setUserAgent(params, userAgent);

        schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered with the connection manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(cm, params);
    }

    public void close() {
        AppLog.logDebug(this.getClass(), "");
        // Shutdown failures are logged and swallowed, and the flag is cleared either way, so a
        // second close does nothing.
        if (leakException != null) {

            try {
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                AppLog.log(this.getClass(), "exception in HttpManager->close()");
                AppLog.logException(getClass(), e);
            }
            leakException = null;
        }
    }

    public HttpResponse execute(HttpHost request, HttpGet context) {
        // Running on the main thread is only logged as a warning; the request still runs.
        if (Looper.myLooper() == Looper.getMainLooper() ||
            Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AppLog.logWarning(getClass(), "About to run network request in main thread");
        }

        // Any exception from the client is logged and turned into a null result, so callers must
        // check for null before reading the response.
        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(request, context);
        } catch (Exception e) {
            AppLog.logException(getClass(), e);
        }

        return httpResponse;
    }

    /**
     * Closes the client only if close was never called.
     */
    @Override
    public void finalize() throws Throwable {
        AppLog.logDebug(this.getClass(), "");
        super.finalize();
        if (leakException != null)
            close();
    }
}
