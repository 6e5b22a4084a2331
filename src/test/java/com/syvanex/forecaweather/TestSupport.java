package com.syvanex.forecaweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherUpdater;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import feed.FeedServer;

/** The setup that tests share: the feed stand-in, the update's constraints, stored locations, and waiting. */
public final class TestSupport {
    /** Starts the feed stand-in on a free loopback port and points the app at it. */
    public static FeedServer startFeed() throws IOException {
        FeedServer feed = FeedServer.start(0);
        System.setProperty(WeatherContract.feedProperty, "127.0.0.1:" + feed.port());
        return feed;
    }

    public static void stopFeed(FeedServer feed) {
        feed.stop();
        System.clearProperty(WeatherContract.feedProperty);
    }

    /** Online (validated) and charged, so the update request's constraints hold. */
    public static void online(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Stores a location under its feed id, with no forecasts yet. */
    public static long addLocation(Context context, String key, String name) {
        PWLocation location = new PWLocation();
        location.key = key;
        location.name = name;
        return WeatherContract.ForecastLocationTable.insertLocation(context, context.getContentResolver(), location);
    }

    /**
     * Stores a location and, the way an update writes them, the rows that {@code rows} gives for each of
     * its forecast types that {@code types} selects (0: all), valid for a day.
     */
    public static long addLocation(Context context, PWLocation location, int types,
            IntFunction<ArrayList<WeatherContract.ForecastEntry>> rows) {
        ContentResolver resolver = context.getContentResolver();
        long id = WeatherContract.ForecastLocationTable.insertLocation(context, resolver, location);
        try (Cursor c = ForecastLoader.queryLocationTypes(resolver, id, types)) {
            while (c.moveToNext()) {
                WeatherUpdater.saveForecasts(resolver, c.getLong(0), c.getInt(3),
                        System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS, rows.apply(c.getInt(3)));
            }
        }
        return id;
    }

    /**
     * Runs the main looper until {@code done} holds: loads and updates run on their own threads and
     * reply through it. The wait is in real time (SystemClock.sleep would only move the paused clock),
     * and the paused clock moves on with it, so frames and delayed messages run as on a device.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
