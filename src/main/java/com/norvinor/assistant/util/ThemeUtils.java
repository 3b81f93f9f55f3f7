/*
 * Serves fixed theme colours and reads and writes small values in one private SharedPreferences
 * file, which AppSettings also opens. Each getter opens the file through the Context it is given
 * and falls back to a default when the key is absent: no notice time, a count of 0, and every
 * switch off. Writes use apply, so the new value is visible at once and saved to disk in the
 * background.
 */
package com.norvinor.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The theme colours, and the settings and notice state kept in SharedPreferences.
 */
public class ThemeUtils {
    /**
     * Package-visible so AppSettings opens the same file. Renaming it would split the settings
     * between two files.
     */
    static final String PREFERENCES = "settings";
    private static final String KEY_NOTICE_TIME = "noticeTime";
    private static final String KEY_NOTICE_COUNT = "noticeCount";
    private static final String KEY_SILENT_INSTALL = "silentInstall";
    private static final String KEY_SILENT_PROMPT_DISMISSED = "silentInstallPromptDismissed";
    private static final String KEY_ACCESSIBILITY = "accessibilityService";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The Context is not used, so every caller gets the same colour.
     */
    public static int getThemeColor(Context context) {
        return Color.parseColor("#4fc1e9");
    }

    public static int getTextColor(Context context) {
        return Color.parseColor("#757575");
    }

    /**
     * The time of the notice last shown, as saveNoticeTime stored it; null before any notice.
     */
    public static String getLastNoticeDate(Context context) {
        return preferences(context).getString(KEY_NOTICE_TIME, null);
    }

    public static void saveNoticeTime(Context context, String time) {
        preferences(context).edit().putString(KEY_NOTICE_TIME, time).apply();
    }

    public static int getNoticeCount(Context context) {
        return preferences(context).getInt(KEY_NOTICE_COUNT, 0);
    }

    public static void saveNoticeCount(Context context, int count) {
        preferences(context).edit().putInt(KEY_NOTICE_COUNT, count).apply();
    }

    /**
     * Off unless turned on. ApkInstaller checks it before every root install or uninstall.
     */
    public static boolean isSilentInstallEnabled(Context context) {
        return preferences(context).getBoolean(KEY_SILENT_INSTALL, false);
    }

    public static void setSilentInstallEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_SILENT_INSTALL, enabled).apply();
    }

    public static boolean isSilentInstallPromptDismissed(Context context) {
        return preferences(context).getBoolean(KEY_SILENT_PROMPT_DISMISSED, false);
    }

    public static void setSilentInstallPromptDismissed(Context context, boolean dismissed) {
        preferences(context).edit().putBoolean(KEY_SILENT_PROMPT_DISMISSED, dismissed).apply();
    }

    public static void setAccessibilityServiceEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_ACCESSIBILITY, enabled).apply();
    }
}
