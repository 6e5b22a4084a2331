/*
 * Tests the locations list in VIEW mode against the local feed server: refreshing current
 * conditions, opening the reorder screen, switching the list's view mode, and the about and
 * what's-new dialogs. setUp starts the feed, marks the app online, starts the work manager and
 * replaces the shared AppPreferences instance before any test opens the list. row reads a view's
 * text from a freshly built first row and treats a hidden view on the path as empty, so waits on
 * it pass only once the data is actually shown.
 */
package com.syvanex.forecaweather.activity;

import static com.syvanex.forecaweather.TestSupport.addLocation;
import static com.syvanex.forecaweather.TestSupport.online;
import static com.syvanex.forecaweather.TestSupport.startFeed;
import static com.syvanex.forecaweather.TestSupport.stopFeed;
import static com.syvanex.forecaweather.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.weather.AppPreferences;
import feed.FeedServer;

/** The locations list (VIEW): refresh, sort and view mode, and the about and what's-new dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LocationsListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        feed = startFeed();
        online(app);
        TestWorkManager.start(app);
        // this test's own preferences, not an earlier test's
        AppPreferences.instance = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        stopFeed(feed);
    }

    @Test
    public void theRefreshButtonFetchesTheConditionsAgain() {
        addLocation(app, "524901", "Moscow");
        ForecastLocationsActivity list = open();
        // Waits for the single stored current-conditions row from the fetch that follows opening
        // the list.
        waitFor(() -> currentRows() == 1);
        // After every current-conditions row is deleted, the next row can only come from the
        // refresh.
        resolver.delete(WeatherContract.CurrentConditions.CURRENT_CONDITIONS_URI, null, null);

        list.findViewById(R.id.btn_title_refresh).performClick();
        waitFor(() -> currentRows() == 1);
        waitFor(() -> row(list, R.id.temperature).length() > 0);
    }

    @Test
    public void sortOpensTheReorderListAndViewModeShowsDailyHighAndLow() {
        long moscow = addLocation(app, "524901", "Moscow");
        addLocation(app, "2643743", "London");
        ForecastLocationsActivity list = open();

        shadowOf(list).clickMenuItem(R.id.menu_sort);
        ShadowActivity.IntentForResult sort = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, sort.intent.getAction());
        ForecastLocationsActivity edit = Robolectric.buildActivity(ForecastLocationsActivity.class, sort.intent).setup().get();
        waitFor(() -> edit.adapter.getCount() == 2);
        // Dropping position 0 on position 1 and then finishing the drop moves Moscow from first to
        // second.
        edit.dropListener.onDrop(0, 1);
        edit.dropListener.onDropFinished();
        assertNotEquals(moscow, edit.adapter.getItemId(0));
        assertEquals(moscow, edit.adapter.getItemId(1));

        shadowOf(list).clickMenuItem(R.id.menu_view_expanded_forecast);
        // The menu choice is written to the default shared preferences, where it reads back as
        // mode 2.
        assertEquals(2, WeatherPreferenceActivity.getViewMode(PreferenceManager.getDefaultSharedPreferences(app)));
        waitFor(() -> row(list, R.id.high_temp).length() > 0 && row(list, R.id.low_temp).length() > 0);
        // the mode stays for the next time the list opens, already for the query onStart makes
        ActivityController<ForecastLocationsActivity> again = Robolectric.buildActivity(ForecastLocationsActivity.class,
                ForecastLocationsActivity.createIntent(app, Intent.ACTION_VIEW)).create().start();
        waitFor(() -> again.get().adapter.getCursor() != null);
        // getColumnIndex returns -1 for an absent column, so finding low_temp shows the cursor was
        // queried with it in this mode.
        assertNotEquals(-1, again.get().adapter.getCursor().getColumnIndex("low_temp"));
        // and a mode changed in the settings while the list was away holds when it comes back
        WeatherPreferenceActivity.setViewMode(PreferenceManager.getDefaultSharedPreferences(app), 0);
        // Stopping and restarting runs onRestart and onStart again, which must re-read the mode;
        // with mode 0 the low_temp column is gone.
        again.stop().restart();
        waitFor(() -> again.get().adapter.getCursor() != null);
        assertEquals(-1, again.get().adapter.getCursor().getColumnIndex("low_temp"));
    }

    @Test
    public void whatsNewShowsOnceAndAboutOpensFromTheMenu() {
        ForecastLocationsActivity list = open();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.whats_new_header), shadowOf(whatsNew).getTitle());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        open();
        // Reopening the list shows no new dialog: the latest alert dialog is still the one
        // dismissed above.
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(list).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.menu_about), shadowOf(about).getTitle());
        // The about dialog's view is a TextView holding the about text.
        assertEquals(app.getString(R.string.about_text), ((TextView) shadowOf(about).getView()).getText().toString());
    }

    private ForecastLocationsActivity open() {
        return Robolectric.buildActivity(ForecastLocationsActivity.class,
                ForecastLocationsActivity.createIntent(app, Intent.ACTION_VIEW)).setup().get();
    }

    private int currentRows() {
        try (Cursor c = resolver.query(WeatherContract.CurrentConditions.CURRENT_CONDITIONS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The text of a view in the list's first row. */
    static String row(ForecastLocationsActivity list, int viewId) {
        ListView listView = list.findViewById(R.id.locations_list);
        // An empty adapter gives "", so waits on the text keep polling.
        if (list.adapter.getCount() == 0) return "";
        // A new row view is built from the adapter instead of reading the list's child, so the
        // text reflects the adapter's current cursor.
        View row = list.adapter.getView(0, null, listView);
        TextView text = row.findViewById(viewId);
        // Walks from the text view up to, but not including, the row; any ancestor that is not
        // VISIBLE makes the value count as not shown.
        for (View v = text; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return "";
        }
        return text.getText().toString();
    }
}
