/*
 * Draws a filled disc, an outline ring on the same radius, and a clockwise arc from the top whose
 * sweep is progress percent of a full turn, with the text drawn over them. start resets progress
 * to 0 and posts a task that adds one per step every timeMillis / 100 ms until it reaches 100.
 * Each step redraws and tells the listener, passing back the id given with it. The colour and
 * line-width setters redraw at once, and a new timeMillis is read when the next step is posted.
 */
package com.norvinor.assistant.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A ring around its text that fills from 0 to 100 over the given time once started, telling its
 * listener of each step.
 */
public class CircleProgressbar extends AppCompatTextView {

    public enum ProgressType {
        /** Counts up from 0 to 100. */
        COUNT
    }

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int outLineColor;
    private int inCircleColor;
    private int progressColor;
    private int progressLineWidth = 8;
    private ProgressType progressType = ProgressType.COUNT;
    private long timeMillis = 3000;
    private int progress;
    private int listenerWhat;
    private OnCountdownProgressListener countdownProgressListener;

    /**
     * Each run is one step. With the default 3000 ms, the 100 steps come 30 ms apart and the arc
     * closes after about 3 s. Posting stops once progress reaches 100, so the last listener call
     * carries 100.
     */
    private final Runnable progressChangeTask = new Runnable() {
        @Override
        public void run() {
            progress++;
            invalidate();
            if (countdownProgressListener != null) {
                countdownProgressListener.onProgress(listenerWhat, progress);
            }
            if (progress < 100) {
                // Integer division: a timeMillis under 100 gives a delay of 0, so the steps run as
                // fast as the message queue allows.
                postDelayed(this, timeMillis / 100);
            }
        }
    };

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutLineColor(int outLineColor) {
        this.outLineColor = outLineColor;
        invalidate();
    }

    public void setInCircleColor(int inCircleColor) {
        this.inCircleColor = inCircleColor;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        invalidate();
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        this.listenerWhat = what;
        this.countdownProgressListener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Starts counting from 0.
     */
    public void start() {
        // Drops any step still pending from an earlier start, so two chains never run together and
        // double the speed.
        removeCallbacks(progressChangeTask);
        progress = 0;
        postDelayed(progressChangeTask, timeMillis / 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // Pulls the circle in by the line width so the centred stroke stays inside the view. For
        // example, a 100×80 view with width 8 gives radius 32.
        float radius = size / 2 - progressLineWidth;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressLineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(progressColor);
        arcRect.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        // -90 degrees puts the start at twelve o'clock. Progress 25 sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, paint);
        // Called last so the text sits above the disc and the ring.
        super.onDraw(canvas);
    }
}
