/*
 * A RelativeLayout whose background follows the app's theme color, with an alpha and optional
 * rounded corners. Every constructor ends in applyColorAlpha with the theme color and full
 * opacity. That method stores color and alpha, then takes one of two paths. When cornerRadius is
 * positive it builds a rounded state-list background through setDrawable and createGradient;
 * otherwise it sets or recolors a flat ColorDrawable. The radius comes either from a dp
 * constructor argument or from the CircleRelativeLayoutLayout attributes. It is converted to
 * pixels before that first call, because the branch depends on it.
 */
package com.norvinor.assistant.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norvinor.assistant.R;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.ThemeUtils;

/**
 * 换肤控件
 */
public class ColorRelativeLayout extends RelativeLayout {

    private final Context appContext;
    public boolean drawBackground = true;
    private int color;
    private int cornerRadius; // 圆角半径,像素
    private int styleMode = 0; // 圆角类型

    /**
     * Range 0..255; createGradient applies it to each rounded drawable.
     */
    private int alpha = 255; // 透明度

    /**
     * cornerRadius stays 0 here, so the background is a flat ColorDrawable.
     */
    public ColorRelativeLayout(Context context, String content) {
        super(context);
        appContext = context.getApplicationContext();
        color = ThemeUtils.getThemeColor(appContext);

        // ViewGroups skip onDraw by default; clearing this flag lets the layout draw.
        setWillNotDraw(false);

        applyColorAlpha(ThemeUtils.getThemeColor(appContext), 255);
    }

    /**
     * corners is in dp; a value of 0 or less keeps square corners.
     */
    public ColorRelativeLayout(Context context, int corners) {
        super(context);
        appContext = context.getApplicationContext();
        color = ThemeUtils.getThemeColor(appContext);
        cornerRadius = corners;

        if (cornerRadius > 0)
            cornerRadius = AppSettings.dpToPx(appContext, corners);

        setWillNotDraw(false);

        applyColorAlpha(ThemeUtils.getThemeColor(appContext), 255);
    }

    public ColorRelativeLayout(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        color = ThemeUtils.getThemeColor(appContext);

        setWillNotDraw(false);

        applyColorAlpha(ThemeUtils.getThemeColor(appContext), 255);
    }

    public ColorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the other constructors, this one keeps the passed context rather than the
        // application context and does not clear the will-not-draw flag.
        appContext = context;
        TypedArray array = appContext.obtainStyledAttributes(attrs,
                R.styleable.CircleRelativeLayoutLayout);
        // The corner radius is read in dp.
        styleMode = array.getInt(R.styleable.CircleRelativeLayoutLayout_layoutStyleMode, 0);
        // Read as a plain integer in dp and converted below only when positive.
        cornerRadius = array.getInt(R.styleable.CircleRelativeLayoutLayout_layoutCornerRadius, 0);

        if (cornerRadius > 0)
            cornerRadius = AppSettings.dpToPx(appContext, cornerRadius);

        array.recycle();
        applyColorAlpha(ThemeUtils.getThemeColor(appContext), 255);
    }

    public ColorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        appContext = context.getApplicationContext();
        color = ThemeUtils.getThemeColor(appContext);

        setWillNotDraw(false);

        TypedArray array = appContext.obtainStyledAttributes(attrs,
                R.styleable.CircleRelativeLayoutLayout);
        styleMode = array.getInt(R.styleable.CircleRelativeLayoutLayout_layoutStyleMode, 0);
        cornerRadius = array.getInt(R.styleable.CircleRelativeLayoutLayout_layoutCornerRadius, 0);

        if (cornerRadius > 0)
            cornerRadius = AppSettings.dpToPx(appContext, cornerRadius);

        array.recycle();
        applyColorAlpha(ThemeUtils.getThemeColor(appContext), 255);
    }

    /**
     * 创建圆角绘图
     */
    private GradientDrawable createGradient(int drawableColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(drawableColor);
        gradientDrawable.setAlpha(alpha);
        // A radius of 0 or less leaves GradientDrawable's default square corners.
        if (cornerRadius > 0) {
            gradientDrawable.setCornerRadius(cornerRadius);// 设置矩形的圆角半径
        }
        return gradientDrawable;
    }

    /**
     * 设置选择按钮绘图
     */
    @SuppressWarnings("deprecation")
    private void setDrawable(int color) {
        final int selectedColor;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);// 按钮已选色（转hsv）
        // Raising saturation by 0.1 and lowering brightness by 0.1 give the darker selected color;
        // HSVToColor pins values pushed outside 0..1.
        hsv[1] += 0.1F;
        hsv[2] -= 0.1F;
        selectedColor = Color.HSVToColor(hsv);// 按钮选中色:比已选色深一些
        // 禁用状态按钮
        int disabledColor = appContext.getResources().getColor(R.color.grayUnEnable);

        GradientDrawable normalDrawable = createGradient(color);// 按钮已选色
        GradientDrawable disabledDrawable = createGradient(disabledColor);// 禁用状态按钮
        // Enabled and not selected shows the given color, enabled and selected the darker one,
        // disabled gray.
        if (Build.VERSION.SDK_INT >= 16) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_selected,
                    android.R.attr.state_enabled}, normalDrawable);
            drawable.addState(new int[]{android.R.attr.state_selected,
                    android.R.attr.state_enabled}, createGradient(selectedColor));
            drawable.addState(new int[]{-android.R.attr.state_enabled},
                    disabledDrawable);
            // Each call builds a new StateListDrawable and replaces whatever background was there.
            this.setBackground(drawable);
        } else {
            this.setBackgroundColor(color);
        }
    }

    /**
     * Apply any color alpha changes to the already set color.
     *
     * @param color Base color with hex values.
     * @param alpha Alpha to apply, min 0 / max 255.
     */
    public void applyColorAlpha(int color, int alpha) {
        this.color = color;
        // alpha must be stored before setDrawable, because createGradient reads the field for
        // every state drawable.
        this.alpha = alpha;
        // For example, a cornerRadius of 16 px goes through setDrawable, while 0 takes the
        // ColorDrawable path below.
        if (cornerRadius > 0) {
            setDrawable(color);
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                // With no corner radius, a ColorDrawable background is recolored; any other
                // background is replaced by a new ColorDrawable.
                if (this.getBackground() instanceof ColorDrawable) {
                    // 只修改背景色
                    ColorDrawable colorDrawable = (ColorDrawable) this
                            .getBackground();
                    // A color of -1 skips setColor, so the drawable keeps its current color and
                    // only the alpha changes.
                    if (color != -1)
                        colorDrawable.setColor(color);
                    colorDrawable.setAlpha(alpha);
                    this.setBackground(colorDrawable);
                } else {
                    ColorDrawable colorDrawable = new ColorDrawable();
                    if (color != -1)
                        colorDrawable.setColor(color);
                    colorDrawable.setAlpha(alpha);
                    this.setBackground(colorDrawable);
                }
            } else {
                // Below API 16 only the color is set; the alpha argument is not applied.
                this.setBackgroundColor(color);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Stores the value as pixels with no dp conversion and only invalidates. The background keeps
     * its old shape until applyColorAlpha rebuilds it. A change between zero and a positive value
     * also switches which branch that call takes.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.invalidate();
    }
}
