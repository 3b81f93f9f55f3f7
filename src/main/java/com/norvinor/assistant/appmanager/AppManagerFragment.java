/*
 * Shows the device's installed apps in a checkable list and uninstalls the checked ones.
 * onViewCreated shows a loading spinner and starts a worker thread that stores the app list in
 * AppListCache, sends a broadcast, then posts message 0 through the WeakHandler. onMessage answers
 * that message with refreshList, which feeds the cached list to the adapter and swaps the spinner
 * for the list. Adapter callbacks and the delete button both read the same AppListCache list and
 * count its checked entries to show or hide the delete bar. A package-change receiver is
 * registered in onCreateView and released in onDestroyView.
 */
package com.norvinor.assistant.appmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinor.assistant.Entity.AppEntity;
import com.norvinor.assistant.R;
import com.norvinor.assistant.SettingActivity;
import com.norvinor.assistant.adapter.InstalledAppAdapter;
import com.norvinor.assistant.service.AppStatusReceiver;
import com.norvinor.assistant.util.AppListCache;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.AppUninstaller;
import com.norvinor.assistant.util.MessageListener;
import com.norvinor.assistant.util.PackageChangeReceiver;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.ThemeUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.WeakHandler;

import java.util.List;

public class AppManagerFragment extends Fragment implements MessageListener {


    /**
     * Holds no list of its own here; refreshList gives it the AppListCache list, and its
     * onDataChanged callback drives the delete bar.
     */
    private InstalledAppAdapter adapter;
    private RelativeLayout deleteBar;
    private TextView deleteText;
    private AppStatusReceiver statusReceiver;
    private RelativeLayout appLayout, splashLayout;
    private ImageView loadingView;
    private Activity activity;
    private Animation loadingAnimation;
    /**
     * Receives the worker thread's message and routes it to onMessage on this fragment.
     */
    private WeakHandler<MessageListener> handler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        handler = new WeakHandler<>(this);

        // Matches install, removal, replacement and change broadcasts for any package.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        // These broadcasts carry a "package:" data URI, so without this scheme the filter would
        // not match them.
        filter.addDataScheme("package");

        statusReceiver = new AppStatusReceiver();
        // Registered once per view creation. onDestroyView() unregisters it, so both calls must stay paired.
        activity.registerReceiver(statusReceiver, filter);


        return inflater.inflate(R.layout.item_am_paper_install, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        handler = new WeakHandler<>(this);

        appLayout = view.findViewById(R.id.appManager);
        splashLayout = view.findViewById(R.id.splashArea);
        loadingView = view.findViewById(R.id.iv_loading);

        // The splash and spinner stay up until refreshList runs after the background load.
        splashLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setColorFilter(Color.parseColor("#4fc1e9"));

        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_anim);
        loadingView.startAnimation(loadingAnimation);

        setLoadingVisible(true);

        ListView lv = view.findViewById(R.id.lv);
        // An empty image of size4 height acts as top spacing. It is added before setAdapter so the
        // list wraps the adapter together with its header.
        ImageView header = new ImageView(activity);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.size4);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);
        lv.addHeaderView(header);
        adapter = new InstalledAppAdapter(activity);
        adapter.setListener(adapterListener);
        lv.setAdapter(adapter);

        deleteBar = view.findViewById(R.id.rl_delete);
        // Stays hidden until at least one app is checked; updateDeleteBar toggles it.
        deleteBar.setVisibility(View.GONE);
        deleteText = view.findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(deleteClickListener);


        // 后台加载应用列表
        loadAppsInBackground();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 后台加载所有应用信息并处理数据
     */
    public void loadAppsInBackground() {
        // Loading the app list runs off the calling thread. The view is changed only later,
        // through the handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stores the list in the shared cache that every other method here reads from.
                AppListCache.setApps(activity, StorageUtils.getInstalledApps(activity));
                // The action name comes from PackageChangeReceiver with argument 8 and is
                // broadcast before the list is shown.
                Intent unSelectChange = new Intent(PackageChangeReceiver.getActionName(activity, 8));
                activity.sendBroadcast(unSelectChange);
                // What 0 is the only code onMessage handles, and it triggers refreshList.
                handler.sendEmptyMessage(0);

            }
        }).start();
    }

    private final InstalledAppAdapter.ActionListener adapterListener = new InstalledAppAdapter.ActionListener() {
        @Override
        public void onDetail(AppEntity entity) {

        }

        // Recomputes the checked count from the cache each time the adapter reports a change.
        @Override
        public void onDataChanged() {
            final List<AppEntity> apps = AppListCache.getApps();
            updateDeleteBar(apps);
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // With silent install on, goes straight to confirmDelete. With it off and the prompt
            // not dismissed, rooted devices are offered the setting and others get a plain
            // confirm. With it off and the prompt dismissed, a plain confirm is shown.
            switch (v.getId()) {
                case R.id.tv_delete:
                    final List<AppEntity> apps = AppListCache.getApps();
                    if (ThemeUtils.isSilentInstallEnabled(activity)) {
                        confirmDelete(apps);
                        // When confirmDelete only opened a dialog, these two calls run before
                        // anything is deleted, and that dialog's own callback refreshes again.
                        adapter.notifyDataSetChanged();
                        updateDeleteBar(apps);
                    } else if (!ThemeUtils.isSilentInstallEnabled(activity) && !ThemeUtils.isSilentInstallPromptDismissed(activity)) {
                        if (UiHelper.isDeviceRooted()) {
                            UiHelper.showDialog(activity, "温馨提示", "开启静默安装可以快速删除游戏(需要root)", "马上开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens settings without deleting, so the checked apps stay
                                    // checked.
                                    Intent intent = new Intent(activity, SettingActivity.class);
                                    startActivity(intent);


                                }
                            }, "以后提醒", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Records the dismissal so later taps skip the root prompt and
                                    // land in the final plain-confirm branch.
                                    ThemeUtils.setSilentInstallPromptDismissed(activity, true);
                                    confirmDelete(apps);
                                    adapter.notifyDataSetChanged();
                                    updateDeleteBar(apps);
                                }
                            });
                        } else {
                            UiHelper.showDialog(activity, "温馨提示", "确定要删除吗", "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmDelete(apps);
                                    adapter.notifyDataSetChanged();
                                    updateDeleteBar(apps);
                                }
                            }, "取消", new DialogInterface.OnClickListener() {
                                // Cancelling leaves every selection as it was.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });


                        }
                    } else {
                        UiHelper.showDialog(activity, "温馨提示", "确定要删除吗", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDelete(apps);
                                adapter.notifyDataSetChanged();
                                updateDeleteBar(apps);
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a second confirm only when the delete-confirm setting and silent install are both on;
     * in every other case it deletes at once. For example, with confirm on and silent install off,
     * deleteApps runs immediately, since those callers already asked the user to confirm.
     */
    private void confirmDelete(final List<AppEntity> apps) {
        if (AppSettings.isDeleteConfirmEnabled()) {
            if (ThemeUtils.isSilentInstallEnabled(activity)) {
                UiHelper.showDialog(activity, "温馨提示", "确定要删除吗", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteApps(apps);
                        adapter.notifyDataSetChanged();
                        updateDeleteBar(apps);
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else {
                deleteApps(apps);

            }
        } else {
            deleteApps(apps);
        }
    }

    /**
     * Walks the whole list, asks AppUninstaller to remove each checked package, and clears every
     * check, so a following updateDeleteBar counts zero.
     */
    private void deleteApps(List<AppEntity> apps) {
        for (int i = 0; i < apps.size(); i++) {
            AppEntity info = apps.get(i);
            if (info.isChecked()) {
                AppUninstaller.uninstall(activity, info.getPackageName());
            }
            info.setChecked(false);
        }
    }

    /**
     * Example: 3 checked entries show delete_size1 filled with "3" and a visible bar; 0 checked
     * shows delete_nosize and hides the bar.
     */
    private void updateDeleteBar(List<AppEntity> apps) {
        int count = countSelected(apps);
        if (count <= 0) {
            deleteText.setText(getString(R.string.delete_nosize));
            deleteBar.setVisibility(View.GONE);
        } else {
            // The empty-string concatenation turns the count into a String format argument.
            deleteText.setText(getString(R.string.delete_size1, count + ""));
            deleteBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts entries whose checked flag is set; an empty list gives 0.
     */
    private int countSelected(List<AppEntity> apps) {
        int n = 0;
        for (AppEntity info : apps) {
            if (info.isChecked()) {
                n++;
            }
        }
        return n;
    }


    /**
     * Reads the cache filled by the worker thread; the null check skips the adapter when it has
     * not been created yet.
     */
    public void refreshList() {
        List<AppEntity> list = AppListCache.getApps();
        if (adapter != null) {
            adapter.setApps(list);
        }
        setLoadingVisible(false);


    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        if (statusReceiver != null) {
            activity.unregisterReceiver(statusReceiver);
        }
        super.onDestroyView();
    }

    /**
     * true hides the list and shows the splash with a restarted animation; false stops the
     * animation and shows the list instead.
     */
    private void setLoadingVisible(boolean visible) {
        if (!visible) {
            loadingView.clearAnimation();
            appLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
        } else {
            appLayout.setVisibility(View.GONE);
            loadingView.startAnimation(loadingAnimation);
            loadingView.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessage(Message message) {
        // Any other what value is ignored.
        switch (message.what) {
            case 0:
                refreshList();

                break;
            default:
                break;
        }
    }
}
