/*
 * Maps a one-based weather icon id to an XML icon resource and renders it as a Bitmap or Drawable.
 * Each lookup subtracts one from the id and reads the parallel static tables at the end of the
 * class. Any id outside 1..109 falls back to code 0 or to the ic_weather_icon_0 resource.
 * Rendering always runs through resolveIconResource, then IconRenderer.render, and is optionally
 * wrapped in a BitmapDrawable. The cursor, fixed-scale and alias entry points all feed into that
 * one chain, and the only shared state is the final tables, so no call order is required.
 */
package app.weather;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syvanex.forecaweather.R;

import weather.ui.IconRenderer;

/**
 * Holds only static methods and static final tables, so callers use it without creating an
 * instance.
 */
public class WeatherIcons {
    /**
     * Resolves the id first, so an unknown id still renders the default icon instead of handing an
     * invalid resource to the renderer. The scale value is passed to IconRenderer.render
     * unchanged.
     */
    public static Bitmap loadBitmap(Context context, int iconId, int scale) {
        // resolveIconResource never yields the -1 sentinel, so render always receives an actual
        // R.xml id.
        return IconRenderer.render(context, resolveIconResource(iconId), scale);
    }

    /**
     * This is the fallback resource for ids with no table entry. It is the same resource the
     * tables use for their zero-code slots, so a missing id and an unmapped id look alike.
     */
    public static int defaultIconResource() {
        return R.xml.ic_weather_icon_0;
    }

    /**
     * Wraps the rendered bitmap in a BitmapDrawable built with the context's Resources, so the
     * drawable takes the display density from those resources rather than the bitmap's own.
     */
    public static Drawable createDrawable(Context context, int iconId, int scale) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), loadBitmap(context, iconId, scale));
        // Anti-aliasing, bitmap filtering and dithering smooth the icon when the drawable is drawn
        // at a size other than the bitmap's pixel size.
        bitmapDrawable.setAntiAlias(true);
        bitmapDrawable.setFilterBitmap(true);
        bitmapDrawable.setDither(true);
        return bitmapDrawable;
    }

    /**
     * Returns the numeric code for an id, with 0 as the out-of-range answer. For example, id 1
     * becomes index 0 and returns 1, id 15 becomes index 14 and returns 18, and id 0 becomes index
     * -1 and returns 0.
     */
    public static int getIconCode(int iconId) {
        // Turns the one-based id into a zero-based index. Only the local copy of the parameter
        // changes; the caller's value does not.
        iconId--;
        // Both bounds are checked, so negative ids, id 0 and ids above 109 return 0 instead of
        // throwing ArrayIndexOutOfBoundsException.
        return (iconId < 0 || iconId >= iconCodes.length) ? 0 : iconCodes[iconId];
    }

    /**
     * Returns -1 when the id has no table slot. Android resource ids are positive, so -1 cannot
     * clash with a real entry. Callers that want a usable resource should go through
     * resolveIconResource.
     */
    public static int getIconResource(int iconId) {
        iconId--;
        // Uses the same bounds as getIconCode, so an id that gets code 0 here gets -1. Id 200, for
        // example, becomes index 199, which is past the end, so -1 is returned.
        return (iconId < 0 || iconId >= iconResources.length) ? -1 : iconResources[iconId];
    }

    /**
     * Replaces the -1 sentinel with the default resource. The result is therefore always a
     * resource the renderer can load, for example id 0 resolves to ic_weather_icon_0.
     */
    public static int resolveIconResource(int iconId) {
        // Reuses the parameter to hold the looked-up resource, so after this line it no longer
        // contains the icon id.
        iconId = getIconResource(iconId);
        return iconId == -1 ? defaultIconResource() : iconId;
    }

    /**
     * Delegates straight to loadBitmap with the same arguments, so it returns the same bitmap for
     * the same input.
     */
    public static Bitmap getIconBitmap(Context context, int iconId, int scale) {
        return loadBitmap(context, iconId, scale);
    }

    /**
     * Also a direct delegate to loadBitmap. Any change to how icons are rendered belongs in
     * loadBitmap so that every entry point stays consistent.
     */
    public static Bitmap getWeatherBitmap(Context context, int iconId, int scale) {
        return loadBitmap(context, iconId, scale);
    }

    /**
     * Fixes the scale at 1 and builds the smoothed drawable through createDrawable.
     */
    public static Drawable createIconDrawable(Context context, int iconId) {
        return createDrawable(context, iconId, 1);
    }

    /**
     * Reads the icon id from the given column of the cursor's current row, so the cursor must
     * already be positioned on a row. A value outside the tables still yields the default icon.
     */
    public static Drawable createIconDrawableFromCursor(Context context, Cursor cursor, int columnIndex) {
        return createIconDrawable(context, cursor.getInt(columnIndex));
    }

    // Lookup tables indexed by weather icon id minus one
    public static final int[] iconCodes = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 18, 28, 29, 33, 28, 30, 0, 0, 0, 21, 0, 0, 7, 33, 28, 29, 33, 28, 30, 0, 0, 0, 21, 0, 0, 7, 18, 28, 29, 20, 28, 30, 19, 28, 31, 22, 0, 0, 5, 3, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 34, 28, 29, 34, 28, 30, 0, 0, 0, 35, 0, 0, 17, 34, 28, 29, 34, 28, 30, 0, 0, 0, 35, 0, 0, 17, 18, 28, 29, 19, 28, 30, 20, 28, 31, 22, 0, 0, 16, 3};
    /**
     * Parallel to iconCodes, slot by slot: the resource suffix matches the code at the same index.
     * For example, index 14 holds code 18 and ic_weather_icon_18, and zero codes pair with
     * ic_weather_icon_0. An edit to one table needs the same edit in the others to keep the
     * indexes aligned.
     */
    public static final int[] iconResources = {R.xml.ic_weather_icon_1, R.xml.ic_weather_icon_2, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_4, R.xml.ic_weather_icon_18, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_33, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_21, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_7, R.xml.ic_weather_icon_33, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_33, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_21, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_7, R.xml.ic_weather_icon_18, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_20, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_19, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_31, R.xml.ic_weather_icon_22, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_5, R.xml.ic_weather_icon_3, R.xml.ic_weather_icon_13, R.xml.ic_weather_icon_14, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_15, R.xml.ic_weather_icon_34, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_34, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_35, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_17, R.xml.ic_weather_icon_34, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_34, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_35, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_17, R.xml.ic_weather_icon_18, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_29, R.xml.ic_weather_icon_19, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_30, R.xml.ic_weather_icon_20, R.xml.ic_weather_icon_28, R.xml.ic_weather_icon_31, R.xml.ic_weather_icon_22, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_0, R.xml.ic_weather_icon_16, R.xml.ic_weather_icon_3};
    /**
     * Follows the same id-minus-one layout and the same suffix sequence as iconResources, but
     * points at the small icon variants.
     */
    public static final int[] smallIconResources = {R.xml.ic_weather_icon_small_1, R.xml.ic_weather_icon_small_2, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_4, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_21, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_7, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_21, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_7, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_20, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_19, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_31, R.xml.ic_weather_icon_small_22, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_5, R.xml.ic_weather_icon_small_3, R.xml.ic_weather_icon_small_13, R.xml.ic_weather_icon_small_14, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_15, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_35, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_17, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_35, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_17, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_29, R.xml.ic_weather_icon_small_19, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_30, R.xml.ic_weather_icon_small_20, R.xml.ic_weather_icon_small_28, R.xml.ic_weather_icon_small_31, R.xml.ic_weather_icon_small_22, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_16, R.xml.ic_weather_icon_small_3};
    /**
     * Matches smallIconResources slot for slot, except that entries for codes 28, 29, 30 and 31
     * point at their _nodpi small variants. All other slots use the same small resources.
     */
    public static final int[] smallNodpiIconResources = {R.xml.ic_weather_icon_small_1, R.xml.ic_weather_icon_small_2, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_4, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_21, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_7, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_33, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_21, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_7, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_20, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_19, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_31_nodpi, R.xml.ic_weather_icon_small_22, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_5, R.xml.ic_weather_icon_small_3, R.xml.ic_weather_icon_small_13, R.xml.ic_weather_icon_small_14, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_15, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_35, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_17, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_34, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_35, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_17, R.xml.ic_weather_icon_small_18, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_29_nodpi, R.xml.ic_weather_icon_small_19, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_30_nodpi, R.xml.ic_weather_icon_small_20, R.xml.ic_weather_icon_small_28_nodpi, R.xml.ic_weather_icon_small_31_nodpi, R.xml.ic_weather_icon_small_22, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_0, R.xml.ic_weather_icon_small_16, R.xml.ic_weather_icon_small_3};
}
