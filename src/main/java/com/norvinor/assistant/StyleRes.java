package com.norvinor.assistant;

/**
 * The styleable arrays of res/values/attrs.xml that the widgets read.
 */
public final class StyleRes {
    public static final class Styleable {
        /** 0 colour, 1 corner radius, 2 drawable. */
        public static final int[] CustomProgressBar = R.styleable.CustomProgressBar;
        /** 2 corner radius, 3 style mode. */
        public static final int[] CircleRelativeLayoutLayout = R.styleable.CircleRelativeLayoutLayout;
    }
}
