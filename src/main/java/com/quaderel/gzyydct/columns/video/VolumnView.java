/*
 * Draws a volume level as a round gauge: a translucent dark disc, a grey full ring and a white arc
 * that starts at the top and sweeps clockwise to the level, with the rounded percent in the
 * middle. setProgress clamps and stores the level and asks for a redraw, and onDraw sizes every
 * part from the view's smaller side.
 */
package com.quaderel.gzyydct.columns.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** The volume indicator of the players: a ring filled to the volume, with the percent inside. */
public class VolumnView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ring = new RectF();
    /** 0..100. */
    public float progress;

    public VolumnView(Context context) {
        super(context);
    }

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float percent) {
        // Values outside 0..100 are clamped, e.g. 130 shows as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With a 120 px side the stroke is 10 px.
        float size = Math.min(getWidth(), getHeight()), stroke = size / 12;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2, paint);
        // The ring path is inset by 1.5 strokes from the disc's edge, 15 px at a 120 px side.
        ring.set((getWidth() - size) / 2 + stroke * 1.5f, (getHeight() - size) / 2 + stroke * 1.5f,
                (getWidth() + size) / 2 - stroke * 1.5f, (getHeight() + size) / 2 - stroke * 1.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.GRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // 3.6 degrees per percent, starting at the top (-90), so 40 gives a 144 degree arc.
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // The paint is still white from the arc; the size/12 shift lowers the baseline so the text
        // sits near the centre.
        canvas.drawText(Math.round(progress) + "%", getWidth() / 2f, getHeight() / 2f + size / 12, paint);
    }
}
