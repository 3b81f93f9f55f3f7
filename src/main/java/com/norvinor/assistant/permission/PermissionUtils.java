/*
 * Thin wrappers over the runtime-permission calls; both do nothing below Android M (API 23), where
 * permissions are granted at install time.
 */
package com.norvinor.assistant.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * 请求权限
     * @param permissions 权限列表
     * @param requestCode 请求码
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below M no dialog appears and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * 获取未授权的权限
     * @return 未授权的权限
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermission = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permission);
                }
            }

            // An empty result comes back as null, not as an empty array, so callers must check for
            // null. Example: two permissions with one granted give a one-element array.
            if (deniedPermission.size() > 0) {
                return deniedPermission.toArray(new String[deniedPermission.size()]);
            }
        }


        return null;
    }
}
