/*
 * Extracts a zip on a worker thread while an activity shows its progress, then closes that
 * activity. onPreExecute finds the progress views and the cancel button in the activity and wires
 * a listener that forwards ZipExtractor's byte counts to publishProgress. onProgressUpdate shows
 * those counts as a size label and a two-part bar. When extraction ends, showResult toasts the
 * outcome, reports a silent install or asks the user to install the extracted apk, and finishes
 * the activity after both success and failure. Pressing cancel stops the extractor and the task
 * and finishes the activity at once.
 */
package com.norvinor.assistant.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvinor.assistant.R;
import com.norvinor.assistant.Widget.CustomProgressBar;
import com.norvinor.assistant.util.ApkInstaller;
import com.norvinor.assistant.util.FileUtils;
import com.norvinor.assistant.util.ProgressListener;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.ZipExtractor;

/**
 * Zip安装&解压处理
 */
public class ZipInstallTask extends AsyncTask<Integer, Long, Boolean> {
    private final String zipPath;
    private final String targetDir;
    /**
     * Uncompressed archive size; it divides the percentage, and the extractor returns false for 0
     * before any progress is sent.
     */
    private final long totalSize;
    private final Activity activity;
    private CustomProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private ProgressListener progressListener;
    /**
     * When true, doInBackground installs silently and showResult reports the install code instead
     * of prompting.
     */
    private boolean installAfter = false;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
     * runs after it; 0 until an install runs.
     */
    private int installResult = 0;
    /**
     * Held per task so cancelling flips only this run's flag and apkPath refers to this run's apk.
     */
    private final ZipExtractor extractor = new ZipExtractor();

    /**
     * Views are looked up in onPreExecute, so the activity must already have its layout set when
     * execute is called.
     */
    public ZipInstallTask(Activity activity, String zipPath, String targetDir, long totalSize) {
        this.activity = activity;
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.totalSize = totalSize;
    }

    @Override
    protected void onPreExecute() {
        Button cancelButton = activity.findViewById(R.id.CancelBtn);
        // Attached here on the UI thread, so the button only cancels once the task has started.
        cancelButton.setOnClickListener(cancelListener);
        progressBar = activity.findViewById(R.id.Zip_progressBar);
        progressText = activity.findViewById(R.id.ZipProgress);
        statusText = activity.findViewById(R.id.ZipStatus);
        // Called on the worker thread inside ZipExtractor; publishProgress hands each count to
        // onProgressUpdate on the UI thread.
        progressListener = new ProgressListener() {
            @Override
            public void onProgress(long extractedSize) {
                publishProgress(extractedSize);
            }
        };
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Returns false for a zero total size, an exception or a cancel, and true only when the
        // whole entry list was walked.
        boolean result = extractor.extract(zipPath, targetDir, totalSize, progressListener);
        if (result && installAfter) {
            publishProgress(100L, 100L);
            // Uses the apk path the extractor recorded, which is the last apk entry it met.
            installResult = ApkInstaller.installSilently(activity, extractor.getApkPath());
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... params) {
        // Only the first value counts; the second one sent by doInBackground is ignored.
        long extractedSize = params[0];
        String sizeInfo = FileUtils.formatSize(extractedSize) + "/" + FileUtils.formatSize(totalSize);

        progressText.setText(sizeInfo);
        // Reaching the full size marks the start of the install, so the size label is blanked and
        // the status shows installing.
        if (totalSize == extractedSize && installAfter) {
            progressText.setText(" ");
            statusText.setText("正在安装中..");
        }
        // Long arithmetic before the cast: 300 of 1200 bytes gives 30000 / 1200 = 25, so the bar
        // is split 25 and 75.
        int percent = (int) (extractedSize * 100L / totalSize);
        progressBar.setProgresses(percent, 100 - percent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Skipped by AsyncTask after cancel(true), where cancelListener has already finished the
        // activity.
        showResult(result);
    }

    /**
     * 解压结果显示
     */
    protected void showResult(Boolean result) {
        if (result) {
            UiHelper.showToast(activity, "解压成功！");
            if (installAfter) {
                showInstallMessage();
            } else {
                ApkInstaller.promptInstall(activity, extractor.getApkPath());
            }
        } else {
            UiHelper.showToast(activity, "解压失败,如果多次解压失败请重启手机再试！");
        }
        // The activity finishes after both outcomes, so the toasts are what stays visible.
        activity.finish();
    }

    /**
     * 安装结果显示
     */
    private void showInstallMessage() {
        // Maps each installer result code to its message resource, shown for 5000; a code with no
        // case shows nothing.
        switch (installResult) {
            case 1:
                UiHelper.showToast(activity, R.string.install_success, 5000);
                break;
            case -100:
                UiHelper.showToast(activity, R.string.install_err100, 5000);
                break;
            case -1:
                UiHelper.showToast(activity, R.string.install_err1, 5000);
                break;
            case -2:
                UiHelper.showToast(activity, R.string.install_err2, 5000);
                break;
            case -3:
                UiHelper.showToast(activity, R.string.install_err3, 5000);
                break;
            case -4:
                UiHelper.showToast(activity, R.string.install_err4, 5000);
                break;
            case -5:
                UiHelper.showToast(activity, R.string.install_err5, 5000);
                break;
            case -7:
                UiHelper.showToast(activity, R.string.install_err7, 5000);
                break;
            case -8:
                UiHelper.showToast(activity, R.string.install_err8, 5000);
                break;
            case -6:
                UiHelper.showToast(activity, R.string.install_err6, 5000);
                break;
            case -9:
                UiHelper.showToast(activity, R.string.install_err9, 5000);
                break;
            case -10:
                UiHelper.showToast(activity, R.string.install_err10, 5000);
                break;
            case -11:
                UiHelper.showToast(activity, R.string.install_err11, 5000);
                break;
            case -12:
                UiHelper.showToast(activity, R.string.install_err12, 5000);
                break;
            case -13:
                UiHelper.showToast(activity, R.string.install_err13, 5000);
                break;
            case -14:
                UiHelper.showToast(activity, R.string.install_err14, 5000);
                break;
            case -15:
                UiHelper.showToast(activity, R.string.install_err15, 5000);
                break;
            case -16:
                UiHelper.showToast(activity, R.string.install_err16, 5000);
                break;
            case -17:
                UiHelper.showToast(activity, R.string.install_err17, 5000);
                break;
            case -18:
                UiHelper.showToast(activity, R.string.install_err18, 5000);
                break;
            case -19:
                UiHelper.showToast(activity, R.string.install_err19, 5000);
                break;
            case -20:
                UiHelper.showToast(activity, R.string.install_err20, 5000);
                break;
            case -21:
                UiHelper.showToast(activity, R.string.install_err21, 5000);
                break;
            case -22:
                UiHelper.showToast(activity, R.string.install_err22, 5000);
                break;
            case -23:
                UiHelper.showToast(activity, R.string.install_err23, 5000);
                break;
            case -24:
                UiHelper.showToast(activity, R.string.install_err24, 5000);
                break;
            case -101:
                UiHelper.showToast(activity, R.string.install_err101, 5000);
                break;
            case -102:
                UiHelper.showToast(activity, R.string.install_err102, 5000);
                break;
            case -103:
                UiHelper.showToast(activity, R.string.install_err103, 5000);
                break;
            case -104:
                UiHelper.showToast(activity, R.string.install_err104, 5000);
                break;
            case -105:
                UiHelper.showToast(activity, R.string.install_err105, 5000);
                break;
            case -106:
                UiHelper.showToast(activity, R.string.install_err106, 5000);
                break;
            case -107:
                UiHelper.showToast(activity, R.string.install_err107, 5000);
                break;
            case -108:
                UiHelper.showToast(activity, R.string.install_err108, 5000);
                break;
            case -109:
                UiHelper.showToast(activity, R.string.install_err109, 5000);
                break;
            case -110:
                UiHelper.showToast(activity, R.string.install_err110, 5000);
                break;
        }
    }

    /**
     * 取消解压
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.CancelBtn) {
                // The flag is set first so the extractor stops at its next check, then cancel
                // keeps onPostExecute from running and finishing the activity a second time.
                extractor.setCancelled(true);
                cancel(true);
                activity.finish();
            }
        }
    };
}
