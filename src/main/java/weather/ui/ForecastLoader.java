/*
 * Runs forecast queries and icon loads on one background thread shared by every instance, then
 * hands the results back on the thread that constructed the loader. Each request is posted as a
 * message to the worker handler. The worker performs the load and replies to this handler with the
 * same token and kind. handleMessage here filters stale replies by sequence number and routes each
 * one to the weakly held LoaderCallback. Results nobody receives, because the callback is gone or
 * a drawable is stale, are closed or recycled here instead.
 */
package weather.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.syvanex.forecaweather.provider.ForecastCursors;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper class to run database queries along with
 * loading the weather icons in background.
 * Message kinds (arg1): 1 = primary query, 2 = secondary query, 3 = drawable.
 */
public class ForecastLoader extends Handler {

    /**
     * Static, so every ForecastLoader shares one worker thread, and requests from all instances
     * run one after another in posting order.
     */
    public static Looper looper;

    /**
     * Primary and secondary requests share queryCounter, so any later query of either kind makes
     * an earlier secondary reply stale. Drawables have their own counter.
     */
    public final AtomicInteger queryCounter = new AtomicInteger();
    public final AtomicInteger taskCounter = new AtomicInteger();

    public final WeakReference<Context> contextRef;
    public final WeakReference<ContentResolver> resolverRef;

    /**
     * Weak, so a pending reply never keeps the callback's owner alive.
     */
    public WeakReference<LoaderCallback> callback;
    public final Handler worker;

    public interface LoaderCallback {
        void onQueryLoaded(int token, Object cookie, ForecastCursors result);

        void onQueryFailed(int token, Object cookie, ForecastCursors result);

        void onCursorLoaded(int token, Object cookie, ForecastCursors result);

        void onDrawableLoaded(int token, Object cookie, IconResult result);
    }

    public ForecastLoader(Context context, LoaderCallback callback) {
        contextRef = new WeakReference<Context>(context);
        resolverRef = new WeakReference<ContentResolver>(context.getContentResolver());
        setCallback(callback);
        // The class lock makes sure concurrent constructors start the thread only once.
        synchronized (ForecastLoader.class) {
            if (looper == null) {
                HandlerThread handlerThread = new HandlerThread("AsyncForecastLoader",
                        Process.THREAD_PRIORITY_DEFAULT);
                handlerThread.start();
                looper = handlerThread.getLooper();
            }
        }
        worker = new WorkerHandler(looper);
    }

    /**
     * Removes queued worker messages whose what equals the argument, which is the token given to
     * the request methods. Work already running still replies.
     */
    public void cancel(int cookie) {
        worker.removeMessages(cookie);
    }

    /**
     * Delivers through onQueryLoaded. With no callback, the cursors are closed so they do not
     * leak.
     */
    public final void dispatchTertiary(int token, Object cookie, ForecastCursors result) {
        LoaderCallback lc = callback.get();
        if (lc != null) {
            lc.onQueryLoaded(token, cookie, result);
        } else if (result != null) {
            result.close();
        }
    }

    /**
     * Delivers through onQueryFailed, or closes the cursors when no callback remains.
     */
    public final void dispatchSecondary(int token, Object cookie, ForecastCursors result) {
        LoaderCallback lc = callback.get();
        if (lc != null) {
            lc.onQueryFailed(token, cookie, result);
        } else if (result != null) {
            result.close();
        }
    }

    /**
     * Delivers through onCursorLoaded, or closes the cursors when no callback remains.
     */
    public final void dispatchPrimary(int token, Object cookie, ForecastCursors result) {
        LoaderCallback lc = callback.get();
        if (lc != null) {
            lc.onCursorLoaded(token, cookie, result);
        } else if (result != null) {
            result.close();
        }
    }

    public void setCallback(LoaderCallback callback) {
        if (this.callback != null) {
            this.callback.clear();
        }
        if (callback != null) {
            this.callback = new WeakReference<LoaderCallback>(callback);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper of the thread that built the loader, since the no-argument Handler
        // constructor binds to it. arg1 was copied from the request, so the same kind is handled
        // here.
        switch (msg.arg1) {
            case 1:
                QueryTask qr = (QueryTask) msg.obj;
                // Primary replies skip the sequence check and always reach onCursorLoaded.
                dispatchPrimary(msg.what, qr.arg, qr.result);
                break;
            case 2:
                qr = (QueryTask) msg.obj;
                // stale results are still delivered normally when the source asks for it (flag 2)
                if (qr.sequence == queryCounter.get() || 0 != (qr.query.getType() & 2)) {
                    dispatchTertiary(msg.what, qr.arg, qr.result);
                } else {
                    dispatchSecondary(msg.what, qr.arg, qr.result);
                }
                break;
            case 3:
                DrawableTask ir = (DrawableTask) msg.obj;
                // Only the newest drawable request is delivered. An older one's bitmap is recycled
                // at once.
                if (ir.sequence == taskCounter.get()) {
                    deliverDrawable(msg.what, ir.arg, ir.result);
                } else {
                    ir.result.recycle();
                }
                break;
        }
    }

    public static class QueryTask {
        public QuerySource query;
        public ForecastCursors result;
        public int sequence;
        public Object arg;
        public Handler target;
    }

    public static class DrawableTask {
        public int sequence;
        public Object arg;
        public Handler target;
        public DrawableLoader loader;
        public IconResult result;
    }

    /**
     * The sequence is taken when the request is posted, not when it runs, so staleness reflects
     * posting order.
     */
    public final void enqueue(int type, int token, Object cookie, QuerySource source) {
        QueryTask qr = new QueryTask();
        qr.sequence = queryCounter.incrementAndGet();
        qr.target = this;
        qr.query = source;
        qr.arg = cookie;
        final Message msg = worker.obtainMessage(token);
        msg.arg1 = type;
        msg.obj = qr;
        worker.sendMessage(msg);
    }

    public void requestSecondary(int token, Object cookie, QuerySource source) {
        enqueue(2, token, cookie, source);
    }

    /**
     * Each call increments taskCounter, which makes any drawable request still in flight stale.
     */
    public void requestDrawable(int token, Object cookie, DrawableLoader loader) {
        DrawableTask tr = new DrawableTask();
        tr.sequence = taskCounter.incrementAndGet();
        tr.target = this;
        tr.arg = cookie;
        tr.loader = loader;
        final Message msg = worker.obtainMessage(token);
        msg.arg1 = 3;
        msg.obj = tr;
        worker.sendMessage(msg);
    }

    public void requestPrimary(int token, Object cookie, QuerySource source) {
        enqueue(1, token, cookie, source);
    }

    public class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the context or resolver has been collected, the request is dropped without a
            // reply, so no callback fires for it.
            ContentResolver resolver = resolverRef.get();
            if (resolver == null) return;
            Context context = contextRef.get();
            if (context == null) return;
            Message reply = null;
            switch (msg.arg1) {
                case 1:
                    QueryTask qr = (QueryTask) msg.obj;
                    reply = qr.target.obtainMessage(msg.what);
                    qr.result = qr.query.loadRaw(context, resolver, msg.what);
                    reply.obj = qr;
                    break;
                case 2:
                    qr = (QueryTask) msg.obj;
                    reply = qr.target.obtainMessage(msg.what);
                    qr.result = qr.query.loadCached(context, resolver, msg.what);
                    reply.obj = qr;
                    break;
                case 3:
                    DrawableTask data = (DrawableTask) msg.obj;
                    reply = data.target.obtainMessage(msg.what);
                    data.result = data.loader.load(context);
                    reply.obj = data;
                    break;
            }
            // The reply goes to the target handler, with arg1 copied so its handleMessage takes
            // the same branch.
            if (reply != null) {
                reply.arg1 = msg.arg1;
                reply.sendToTarget();
            }
        }
    }

    public void deliverDrawable(int token, Object cookie, IconResult result) {
        LoaderCallback lc = this.callback.get();
        if (lc != null) {
            lc.onDrawableLoaded(token, cookie, result);
        } else {
            result.recycle();
        }
    }
}
