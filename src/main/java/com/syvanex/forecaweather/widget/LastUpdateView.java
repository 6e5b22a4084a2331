/*
 * Status line that shows a spinner with a message while an update runs, or otherwise the time of
 * the last update. set reads a ContentRowWatcher's flags, type and timestamp. The views it writes
 * are bound in onFinishInflate, so set may only be called after inflation.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ContentRowWatcher;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LastUpdateView extends RelativeLayout {
	/**
	 * Index-matched with STATUS_MESSAGES; types 4, 64 and 128 share one message.
	 */
	public static final int[] STATUS_CODES = { 1, 2, 4, 64, 128, };

	public static final int[] STATUS_MESSAGES = { R.string.updating_current_conditions,
			R.string.updating_expanded_forecast, R.string.updating_detailed_forecast,
			R.string.updating_detailed_forecast, R.string.updating_detailed_forecast, };

	public ProgressBar progressBar;
	public TextView lastUpdateText;

	public LastUpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	public final void bindViews() {
		lastUpdateText = (TextView) findViewById(R.id.last_update);
		progressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
	}

	/**
	 * Flags of 1 means an update is running: the spinner shows and the message is picked by type.
	 * Any other flags, or a null status, hides the spinner and shows the last update time.
	 */
	public void set(ContentRowWatcher updateStatus) {
		if (updateStatus != null) {
			final Context context = getContext();
			if (updateStatus.flags == 1) {
				progressBar.setVisibility(VISIBLE);
				lastUpdateText.setText(getStatusMessage(context, updateStatus.type));
			} else {
				progressBar.setVisibility(GONE);
				setUpdateTime(updateStatus.timestamp);
			}
		} else {
			progressBar.setVisibility(GONE);
			setUpdateTime(0l);
		}
	}

	public static String getStatusMessage(final Context context, int forecastType) {
		int messageResId = -1;
		// Linear search of the parallel arrays; a type that is not listed gives an empty string
		// rather than a lookup failure.
		for (int i = 0, count = STATUS_CODES.length; i < count; i++) {
			if (STATUS_CODES[i] == forecastType) {
				messageResId = STATUS_MESSAGES[i];
				break;
			}
		}

		return messageResId != -1 ? context.getString(messageResId) : "";
	}

	private void setUpdateTime(long lastUpdate) {
		// A timestamp of zero or less, as passed for a null status, clears the text.
		if (lastUpdate > 0) {
			final Context context = getContext();
			final Date date = new Date(lastUpdate);
			// Updates from today show only the time and older ones only the date, both in the
			// user's system format.
			final String dateString = DateUtils.isToday(lastUpdate)
					? ((SimpleDateFormat) DateFormat.getTimeFormat(context)).format(date)
					: ((SimpleDateFormat) DateFormat.getDateFormat(context)).format(date);

			// The text reads as the last_update string, then a colon and a space, then the
			// formatted value.
			final StringBuilder builder = new StringBuilder()
					.append(context.getString(R.string.last_update)).append(": ")
					.append(dateString);

			lastUpdateText.setText(builder.toString());
		} else {
			lastUpdateText.setText("");
		}
	}
}
