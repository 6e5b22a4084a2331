/*
 * Holds every cursor and icon loaded for one forecast view so they can be released together. close
 * shuts the location, id and type cursors and then each slot, and a slot's close releases its
 * cursor and its icon through IconLoader.
 */
package com.syvanex.forecaweather.provider;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import weather.ui.IconLoader;

import java.util.ArrayList;

public class ForecastCursors {
    public Cursor location;
    public Cursor types;
    public ArrayList<ForecastSlot> slots;
    public Cursor locationIds;
    
    public void close() {
        if (location != null) location.close();
        if (locationIds != null) locationIds.close();
        if (types != null) types.close();
        if (slots != null) {
            int l = slots.size();
            for (int i = 0; i < l; i++) {
                ForecastSlot slot = slots.get(i);
                slot.close();
            }
        }
    }
    
    /**
     * A slot's close nulls its cursor and icon after releasing them, so a repeated close does not
     * close the same cursor twice.
     */
    public static class ForecastSlot {
        public Drawable icon;
        public int type;
        public int flags;
        public Cursor cursor;
        public int position;
        
        public void close() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            IconLoader.recycleDrawable(icon);
            icon = null;
        }
    }
}
