package com.syvanex.forecaweather.appwidget;

import app.weather.WakeLockManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The widget ids waiting for ForecaWeatherAppWidgetService. ForecaWeatherAppWidgetProvider adds
 * ids and sets updateRequested under lock while holding WakeLockManager's wake lock; the
 * service's thread takes them under the same lock until no request is left.
 */
public class WidgetUpdateQueue {

    public static final Object lock = new Object();
    public static boolean threadRunning;
    public static boolean updateRequested;
    private static final Set<Integer> pendingIds = new LinkedHashSet<>();

    /**
     * Ids already waiting are not added twice. Call under lock.
     */
    public static void addAppWidgetIds(int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            pendingIds.add(appWidgetId);
        }
    }

    /**
     * Returns the waiting ids, in the order they came, and empties the queue. Call under lock.
     */
    public static int[] takePendingIds() {
        int[] ids = new int[pendingIds.size()];
        int i = 0;
        for (int appWidgetId : pendingIds) {
            ids[i++] = appWidgetId;
        }
        pendingIds.clear();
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
