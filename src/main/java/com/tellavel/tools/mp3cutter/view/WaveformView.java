/*
 * Draws the decoded sound file as a waveform, one vertical line per pixel column and one pixel per
 * frame, with the selected range in another colour and a line at the playback position. Touches,
 * flings, pinches and every draw are handed to the WaveformListener, which owns the scroll offset
 * and the marks and passes them back through setParameters and setPlayback.
 */
package com.tellavel.tools.mp3cutter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.tellavel.tools.mp3cutter.soundfile.SoundFile;

public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();
    }

    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mPlaybackLinePaint;

    private SoundFile mSoundFile;
    /**
     * Frame gains scaled to 0..1 of the largest gain, one per frame and so one per pixel.
     */
    private float[] mHeights;
    /**
     * Both 0 until a sound file is set, so the conversions give 0 before that.
     */
    private double mFramesPerMsec;
    private double mMsecsPerFrame;
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mOffset;
    private int mPlaybackPos;

    private WaveformListener mListener;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setColor(Color.rgb(60, 150, 60));
        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setColor(Color.rgb(150, 150, 150));
        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setColor(Color.rgb(50, 100, 220));

        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        mListener.waveformFling(vx);
                        return true;
                    }
                });

        // A step is taken once the span has grown or shrunk by a quarter since the last step;
        // returning false keeps measuring from that last step.
        mScaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScale(ScaleGestureDetector d) {
                        if (d.getScaleFactor() > 1.25f) {
                            mListener.waveformZoomIn();
                            return true;
                        }
                        if (d.getScaleFactor() < 0.8f) {
                            mListener.waveformZoomOut();
                            return true;
                        }
                        return false;
                    }
                });

        mSoundFile = null;
        mHeights = null;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mOffset = 0;
        mPlaybackPos = -1;
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        mFramesPerMsec = soundFile.getSampleRate() / (1000.0 * soundFile.getSamplesPerFrame());
        mMsecsPerFrame = 1000.0 * soundFile.getSamplesPerFrame() / soundFile.getSampleRate();
        mHeights = null;
    }

    /**
     * Scales every frame gain against the largest one, so the loudest frame fills the view's
     * height; the density sets the width of the playback line.
     */
    public void recomputeHeights(float density) {
        int[] gains = mSoundFile.getFrameGains();
        int numFrames = mSoundFile.getNumFrames();
        int maxGain = 0;
        for (int i = 0; i < numFrames; i++) {
            if (gains[i] > maxGain)
                maxGain = gains[i];
        }
        mHeights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            mHeights[i] = maxGain > 0 ? (float) gains[i] / maxGain : 0f;
        }
        mPlaybackLinePaint.setStrokeWidth(2 * density);
    }

    /**
     * Waveform length in pixels: one per frame.
     */
    public int maxPos() {
        return mSoundFile.getNumFrames();
    }

    public int millisecsToPixels(int msecs) {
        return (int) Math.round(msecs * mFramesPerMsec);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) Math.round(pixels * mMsecsPerFrame);
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    /**
     * Selection [start, end) and the scroll offset, all in pixels; the caller redraws.
     */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        if (mGestureDetector.onTouchEvent(event))
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights == null)
            return;

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int ctr = measuredHeight / 2;

        // Column i shows frame mOffset + i, up to the view's width or the last frame.
        int width = mHeights.length - mOffset;
        if (width > measuredWidth)
            width = measuredWidth;

        for (int i = 0; i < width; i++) {
            int frame = mOffset + i;
            Paint paint;
            if (frame >= mSelectionStart && frame < mSelectionEnd)
                paint = mSelectedLinePaint;
            else
                paint = mUnselectedLinePaint;
            int h = (int) (mHeights[frame] * ctr);
            canvas.drawLine(i, ctr - h, i, ctr + 1 + h, paint);

            if (frame == mPlaybackPos)
                canvas.drawLine(i, 0, i, measuredHeight, mPlaybackLinePaint);
        }

        mListener.waveformDraw();
    }
}
