/*
 * Gives a clickable text view a theme-colored background that darkens while pressed and turns gray
 * when disabled. The constructor reads a dp corner radius from the CustomProgressBar attribute set
 * and converts it to pixels. It then passes the theme color to setDrawable, which builds three
 * rounded GradientDrawables through createGradient and combines them in a StateListDrawable. The
 * radius must be stored before setDrawable runs, because createGradient reads the field. Below API
 * 16 only a flat color is set.
 */
package com.norvinor.assistant.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norvinor.assistant.R;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.ThemeUtils;

/**
 * 颜色按下变深，可以监听点击事件
 */
public class ColorPressChangeTextView extends AppCompatTextView {
    private final Context appContext;
    private int cornerRadius; // 圆角半径,像素

    public ColorPressChangeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        appContext = context.getApplicationContext();

        TypedArray array = appContext.obtainStyledAttributes(attrs,
                R.styleable.CustomProgressBar);
        // The corner radius is read in dp; 0 or less skips the dp conversion and leaves square
        // corners.
        cornerRadius = array.getInt(R.styleable.CustomProgressBar_barCornerRadius, 0);
        if (cornerRadius > 0)
            cornerRadius = AppSettings.dpToPx(context, cornerRadius);

        int currentThemeColor = ThemeUtils.getThemeColor(appContext);
        array.recycle();
        setDrawable(currentThemeColor);
        // Being clickable lets the view enter the pressed state on touch, which selects the darker
        // drawable even when no click listener is attached.
        setClickable(true);
    }

    /**
     * 创建圆角绘图
     */
    private GradientDrawable createGradient(int drawableColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(drawableColor);
        gradientDrawable.setCornerRadius(cornerRadius);
        return gradientDrawable;
    }

    /**
     * 设置选择按钮绘图
     */
    @SuppressWarnings("deprecation")
    private void setDrawable(int color) {
        final int pressedColor;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);// 按钮已选色（转）
        // Raising saturation and lowering brightness by 0.1 each darkens the color: HSV (200, 0.5,
        // 0.8) becomes (200, 0.6, 0.7). HSVToColor pins any value pushed outside 0..1.
        hsv[1] += 0.1F;
        hsv[2] -= 0.1F;
        pressedColor = Color.HSVToColor(hsv);// 按钮选中色:比已选色深一些

        // 禁用状态按钮
        int disabledColor = appContext.getResources().getColor(R.color.grayUnEnable);

        GradientDrawable normalDrawable = createGradient(color);// 按钮已选色
        GradientDrawable pressedDrawable = createGradient(pressedColor);// 按钮选中色
        GradientDrawable disabledDrawable = createGradient(disabledColor);// 禁用状态按钮

        // setBackground(Drawable) exists only from API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            if (this.getBackground() != null) {
                // A background that is exactly a StateListDrawable, compared by simple class name,
                // is kept as it is; any other background is replaced.
                if (!this.getBackground().getClass().getSimpleName().equals("StateListDrawable")) {
                    StateListDrawable drawable = new StateListDrawable();
                    // The pressed entry comes first because StateListDrawable uses the first entry
                    // that matches. A pressed view that is not selected would otherwise match the
                    // normal entry.
                    drawable.addState(new int[]{android.R.attr.state_pressed,
                            android.R.attr.state_enabled}, pressedDrawable);
                    drawable.addState(new int[]{-android.R.attr.state_selected,
                            android.R.attr.state_enabled}, normalDrawable);
                    drawable.addState(new int[]{-android.R.attr.state_enabled},
                            disabledDrawable);
                    this.setBackground(drawable);
                }
            } else {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed,
                        android.R.attr.state_enabled}, pressedDrawable);// state_pressed 按下状态
                drawable.addState(new int[]{-android.R.attr.state_selected,
                        android.R.attr.state_enabled}, normalDrawable);
                drawable.addState(new int[]{-android.R.attr.state_enabled},
                        disabledDrawable);
                this.setBackground(drawable);
            }
        } else {
            this.setBackgroundColor(color);
        }
    }
}
