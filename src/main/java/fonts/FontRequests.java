/*
 * Holds the result types passed between the font provider and FontRequestManager, plus the entry
 * points that use them. requestFont wraps the caller's callback in a FontCallbackDispatcher so
 * every outcome is delivered on the given handler, then picks the blocking or the asynchronous
 * path in FontRequestManager. fetchFamily and buildTypeface expose the two steps that loadFont
 * performs, separately and with a cancellation signal.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import graphics.TypefaceBuilder;
import util.Checks;

public class FontRequests {

    /**
     * Both base methods execute "throw null", which raises NullPointerException; a subclass must
     * override every method it will receive through a dispatcher.
     */
    public static class FontCallback {
        /**
         * Handles the callback.
         *
         * @param typeface The retrieved Typeface.
         */
        public void onTypefaceRetrieved(Typeface typeface) {
            throw null;
        }

        /**
         * Handles the call in case of the typeface retrieval failed.
         *
         * @param reason the reason why the font couldn't be retrieved.
         */
        public void onFontRetrievalFailed(int reason) {
            throw null;
        }
    }

    public static class FontInfo {

        public final Uri uri;
        public final int ttcIndex;
        public final int weight;
        public final boolean italic;
        /**
         * A code of 0 means this font is usable. FontRequestManager.toResultCode reports the first
         * nonzero code and maps negative codes to -3.
         */
        public final int resultCode;

        @Deprecated
        public FontInfo(@NonNull Uri uri, int ttcIndex, int weight,
                        boolean italic, int resultCode) {
            this.uri = Checks.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        public static FontInfo create(@NonNull Uri uri, int ttcIndex, int weight,
                                      boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public Uri getUri() {
            return uri;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }

    public static class FontFamilyResult {
        /**
         * Status 0 means the fonts array is meaningful; toResultCode maps 1 to -2 and any other
         * nonzero status to -3.
         */
        public final int statusCode;
        public final FontInfo[] fonts;

        @Deprecated
        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        public static FontFamilyResult create(int statusCode, FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFonts() {
            return fonts;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    @Nullable
    public static Typeface buildTypeface(@NonNull Context context,
                                         @Nullable CancellationSignal cancellationSignal,
                                         @NonNull FontInfo[] fonts) {
        // Always requests Typeface.NORMAL, unlike FontRequestManager.loadFont, which passes the
        // caller's style.
        return TypefaceBuilder.createFromFontInfo(context, cancellationSignal, fonts, Typeface.NORMAL);
    }

    public static FontFamilyResult fetchFamily(@NonNull Context context,
                                               @Nullable CancellationSignal cancellationSignal,
                                               @NonNull FontRequest request)
            throws PackageManager.NameNotFoundException {
        // Passes NameNotFoundException from the provider lookup on to the caller instead of
        // converting it to a code.
        return FontProviderClient.getFontFamilyResult(context, request, cancellationSignal);
    }

    @Nullable
    public static Typeface requestFont(@NonNull final Context context,
                                       @NonNull final FontRequest request,
                                       final int style,
                                       final boolean isBlockingFetch,
                                       final int timeoutInMillis,
                                       @NonNull final Handler handler,
                                       @NonNull final FontCallback callback) {
        // On the blocking path the return value is the loaded typeface or null. On the
        // asynchronous path it is non-null only on a cache hit. Either way the callback also
        // receives the outcome, on the handler's thread.
        FontCallbackDispatcher callbackDispatcher = new FontCallbackDispatcher(callback, handler);
        if (isBlockingFetch) {
            return FontRequestManager.requestFontBlocking(context, request, callbackDispatcher,
                    style, timeoutInMillis);
        } else {
            return FontRequestManager.requestFont(
                    context, request, style, null /* default executor */,
                    callbackDispatcher);
        }
    }

}
