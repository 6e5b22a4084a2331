/*
 * Pairs an icon id with its drawable; recycle frees it once.
 */
package weather.ui;

import android.graphics.drawable.Drawable;

public class IconResult {
    public int iconId;
    public Drawable icon;

    public void recycle() {
        IconLoader.recycleDrawable(icon);
        icon = null;
    }
}
