package com.norvinor.assistant.permission;

/**
 * 权限请求回调接口
 */
public interface PermissionCallback {
    /**
     * 允许了权限
     */
    void onGranted(int requestCode);

    /**
     * 拒绝了权限
     */
    void onDenied(int requestCode);

    /**
     * 请求码
     */
    int getRequestCode();

    /**
     * 权限列表
     */
    String[] getPermissions();
}
