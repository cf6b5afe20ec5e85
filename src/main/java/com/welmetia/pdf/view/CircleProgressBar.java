/*
 * Draws a light gray ring and, on top of it, a colored arc that starts at the top. The arc sweeps
 * the fraction progress/max of a full turn. Each setter stores its value and calls invalidate to
 * request a repaint. Progress above max draws as a full circle, and a max of zero or less draws
 * only the ring.
 */
package com.welmetia.pdf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc that fills clockwise from the top as progress goes from 0 to max.
 */
public class CircleProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 8 dp converted to pixels, for example 24 px at density 3.0. Both paints
        // use it so the arc covers the ring exactly.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(21, 101, 192));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half the stroke width keeps the outer
        // edge of the ring inside the view.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        if (max > 0) {
            // An angle of -90 degrees points to the top. With progress 25 and max 100 the sweep is
            // 360*25/100 = 90 degrees, a quarter turn. The float multiply keeps the division from
            // truncating to whole units.
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, false, arcPaint);
        }
    }
}
