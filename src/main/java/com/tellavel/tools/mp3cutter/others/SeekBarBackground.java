/*
 * The seek bar's progress drawable. It holds the file's duration and the start and end marks in
 * milliseconds (-1 when unset), and draws the bar, the played part and the marked range.
 */
package com.tellavel.tools.mp3cutter.others;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SeekBarBackground extends Drawable {

    private int duration;
    private int progress;
    private int startRecord;
    private int endRecord;

    private Paint barPaint;
    private Paint progressPaint;
    private Paint rangePaint;
    private Paint markPaint;

    public SeekBarBackground(int duration) {
        this.duration = duration;
        progress = 0;
        startRecord = -1;
        endRecord = -1;

        barPaint = new Paint();
        barPaint.setColor(Color.rgb(200, 200, 200));
        progressPaint = new Paint();
        progressPaint.setColor(Color.rgb(50, 100, 220));
        rangePaint = new Paint();
        rangePaint.setColor(Color.argb(140, 60, 170, 60));
        markPaint = new Paint();
        markPaint.setColor(Color.rgb(220, 40, 40));
        markPaint.setStrokeWidth(3);
    }

    public void setProgress(int ms) {
        progress = ms;
        invalidateSelf();
    }

    public void startRecord(int ms) {
        startRecord = ms;
        invalidateSelf();
    }

    public void endRecord(int ms) {
        endRecord = ms;
        invalidateSelf();
    }

    public int getStartRecord() {
        return startRecord;
    }

    public int getEndRecord() {
        return endRecord;
    }

    public void resetStartRecord() {
        startRecord = -1;
        invalidateSelf();
    }

    public void resetEndRecord() {
        endRecord = -1;
        invalidateSelf();
    }

    /**
     * The seek bar sets the level (0..10000 of its max, which is the duration) whenever its own
     * progress changes, so the drawn progress follows it even where setProgress is not called.
     */
    @Override
    protected boolean onLevelChange(int level) {
        progress = (int) ((long) level * duration / 10000);
        return true;
    }

    /**
     * A thin bar across the middle of the bounds; the played part over it, then the range between
     * the marks and a line at each set mark. With no duration only the bar is drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        int h = r.height() / 3;
        int top = r.centerY() - h / 2;
        int bottom = top + h;

        canvas.drawRect(r.left, top, r.right, bottom, barPaint);
        if (duration <= 0)
            return;

        canvas.drawRect(r.left, top, toX(r, progress), bottom, progressPaint);

        if (startRecord >= 0 && endRecord >= 0)
            canvas.drawRect(toX(r, startRecord), r.top, toX(r, endRecord), r.bottom, rangePaint);
        if (startRecord >= 0)
            canvas.drawLine(toX(r, startRecord), r.top, toX(r, startRecord), r.bottom, markPaint);
        if (endRecord >= 0)
            canvas.drawLine(toX(r, endRecord), r.top, toX(r, endRecord), r.bottom, markPaint);
    }

    /**
     * x of a time on the bar, e.g. 30000 ms of 60000 on a bar from 0 to 400 is 200.
     */
    private float toX(Rect r, int ms) {
        return r.left + (float) ms * r.width() / duration;
    }

    @Override
    public void setAlpha(int alpha) {
        barPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        rangePaint.setAlpha(alpha);
        markPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        barPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        rangePaint.setColorFilter(colorFilter);
        markPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
