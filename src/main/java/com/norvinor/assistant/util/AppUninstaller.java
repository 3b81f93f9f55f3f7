/*
 * Tries a silent uninstall on a background thread and, unless it reports 1, opens the system
 * uninstall screen for the package.
 */
package com.norvinor.assistant.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Apk卸载器
 */
public class AppUninstaller {
    public static void uninstall(final Context context, final String packageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int silentResult = ApkInstaller.uninstallSilently(context, packageName);
                if (silentResult != 1) {
                    Uri uri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    // Needed because the context may not be an activity and the start comes from a
                    // plain thread.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }).start();
    }
}
