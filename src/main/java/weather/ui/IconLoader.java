/*
 * Loads weather icon drawables through WeatherIcons, either on demand through load, which the
 * worker thread calls, or directly through the static helpers. recycleDrawable frees the bitmap
 * behind a bitmap-backed drawable, and IconResult.recycle uses it.
 */
package weather.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.weather.WeatherIcons;

public class IconLoader implements DrawableLoader {

    public int iconId;

    public IconLoader(int iconId) {
        this.iconId = iconId;
    }

    public static Drawable loadIcon(Context context, int iconId) {
        return WeatherIcons.createDrawable(context, iconId, 0);
    }

    public static Drawable loadIconFromCursor(Context context,
                                              Cursor cursor, int position) {
        final Resources res = context.getResources();
        final Configuration config = res.getConfiguration();
        final boolean isLandscape = config.orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape passes flags 3, and every other orientation passes 0.
        final int flags = isLandscape ? 3 : 0;
        return WeatherIcons.createDrawable(context, cursor.getInt(position), flags);
    }

    public static void recycleDrawable(Drawable drawable) {
        // Only bitmap-backed drawables hold a bitmap to free. An already recycled bitmap is
        // skipped, so repeated calls are harmless. Once recycled, the bitmap can no longer be
        // drawn.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public IconResult load(Context context) {
        final IconResult result = new IconResult();
        result.iconId = this.iconId;
        // Without a context, the result carries only the id and a null icon.
        if (context != null)
            result.icon = WeatherIcons.createDrawable(context,
                    iconId, 0);
        return result;
    }
}
