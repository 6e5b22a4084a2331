/*
 * Renders weather icons to bitmaps with WeatherIcons.loadBitmap(context, id, scale) and checks
 * each scale's pixel size. The colour of the centre pixel tells the icons apart. Native graphics
 * mode makes drawing really fill the pixels that getPixel reads.
 */
package com.syvanex.forecaweather.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.weather.WeatherIcons;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherIconsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int px(int dp) {
        // Converts dp to pixels at the display's density, rounded to the nearest pixel: at density
        // 1.5, 48 dp is 72 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void feedIconRendersAtTheSizeItsScaleAsks() {
        // scale 0: large screen icon, 1: list rows / notification, 3: landscape
        int[][] scaleToDp = {{0, 72}, {1, 48}, {3, 56}};
        for (int[] s : scaleToDp) {
            // Width and height must both equal the scale's dp size in pixels, so the icon is
            // square.
            Bitmap bitmap = WeatherIcons.loadBitmap(context, 1, s[0]);
            assertEquals(px(s[1]), bitmap.getWidth());
            assertEquals(px(s[1]), bitmap.getHeight());
            // feed id 1 is ic_weather_icon_1, a yellow sun
            assertEquals(0xFFFFD600, centre(bitmap));
        }
    }

    @Test
    public void unknownIdsRenderTheDefaultIcon() {
        // The reference colour comes from an id known to map to the default icon, so the test does
        // not hard-code that colour.
        int defaultColour = centre(WeatherIcons.loadBitmap(context, 3, 1)); // id 3 maps to icon 0
        // Zero, a negative id and an id one past the resource table's length all fall back to the
        // default icon.
        for (int id : new int[]{0, -7, WeatherIcons.iconResources.length + 1}) {
            assertEquals(defaultColour, centre(WeatherIcons.loadBitmap(context, id, 1)));
        }
        // Id 1 must differ from the default; otherwise the loop above would pass even if every id
        // drew the same icon.
        assertNotEquals(defaultColour, centre(WeatherIcons.loadBitmap(context, 1, 1)));
    }
}
