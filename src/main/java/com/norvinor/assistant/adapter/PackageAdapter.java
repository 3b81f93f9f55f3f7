/*
 * Lists package files, one row per map with FileName, FileVersion, FileInfo, FilePath and an
 * optional icon drawable, and offers install or delete on each row. Tapping the operation button
 * sends an .apk path to the installer and treats any other file as an archive: it reads the
 * archive's info, checks free space, and starts or cancels an ItemZipTask that draws progress into
 * the row. Started tasks are kept in a map keyed by file path, so when a row view is recycled,
 * getView reattaches a live task to whichever view now shows that path. A confirmed delete removes
 * the file and then its row.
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
import com.norvinor.assistant.task.ItemZipTask;
import com.norvinor.assistant.util.ApkInstaller;
import com.norvinor.assistant.util.StringUtils;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.ZipExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * Each map is one row; getView reads the keys FileName, FileVersion, FileInfo, FilePath and
     * icon, and a missing icon falls back to ic_android.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * When true, rows with a non-empty file path hide both the operation button and the delete
     * area, and no delete listener is attached.
     */
    private boolean hideOperations = false;//是否隐藏操作按钮
    // The extraction started from each row, by file path, so that it outlives rebinding the row.
    private final Map<String, ItemZipTask> tasks = new HashMap<>();

    public PackageAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<Map<String, Object>> items) {
        setItemsAndHide(items, false);
    }

    /**
     * Stores the caller's list itself; the delete handler later removes rows from this same list.
     */
    public void setItemsAndHide(List<Map<String, Object>> items, boolean hideOperations) {
        this.items = items;
        this.hideOperations = hideOperations;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row's map; callers that need the data must read it from
        // the list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_am_package, null);
            holder.progressBar = convertView.findViewById(R.id.cpbforrezip);
            holder.icon = convertView.findViewById(R.id.iv_photo);
            holder.title = convertView.findViewById(R.id.tv_title);
            holder.version = convertView.findViewById(R.id.tv_version);
            holder.status = convertView.findViewById(R.id.tv_statue);
            holder.size = convertView.findViewById(R.id.tv_size);
            holder.operationLayout = convertView.findViewById(R.id.ll_operation);
            holder.detailButton = convertView.findViewById(R.id.btn_detail);
            holder.launchButton = convertView.findViewById(R.id.btn_launch);
            holder.centerLayout = convertView.findViewById(R.id.rl_center);
            holder.operationButton = convertView.findViewById(R.id.tv_operation);
            holder.closeLayout = convertView.findViewById(R.id.ll_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final View finalConvertView = convertView;
        final Map<String, Object> map = this.items.get(position);
        final String fileName = (String) map.get("FileName");
        final String fileVersion = (String) map.get("FileVersion");
        final String fileInfo = (String) map.get("FileInfo");
        final String filePath = (String) map.get("FilePath");
        Object object = map.get("icon");
        if (object != null) {
            holder.icon.setImageDrawable((Drawable) object);
        } else {
            Drawable drawable = this.activity.getResources().getDrawable(R.drawable.ic_android);
            holder.icon.setImageDrawable(drawable);
        }
        holder.title.setText(fileName);
        holder.version.setText(fileVersion);
        holder.status.setText(fileInfo);
        // Every bind starts from the idle "安装" text; the setClickable(false) here is undone by
        // setOnClickListener below, which makes a view clickable again.
        holder.operationButton.setCurrentText("安装");
        holder.operationButton.setClickable(false);
        holder.closeLayout.setVisibility(View.VISIBLE);
        // Button and delete-area visibility follow hideOperations only when the row has a path;
        // rows with an empty path keep the delete area that was made visible just above.
        if (!StringUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file != null) {
                if (this.hideOperations) {
                    holder.operationButton.setVisibility(View.GONE);
                    holder.closeLayout.setVisibility(View.GONE);
                } else {
                    holder.operationButton.setVisibility(View.VISIBLE);
                    holder.closeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // A row whose extraction still runs gets its running look back, and the task draws into
        // this view from now on. Any other row gets the idle look.
        final ItemZipTask running = tasks.get(filePath);
        // A task counts as running while it is pending or running and not cancelled; one that has
        // finished or was cancelled falls to the else branch, which clears the size text, hides
        // the progress bar and shows the version again.
        if (running != null && running.getStatus() != AsyncTask.Status.FINISHED && !running.isCancelled()) {
            running.setRootView(convertView);
        } else {
            holder.size.setText("");
            holder.progressBar.setVisibility(View.GONE);
            holder.version.setVisibility(View.VISIBLE);
        }
        final ViewHolder finalHolder = holder;
        holder.operationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(filePath);
                // Directories are ignored. The path is lowercased before the extension check, so
                // "/sdcard/Game.APK" takes the installer branch.
                if (null != file && !file.isDirectory()) {
                    String lowerCasePath = filePath.toLowerCase();
                    if (lowerCasePath.endsWith(".apk")) {
                        // Both the APK branch and the archive branch check the unknown-sources
                        // install permission first; without it the user gets a dialog that can
                        // open the settings page, and nothing is installed or extracted on this
                        // tap.
                        if (!UiHelper.canInstallUnknownApps(activity)) {
                            UiHelper.showDialog(activity, "申请未知来源安装权限", "您的手机需要授权安装未知来源权限，请先至设置中开启该权限。", "去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UiHelper.openUnknownSourcesSettings(activity);
                                }
                            }, "取消", null);
                        } else {
                            ApkInstaller.install(activity, filePath);
                        }
                    } else {
                        // A null model means the archive's info could not be read, which leads to
                        // the failure toast below and no extraction.
                        final ZipModel model = ZipExtractor.getZipInfo(filePath);
                        if (model != null) {
                            // Compares free storage with the archive's unpacked size; for example,
                            // 100 available against an unSize of 150 shows the no-space toast and
                            // starts nothing.
                            if (StorageUtils.getAvailableSize(activity) < model.getUnSize()) {
                                UiHelper.showToast(activity, "您没有可用的解压空间，请清理空间后重试");
                            } else {
                                // The button text doubles as state. "安装" starts extraction, and
                                // any other text cancels the task stored for this row.
                                String operationName = finalHolder.operationButton.getCurrentText();
                                if (!StringUtils.isEmpty(operationName)) {
                                    if (operationName.equals("安装")) {
                                        if (!UiHelper.canInstallUnknownApps(activity)) {
                                            UiHelper.showDialog(activity, "申请未知来源安装权限", "您的手机需要授权安装未知来源权限，请先至设置中开启该权限。", "去授权", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    UiHelper.openUnknownSourcesSettings(activity);
                                                }
                                            }, "取消", null);
                                        } else {
                                            // The new task replaces any earlier one stored for
                                            // this path and is given the current row view, the
                                            // archive path, its export path, its unpacked size and
                                            // the file's info text.
                                            tasks.put(filePath, new ItemZipTask(activity, finalConvertView, filePath, model.getExportPath(), model.getUnSize(), false, fileInfo));
                                            tasks.get(filePath).execute();
                                        }
                                    } else {
                                        // Cancelling acts only when a task is stored for this
                                        // path, then returns the row straight to the idle look
                                        // with progress at zero and the "安装" text restored, so the
                                        // next tap starts a fresh extraction.
                                        if (tasks.get(filePath) != null) {
                                            tasks.get(filePath).cancelExtract();
                                            finalHolder.size.setText("");
                                            finalHolder.progressBar.setVisibility(View.GONE);
                                            finalHolder.progressBar.setProgress(0);
                                            finalHolder.version.setVisibility(View.VISIBLE);
                                            finalHolder.operationButton.setCurrentText("安装");
                                            finalHolder.status.setText(fileInfo);
                                            finalHolder.closeLayout.setVisibility(View.VISIBLE);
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
        if (!hideOperations) {
            holder.closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog shows the full path so the user can see which file will go; if
                    // the delete fails, the list stays unchanged.
                    UiHelper.showDialog(activity, "确定删除?", "该安装包一旦删除将无法恢复，确定删除该安装包吗?\n" + filePath, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!StringUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                if (file.delete()) {
                                    // Removes this row's map from the list and redraws, so the row
                                    // disappears once the file is gone.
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
     * Child views found once per inflated row and kept as its tag; ItemZipTask.setRootView
     * receives the whole row view, not this holder.
     */
    static class ViewHolder {
        CustomProgressBar progressBar;
        ImageView icon;
        TextView title;
        TextView version;
        TextView status;
        TextView size;
        LinearLayout operationLayout;
        Button detailButton;
        Button launchButton;
        ProgressButton operationButton;
        LinearLayout closeLayout;
        RelativeLayout centerLayout;
    }
}
