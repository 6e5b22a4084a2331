/*
 * A settings row that wraps a toggle, a title and a summary: a click anywhere on the row flips the
 * toggle and reports the new state to the listener. The summary shows titleOn, formatted with the
 * next run time, or titleOff. Child views are bound in onFinishInflate, so initialize and refresh
 * need the inflated layout, and isEnabled reports the toggle state rather than the view's own
 * enabled flag.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syvanex.forecaweather.R;

import java.util.Formatter;
import java.util.Locale;

public class EnableAlarm extends LinearLayout implements View.OnClickListener,
        View.OnFocusChangeListener {
    public static interface OnEnableAlarmClickListener {
        void onEnabledChanged(boolean enabled);
    }

    public OnEnableAlarmClickListener listener;

    public String titleOn = null;
    public String titleOff = null;

    public ToggleButton toggle;
    public TextView title;
    public TextView summary;

    /**
     * Reused for every refresh; the Formatter appends into this buffer using the default locale
     * captured at construction.
     */
    public StringBuilder formatterBuffer;
    public Formatter formatter;

    public EnableAlarm(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        formatterBuffer = new StringBuilder();
        formatter = new Formatter(formatterBuffer, Locale.getDefault());
    }

    public final void bindViews() {
        toggle = (ToggleButton) findViewById(R.id.enable_alarm_toggle);
        title = (TextView) findViewById(R.id.enable_alarm_title);
        summary = (TextView) findViewById(R.id.enable_alarm_summary);

        setOnClickListener(this);
        setOnFocusChangeListener(this);
    }

    public View getToggle() {
        return toggle;
    }

    /**
     * Reads the toggle, so it throws if called before bindViews has found it.
     */
    @Override
    public boolean isEnabled() {
        return toggle.isChecked();
    }

    @Override
    public void onClick(final View v) {
        // The toggle flips first, so the listener receives the new state.
        toggle.toggle();
        if (listener != null) {
            listener.onEnabledChanged(toggle.isChecked());
        }
    }

    public void setOnEnableAlarmClickListener(final OnEnableAlarmClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the toggle without notifying the listener, then updates the summary to match.
     */
    public void initialize(final boolean enabled, final long nextTime) {
        toggle.setChecked(enabled);
        refresh(enabled, nextTime);
    }

    /**
     * Shows titleOn, a format taking the next run time, while enabled and a run is due; titleOff
     * otherwise.
     */
    public void refresh(final boolean enabled, final long nextTime) {
        if (enabled && nextTime > 0) {
            // Formatter appends to its buffer, so it is cleared first or earlier summaries would
            // pile up.
            formatterBuffer.setLength(0);
            formatter.format(titleOn, DateUtils.formatDateTime(getContext(), nextTime,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            summary.setText(formatterBuffer.toString());
        } else {
            summary.setText(titleOff);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
    }

    /**
     * Mirrors focus into the selected state so selected-state drawables follow keyboard focus.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        v.setSelected(hasFocus);
    }

    public void setTitleOff(final String titleOff) {
        this.titleOff = titleOff;
    }

    public void setTitleOn(final String titleOn) {
        this.titleOn = titleOn;
    }
}
