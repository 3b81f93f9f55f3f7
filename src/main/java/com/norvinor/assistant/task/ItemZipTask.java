/*
 * Runs a zip extraction for one list row on a worker thread and mirrors its progress into that
 * row's views. onPreExecute looks up the row's views and builds a listener that turns
 * ZipExtractor's byte counts into publishProgress calls. updateProgress renders those counts as a
 * size label and a two-part bar. When extraction ends, showResult toasts the outcome, asks the
 * user to install the extracted apk and puts the row into its finished look. Views are always read
 * through rootView, so setRootView must be called whenever the list hands the row to another view,
 * and cancelExtract stops the extractor and the task together.
 */
package com.norvinor.assistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinor.assistant.CustomView.ProgressButton;
import com.norvinor.assistant.R;
import com.norvinor.assistant.Widget.CustomProgressBar;
import com.norvinor.assistant.util.ApkInstaller;
import com.norvinor.assistant.util.FileUtils;
import com.norvinor.assistant.util.ProgressListener;
import com.norvinor.assistant.util.StringUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.ZipExtractor;

/**
 * Zip安装&解压处理,适用于列表进度情况
 */
public class ItemZipTask extends AsyncTask<Integer, Long, Boolean> {
    private final String zipPath;
    private final String targetDir;
    /**
     * Uncompressed size of the whole archive and the divisor for the percentage; the extractor
     * returns false for 0 before any progress is sent, so updateProgress never divides by 0 from
     * that path.
     */
    private final long totalSize;
    private final Context context;
    /**
     * Not final because setRootView swaps it when the list rebinds the row.
     */
    private View rootView;
    private ProgressButton actionButton;
    private CustomProgressBar progressBar;
    private TextView statusText;
    private TextView versionText;
    private LinearLayout closeLayout;
    private TextView sizeText;
    private ProgressListener progressListener;
    /**
     * When true, extract installs the apk silently after extraction and showResult reports
     * installResult instead of prompting.
     */
    private boolean installing = false;
    /**
     * Result code from ApkInstaller.installSilently, written on the worker thread and read in
     * onPostExecute, which AsyncTask runs after doInBackground; 0 until an install runs.
     */
    private int installResult = 0;
    /**
     * One extractor per task, so its cancel flag and apkPath belong to this run only.
     */
    private final ZipExtractor extractor = new ZipExtractor();
    /**
     * Cleared by cancelExtract so progress that still arrives after cancelling does not write a
     * size back into the cleared label.
     */
    private boolean showSize= true;
    /**
     * Status text shown once done; when empty, the status text is left untouched both at start and
     * at finish.
     */
    private String doneText="";
    private boolean hideButtonOnDone=false;

    @Override
    protected Boolean doInBackground(Integer[] params) {
        // Runs on the worker thread; the params are passed through but extract does not read them.
        return extract(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only reached when the task was not cancelled, since AsyncTask calls onCancelled instead
        // after cancel, so a cancelled row keeps what cancelExtract left.
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Long[] values) {
        updateProgress(values);
    }

    /**
     * Views are not looked up here; that happens in onPreExecute on the UI thread once execute is
     * called.
     */
    public ItemZipTask(Context context, View rootView, String zipPath, String targetDir, long totalSize,boolean hideButtonOnDone,String doneText) {
        this.context = context;
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.totalSize = totalSize;
        this.rootView = rootView;
        this.hideButtonOnDone = hideButtonOnDone;
        this.doneText = doneText;
    }

    @Override
    protected void onPreExecute() {
        // Every view reference is re-read from rootView, so calling this again after a rebind
        // points the task at the new row's views.
        actionButton = rootView.findViewById(R.id.tv_operation);
        progressBar = rootView.findViewById(R.id.cpbforrezip);
        versionText = rootView.findViewById(R.id.tv_version);
        progressBar.setVisibility(View.VISIBLE);
        versionText.setVisibility(View.GONE);
        // The action button reads as cancel while work runs; showResult sets it back to install.
        actionButton.setCurrentText("取消");
        statusText = rootView.findViewById(R.id.tv_statue);
        closeLayout = rootView.findViewById(R.id.ll_close);
        // INVISIBLE rather than GONE keeps the row's space reserved; showResult makes it visible
        // again on success.
        closeLayout.setVisibility(View.INVISIBLE);
        if(!StringUtils.isEmpty(doneText)){
            statusText.setText("解压中");
        }
        sizeText = rootView.findViewById(R.id.tv_size);
        // A new listener is made on each call, but a running extraction keeps the one it was
        // handed, which still posts to this same task, so a rebind does not interrupt progress.
        progressListener = new ProgressListener() {
            @Override
            public void onProgress(long extractedSize) {
                publishProgress(extractedSize);
            }
        };
    }

    /**
     * Points the task at the view that now shows its row, after the list has rebound the row, and
     * gives that view the running look again.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
        onPreExecute();
    }

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_operation) {
                extractor.setCancelled(true);
                cancel(true);
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                versionText.setVisibility(View.VISIBLE);
                actionButton.setCurrentText("安装");
            }
        }
    };

    /**
     * 取消解压
     */
    public void cancelExtract(){
        // The flag makes ZipExtractor stop at its next check between reads or entries;
        // cancel(true) also interrupts the worker and makes AsyncTask skip onPostExecute.
        extractor.setCancelled(true);
        cancel(true);
        sizeText.setText("");
        showSize=false;
    }

    protected Boolean extract(Integer... params) {
        // Blocks until every entry is handled, the cancel flag is seen, or an exception makes the
        // extractor return false.
        boolean result = extractor.extract(zipPath, targetDir, totalSize, progressListener);
        if (result && installing) {
            publishProgress(100L, 100L);
            // getApkPath holds the path of the last apk entry the extractor met, under its apps
            // folder.
            installResult = ApkInstaller.installSilently(context, extractor.getApkPath());
        }
        return result;
    }

    protected void updateProgress(Long... values) {
        // Only the first value is read; the listener and extract both put the byte count there.
        long extractedSize = values[0];
        String sizeInfo = FileUtils.formatSize(extractedSize) + "/" + FileUtils.formatSize(totalSize);

        if(showSize) {
            sizeText.setText(sizeInfo);
        }
        // Equality with totalSize marks the start of the install, so the size label is replaced by
        // the installing text.
        if (totalSize == extractedSize && installing) {
            sizeText.setText(" ");
            sizeText.setText("正在安装中..");
        }
        // Multiplying before dividing, in long, keeps whole percents: 512 of 2048 bytes gives
        // 51200 / 2048 = 25, so the bar gets 25 and 75.
        int percent = (int) (extractedSize * 100L / totalSize);
        progressBar.setProgresses(percent, 100 - percent);
    }

    protected void showResult(Boolean result) {
        if (result) {
            UiHelper.showToast(context, "解压成功！");
            if (installing) {
                showInstallMessage();
            } else {
                // Without a silent install the user is asked to install the apk the extractor
                // wrote.
                ApkInstaller.promptInstall(context, extractor.getApkPath());
            }

            // Finished look: bar hidden, button back to install, size label cleared and the close
            // control shown.
            progressBar.setVisibility(View.GONE);
            actionButton.setCurrentText("安装");
            sizeText.setText("");
            closeLayout.setVisibility(View.VISIBLE);
            if(!StringUtils.isEmpty(doneText)){
                statusText.setText(doneText);
            }
            if(hideButtonOnDone){
                actionButton.setVisibility(View.GONE);
            }
        } else {
            // On failure the row's views stay as onPreExecute set them.
            UiHelper.showToast(context, "解压失败,如果多次解压失败请重启手机再试！");
        }
    }

    private void showInstallMessage() {
        // Maps each installer result code to its message resource, shown for 5000; a code with no
        // case shows nothing.
        switch (installResult) {
            case 1:
                UiHelper.showToast(context, R.string.install_success, 5000);
                break;
            case -100:
                UiHelper.showToast(context, R.string.install_err100, 5000);
                break;
            case -1:
                UiHelper.showToast(context, R.string.install_err1, 5000);
                break;
            case -2:
                UiHelper.showToast(context, R.string.install_err2, 5000);
                break;
            case -3:
                UiHelper.showToast(context, R.string.install_err3, 5000);
                break;
            case -4:
                UiHelper.showToast(context, R.string.install_err4, 5000);
                break;
            case -5:
                UiHelper.showToast(context, R.string.install_err5, 5000);
                break;
            case -7:
                UiHelper.showToast(context, R.string.install_err7, 5000);
                break;
            case -8:
                UiHelper.showToast(context, R.string.install_err8, 5000);
                break;
            case -6:
                UiHelper.showToast(context, R.string.install_err6, 5000);
                break;
            case -9:
                UiHelper.showToast(context, R.string.install_err9, 5000);
                break;
            case -10:
                UiHelper.showToast(context, R.string.install_err10, 5000);
                break;
            case -11:
                UiHelper.showToast(context, R.string.install_err11, 5000);
                break;
            case -12:
                UiHelper.showToast(context, R.string.install_err12, 5000);
                break;
            case -13:
                UiHelper.showToast(context, R.string.install_err13, 5000);
                break;
            case -14:
                UiHelper.showToast(context, R.string.install_err14, 5000);
                break;
            case -15:
                UiHelper.showToast(context, R.string.install_err15, 5000);
                break;
            case -16:
                UiHelper.showToast(context, R.string.install_err16, 5000);
                break;
            case -17:
                UiHelper.showToast(context, R.string.install_err17, 5000);
                break;
            case -18:
                UiHelper.showToast(context, R.string.install_err18, 5000);
                break;
            case -19:
                UiHelper.showToast(context, R.string.install_err19, 5000);
                break;
            case -20:
                UiHelper.showToast(context, R.string.install_err20, 5000);
                break;
            case -21:
                UiHelper.showToast(context, R.string.install_err21, 5000);
                break;
            case -22:
                UiHelper.showToast(context, R.string.install_err22, 5000);
                break;
            case -23:
                UiHelper.showToast(context, R.string.install_err23, 5000);
                break;
            case -24:
                UiHelper.showToast(context, R.string.install_err24, 5000);
                break;
            case -101:
                UiHelper.showToast(context, R.string.install_err101, 5000);
                break;
            case -102:
                UiHelper.showToast(context, R.string.install_err102, 5000);
                break;
            case -103:
                UiHelper.showToast(context, R.string.install_err103, 5000);
                break;
            case -104:
                UiHelper.showToast(context, R.string.install_err104, 5000);
                break;
            case -105:
                UiHelper.showToast(context, R.string.install_err105, 5000);
                break;
            case -106:
                UiHelper.showToast(context, R.string.install_err106, 5000);
                break;
            case -107:
                UiHelper.showToast(context, R.string.install_err107, 5000);
                break;
            case -108:
                UiHelper.showToast(context, R.string.install_err108, 5000);
                break;
            case -109:
                UiHelper.showToast(context, R.string.install_err109, 5000);
                break;
            case -110:
                UiHelper.showToast(context, R.string.install_err110, 5000);
                break;
        }
    }

}
