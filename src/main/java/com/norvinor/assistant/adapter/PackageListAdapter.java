/*
 * Shows a list of package entries (folders, APK files and archives) and starts the action that
 * fits each one when its row is clicked. Each row is a map read by getView, which binds it to a
 * recycled row view through a ViewHolder and then attaches click and delete handlers. Folder
 * clicks go to the OnFolderClickListener, APKs go to ApkInstaller once unknown-source installs are
 * allowed, and archives are checked with ZipExtractor and then extracted by an ItemZipTask. The
 * tasks map is shared across binds, so a row scrolled back into view reattaches to its running
 * extraction.
 */
package com.norvinor.assistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinor.assistant.CustomView.ProgressButton;
import com.norvinor.assistant.Entity.ZipModel;
import com.norvinor.assistant.R;
import com.norvinor.assistant.Widget.CustomProgressBar;
import com.norvinor.assistant.listener.OnFolderClickListener;
import com.norvinor.assistant.task.ItemZipTask;
import com.norvinor.assistant.util.ApkInstaller;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.StringUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.ZipExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Activity activity;
    /**
     * Starts as an empty list, so getCount returns 0 until setItems is called. setItems stores the
     * caller's list itself, and deleting a row removes the entry from that same list.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    /**
     * When true, rows with a path hide the install button and the delete area, and no delete
     * handler is attached.
     */
    private boolean hideOperations = false;
    /**
     * May stay null, in which case folder clicks do nothing.
     */
    private OnFolderClickListener listener;
    // The extraction started from each row, by file path, so that it outlives rebinding the row.
    private final Map<String, ItemZipTask> tasks = new HashMap<>();

    public PackageListAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole data set and the hide flag together, then redraws every visible row.
     */
    public void setItems(List<Map<String, Object>> items, boolean hideOperations) {
        this.items = items;
        this.hideOperations = hideOperations;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The id is the position, so ids shift after a row is deleted.
     */
    public long getItemId(int position) {
        return position;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Binds one row in a fixed order: static text, then the running or idle look, then the
     * handlers. The handlers capture this bind's map and path, so a recycled view always acts on
     * the row it shows now.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing a null parent means the layout_* attributes on the item layout's root are
            // not applied.
            convertView = inflater.inflate(R.layout.item_am_package, null); // 根据自定义的Item布局加载布局
            viewHolder.progressBar = convertView.findViewById(R.id.cpbforrezip);
            viewHolder.icon = convertView.findViewById(R.id.iv_photo);
            viewHolder.titleText = convertView.findViewById(R.id.tv_title);
            viewHolder.versionText = convertView.findViewById(R.id.tv_version);
            viewHolder.statusText = convertView.findViewById(R.id.tv_statue);
            viewHolder.sizeText = convertView.findViewById(R.id.tv_size);
            viewHolder.operationLayout = convertView.findViewById(R.id.ll_operation);
            viewHolder.detailButton = convertView.findViewById(R.id.btn_detail);
            viewHolder.launchButton = convertView.findViewById(R.id.btn_launch);
            viewHolder.centerLayout = convertView.findViewById(R.id.rl_center);
            viewHolder.operationButton = convertView.findViewById(R.id.tv_operation);
            viewHolder.closeLayout = convertView.findViewById(R.id.ll_close);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The values are cast directly, so a non-String under a text key, or a non-Drawable under
        // "icon", throws ClassCastException here.
        final Map<String, Object> map = items.get(position);
        final String fileName = (String) map.get("FileName");
        final String fileVersion = (String) map.get("FileVersion");
        final String fileInfo = (String) map.get("FileInfo");
        final String filePath = (String) map.get("FilePath");
        final Object icon = map.get("icon");

        if (icon != null) {
            viewHolder.icon.setImageDrawable((Drawable) icon);
        } else {
            // Rows without an icon get the generic Android drawable, so a recycled view never
            // keeps the previous row's icon.
            Drawable drawable = this.activity.getResources().getDrawable(R.drawable.ic_android);
            viewHolder.icon.setImageDrawable(drawable);
        }
        viewHolder.titleText.setText(fileName);
        viewHolder.versionText.setText(fileVersion);

        final ProgressButton processButton = viewHolder.operationButton;
        viewHolder.statusText.setText(fileInfo);
        // A recycled view may still carry another row's button text or delete area, so both are
        // reset before the running check can restore them.
        processButton.setCurrentText("安装");
        processButton.setClickable(false);
        viewHolder.closeLayout.setVisibility(View.VISIBLE);

        //设置操作按钮的显示
        if (!StringUtils.isEmpty(filePath) && new File(filePath) != null) {
            if (this.hideOperations) {
                processButton.setVisibility(View.GONE);
                viewHolder.closeLayout.setVisibility(View.GONE);
            } else {
                processButton.setVisibility(View.VISIBLE);
                viewHolder.closeLayout.setVisibility(View.VISIBLE);
            }
        }

        final View item = convertView;
        final ViewHolder holder = viewHolder;
        // A row whose extraction still runs gets its running look back, and the task draws into
        // this view from now on. Any other row gets the idle look.
        final ItemZipTask running = tasks.get(filePath);
        // A task counts as running unless it has finished or been cancelled. Only then does it get
        // the new view, because the old one may now show a different row.
        if (running != null && running.getStatus() != AsyncTask.Status.FINISHED && !running.isCancelled()) {
            running.setRootView(convertView);
        } else {
            viewHolder.sizeText.setText("");
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.versionText.setVisibility(View.VISIBLE);
        }
        //解压处理
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks assume FilePath is set, because new File(null) throws
                // NullPointerException. Directories, and ".." back to the volume list
                // ("SdCardSelect"), go to the listener, ".apk" files go to the installer, and every
                // other file is treated as an archive.
                File file = new File(filePath);
                if (file.isDirectory() || filePath.equals("SdCardSelect")) {
                    if (listener != null)
                        listener.onFolderClick(filePath);
                } else {
                    if (filePath.toLowerCase().endsWith(".apk")) {
                        if (!UiHelper.canInstallUnknownApps(activity)) {
                            UiHelper.showDialog(PackageListAdapter.this.activity, "申请未知来源安装权限", "您的手机需要授权安装未知来源权限，请先至设置中开启该权限。", "去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UiHelper.openUnknownSourcesSettings(PackageListAdapter.this.activity);
                                }
                            }, "取消", null);
                        } else {
                            ApkInstaller.install(activity, filePath);
                        }
                    } else {
                        // A null result means the archive could not be read, which leads to the
                        // "extraction failed" toast below. No task is started in that case.
                        ZipModel model = ZipExtractor.getZipInfo(filePath);
                        if (model != null) {
                            // Extraction needs free space at least as large as the unpacked size.
                            // For example, 500 MB free against an unpacked size of 600 MB shows
                            // the "no space" toast and starts nothing.
                            if (StorageUtils.getAvailableSize(activity) < model.getUnSize()) {
                                UiHelper.showToast(activity, "您没有可用的解压空间，请清理空间后重试");
                            } else {
                                // The button text drives the action. "安装" starts extraction, and
                                // any other non-empty text cancels it. Each bind resets the text
                                // to "安装" at the top of getView, unless the row's task runs.
                                String currentText = holder.operationButton.getCurrentText();
                                if (!StringUtils.isEmpty(currentText)) {
                                    if (currentText.equals("安装")) {
                                        // Extraction also requires permission to install unknown
                                        // apps, and it asks for that before starting, as the APK
                                        // branch does.
                                        if (!UiHelper.canInstallUnknownApps(activity)) {
                                            UiHelper.showDialog(PackageListAdapter.this.activity, "申请未知来源安装权限", "您的手机需要授权安装未知来源权限，请先至设置中开启该权限。", "去授权", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    UiHelper.openUnknownSourcesSettings(PackageListAdapter.this.activity);
                                                }
                                            }, "取消", null);
                                        } else {
                                            holder.operationButton.setVisibility(View.VISIBLE);
                                            // This replaces any earlier task stored for the same
                                            // path. The task draws into the row view from this
                                            // bind until a later bind calls setRootView.
                                            tasks.put(filePath, new ItemZipTask(activity, item, filePath, model.getExportPath(), model.getUnSize(), true, fileInfo));
                                            // An AsyncTask can run only once, which is why every
                                            // start creates a new ItemZipTask instead of reusing
                                            // the stored one.
                                            tasks.get(filePath).execute();
                                        }
                                    } else {
                                        // Cancelling needs a stored task for this path. The row is
                                        // then reset to the same idle look getView gives a row
                                        // with no running task. The entry stays in the map.
                                        if (tasks.get(filePath) != null) {
                                            tasks.get(filePath).cancelExtract();
                                            holder.sizeText.setText("");
                                            holder.progressBar.setVisibility(View.GONE);
                                            holder.progressBar.setProgress(0);
                                            holder.versionText.setVisibility(View.VISIBLE);
                                            holder.operationButton.setCurrentText("安装");
                                            holder.operationButton.setVisibility(View.GONE);
                                            holder.statusText.setText(fileInfo);
                                            holder.operationButton.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } else {
                            UiHelper.showToast(activity, "该压缩包解压失败，请查看文件是否完整");
                        }
                    }
                }
            }
        });

        //删除
        if (!this.hideOperations) {
            // The dialog shows the full path so the user can see which file will be removed before
            // confirming.
            viewHolder.closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showDialog(activity, "确定删除?", "该安装包一旦删除将无法恢复，确定删除该安装包吗?\n" + filePath, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty path is ignored here, so confirming the dialog for such a
                            // row does nothing.
                            if (!StringUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                // The row goes only when the file or folder is gone; a folder
                                // that still holds files stays.
                                if (file.delete()) {
                                    // List.remove uses Map equality, so the first entry with the
                                    // same contents is removed. That entry is the row's own map
                                    // unless two rows are identical.
                                    items.remove(map);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }, "取消", null);
                }
            });
        }

        return convertView;
    }

    /**
     * Can be set at any time, because click handlers read the field when a click happens, not when
     * the row is bound.
     */
    public void setListener(OnFolderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the row's child views, found once at inflation and stored as the view's tag, so later
     * binds to a recycled view skip the findViewById lookups.
     */
    static class ViewHolder {
        CustomProgressBar progressBar;
        ImageView icon;
        TextView titleText;
        TextView versionText;
        TextView statusText;
        TextView sizeText;
        LinearLayout operationLayout;
        Button detailButton;
        Button launchButton;
        LinearLayout closeLayout;
        RelativeLayout centerLayout;
        ProgressButton operationButton;
    }
}
