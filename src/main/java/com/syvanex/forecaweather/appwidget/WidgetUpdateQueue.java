package com.syvanex.forecaweather.appwidget;

import app.weather.WakeLockManager;

/**
 * The widget ids waiting for ForecaWeatherAppWidgetService. ForecaWeatherAppWidgetProvider adds
 * ids and sets updateRequested under lock while holding WakeLockManager's wake lock; the
 * service's thread takes them under the same lock until no request is left.
 */
public class WidgetUpdateQueue {

    public static final Object lock = new Object();
    public static boolean threadRunning;
    public static boolean updateRequested;
    private static int[] pendingIds = new int[0];

    /**
     * Ids already waiting are not added twice. Call under lock.
     */
    public static void addAppWidgetIds(int[] appWidgetIds) {
        int[] ids = new int[pendingIds.length + appWidgetIds.length];
        System.arraycopy(pendingIds, 0, ids, 0, pendingIds.length);
        int count = pendingIds.length;
        for (int appWidgetId : appWidgetIds) {
            int i = 0;
            while (i < count && ids[i] != appWidgetId) {
                i++;
            }
            if (i == count) {
                ids[count++] = appWidgetId;
            }
        }
        pendingIds = java.util.Arrays.copyOf(ids, count);
    }

    /**
     * Returns the waiting ids and empties the queue. Call under lock.
     */
    public static int[] takePendingIds() {
        int[] ids = pendingIds;
        pendingIds = new int[0];
        return ids;
    }

    /**
     * Called by the service's thread, under lock, as it exits: the next start makes a new thread.
     */
    public static void releaseWakeLock() {
        threadRunning = false;
        WakeLockManager.releaseWakeLock();
    }
}
