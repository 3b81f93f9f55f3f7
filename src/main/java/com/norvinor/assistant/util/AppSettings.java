package com.norvinor.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings that are read without a Context. AssistantApplication hands over the
 * preferences when the process starts.
 */
public class AppSettings {
    private static final String KEY_DELETE_CONFIRM = "deleteConfirm";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(ThemeUtils.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Whether a delete asks once more before it runs; on until turned off in settings.
     */
    public static boolean isDeleteConfirmEnabled() {
        return preferences == null || preferences.getBoolean(KEY_DELETE_CONFIRM, true);
    }

    public static void setDeleteConfirmEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DELETE_CONFIRM, enabled).apply();
    }

    public static boolean isEnabled() {
        return isDeleteConfirmEnabled();
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String formatSize(long size) {
        return FileUtils.formatSize(size);
    }
}
