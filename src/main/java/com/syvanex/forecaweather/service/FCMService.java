package com.syvanex.forecaweather.service;

import android.annotation.SuppressLint;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.util.AppLog;

/**
 * The default token-refresh handler is inherited unchanged, which is what this lint suppression
 * covers.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FCMService extends FirebaseMessagingService {

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		AppLog.logDebug(getClass(), "PUSH Received");
		// Every push triggers the same update request; the message payload is never read.
		WeatherContract.enqueueUpdate(getApplicationContext(), -1L, 199);
	}
}
