/*
 * Tests the older widget providers, whose drawing is done by ForecaWeatherAppWidgetService. After
 * each update the test runs that service's work on the test thread through runUpdateService, then
 * reads the views the shadow AppWidgetManager holds for the widget. One test checks that each kind
 * draws the location name and temperature. The other checks that the chart widget's title button
 * moves its chart style.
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
import android.os.Looper;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldGenerationWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the started ForecaWeatherAppWidgetService does, on this thread. */
    private void runUpdateService() {
        // Builds and creates the service, then calls its run method directly, so its work is
        // finished before the test reads the views.
        Robolectric.buildService(ForecaWeatherAppWidgetService.class).create().get().run();
    }

    @Test
    public void eachKindDrawsItsLocationAndTemperature() {
        long riga = addLocation(app, "Riga");
        List<AppWidgetProvider> kinds = Arrays.asList(new FullAppWidgetProvider(), new HalfAppWidgetProvider(),
                new HalfVerticalAppWidgetProvider(), new IntermediateAppWidgetProvider(), new MediumAppWidgetProvider());
        for (AppWidgetProvider kind : kinds) {
            int id = place(app, kind.getClass());
            storeWidget(app, id, riga);
            // onUpdate alone doesn't draw for these kinds. The text is read only after the service
            // has run.
            kind.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
            runUpdateService();
            assertEquals(kind.toString(), "Riga", text(app, id, R.id.appwidget_title));
            assertEquals("17°", text(app, id, R.id.appwidget_temperature));
        }
    }

    @Test
    public void chartTitleCyclesTheChartStyle() {
        int id = place(app, ChartAppWidgetProvider.class);
        storeWidget(app, id, addLocation(app, "Riga"));
        // A data update redraws it through its own path.
        ForecastWidgetProvider.performUpdate(app, new int[] {id});
        runUpdateService();
        assertEquals("Riga", text(app, id, R.id.location_name));
        assertTrue(text(app, id, R.id.chart_name).contains(app.getString(R.string.temperature_chart)));

        // Clicking the title sends a broadcast. Idling delivers it to the provider, and the
        // service then redraws the widget.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.appwidget_chart_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the button's broadcast reaches the provider
        runUpdateService();

        // From the style 0 that storeWidget writes, one click leaves 2 in the table, and the chart
        // name changes from the temperature chart to the precipitation probability chart.
        assertEquals(2, WeatherContract.AppWidgetTable.getStyle(app.getContentResolver(), id));
        assertTrue(text(app, id, R.id.chart_name).contains(app.getString(R.string.precip_prob_chart)));
    }
}
