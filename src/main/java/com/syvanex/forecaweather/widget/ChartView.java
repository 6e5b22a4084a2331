/*
 * Draws a WeatherChart and turns touches into a sample selection. A press picks the sample under
 * the finger, a drag moves a tracked x by the finger's change and re-picks the sample there, and
 * release or cancel clears the selection. Each step updates the chart's selected and hover
 * indexes, redraws, and notifies an OnChartTouchListener such as ChartTrackView. Chart type, data
 * and value format are passed to and read from the chart.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvanex.forecaweather.provider.WeatherContract;

import weather.chart.WeatherChart;

public class ChartView extends View {
    public WeatherChart chart;
    public float touchX;
    public float lastTouchX;
    public OnChartTouchListener touchListener;
    public int selectedIndex = -1;
    /**
     * Holds the most recent canvas passed to onDraw.
     */
    public Canvas canvas = null;

    public interface OnChartTouchListener {
        public void onTouchDown(ChartView source, int selectedIndex, float x);
        public void onTouchMove(ChartView source, int selectedIndex, float x);
        public void onTouchUp(ChartView source);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart = new WeatherChart(context);
        // Padding from the layout attributes is handed to the chart once, at construction.
        chart.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public boolean isRectVisible(Rect rect) {
        return chart.computeSeriesBounds(rect);
    }

    public void refreshIfChanged() {
        if (chart.takeComfortLevelAnnounce()) {
            invalidate();
        }
    }

    public boolean hasSelection() {
        return selectedIndex != -1;
    }

    public void setData(WeatherContract.ForecastEntry[] data, int numItems) {
        chart.setSamples(data, numItems);
    }

    public void refreshChart() {
        boolean changed = chart.resetComfortLevelAnnounce();
        if (changed) {
            invalidate();
        }
    }

    public int getChartType() {
        return chart.getChartType();
    }

    public String getFloatFormat() {
        return chart.getValueFormat();
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        super.onDraw(canvas);
        chart.draw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        chart.setBounds(0, 0, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // getIndexAt returns -1 when x hits no sample; then nothing is selected and no
                // listener is told.
                selectedIndex = chart.getIndexAt(x);
                if (selectedIndex != -1) {
                    // Tracking starts from the sample's x rather than the finger's, so the
                    // listener receives the sample position.
                    touchX = lastTouchX = chart.getSampleX(selectedIndex);

                    chart.setSelectedIndex(selectedIndex);
                    chart.setHoverIndex(selectedIndex);
                    invalidate();

                    if (touchListener != null) {
                        touchListener.onTouchDown(this, selectedIndex, touchX);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                // Tracking is relative. For example, a press at 103 that snaps to a sample at x
                // 100 sets touchX and lastTouchX to 100; moving to 110 then adds 10, so touchX
                // becomes 110 and lastTouchX 110.
                touchX += x - lastTouchX;
                lastTouchX = x;

                int selectedIndex = chart.getIndexAt(touchX);
                // Only a new, valid index updates the chart. Staying on the same sample, or
                // leaving all samples, keeps the previous selection.
                if (selectedIndex != -1 && selectedIndex != this.selectedIndex) {
                    // Snap to the sample's position when nothing was selected yet
                    if (this.selectedIndex == -1) {
                        touchX = lastTouchX = chart.getSampleX(selectedIndex);
                    }

                    this.selectedIndex = selectedIndex;

                    chart.setSelectedIndex(selectedIndex);
                    chart.setHoverIndex(selectedIndex);
                    invalidate();
                }

                // A move event is sent on every drag step while a selection exists, so the
                // listener can follow touchX.
                if (touchListener != null && this.selectedIndex != -1) {
                    touchListener.onTouchMove(this, this.selectedIndex, touchX);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only the selected index is cleared; the hover index is left as it was.
                this.selectedIndex = -1;
                chart.setSelectedIndex(-1);
                invalidate();

                if (touchListener != null) {
                    touchListener.onTouchUp(this);
                }
                break;
        }

        // Returning true keeps the gesture's later events coming to this view, even when the press
        // hit no sample.
        return true;
    }

    public void setChartType(int type) {
        chart.setChartType(type);
    }

    public void setOnChartTouchListener(OnChartTouchListener listener) {
        touchListener = listener;
    }

    public void setSelectable(boolean selectable) {
        chart.setHoverEnabled(selectable);
    }

    public void setSelection(int passedIndex) {
        chart.setHoverIndex(passedIndex);
    }
}
