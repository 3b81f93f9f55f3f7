/*
 * Picks a storage path: the first path StorageUtils reports when external storage is available,
 * the platform external directory if that list is empty or the lookup throws, and the app's cache
 * folder otherwise.
 */
package com.norvinor.assistant.util;

import android.content.Context;
import android.os.Environment;

public class StoragePath {
    /**
     * 获得外部存储卡路径
     */
    public static String getStoragePath(Context context) {
        String path = "";
        if (StorageUtils.isExternalStorageAvailable()) {
            try {
                String[] paths = StorageUtils.getStoragePaths(context);
                if (paths != null && paths.length > 0)
                    path = paths[0];
                else
                    path = "" + Environment.getExternalStorageDirectory();
            } catch (Exception e) {
                path = "" + Environment.getExternalStorageDirectory();
            }
        } else {
            path = "" + context.getCacheDir();
        }
        return path;
    }
}
