/*
 * An image view that paints a horizontal progress bar in place of its image. onDraw draws only
 * when an image drawable is set, and it never calls super.onDraw, so the image itself is not
 * shown. If a secondary drawable came from the attributes and secondaryProgress is positive, it
 * first fills a gray full-width track and stretches that drawable over it. It then fills a
 * foreground bar from the left padding whose width is progress percent of the padded width. Colors
 * are held as RGB arrays, which setColor recomputes; setProgress and setSecondaryProgress each
 * reset the other value to 0.
 */
package com.norvinor.assistant.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norvinor.assistant.R;
import com.norvinor.assistant.util.ThemeUtils;

public class CustomProgressBar extends AppCompatImageView {
    private final int bgColorValue;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int progress = 0;// 进度
    private int secondaryProgress = 0;// 第二进度
    private int color;// 进度条颜色
    private Drawable drawable;// 第二进度drawable
    private int[] fgColors;
    private int[] bgColors;

    private int cornerRadius; // 圆角半径,像素

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.CustomProgressBar);
        // Only attributes present in the XML are visited. Absent ones keep the theme color, a
        // radius of 0 and a null secondary drawable.
        final int N = array.getIndexCount();
        color = ThemeUtils.getThemeColor(context);
        for (int i = 0; i < N; ++i) {
            final int attr = array.getIndex(i);
            switch (attr) {
                case R.styleable.CustomProgressBar_barColor:
                    color = array.getColor(R.styleable.CustomProgressBar_barColor, ThemeUtils
                            .getThemeColor(context));
                    break;
                case R.styleable.CustomProgressBar_barCornerRadius:
                    // Used as pixels in drawRoundRect with no dp conversion.
                    cornerRadius = array.getInt(R.styleable.CustomProgressBar_barCornerRadius, 0);
                    break;
                case R.styleable.CustomProgressBar_barDrawable:
                    drawable = array.getDrawable(attr);
                    break;
            }
        }

        // fgColors and bgColors must be filled here, before the first onDraw indexes them.
        updateForegroundColors();

        bgColorValue = getResources().getColor(R.color.gray3);
        updateBackgroundColors();
        array.recycle();

    }

    /**
     * progress is read as a percentage of the padded width; secondaryProgress only turns the track
     * on when it is positive.
     */
    public void setProgresses(int progress, int secondProgress) {
        this.progress = progress;
        this.secondaryProgress = secondProgress;
        invalidate();
    }

    /**
     * Clearing secondaryProgress hides the gray track and the secondary drawable on the next draw.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        this.secondaryProgress = 0;
        invalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        // With progress at 0 the foreground bar has zero width.
        this.progress = 0;
        this.secondaryProgress = secondaryProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int usableWidth = width - paddingLeft - paddingRight;
        int usableHeight = height - paddingTop - paddingBottom;
        if (getDrawable() != null) {

            if (this.drawable != null && secondaryProgress > 0) {

                paint.reset();
                path.reset();
                paint.setAntiAlias(true);
                // Alpha is forced to 255, so any alpha in the colors is ignored.
                paint.setARGB(255, bgColors[0], bgColors[1], bgColors[2]);
                float xleft = paddingLeft;
                float ytop = paddingTop;
                float xright = xleft + usableWidth;
                float ybottom = ytop + usableHeight;
                // A radius of 0 or less draws a plain closed rectangle path; otherwise a rounded
                // rectangle is drawn with that radius on both axes.
                if (cornerRadius <= 0) {
                    path.moveTo(xleft, ytop);
                    path.lineTo(xright, ytop);
                    path.lineTo(xright, ybottom);
                    path.lineTo(xleft, ybottom);
                    path.close();
                    canvas.drawPath(path, paint);
                } else {
                    rect.set(xleft, ytop, xright, ybottom);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
                canvas.save();
                // Translating to the padded origin lets the drawable bounds start at 0,0 and cover
                // the whole usable area regardless of progress.
                canvas.translate(xleft, getPaddingTop());
                drawable.setBounds(0, 0, usableWidth, usableHeight);
                drawable.draw(canvas);
                canvas.restore();
            }

            paint.reset();
            path.reset();
            paint.setAntiAlias(true);
            paint.setARGB(255, fgColors[0], fgColors[1], fgColors[2]);
            float xleft = paddingLeft;
            float ytop = paddingTop;
            // The math is integer: a usable width of 280 and progress of 33 give 280*33/100 = 92,
            // so the bar ends 92 px right of the left padding. Progress 100 reaches the right
            // padding.
            float xright = xleft + usableWidth * progress / 100;
            float ybottom = ytop + usableHeight;
            if (cornerRadius <= 0) {
                path.moveTo(xleft, ytop);
                path.lineTo(xright, ytop);
                path.lineTo(xright, ybottom);
                path.lineTo(xleft, ybottom);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                rect.set(xleft, ytop, xright, ybottom);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
            canvas.save();
            canvas.translate(xleft, getPaddingTop());
            canvas.restore();
        }
    }

    public void setColor(int progressBarColor) {
        color = progressBarColor;
        updateForegroundColors();
        this.invalidate();
    }

    /**
     * Splits the progress bar's foreground color into its RGB components.
     */
    private void updateForegroundColors() {
        // Masks out each byte and drops alpha: 0xFF3366CC gives {51, 102, 204}.
        fgColors = new int[]{(color & 0x00FF0000) >> 16,
                (color & 0x0000FF00) >> 8, (color & 0x000000FF)};
    }

    /**
     * Splits the progress bar's background color into its RGB components.
     */
    private void updateBackgroundColors() {
        bgColors = new int[]{(bgColorValue & 0x00FF0000) >> 16,
                (bgColorValue & 0x0000FF00) >> 8, (bgColorValue & 0x000000FF)};
    }
}
