/*
 * Tests the newer home-screen widget providers. Each test places a widget with WidgetTestSupport,
 * stores its row pointing at a location, and triggers an update or a user action. It then reads
 * the views that the shadow AppWidgetManager holds for that widget id. The cases cover drawing by
 * every kind, Hor4x1's day columns, saving and cancelling the configuration screen, and the retry
 * button enqueuing unique update work.
 */
package com.syvanex.forecaweather.appwidget;

import static com.syvanex.forecaweather.appwidget.WidgetTestSupport.addLocation;
import static com.syvanex.forecaweather.appwidget.WidgetTestSupport.place;
import static com.syvanex.forecaweather.appwidget.WidgetTestSupport.storeWidget;
import static com.syvanex.forecaweather.appwidget.WidgetTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.work.WorkManager;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewGenerationWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestWorkManager.start(app);
    }

    @Test
    public void eachKindDrawsItsLocationAndTemperature() {
        // addLocation stores a current temperature of 17, which every kind must draw as "17°".
        long riga = addLocation(app, "Riga, Latvia");
        List<AppWidgetProvider> kinds = Arrays.asList(new Hor4x1Provider(), new QuarteAppWidgetProvider(),
                new SmallAppWidgetProvider(), new TinyAppWidgetProvider());
        for (AppWidgetProvider kind : kinds) {
            // Each kind gets its own widget id, and all of them point at the same stored location.
            int id = place(app, kind.getClass());
            storeWidget(app, id, riga);
            kind.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
            // The failure message names the provider and the title it drew, so a failing kind is
            // easy to spot.
            assertTrue(kind + ": " + text(app, id, R.id.appwidget_title), text(app, id, R.id.appwidget_title).contains("Riga"));
            assertEquals("17°", text(app, id, R.id.appwidget_temperature));
        }
    }

    @Test
    public void hor4x1ShowsAsManyDayColumnsAsItsDaysSetting() {
        int id = place(app, Hor4x1Provider.class);
        // storeWidget writes num_days_in_daily as 3, and addLocation stores eight daily rows, so
        // only the setting can limit the columns.
        storeWidget(app, id, addLocation(app, "Riga"));   // 3 days
        new Hor4x1Provider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        int shown = 0;
        // Counts the forecast item views left visible. With the setting at 3, exactly three must
        // show.
        for (int item : ForecastWidgetProvider.forecastItemIds) {
            shown += widget.findViewById(item).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(3, shown);
    }

    @Test
    public void configurationSaveStoresTheChosenLocationAndRedraws() {
        addLocation(app, "Riga");
        long tartu = addLocation(app, "Tartu");
        int id = place(app, Hor4x1Provider.class);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AppWidgetConfigurationActivity activity =
                Robolectric.buildActivity(AppWidgetConfigurationActivity.class, configure).setup().get();

        // The location picker answers with the chosen location.
        activity.onActivityResult(10, AppWidgetConfigurationActivity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.syvanex.forecaweather/forecast_location/" + tartu)));

        // Saving finishes the screen with RESULT_OK, records Tartu under widget_location_id, and
        // redraws this widget with Tartu in its title.
        assertEquals(AppWidgetConfigurationActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(tartu, PreferenceManager.getDefaultSharedPreferences(app).getLong("widget_location_id", -1));
        assertTrue(text(app, id, R.id.appwidget_title).endsWith("Tartu"));
    }

    @Test
    public void locationEditLeftWithoutAChoiceKeepsTheWidgetsOwnLocation() {
        long riga = addLocation(app, "Riga");
        long tartu = addLocation(app, "Tartu");
        int id = place(app, Hor4x1Provider.class);
        storeWidget(app, id, riga);
        // Another widget was configured last, with Tartu.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("widget_location_id", tartu).commit();
        Intent edit = new Intent("com.syvanex.forecaweather.ACTION_APPWIDGET_EDIT_LOCATION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The edit action opens the screen for a widget that already has Riga.
        Robolectric.buildActivity(AppWidgetConfigurationActivity.class, edit).setup();

        // Cancelling the dialog leaves without a choice. Idling the looper then runs the cancel
        // handling.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget keeps Riga even though the shared preference now holds Tartu.
        assertTrue(text(app, id, R.id.appwidget_title).endsWith("Riga"));
    }

    @Test
    public void retryButtonEnqueuesAnUpdate() throws Exception {
        int id = place(app, TinyAppWidgetProvider.class);
        storeWidget(app, id, addLocation(app, "Riga"));
        // The widget is drawn first, so the retry button exists in the views the manager holds.
        new TinyAppWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.appwidget_retry_button).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the button's. It is addressed to Hor4x1Provider even though a Tiny
        // widget was clicked.
        Intent button = sent.get(sent.size() - 1);
        assertEquals(Hor4x1Provider.class.getName(), button.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();   // the broadcast reaches Hor4x1Provider

        // Exactly one work entry must exist under this unique name after the broadcast has been
        // handled.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ForecaWeatherWorkerUpdate").get().size());
    }
}
