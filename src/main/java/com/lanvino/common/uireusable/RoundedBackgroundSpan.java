/*
 * Replacement span that paints its characters over a rounded rectangle filled with one resource
 * color, then draws the text in a second resource color. Both colors and the 8dp corner radius are
 * resolved once in the constructor. getSize reports the plain text width, so layout reserves
 * exactly the width that draw covers.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.style.ReplacementSpan;

import com.lanvino.common.util.Utils;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private int backgroundColor;
    private int textColor;
    private int cornerRadius;

    public RoundedBackgroundSpan(Context context, int backgroundColorResId, int textColorResId) {

        // The two-argument, theme-aware getColor exists only from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            backgroundColor = context.getResources().getColor(backgroundColorResId, null);
            textColor = context.getResources().getColor(textColorResId, null);
        } else {
            backgroundColor = context.getResources().getColor(backgroundColorResId);
            textColor = context.getResources().getColor(textColorResId);
        }
        this.cornerRadius = (int) Utils.convertDpsToPixels(8);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // The box spans the measured text width and a fixed 20dp down from the line top,
        // regardless of font size.
        RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), top + Utils.convertDpsToPixels(20));
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        // The shared Paint is switched to the text color after the fill, so the glyphs are drawn
        // over the box in their own color.
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
