package com.syvanex.forecaweather.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class UnitsOfMeasurePreference extends ListPreference {
	/**
	 * Interface used to notify the listener of the value selection by click
	 */
	public static interface ValueSelectedListener {
		/**
		 * Called when new value is selected
		 * @param value The selected value.
		 */
		void onValueSelected(String value);
	}
	public ValueSelectedListener valueListener;
	public int selectedIndex;

	public UnitsOfMeasurePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set listener to deliver selected value changes
	 * @param listener which listens for changes
	 */
	public void setValueListener(ValueSelectedListener listener) {
		valueListener = listener;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		final CharSequence[] entryValues = getEntryValues();
		// selectedIndex is -1 when the stored value is not among the entries, and then nothing is
		// saved.
		if (positiveResult && selectedIndex >= 0 && entryValues != null) {
			String value = entryValues[selectedIndex].toString();
			// The value is stored only if the change listener accepts it.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final String value = getValue();
		final int initialSelection = findIndexOfValue(value);
		selectedIndex = initialSelection;
		builder.setSingleChoiceItems(getEntries(), initialSelection, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping an item commits it at once. It reports the positive button so
				// onDialogClosed saves it, then closes the dialog.
				selectedIndex = which;
				UnitsOfMeasurePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
				CharSequence[] entryValues = getEntryValues();
				if (selectedIndex >= 0 && entryValues != null) {
					// valueListener must be set before the dialog is shown. It is called even when
					// the change listener rejected the value.
					valueListener.onValueSelected(entryValues[selectedIndex].toString());
				}
			}
		});
		// No positive button is shown, because picking an item already commits it.
		builder.setPositiveButton(null, null);
	}
}
