package com.syvanex.forecaweather.workers;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

/**
 * What the manifest's androidx.startup provider does at a device's process start, which Robolectric
 * skips: a WorkManager for the test's application. Robolectric keeps WorkManager's statics from one
 * test to the next, so each test makes its own. Its work runs on the calling thread; a worker
 * itself starts when the main looper idles.
 */
public final class TestWorkManager {
    public static void start(Context app) {
        Executor now = Runnable::run;
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app,
                new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build(),
                new WorkManagerTaskExecutor(now), true));
    }
}
