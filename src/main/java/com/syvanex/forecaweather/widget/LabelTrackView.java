/*
 * Chart track that draws a centred heading line at the top and, below it, a label box on a
 * background drawable. The box is centred on getCenterX and kept within the padded width. showText
 * and changeText rebuild the label text through buildText and measure it, keeping either a
 * StaticLayout for styled text or a plain width. onSizeChanged fixes the box's vertical place, and
 * onDraw draws from those cached values.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.syvanex.forecaweather.R;

public class LabelTrackView extends ChartTrackView {

	public static final ForegroundColorSpan LABEL_COLOR_SPAN = new ForegroundColorSpan(0xff707070);
	public Drawable labelBackground;
	public int labelMarginTop;
	public Rect labelPadding = new Rect();
	public Rect labelBounds = new Rect();
	public int labelBoxHeight;
	public int labelTop;
	public int labelBottom;
	public int labelBoxWidth;

	public LabelTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final Resources res = getResources();

		paint.setTextSize(res.getDimension(R.dimen.chart_track_date));
		paint.setColor(0xffffffff);
		textFontMetrics = paint.getFontMetricsInt();

		textPaint.setTextSize(res.getDimension(R.dimen.chart_track_label));
		textPaint.setColor(0xff000000);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		fontMetrics = textPaint.getFontMetricsInt();
		tickWidth = fontMetrics.descent - fontMetrics.ascent;
		labelMarginTop = res.getDimensionPixelOffset(R.dimen.chart_track_label_margin_top);

		labelBackground = res.getDrawable(R.drawable.track_label_background);
		labelBackground.getPadding(labelPadding);
		// The box height covers the text line plus vertical padding but is never less than the
		// drawable's own height. A 20 px line with 4 px padding on each side gives 28, which is
		// raised to 32 if the drawable is 32 tall.
		labelBoxHeight = Math.max(tickWidth + labelPadding.bottom + labelPadding.top,
				labelBackground.getIntrinsicHeight());
		flags |= 2;
	}

	@Override
	public void showText(ChartView chartView, int index) {
		super.showText(chartView, index);

		updateLabel(chartView, index);
	}

	@Override
	public void changeText(ChartView chartView, int index) {
		super.changeText(chartView, index);

		updateLabel(chartView, index);
	}

	public final void updateLabel(ChartView chartView, int index) {
		charText = buildText(chartView, index, LABEL_COLOR_SPAN, null);
		// Styled text needs a StaticLayout to keep its spans when drawn; plain text is drawn with
		// drawText at its measured width.
		if (charText instanceof Spannable) {
			tickOffset = (int) Layout.getDesiredWidth(charText, textPaint);
			layout = new StaticLayout(charText, textPaint, tickOffset, Layout.Alignment.ALIGN_CENTER,
					1.0f, 0.0f, false);
		} else {
			layout = null;
			tickOffset = (int) textPaint.measureText(charText, 0, charText.length());
		}

		labelBoxWidth = Math.max(tickOffset + labelPadding.left + labelPadding.right,
				labelBackground.getIntrinsicWidth());
		labelBounds.left = getPaddingLeft();
		labelBounds.right = getWidth() - getPaddingRight();
		chartView.isRectVisible(labelBounds);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final float cx = getCenterX();

		canvas.drawText(text, 0, text.length(), (width - textWidth) / 2, getPaddingTop()
				- textFontMetrics.top, paint);

		if (!TextUtils.isEmpty(charText)) {
			// Clamped horizontally. In a 100 px wide view with no padding and a 40 px box, a
			// centre of 10 gives left -10, which moves to 0. A centre of 95 gives right 115, so
			// the box becomes 60 to 100. If the box is wider than the bounds, the right edge wins.
			int left = (int) cx - labelBoxWidth / 2;
			if (left < labelBounds.left) {
				left = labelBounds.left;
			}
			int right = left + labelBoxWidth;
			if (right > labelBounds.right) {
				left = labelBounds.right - labelBoxWidth;
				right = labelBounds.right;
			}
			final int top = labelTop;
			final int bottom = labelBottom;

			labelBackground.setBounds(left, top, right, bottom);
			labelBackground.draw(canvas);
			if (layout != null) {
				canvas.save();
				canvas.translate(left + labelPadding.left, top + labelPadding.top);
				layout.draw(canvas);
				canvas.restore();
			} else {
				final int x = (left + ((right - left) - tickOffset) / 2);
				// Centres the text line vertically in the box; ascent is negative, so subtracting
				// it moves the baseline down.
				final int y = top + ((bottom - top) - tickWidth) / 2 - fontMetrics.ascent;
				canvas.drawText(charText, 0, charText.length(), x, y, textPaint);
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int start = getPaddingTop() + labelMarginTop;
		final int count = labelBoxHeight;
		// Centres the box in the space below the top padding and margin, but never above that
		// space. With a start of 10, height 60 and a 28 px box, top is 10 + 11 = 21. With height
		// 30 it would be 6, so it stays at 10.
		labelTop = start + (h - start - count) / 2;
		if (labelTop < start) {
			labelTop = start;
		}
		labelBottom = labelTop + count;
		labelBounds.left = getPaddingLeft();
		labelBounds.right = w - getPaddingRight();
	}

}
