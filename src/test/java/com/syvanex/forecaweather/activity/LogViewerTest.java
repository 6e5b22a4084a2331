/*
 * Checks that the log viewer's errors filter leaves only error-level lines, keeps an error's
 * exception text beside its message, and puts the newest entry on top. The test writes four log
 * lines at different levels and opens LogViewerActivity. It then picks the errors radio button,
 * waits for the text view to be redrawn, and checks every shown line and the order of its own
 * entries.
 */
package com.syvanex.forecaweather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrono.libs.logviewer.LogViewerActivity;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    @Test
    public void theErrorsFilterShowsOnlyTheErrorLinesAndTheirExceptionsNewestFirst() {
        // The info and warning lines are there to be filtered out. Of the two errors, only the
        // first carries an exception, so the test can see where the exception text lands.
        Log.i("LogViewerTest", "an info");
        Log.e("LogViewerTest", "first error", new IllegalStateException("disk full"));
        Log.w("LogViewerTest", "a warning");
        Log.e("LogViewerTest", "second error");
        LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        ((RadioGroup) activity.findViewById(R.id.filterRG)).check(R.id.errorsRB);

        TextView text = activity.findViewById(R.id.text);
        // the filtering runs in AsyncTasks (all lines on start, then errors) that reply through the main looper
        TestSupport.waitFor(() -> !text.getText().toString().contains("a warning") && text.getText().toString().contains("error"));
        List<String> ours = new ArrayList<>();
        for (String line : text.getText().toString().split("\n")) {
            assertTrue(line, line.contains("E/"));
            // Only this test's lines are kept, cut after the first ": ", so a line ending in
            // "LogViewerTest: second error" becomes "second error".
            if (line.contains("LogViewerTest")) ours.add(line.substring(line.indexOf(": ") + 2));
        }
        // an entry's exception follows its message, as logcat prints it (lines newest first)
        assertEquals("second error", ours.get(0));
        // Because the lines run newest first, the exception line comes just above "first error"
        // and ends the list.
        assertEquals(List.of("java.lang.IllegalStateException: disk full", "first error"), ours.subList(ours.size() - 2, ours.size()));
    }
}
