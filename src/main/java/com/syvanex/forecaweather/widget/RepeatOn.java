/*
 * Row of seven day checkboxes with labels, ordered from the locale's first day of the week. Views
 * are bound after inflation. showDays fills the labels and checks from a settings mask, clicks
 * re-grey the labels and notify the listener, and getDaysOfWeek turns the boxes back into the same
 * mask.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.prefs.AutoupdateSettings;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Component that allows selection of repeated days of the week.
 */
public class RepeatOn extends LinearLayout implements View.OnClickListener {

    public interface OnDaysOfWeekSetListener {
        void onDaysOfWeekSet(View v);
    }

    public OnDaysOfWeekSetListener listener;

    /**
     * 1 when the week starts on Monday: the boxes then read DAY_OF_WEEK_VALUES from index 1.
     */
    public int firstDay = Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0;

    public static final int[] DAY_LABEL_IDS = {
        R.id.edit_repeat_day_of_week1_label,
        R.id.edit_repeat_day_of_week2_label,
        R.id.edit_repeat_day_of_week3_label,
        R.id.edit_repeat_day_of_week4_label,
        R.id.edit_repeat_day_of_week5_label,
        R.id.edit_repeat_day_of_week6_label,
        R.id.edit_repeat_day_of_week7_label
    };

    public static final int[] DAY_CHECKBOX_IDS = {
        R.id.edit_repeat_day_of_week1_checkbox,
        R.id.edit_repeat_day_of_week2_checkbox,
        R.id.edit_repeat_day_of_week3_checkbox,
        R.id.edit_repeat_day_of_week4_checkbox,
        R.id.edit_repeat_day_of_week5_checkbox,
        R.id.edit_repeat_day_of_week6_checkbox,
        R.id.edit_repeat_day_of_week7_checkbox
    };

    /**
     * Calendar day numbers (Sunday is 1) in Sunday-first order, with Sunday repeated at the end so
     * that a Monday-first offset of 1 still reaches index 7 for the seventh box.
     */
    public static final int[] DAY_OF_WEEK_VALUES = {
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        1
    };

    public CheckBox[] dayCheckBoxes;
    public TextView[] dayLabels;

    public int defaultTextColor;

    public RepeatOn(Context context, AttributeSet attrs) {
        super(context, attrs);

        dayLabels = new TextView[DAY_LABEL_IDS.length];
        dayCheckBoxes = new CheckBox[DAY_CHECKBOX_IDS.length];
    }

    public final void bindDayViews() {
        for (int i = 0, count = DAY_LABEL_IDS.length; i < count; i++) {
            TextView view = (TextView) findViewById(DAY_LABEL_IDS[i]);
            dayLabels[i] = view;
        }

        // Read before any tinting, so it is the layout's own colour that checked labels return to.
        defaultTextColor = dayLabels[0].getCurrentTextColor();

        for (int i = 0, count = DAY_CHECKBOX_IDS.length; i < count; i++) {
            CheckBox cb = (CheckBox) findViewById(DAY_CHECKBOX_IDS[i]);
            cb.setOnClickListener(this);
            dayCheckBoxes[i] = cb;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bindDayViews();
    }

    public void setOnDaysOfWeekSetListener(OnDaysOfWeekSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Labels are re-greyed before the listener runs, so the listener sees the view already
        // updated.
        tintLabels();
        if (listener != null) {
            listener.onDaysOfWeekSet(v);
        }
    }

    /**
     * The mask of the checked days, bit (Calendar day - 1) each.
     */
    public long getDaysOfWeek(AutoupdateSettings settings) {
        long days = 0;
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            if (dayCheckBoxes[i].isChecked()) {
                // Example with a Monday-first week: box 0 reads index 1, which is day 2 and bit 1,
                // and box 6 reads index 7, which is day 1 and bit 0. With Monday and Sunday
                // checked, the mask is 3.
                days |= 1 << (DAY_OF_WEEK_VALUES[i + firstDay] - 1);
            }
        }
        return days;
    }

    /**
     * Checks the days of the settings and labels each box with its day name cut to labelLength.
     */
    public void showDays(AutoupdateSettings settings, int labelLength) {
        // getShortWeekdays is indexed by Calendar day numbers 1 to 7, which DAY_OF_WEEK_VALUES
        // supplies.
        final String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            final int day = DAY_OF_WEEK_VALUES[i + firstDay];
            // A labelLength of 1 keeps only the first character; names shorter than labelLength
            // are kept whole.
            dayLabels[i].setText(names[day].substring(0, Math.min(labelLength, names[day].length())));
            // Reads the same bit layout that getDaysOfWeek writes, so the low seven bits survive
            // being shown and read back.
            dayCheckBoxes[i].setChecked((settings.getFromType() & (1 << (day - 1))) != 0);
        }
        tintLabels();
    }

    /**
     * Labels of unchecked days are greyed.
     */
    public void tintLabels() {
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            dayLabels[i].setTextColor(dayCheckBoxes[i].isChecked() ? defaultTextColor : Color.GRAY);
        }
    }
}
