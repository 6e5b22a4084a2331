/*
 * Runs the app once in a Robolectric JVM against a local feed server and reports what its first
 * screen shows. LaunchActivity is driven through setup, the activity it starts is read back from
 * the shadow application and built with that same intent, and its window is measured and drawn off
 * screen at 480 by 800 pixels. The feed server is stopped even if a step fails.
 */
package com.syvanex.forecaweather.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syvanex.forecaweather.TestSupport;
import com.syvanex.forecaweather.workers.TestWorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import feed.FeedServer;

/**
 * The README's start command (not part of the test suite): starts the feed stand-in on loopback, points the app
 * at it, launches LaunchActivity as the launcher does, prints the visible texts of the screen it opens and writes
 * a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestWorkManager.start(RuntimeEnvironment.getApplication());
        FeedServer feed = TestSupport.startFeed();
        try {
            Robolectric.buildActivity(LaunchActivity.class).setup();
            // LaunchActivity hands off rather than showing content, so the intent it started names
            // the screen to build; if it started nothing, this is null and the next line throws.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            // Exact specs force a 480 by 800 layout whatever the emulated display, matching the
            // bitmap so the drawn view fills it.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, which must already contain
            // target.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            TestSupport.stopFeed(feed);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so only visible texts
        // print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
