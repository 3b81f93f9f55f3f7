package com.norvinor.assistant.util;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Apk安装器: the system installer, or root's pm while silent install is on in settings.
 */
public class ApkInstaller {
    /**
     * The failures of pm install by code: index i stands for -(i + 1), and in PARSE_FAILURES for
     * -(i + 100).
     */
    private static final String[] FAILURES = {"INSTALL_FAILED_ALREADY_EXISTS",
            "INSTALL_FAILED_INVALID_APK", "INSTALL_FAILED_INVALID_URI",
            "INSTALL_FAILED_INSUFFICIENT_STORAGE", "INSTALL_FAILED_DUPLICATE_PACKAGE",
            "INSTALL_FAILED_NO_SHARED_USER", "INSTALL_FAILED_UPDATE_INCOMPATIBLE",
            "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE", "INSTALL_FAILED_MISSING_SHARED_LIBRARY",
            "INSTALL_FAILED_REPLACE_COULDNT_DELETE", "INSTALL_FAILED_DEXOPT",
            "INSTALL_FAILED_OLDER_SDK", "INSTALL_FAILED_CONFLICTING_PROVIDER",
            "INSTALL_FAILED_NEWER_SDK", "INSTALL_FAILED_TEST_ONLY",
            "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE", "INSTALL_FAILED_MISSING_FEATURE",
            "INSTALL_FAILED_CONTAINER_ERROR", "INSTALL_FAILED_INVALID_INSTALL_LOCATION",
            "INSTALL_FAILED_MEDIA_UNAVAILABLE", "INSTALL_FAILED_VERIFICATION_TIMEOUT",
            "INSTALL_FAILED_VERIFICATION_FAILURE", "INSTALL_FAILED_PACKAGE_CHANGED",
            "INSTALL_FAILED_UID_CHANGED"};
    private static final String[] PARSE_FAILURES = {"INSTALL_PARSE_FAILED_NOT_APK",
            "INSTALL_PARSE_FAILED_BAD_MANIFEST", "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION",
            "INSTALL_PARSE_FAILED_NO_CERTIFICATES", "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES",
            "INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING", "INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME",
            "INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID", "INSTALL_PARSE_FAILED_MANIFEST_MALFORMED",
            "INSTALL_PARSE_FAILED_MANIFEST_EMPTY", "INSTALL_FAILED_INTERNAL_ERROR"};

    /**
     * Installs silently where that is on and works, else opens the system installer.
     */
    public static void install(final Activity activity, final String apkPath) {
        if (!ThemeUtils.isSilentInstallEnabled(activity)) {
            promptInstall(activity, apkPath);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (installSilently(activity, apkPath) != 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promptInstall(activity, apkPath);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the system installer for the file.
     */
    public static void promptInstall(Context context, String apkPath) {
        UiHelper.installApk(context, apkPath);
    }

    /**
     * Runs "pm install -r" as root and blocks until it ends. 1 is success, a negative number the
     * PackageManager failure code (-110 when pm gave no known answer), 0 with silent install off.
     */
    public static int installSilently(Context context, String apkPath) {
        if (!ThemeUtils.isSilentInstallEnabled(context)) {
            return 0;
        }
        String output = runAsRoot("pm install -r '" + apkPath.replace("'", "'\\''") + "'");
        if (output.contains("Success")) {
            return 1;
        }
        int index = output.indexOf('[');
        String failure = index < 0 ? "" : output.substring(index + 1).split("[\\]:\\s]")[0];
        int code = Arrays.asList(FAILURES).indexOf(failure);
        if (code >= 0) {
            return -(code + 1);
        }
        code = Arrays.asList(PARSE_FAILURES).indexOf(failure);
        return code >= 0 ? -(code + 100) : -110;
    }

    /**
     * Runs "pm uninstall" as root while silent install is on; 1 on success.
     */
    public static int uninstallSilently(Context context, String packageName) {
        if (!ThemeUtils.isSilentInstallEnabled(context)) {
            return 0;
        }
        return runAsRoot("pm uninstall " + packageName).contains("Success") ? 1 : -1;
    }

    /**
     * What the command printed, or "" where su could not run it.
     */
    private static String runAsRoot(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output.append(line).append('\n');
            }
            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (process != null) process.destroy();
        }
    }
}
