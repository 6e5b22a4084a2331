package com.syvanex.forecaweather.widget;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.syvanex.forecaweather.R;

/**
 * Pair of buttons that open the "from" and "to" time dialogs by dialog id.
 */
public class FromToTime extends LinearLayout implements View.OnClickListener {

    public interface TimeRangeListener {
    }

    public Button fromButton = null;
    public Button toButton = null;

    /**
     * 0 means no dialog, so clicks do nothing until an id is assigned.
     */
    public int fromDialogId = 0;
    public int toDialogId = 0;

    public FromToTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No listener is ever registered, so this always yields null.
    public static TimeRangeListener getListener(FromToTime view) {
        return null;
    }

    /**
     * Both buttons must exist in the inflated layout, otherwise setOnClickListener throws.
     */
    public final void bindButtons() {
        fromButton = (Button) findViewById(R.id.edit_repeat_from_button);
        fromButton.setOnClickListener(this);

        toButton = (Button) findViewById(R.id.edit_repeat_to_button);
        toButton.setOnClickListener(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        bindButtons();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        // The view's context must be an Activity for showDialog, otherwise the cast throws.
        case R.id.edit_repeat_from_button:
            if (fromDialogId != 0) {
                ((Activity) getContext()).showDialog(fromDialogId);
            }
            break;
        case R.id.edit_repeat_to_button:
            if (toDialogId != 0) {
                ((Activity) getContext()).showDialog(toDialogId);
            }
            break;
        }
    }

    public TimePickerDialog.OnTimeSetListener fromTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            FromToTime.getListener(FromToTime.this);
        }
    };

    public TimePickerDialog.OnTimeSetListener toTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            FromToTime.getListener(FromToTime.this);
        }
    };
}
