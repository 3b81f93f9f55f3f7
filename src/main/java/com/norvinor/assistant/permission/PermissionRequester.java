/*
 * Drives one runtime-permission request for a single callback. requestIfNeeded asks the system
 * only for those of the callback's permissions that are not yet granted, or reports success at
 * once. handleResult later turns the system's answer into onGranted or onDenied. The activity must
 * pass its permission results to handleResult, which claims only those that carry the callback's
 * request code.
 */
package com.norvinor.assistant.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 权限请求帮助类
 */
public class PermissionRequester {
    private Activity activity;
    private PermissionCallback callback;

    /**
     * @param callback 回调
     */
    public PermissionRequester(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 检查并请求权限
     */
    public void requestIfNeeded(int requestCode) {
        // Null means nothing is missing, which is always the result below Android M, so the
        // callback is granted straight away.
        String[] permissions = PermissionUtils.getDeniedPermissions(activity,callback.getPermissions());
        if (permissions != null && permissions.length > 0) {
            // The system request carries the callback's own code, which handleResult matches; the
            // requestCode argument only reaches onGranted.
            PermissionUtils.requestPermissions(activity,permissions,callback.getRequestCode());
        } else {
            //获得了权限
            callback.onGranted(requestCode);
        }
    }

    /**
     * 处理权限请求结果
     *
     * @return 是否属于前面设置的权限回调
     */
    public boolean handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == callback.getRequestCode()) {
            boolean granted = grantResults.length > 0;
            // One denied entry makes the whole request denied. An empty grantResults array, from
            // an interrupted request, counts as denied.
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                callback.onGranted(requestCode);
            } else {
                callback.onDenied(requestCode);
            }
            return true;
        } else {
            return false;
        }
    }
}
