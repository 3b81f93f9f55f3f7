/*
 * Shows installed apps as list rows, each with icon, title, version, formatted size and a check
 * box, and turns taps on a row into actions on that row's AppEntity. The owner passes the list
 * through setApps and registers an ActionListener. Toggling a row's check flips the entity's
 * checked flag and calls onDataChanged so the owner can react to the new selection. The uninstall
 * button clears every check and then clicks the row's operation layout, which asks for
 * confirmation and hands the package name to AppUninstaller. The detail button goes to onDetail,
 * and the launch button starts the package's launcher activity.
 */
package com.norvinor.assistant.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.norvinor.assistant.CustomView.SmoothCheckBox;
import com.norvinor.assistant.Entity.AppEntity;
import com.norvinor.assistant.R;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.AppUninstaller;
import com.norvinor.assistant.util.ThemeUtils;
import com.norvinor.assistant.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppAdapter extends BaseAdapter {


    /**
     * Callbacks to the screen that owns the list; both are optional, since each call site checks
     * the listener for null first.
     */
    public interface ActionListener {
        void onDataChanged();//数据发生了变化

        void onDetail(AppEntity appEntity);   //点击了应用详情
    }

    /**
     * Starts empty rather than null so counting works before setApps is called; setApps may still
     * store null, which getCount and getView treat as no rows.
     */
    private List<AppEntity> apps = new ArrayList<>();
    private final Context context;
    private ActionListener listener;
    private final LayoutInflater inflater;
    /**
     * Read from the theme once here, so every row's version text uses the color that was current
     * when the adapter was built.
     */
    private final int textColor;

    public InstalledAppAdapter(Context context) {
        this.context = context;
        this.textColor = ThemeUtils.getTextColor(this.context);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list object itself, so the checked flags this adapter flips are visible
     * to the caller, then redraws the rows.
     */
    public void setApps(List<AppEntity> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public void setListener(ActionListener listener){
        this.listener=listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, the same as an empty one.
        return this.apps != null && this.apps.size() > 0 ? this.apps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.apps != null && this.apps.size() > 0 ? this.apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_am_installed, null);
            holder.checkBox = convertView.findViewById(R.id.iv_delete);
            holder.icon = convertView.findViewById(R.id.iv_photo);
            holder.title = convertView.findViewById(R.id.tv_title);
            holder.version = convertView.findViewById(R.id.tv_version);
            holder.size = convertView.findViewById(R.id.tv_size);
            holder.operationLayout = convertView.findViewById(R.id.ll_operation);
            holder.detailButton = convertView.findViewById(R.id.btn_detail);
            holder.launchButton = convertView.findViewById(R.id.btn_launch);
            holder.rlCenter = convertView.findViewById(R.id.rl_center);
            holder.rlDelete = convertView.findViewById(R.id.rl_delete);
            holder.operationButton = convertView.findViewById(R.id.tv_operation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Nothing is bound when the list is null or empty; the view is returned as inflated or as
        // it was last used.
        if (this.apps != null && this.apps.size() > 0) {
            final AppEntity app = this.apps.get(position);
            holder.icon.setImageDrawable(app.getIconDrawable());
            holder.title.setText(app.getTitle());
            holder.version.setText(app.getOldVersion());
            holder.version.setTextColor(textColor);
            holder.size.setText(AppSettings.formatSize(app.getSize()));
            holder.checkBox.setChecked(app.isChecked());
            // The check box and the surrounding rlDelete area share the same toggle: flip the
            // entity's flag, mirror it into the box, then tell the listener, so the flag on
            // AppEntity stays the source of truth when rows are recycled.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.setChecked(!app.isChecked());
                    holder.checkBox.setChecked(app.isChecked());
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            });

            holder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.setChecked(!app.isChecked());
                    holder.checkBox.setChecked(app.isChecked());
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            });

            holder.operationButton.setCurrentText("卸载");
            // Clearing every entity's check first leaves no selection behind for this single
            // uninstall; the listener hears of the change before the confirmation dialog opens
            // through performClick on the operation layout.
            holder.operationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (AppEntity appTemp : apps) {
                        appTemp.setChecked(false);
                    }
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                    holder.operationLayout.performClick();
                }
            });
            holder.operationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whichever branch runs, the user must confirm in a dialog before
                    // AppUninstaller gets this row's package name; the cancel handler does
                    // nothing.
                    if (AppSettings.isEnabled()) {
                        UiHelper.showDialog(context,
                                "温馨提示",
                                "确定要删除吗",
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUninstaller.uninstall(context,app.getPackageName());
                                    }
                                },
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else {
                        UiHelper.showDialog(context,
                                "温馨提示",
                                "确定要删除吗",
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUninstaller.uninstall(context,app.getPackageName());
                                    }
                                },
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                }
            });
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // How details are shown is left to the owner, which receives the entity
                    // itself.
                    if (listener!=null){
                        listener.onDetail(app);
                    }
                }
            });
            holder.launchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageManager pm = context.getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
                    // apps without a launcher activity have no launch intent
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the child views looked up when a row is inflated, stored as the row's tag so later
     * binds reuse them without searching the layout again.
     */
    static class ViewHolder {
        SmoothCheckBox checkBox;
        ImageView icon;
        TextView title;
        TextView version;
        TextView size;
        LinearLayout operationLayout;
        Button detailButton;
        Button launchButton;
        ProgressButton operationButton;
        RelativeLayout rlCenter;
        RelativeLayout rlDelete;
    }
}
