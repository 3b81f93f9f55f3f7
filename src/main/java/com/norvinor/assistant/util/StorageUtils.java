package com.norvinor.assistant.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.norvinor.assistant.Entity.AppEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储和已安装应用信息
 */
public class StorageUtils {

    /**
     * "sys_miui" on MIUI, which sets ro.miui.ui.version.name; "" elsewhere.
     */
    public static String getRomType() {
        try {
            Object name = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return StringUtils.isEmpty((String) name) ? "" : "sys_miui";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on the first storage volume.
     */
    public static long getAvailableSize(Context context) {
        return new StatFs(StoragePath.getStoragePath(context)).getAvailableBytes();
    }

    /**
     * Total bytes of the primary external storage.
     */
    public static long getTotalSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    /**
     * The root of each storage volume, the primary one first, as StorageManager's hidden
     * getVolumePaths gives them.
     */
    public static String[] getStoragePaths(Context context) throws Exception {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return (String[]) StorageManager.class.getMethod("getVolumePaths").invoke(storageManager);
    }

    /**
     * The apps that are not part of the system, with title, package name, version, size of the
     * installed apk and icon.
     */
    public static List<AppEntity> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppEntity> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            AppEntity app = new AppEntity();
            app.setTitle(appInfo.loadLabel(pm).toString());
            app.setPackageName(info.packageName);
            app.setOldVersion(info.versionName);
            if (appInfo.sourceDir != null) {
                app.setSize(FileUtils.getFileSize(appInfo.sourceDir));
            }
            app.setIconDrawable(appInfo.loadIcon(pm));
            apps.add(app);
        }
        return apps;
    }
}
