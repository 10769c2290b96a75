/*
 * Draws its label text after the bar itself on each onDraw, measuring the text every time so a
 * label set through setText is centred whatever its length.
 */
package com.dalrolio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a text label drawn centred over the bar.
 */
public class TextProgressBar extends ProgressBar {

    private String text = "";
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs) {
        // progressBarStyleHorizontal is passed as the default style, so the bar is horizontal and
        // determinate even when the layout XML names no style.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        textPaint.setColor(Color.BLACK);
        // 12sp is converted to pixels for this display, so the label follows the user's font
        // scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // x centres the text box, and y is the baseline that centres it vertically: with height 40
        // and text height 10 the baseline is at 25, so the glyphs span 15 to 25.
        canvas.drawText(text, (getWidth() - bounds.width()) / 2,
                (getHeight() + bounds.height()) / 2, textPaint);
    }

    public synchronized void setText(String text) {
        // invalidate() makes onDraw run again with the new label.
        this.text = text;
        invalidate();
    }
}
