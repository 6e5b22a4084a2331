/*
 * Startup resets the log, records the app start, creates the shared preferences object and fills
 * in default settings before subscribing to the "update" messaging topic. The subscription result
 * is only logged and is never retried.
 */
package com.syvanex.forecaweather;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syvanex.forecaweather.activity.WeatherPreferenceActivity;
import com.syvanex.forecaweather.util.AppLog;

import app.weather.AppPreferences;

import androidx.multidex.MultiDexApplication;

public class ForecaWeatherApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.reset();
		AppLog.logAppStart();
		AppPreferences.getOrCreate(this);

		// set up preference defaults
		WeatherPreferenceActivity.initDefaultValues(this);

		// subscribeToTopic completes asynchronously, so onCreate returns before the listener logs
		// success or failure.
		FirebaseMessaging.getInstance().subscribeToTopic("update")
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						String msg = "Subscribed to 'update'";
						if (!task.isSuccessful()) msg = "Subscription to 'update' failed";
						AppLog.logDebug(getClass(), msg);
					}
				});
	}
}
