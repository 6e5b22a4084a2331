/*
 * TextView that can draw a white dashed line under its text, 2 px thick with 4 px dashes and gaps.
 * The line runs from x 0 to the measured width of the whole text and sits one stroke width above
 * the bottom.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

public class DashUnderlinedTextView extends androidx.appcompat.widget.AppCompatTextView {
    public Paint paint;
    public boolean underlined;

    public DashUnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2.0f);
        paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (underlined) {
            final float lineEnd = getPaint().measureText(getText().toString());
            final float lineY =  getHeight() - paint.getStrokeWidth();

            canvas.drawLine(0, lineY, lineEnd, lineY, paint);
        }
    }

    /**
     * Only stores the flag; the line appears or disappears at the next onDraw.
     */
    public void setUnderline(boolean enabled) {
        underlined = enabled;
    }
}
