/*
 * Covers the location list's editing jobs through the real activities, with a local feed server
 * answering searches. Each test seeds rows with TestSupport.addLocation, drives the UI, and then
 * reads the provider directly in sort_order, so the assertions check what was stored rather than
 * what is drawn. The search, open and touch helpers wait or idle the main looper after each
 * action, because results, list rows and drag handling arrive asynchronously.
 */
package com.syvanex.forecaweather.activity;

import static com.syvanex.forecaweather.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.widget.TouchInterceptor;
import com.syvanex.forecaweather.workers.TestWorkManager;
import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The locations jobs: add by search, pick, reorder by drag and drop, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class LocationsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it, so each test gets its own server.
     */
    private FeedServer feed;

    @Before
    public void startFeed() throws Exception {
        TestWorkManager.start(app);
        feed = TestSupport.startFeed();
    }

    @After
    public void stopFeed() {
        TestSupport.stopFeed(feed);
    }

    @Test
    public void searchAddsTheChosenCityAndAsksBeforeAddingItAgain() {
        AddLocationActivity activity = Robolectric.buildActivity(AddLocationActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        ListView list = search(activity, "London");
        // The result row is built from the adapter so that its title view can be read.
        assertEquals("London", activity.resultsAdapter.getView(0, null, list)
                .<android.widget.TextView>findViewById(R.id.title).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // One click stores the chosen city, which becomes the only row and so the first in sort
        // order.
        assertEquals("London", stored("name"));

        // Already stored: the user is asked first, and confirming adds it once more.
        list.performItemClick(list.getChildAt(0), 0, 0);
        confirm();
        // A confirmed duplicate is stored as a second row rather than being merged into the first.
        assertEquals(2, count());
    }

    @Test
    public void pickReturnsTheChosenLocation() {
        TestSupport.addLocation(app, "2950159", "Berlin");
        long tokyo = TestSupport.addLocation(app, "1850147", "Tokyo");
        ForecastLocationsActivity activity = open(Intent.ACTION_PICK);
        ListView list = activity.findViewById(R.id.locations_list);

        // Position 1 holds Tokyo, the second row added, and the click passes that row's id from
        // the list.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The pick comes back as the location table URI with the Tokyo row id appended.
        assertEquals(ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, tokyo),
                shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void aCityAddedFromThePickListIsReturnedAsThePick() {
        ForecastLocationsActivity picker = open(Intent.ACTION_PICK);
        picker.findViewById(R.id.btn_title_add).performClick();
        // The add screen is built from the exact intent the picker started, so its result can be
        // routed back with receiveResult.
        Intent addIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class, addIntent).setup().get();
        ListView results = search(add, "Tokyo");

        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Delivering the add screen's result makes the new location the picker's own result;
        // querying that URI proves the row exists and is named Tokyo.
        shadowOf(picker).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        try (Cursor c = app.getContentResolver().query(shadowOf(picker).getResultIntent().getData(),
                new String[]{"name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Tokyo", c.getString(0));
        }
    }

    @Test
    public void draggingTheFirstRowToTheLastChangesTheStoredOrder() {
        TestSupport.addLocation(app, "2950159", "Berlin");
        TestSupport.addLocation(app, "1850147", "Tokyo");
        TestSupport.addLocation(app, "2147714", "Sydney");
        ForecastLocationsActivity activity = open(Intent.ACTION_EDIT);
        TouchInterceptor list = activity.findViewById(R.id.locations_list);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.icon);
        // The press lands in the middle of the first row's icon, the view this test uses as the
        // drag handle.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        float bottom = list.getChildAt(2).getBottom();
        // A tap on the handle drops the row where it was: the list keeps its rows.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // The drop task runs asynchronously, so waiting for it keeps the tap from overlapping the
        // real drag that follows.
        waitFor(() -> list.isDropTaskFinished() && list.getCount() == 3);

        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The pointer moves in 12-pixel steps with 20 ms idled after each, so the list sees a
        // gradual drag down to the bottom of the third row.
        for (float to = y; to < bottom; to += 12) touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, bottom);
        // Berlin, which was dragged from first place, is now stored last.
        waitFor(() -> "Tokyo,Sydney,Berlin".equals(values("name")));
    }

    @Test
    public void renameDeleteAndDeleteAll() {
        TestSupport.addLocation(app, "2950159", "Berlin");
        TestSupport.addLocation(app, "1850147", "Tokyo");
        TestSupport.addLocation(app, "2147714", "Sydney");
        ForecastLocationsActivity activity = open(Intent.ACTION_VIEW);
        ListView list = activity.findViewById(R.id.locations_list);

        // The rename dialog is reused: each showing edits the row chosen for it.
        rename(activity, list.getChildAt(0), "Home");
        rename(activity, list.getChildAt(2), "Beach");
        // Only the display titles change; the names stay as they were, as the delete check below,
        // which reads names, relies on.
        assertEquals("Home,Tokyo,Beach", values("display_title"));

        // The long click makes row 1, Tokyo, the context-menu target before the item is chosen.
        list.getChildAt(1).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(7));
        confirm();
        assertEquals("Berlin,Sydney", values("name"));

        // Delete-all also asks first, and confirming it empties the table.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirm();
        assertEquals(0, count());
    }

    private ListView search(AddLocationActivity activity, String query) {
        activity.searchText.setText(query);
        activity.searchGoButton.performClick();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for the search to end with exactly one enabled result row, so callers can click
        // child 0.
        waitFor(() -> !activity.searcher.isSearching() && list.getChildCount() == 1 && list.getAdapter().isEnabled(0));
        return list;
    }

    private ForecastLocationsActivity open(String action) {
        ForecastLocationsActivity activity = Robolectric.buildActivity(ForecastLocationsActivity.class,
                new Intent(action)).setup().get();
        ListView list = activity.findViewById(R.id.locations_list);
        // Waits until the list shows one child per stored row, so getChildAt works for every
        // seeded row.
        waitFor(() -> list.getChildCount() == count());
        return activity;
    }

    private static void rename(ForecastLocationsActivity activity, View row, String title) {
        row.performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(4));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_display_name)).setText(title);
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, so the provider is updated before the caller
        // queries it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Idling 20 ms after each event lets the list's delayed drag handling run between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Ordering by sort_order makes the joined strings follow the stored order that drag and delete
     * change.
     */
    private Cursor query(String column) {
        return app.getContentResolver().query(ForecastLocationTable.FORECAST_LOCATION_URI,
                new String[]{column}, null, null, "sort_order ASC");
    }

    private int count() {
        try (Cursor c = query("name")) {
            return c.getCount();
        }
    }

    private String stored(String column) {
        try (Cursor c = query(column)) {
            // Returns null when the table is empty.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String values(String column) {
        StringBuilder values = new StringBuilder();
        try (Cursor c = query(column)) {
            while (c.moveToNext()) values.append(values.length() > 0 ? "," : "").append(c.getString(0));
        }
        // The column values are joined with commas in sort order, for example
        // "Berlin,Tokyo,Sydney"; an empty table gives "".
        return values.toString();
    }
}
