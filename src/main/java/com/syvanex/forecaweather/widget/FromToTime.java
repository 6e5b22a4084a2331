/*
 * Two buttons show a start and an end time read from AutoupdateSettings, formatted in the device
 * time format. A click on either asks the hosting Activity to show the managed dialog id given to
 * setup. The create and prepare methods build and refresh TimePickerDialogs from the stored times;
 * the from side reads getStartTime and the to side reads getRepeatOn. A picked time goes back
 * through the listener with the matching dialog id, so the caller can tell which end changed.
 */
package com.syvanex.forecaweather.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.prefs.AutoupdateSettings;

import java.util.Calendar;
import java.util.Date;

public class FromToTime extends LinearLayout implements View.OnClickListener {

    public interface OnFromToTimeSetListener {
        void onFromToTimeSet(int dialogId, int hourOfDay, int minute);
    }

    public OnFromToTimeSetListener listener = null;

    public Button fromButton = null;
    public Button toButton = null;

    /**
     * A value of 0 means no dialog, and onClick then ignores the button.
     */
    public int fromDialogId = 0;
    public int toDialogId = 0;

    public FromToTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static accessor through which the two picker callbacks below reach the current listener.
     */
    public static OnFromToTimeSetListener getListener(FromToTime view) {
        return view.listener;
    }

    public void setup(final OnFromToTimeSetListener listener, final int fromDialogId, final int toDialogId) {
        this.listener = listener;
        this.fromDialogId = fromDialogId;
        this.toDialogId = toDialogId;
    }

    public Dialog createFromDialog(final AutoupdateSettings settings) {
        return createDialog(fromTimeSetListener, settings.getStartTime());
    }

    public Dialog createToDialog(final AutoupdateSettings settings) {
        return createDialog(toTimeSetListener, settings.getRepeatOn());
    }

    public void prepareFromDialog(final Dialog dialog, final AutoupdateSettings settings) {
        prepareDialog(dialog, settings.getStartTime());
    }

    public void prepareToDialog(final Dialog dialog, final AutoupdateSettings settings) {
        prepareDialog(dialog, settings.getRepeatOn());
    }

    public void showFromTime(final AutoupdateSettings settings) {
        // Formats with the device's short time format from the millisecond value in the settings.
        fromButton.setText(DateFormat.getTimeFormat(getContext()).format(new Date(settings.getStartTime())));
    }

    public void showToTime(final AutoupdateSettings settings) {
        toButton.setText(DateFormat.getTimeFormat(getContext()).format(new Date(settings.getRepeatOn())));
    }

    public void showTimes(final AutoupdateSettings settings) {
        showFromTime(settings);
        showToTime(settings);
    }

    /**
     * Hour and minute come from a Calendar in the default time zone; 12- or 24-hour mode follows
     * the device setting.
     */
    public final Dialog createDialog(final TimePickerDialog.OnTimeSetListener l, final long time) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new TimePickerDialog(getContext(), l, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext()));
    }

    /**
     * The dialog must be a TimePickerDialog, as createDialog builds; it is reset to the stored
     * time each time it is prepared.
     */
    public final void prepareDialog(final Dialog dialog, final long time) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        ((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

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
        // Dispatches on the clicked button's id; any other view does nothing.
        switch (v.getId()) {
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

    /**
     * Each callback forwards the picked time tagged with its own dialog id; setup must have set a
     * listener before a time is picked.
     */
    public TimePickerDialog.OnTimeSetListener fromTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            FromToTime.getListener(FromToTime.this).onFromToTimeSet(fromDialogId, hourOfDay, minute);
        }
    };

    public TimePickerDialog.OnTimeSetListener toTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            FromToTime.getListener(FromToTime.this).onFromToTimeSet(toDialogId, hourOfDay, minute);
        }
    };
}
