/*
 * Lays out a high and a low temperature TextView and draws a horizontal line through its vertical
 * middle, behind the children, in the low view's current text color. Both views are found by id
 * when inflation finishes, so setTemperatures and drawing depend on the layout containing
 * high_temp and low_temp children.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanex.forecaweather.R;

/**
 * Horizontal row that shows high and low temperatures using {@link TextView}s and
 * divides them with a line.
 * <p>
 * You'll need to provide this view with {@code high_temp} and {@code low_temp} views.
 */
public class TemperatureView extends LinearLayout {
	public TextView highTempView;
	public TextView lowTempView;
	public Paint dividerPaint;

	public TemperatureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Square caps extend the stroke by half its width past each end of the line.
		final int width = getResources().getDimensionPixelSize(R.dimen.temperature_divider_width);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStyle(Paint.Style.STROKE);
		dividerPaint = paint;
	}

	public final void findTempViews() {
		highTempView = (TextView) findViewById(R.id.high_temp);
		lowTempView = (TextView) findViewById(R.id.low_temp);
	}

	public void setTemperatures(String high, String low) {
		highTempView.setText(high);
		lowTempView.setText(low);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		final Paint p = dividerPaint;
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		final float x1 = getPaddingLeft();
		// Integer division, so a height of 41 gives y 20. The line stops 2 px short of the right
		// padding.
		final float y = getHeight() / 2;
		final float x2 = getRight() - getLeft() - getPaddingRight() - 2;

		p.setColor(lowTempView.getCurrentTextColor());
		// Both scroll offsets are zero exactly when their bitwise OR is zero; otherwise the canvas
		// is shifted by the scroll for the line and then shifted back.
		if ((scrollX | scrollY) == 0) {
			canvas.drawLine(x1, y, x2, y, p);
		} else {
			canvas.translate(scrollX, scrollY);
			canvas.drawLine(x1, y, x2, y, p);
			canvas.translate(-scrollX, -scrollY);
		}
		// The line is drawn before the children so the text paints over it.
		super.dispatchDraw(canvas);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		findTempViews();
	}
}
