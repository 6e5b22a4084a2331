/*
 * Reads the color and shape of the first element of an XML resource, then draws that shape filled
 * and antialiased on a square ARGB bitmap whose edge follows the scale and the screen density.
 * Each call parses and draws anew; nothing is cached.
 */
package weather.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Rasterises the weather icons of res/xml: each one is a single
 * {@code <weather-icon color="#AARRGGBB" shape="circle|square|diamond|triangle"/>} element.
 */
public class IconRenderer {

    /**
     * Icon edge in dp, by scale: 0 the large icon of screens and widgets, 1 the normal one
     * (list rows, notification, small widget slots), 3 the landscape one. Others draw normal.
     */
    private static final int[] SIZES_DP = {72, 48, 48, 56};

    public static Bitmap render(Context context, int xmlResId, int scale) {
        final Resources res = context.getResources();
        int color = Color.GRAY;
        String shape = "square";
        final XmlResourceParser parser = res.getXml(xmlResId);
        try {
            int type;
            // Skips the prolog up to the first start tag, the icon element whose attributes are
            // read next.
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            color = Color.parseColor(parser.getAttributeValue(null, "color"));
            shape = parser.getAttributeValue(null, "shape");
        } catch (XmlPullParserException | IOException e) {
            // A parse failure is reported as the resource lookup exception, with the id in hex.
            throw new Resources.NotFoundException("Unreadable icon 0x" + Integer.toHexString(xmlResId));
        } finally {
            parser.close();
        }

        // A scale out of range, e.g. -1 or 4, falls back to the normal 48 dp entry.
        final int sizeDp = scale >= 0 && scale < SIZES_DP.length ? SIZES_DP[scale] : SIZES_DP[1];
        // Converts dp to pixels: 48 dp at density 2.0 gives 96 px.
        final int size = Math.round(sizeDp * res.getDisplayMetrics().density);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        final Canvas canvas = new Canvas(bitmap);
        // Every shape keeps an eighth of the edge clear on each side: at 96 px the inset is 12 and
        // the shape spans 12 to 84.
        final float inset = size / 8f, half = size / 2f;
        if ("circle".equals(shape)) {
            canvas.drawCircle(half, half, half - inset, paint);
        } else if ("diamond".equals(shape) || "triangle".equals(shape)) {
            final Path path = new Path();
            path.moveTo(half, inset);
            path.lineTo(size - inset, "diamond".equals(shape) ? half : size - inset);
            if ("diamond".equals(shape)) {
                path.lineTo(half, size - inset);
            }
            path.lineTo(inset, "diamond".equals(shape) ? half : size - inset);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(inset, inset, size - inset, size - inset, paint);
        }
        return bitmap;
    }
}
