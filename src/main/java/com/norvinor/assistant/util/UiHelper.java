/*
 * Static UI and device helpers: themed toasts, two custom dialogs built on AlertDialog, a check of
 * whether the app's accessibility service is on, root detection, and starting APK installs with
 * the unknown-sources permission. The dialog methods inflate a layout, show the dialog, then swap
 * their view in as the window content. The accessibility check also records a positive result
 * through ThemeUtils.
 */
package com.norvinor.assistant.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinor.assistant.CustomView.SmoothCheckBox;
import com.norvinor.assistant.R;
import com.norvinor.assistant.service.MyAccessibilityService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * UI帮助类
 */
public class UiHelper {
    /**
     * 显示Toast消息
     * @param text 显示内容
     */
    public static void showToast(Context context, String text) {
        // Uses the short duration; the other overload resolves a string resource and takes the
        // duration from the caller.
        makeToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast消息
     * @param textResId 显示内容
     * @param toastLength
     * {@link Toast#LENGTH_LONG}
     * {@link Toast#LENGTH_SHORT}
     */
    public static void showToast(Context context,int textResId,int toastLength) {
        makeToast(context, context.getString(textResId),toastLength);
    }

    private static void makeToast(Context context, String text, int toastLength) {
        // A plain TextView serves as the toast's view, so the toast takes the theme color with
        // white text instead of the system style.
        Toast toast = new Toast(context);
        TextView show = new TextView(context);

        show.setBackgroundColor(ThemeUtils.getThemeColor(context));
        show.setTextColor(Color.WHITE);

        show.setText(text);
        show.setPadding(30, 10, 30, 10);
        // The offset and padding are raw pixels, not dp, so they look smaller on dense screens.
        toast.setGravity(Gravity.BOTTOM, 0, 170);
        toast.setDuration(toastLength);
        toast.setView(show);
        toast.show();
    }

    public static void showDialog(Context context, String title, String content, String confirmText, DialogInterface.OnClickListener confirmListener, String cancelText, DialogInterface.OnClickListener cancelListener) {
        // By default the dialog closes on an outside touch and on back.
        showDialog(context, title, content, confirmText, confirmListener, cancelText, cancelListener, true, true);
    }

    public static void showDialog(Context context, String title, String content, String confirmText, DialogInterface.OnClickListener confirmListener, String cancelText, DialogInterface.OnClickListener cancelListener, boolean canceledOnTouchOutside, boolean cancelWhenBack) {
        // Passes no notice text, so the "don't remind me" row stays hidden.
        showDialog(context, title, content, confirmText, confirmListener, cancelText, cancelListener, canceledOnTouchOutside, cancelWhenBack, null, null);
    }

    /**
     * 显示普通对话框
     * @param title dialog标题
     * @param content dialog内容
     */
    public static void showDialog(final Context context, String title, String content, String confirmText, DialogInterface.OnClickListener confirmListener, String cancelText, DialogInterface.OnClickListener cancelListener, boolean canceledOnTouchOutside, final boolean cancelWhenBack, String noticeText, final DialogInterface.OnClickListener noticeListener) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, because it becomes the whole window content at
        // the end.
        View details = inflater.inflate(R.layout.layout_dialog_normal, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The dialog must be shown before its window content is replaced. AlertDialog installs its
        // own layout when it is first shown, which would overwrite a custom view set earlier.
        dialog.show();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back with cancelWhenBack dismisses and returns false, so the normal back
                // handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && cancelWhenBack) {
                    dialogInterface.dismiss();
                    return false;
                }
                // Back without cancelWhenBack returns true, which consumes it so the dialog stays
                // open; any other key returns false.
                return keyCode == KeyEvent.KEYCODE_BACK && !cancelWhenBack;
            }
        });

        TextView dialog_title = details.findViewById(R.id.dialog_title);
        final TextView noticeInfo = details.findViewById(R.id.noticeInfo);

        dialog_title.setText(title);
        dialog_title.setTextColor(ThemeUtils.getThemeColor(context));
        TextView dialog_content = details.findViewById(R.id.dialog_content);
        dialog_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        dialog_content.setText(content);

        Button btn_check = details.findViewById(R.id.btn_check);
        Button btn_cancel = details.findViewById(R.id.btn_cancel);
        final RelativeLayout notmindArea = details.findViewById(R.id.notmindArea);
        final SmoothCheckBox notmindnexttime = details.findViewById(R.id.notmindnexttime);
        // The checkbox row appears only when there is notice text, and tapping that text toggles
        // the box as well.
        if (!StringUtils.isEmpty(noticeText)) {
            notmindArea.setVisibility(View.VISIBLE);
            noticeInfo.setText(noticeText);
            noticeInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notmindnexttime.performClick();
                }
            });
        } else {
            notmindArea.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(confirmText)) {
            btn_check.setVisibility(View.VISIBLE);
            btn_check.setText(confirmText);
            if (confirmListener != null) {
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the box is ticked, noticeListener hears of it first, with
                        // BUTTON_NEGATIVE, before the confirm action runs.
                        if (noticeListener != null && notmindnexttime.isChecked()) {
                            noticeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }

                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                        // The listener may already have dismissed the dialog, so it is dismissed
                        // only if still showing.
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            } else {
                // Without a listener, the button only closes the dialog.
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }
        } else {
            // Empty text hides the button. With both buttons hidden, the dialog can only be closed
            // by back or an outside touch, as the two flags allow.
            btn_check.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(cancelText)) {
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setText(cancelText);
            if (cancelListener != null) {
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as the confirm button: a ticked box is reported first, then
                        // cancelListener runs, then the dialog is dismissed.
                        if (noticeListener != null && notmindnexttime.isChecked()) {
                            noticeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            } else {
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }
        } else {
            btn_cancel.setVisibility(View.GONE);
        }

        Window window = dialog.getWindow();
        // This replaces the content AlertDialog put in place when it was shown.
        window.setContentView(details);
    }

    /**
     * 显示公告对话框
     * @param title 公告标题
     * @param content 公告内容
     */
    public static void showNoticeDialog(final Context context, String title, String content, String confirmText, DialogInterface.OnClickListener confirmListener, boolean canceledOnTouchOutside, final boolean cancelWhenBack) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the notice layout, which has a single confirm button and a close icon.
        View details = inflater.inflate(R.layout.layout_dialog_notice, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Shown first for the same reason as in showDialog: the custom view has to be set after
        // AlertDialog installs its own layout.
        dialog.show();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && cancelWhenBack) {
                    dialogInterface.dismiss();
                    return false;
                }
                return keyCode == KeyEvent.KEYCODE_BACK && !cancelWhenBack;
            }
        });

        TextView dialog_title = details.findViewById(R.id.dialog_title);

        dialog_title.setText(title);
        dialog_title.setTextColor(ThemeUtils.getThemeColor(context));
        TextView dialog_content = details.findViewById(R.id.dialog_content);
        // The content is read as HTML, with each newline turned into a line break, so "a\nb" shows
        // on two lines. A literal "<" is taken as markup, and null content throws.
        dialog_content.setText(Html.fromHtml(content.replace("\n", "<br></br>")));

        TextView btn_check = details.findViewById(R.id.btn_check);
        ImageView im_close = details.findViewById(R.id.im_close);
        if (!StringUtils.isEmpty(confirmText)) {
            btn_check.setVisibility(View.VISIBLE);
            btn_check.setText(confirmText);
            if (confirmListener != null) {
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            } else {
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }
        } else {
            btn_check.setVisibility(View.GONE);
        }

        // The close icon always just dismisses; confirmListener is not called.
        im_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        // An empty ColorDrawable is fully transparent, so only the custom layout's own background
        // shows.
        window.setBackgroundDrawable(new ColorDrawable());
        window.setContentView(details);
    }

    /**
     * 是否启用了本应用的Accessibility Service
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Builds the "package/fully.qualified.ClassName" id used in the system's list of enabled
        // accessibility services.
        String service = context.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            // A missing setting leaves the value at 0, and the method then returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {

        }

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The list is read only when the global accessibility switch is on (1).
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext()
                            .getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The enabled-services setting separates its entries with ':', so each token is
                // one service id.
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();

                    // The match ignores case. A match is recorded through ThemeUtils; a miss
                    // records nothing.
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        ThemeUtils.setAccessibilityServiceEnabled(context,true);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 是否为ROOT过的设备
     */
    public static boolean isDeviceRooted() {
        // Three checks run from cheapest to costliest and stop at the first hit: build tags, known
        // su file paths, then a child process.
        return checkBuildTags() || checkSuFiles() || checkWhichSu();
    }

    private static boolean checkBuildTags() {
        String buildTags = android.os.Build.TAGS;
        // The test-keys tag marks a build not signed with release keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkSuFiles() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkWhichSu() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints a path only when it finds su, so any output line counts as found. No
            // output, or any failure such as a missing which binary, gives false.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // The child process is destroyed in every case so it does not linger.
            if (process != null) process.destroy();
        }
    }

    /**
     * 安装应用
     * @param apkPath apk路径
     */
    public static boolean installApk(Context context, String apkPath) {
        // Returns false, starting nothing, for an empty path or a missing, empty or non-file one.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!StringUtils.isEmpty(apkPath)) {
            File file = new File(apkPath);
            if (file != null && file.exists() && file.isFile() && file.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.norvinor.assistant.provider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    // Earlier versions accept a direct file Uri.
                    intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                }

            } else {
                return false;
            }
        } else {
            return false;
        }

        // NEW_TASK lets the install screen start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // True only means the intent was sent, not that the install happened.
        return true;
    }

    /**
     * 检查是否允许安装未知来源的应用
     */
    public static boolean canInstallUnknownApps(Context context) {
        if (context == null)
            return false;

        // From Android O, installing from unknown sources is a per-app permission that must be
        // checked; earlier versions have no such check here and return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.canRequestPackageInstalls();
        } else {
            return true;
        }
    }

    /**
     * 跳转到设置的未知来源的应用权限界面
     */
    public static void openUnknownSourcesSettings(Activity activity) {
        // Opens this app's own entry in the unknown-sources settings screen, which exists from
        // Android O. The result comes back to the activity with request code 100.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        activity.startActivityForResult(intent, 100);
    }
}
