/*
 * Draws a rounded button whose text and border use the theme colour. When state is 1, it first
 * fills the whole area grey, then paints a theme-coloured rounded bar from the left edge across
 * progress percent of the width. Any other state shows only the optional border and the text.
 * Every setter except the text ones redraws at once.
 */
package com.norvinor.assistant.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.norvinor.assistant.R;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.ThemeUtils;

/**
 * A text button in the theme colour. In state 1 it is a bar that fills from the left to the
 * progress, a percentage.
 */
public class ProgressButton extends AppCompatTextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int themeColor;
    private boolean showBorder = true;
    /**
     * Only the value 1 turns on the progress bar in onDraw.
     */
    private int state;
    private float progress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        themeColor = ThemeUtils.getThemeColor(context);
        setGravity(Gravity.CENTER);
        setTextColor(themeColor);
    }

    public void setCurrentText(String text) {
        setText(text);
    }

    public String getCurrentText() {
        return getText().toString();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = AppSettings.dpToPx(getContext(), 4);
        if (state == 1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.gray3));
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(themeColor);
            // Caps progress at 100 so the bar never passes the right edge. For example, width 200
            // and progress 37.5 give a bar 75 px wide.
            rect.right = getWidth() * Math.min(progress, 100) / 100;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (showBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(themeColor);
            // Inset by 1 px, half the 2 px stroke, so the centred border line is not clipped at
            // the view edges.
            rect.set(1, 1, getWidth() - 1, getHeight() - 1);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        super.onDraw(canvas);
    }
}
