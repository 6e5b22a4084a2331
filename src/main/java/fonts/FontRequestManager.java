/*
 * Loads typefaces from a font provider and keeps successful results in a shared memory cache keyed
 * by request id and style. The asynchronous path merges concurrent requests for the same key: the
 * first caller starts a load on an executor, later callers join its pending list, and the finished
 * result is fanned out to each waiting consumer. The blocking path either loads on the calling
 * thread or waits on the shared executor with a timeout. Outcomes travel as FontResult, where
 * status 0 means a typeface is present and any other code is a failure reason.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import collection.CompactMap;
import collection.SizedCache;
import graphics.TypefaceBuilder;
import util.ResultConsumer;

public class FontRequestManager {

    /**
     * Either holds a typeface with status 0, or holds a failure code with a null typeface.
     */
    public static final class FontResult {

        public final int statusCode;
        public final Typeface typeface;

        public FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint("WrongConstant")
        public FontResult(@NonNull Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }

        @SuppressLint("WrongConstant")
        public boolean isSuccess() {
            return statusCode == 0;
        }

    }

    public static final SizedCache<String, Typeface> memoryCache = new SizedCache<>(16);
    public static final ExecutorService executor = FontExecutors.createExecutor(
            "fonts-androidx", 10, 10000);

    /**
     * Guards pendingRequests; both adding a waiter and removing a finished key happen only while
     * holding this lock.
     */
    public static final Object lock = new Object();
    public static final CompactMap<String, ArrayList<ResultConsumer<FontResult>>>
            pendingRequests = new CompactMap<>();

    @NonNull
    public static String createCacheKey(@NonNull FontRequest request, int style) {
        return request.getId() + "-" + style;
    }

    @SuppressLint("WrongConstant")
    public static int toResultCode(@NonNull FontRequests.FontFamilyResult result) {
        switch (result.getStatusCode()) {
            case 0:
                FontRequests.FontInfo[] fonts = result.getFonts();
                int resultCode = (fonts == null || fonts.length == 0) ? 1 :
                        0;
                if (resultCode == 0) {
                    for (FontRequests.FontInfo font : fonts) {
                        int code = font.getResultCode();
                        if (code != 0) {
                            if (code < 0) {
                                return -3;
                            }
                            return code;
                        }
                    }
                }
                return resultCode;
            case 1:
                return -2;
            default:
                return -3;
        }
    }

    @NonNull
    public static FontResult loadFont(@NonNull String cacheKey, @NonNull Context context,
                                      @NonNull FontRequest request, int style) {
        // Checked again here because another load may have filled the cache after the caller's own
        // lookup.
        Typeface typeface = memoryCache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }

        FontRequests.FontFamilyResult familyResult;
        try {
            familyResult = FontProviderClient.getFontFamilyResult(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException from the provider lookup becomes code -1.
            return new FontResult(-1);
        }
        int resultCode = toResultCode(familyResult);
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }
        typeface = TypefaceBuilder.createFromFontInfo(context, null, familyResult.getFonts(), style);
        if (typeface == null) {
            return new FontResult(-3);
        }

        // Only successfully built typefaces are cached; failures are retried on the next request.
        memoryCache.put(cacheKey, typeface);
        return new FontResult(typeface);
    }

    /**
     * Returns the typeface at once only on a cache hit. Otherwise it returns null, and the result
     * reaches the callback later from the executor.
     */
    @Nullable
    public static Typeface requestFont(@NonNull final Context context,
                                       @NonNull final FontRequest request,
                                       final int style,
                                       final @Nullable Executor executor,
                                       @NonNull final FontCallbackDispatcher callback) {
        final String cacheKey = createCacheKey(request, style);
        Typeface typeface = memoryCache.get(cacheKey);
        if (typeface != null) {
            callback.dispatchResult(new FontResult(typeface));
            return typeface;
        }

        ResultConsumer<FontResult> consumer = new ResultConsumer<FontResult>() {
            @Override
            public void accept(FontResult fontResult) {
                if (fontResult == null) {
                    // A null result is turned into failure code -3, so a waiter never receives
                    // null.
                    fontResult = new FontResult(-3);
                }
                callback.dispatchResult(fontResult);
            }
        };

        synchronized (lock) {
            ArrayList<ResultConsumer<FontResult>> pendingReplies = pendingRequests.get(cacheKey);
            // A load for this key is already running, so this caller just joins its waiter list
            // and starts no second load.
            if (pendingReplies != null) {
                pendingReplies.add(consumer);
                return null;
            }
            pendingReplies = new ArrayList<>();
            pendingReplies.add(consumer);
            pendingRequests.put(cacheKey, pendingReplies);
        }

        Callable<FontResult> fontLoader = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                try {
                    return loadFont(cacheKey, context, request, style);
                } catch (Throwable t) {
                    return new FontResult(-3);
                }
            }
        };

        FontExecutors.execute(
                executor == null ? FontRequestManager.executor : executor,
                fontLoader,
                new ResultConsumer<FontResult>() {
                    @Override
                    public void accept(FontResult fontResult) {
                        final ArrayList<ResultConsumer<FontResult>> pendingReplies;
                        synchronized (lock) {
                            pendingReplies = pendingRequests.get(cacheKey);
                            if (pendingReplies == null) {
                                return;
                            }
                            // The key is removed before the waiters are called, so any request
                            // made after this point starts a fresh load. The consumers run outside
                            // the lock.
                            pendingRequests.remove(cacheKey);
                        }

                        for (int i = 0; i < pendingReplies.size(); i++) {
                            pendingReplies.get(i).accept(fontResult);
                        }
                    }
                });
        return null;
    }

    /**
     * A timeout of -1 loads on the calling thread with no limit. Any other value submits the load
     * to the shared static executor and waits up to timeoutInMillis.
     */
    @Nullable
    public static Typeface requestFontBlocking(@NonNull final Context context,
                                               @NonNull final FontRequest request,
                                               @NonNull final FontCallbackDispatcher callback,
                                               final int style,
                                               final int timeoutInMillis) {
        final String cacheKey = createCacheKey(request, style);
        Typeface typeface = memoryCache.get(cacheKey);
        if (typeface != null) {
            callback.dispatchResult(new FontResult(typeface));
            return typeface;
        }
        if (timeoutInMillis == -1) {
            FontResult fontResult = loadFont(cacheKey, context, request, style);
            callback.dispatchResult(fontResult);
            return fontResult.typeface;
        }
        Callable<FontResult> fontLoader = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return loadFont(cacheKey, context, request, style);
            }
        };
        try {
            FontResult fontResult = FontExecutors.submitAndWait(executor, fontLoader, timeoutInMillis);
            callback.dispatchResult(fontResult);
            return fontResult.typeface;
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the callback as code -3 and returns null.
            callback.dispatchResult(new FontResult(-3));
            return null;
        }
    }

}
