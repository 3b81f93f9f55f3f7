/*
 * Main screen of the app: it shows a timed splash, asks for storage permission, and only once that
 * is granted builds the three tabs and starts the splash countdown. When the splash ends, either
 * by countdown or by tap, a delayed handler message makes onMessage call checkNotice. checkNotice
 * fetches a server notice and decides from stored date and count values whether to show it; the
 * notice button may download an APK into the app's "apps" folder and install it. A package change
 * receiver feeds onPackageChange, which refreshes the installed tab title or reloads the installed
 * list. A shared loading dialog reports download progress.
 */
package com.norvinor.assistant;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinor.assistant.CustomView.CircleProgressbar;
import com.norvinor.assistant.Entity.NoticeEntity;
import com.norvinor.assistant.Widget.MyViewPager;
import com.norvinor.assistant.adapter.TabPagerAdapter;
import com.norvinor.assistant.appmanager.AppManagerFragment;
import com.norvinor.assistant.appmanager.ArchiveScanFragment;
import com.norvinor.assistant.appmanager.FileBrowserFragment;
import com.norvinor.assistant.callback.DownloadProgressListener;
import com.norvinor.assistant.http.DownloadManager;
import com.norvinor.assistant.http.NoticeCallback;
import com.norvinor.assistant.permission.PermissionCallback;
import com.norvinor.assistant.permission.PermissionRequester;
import com.norvinor.assistant.service.MyAccessibilityService;
import com.norvinor.assistant.util.AppListCache;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.MessageCallback;
import com.norvinor.assistant.util.MessageListener;
import com.norvinor.assistant.util.PackageChangeReceiver;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.StringUtils;
import com.norvinor.assistant.util.ThemeUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements PermissionCallback, MessageCallback, MessageListener {

    /**
     * Base of every download path; combined with appDataPath and "/apps/" it gives the folder that
     * onGranted creates and that notice downloads are saved into and installed from.
     */
    private final String externalStorageRoot = Environment.getExternalStorageDirectory().toString();
    private String appDataPath = "/Android/data/com.norvinor.assistant";
    private ImageView settingButton;
    private LinearLayout loadingDialogView;
    private ArchiveScanFragment installPackageFragment;
    private AppManagerFragment installedFragment;
    private FileBrowserFragment folderFragment;
    protected LayoutInflater layoutInflater;
    private ImageView loadingImage;
    private TextView loadingInfo;
    private TextView cancelRequestView;
    private Dialog loadingDialog;
    private View loadingView;
    private RelativeLayout splashLayout;
    private TranslateAnimation splashOutAnimation;
    private List<String> tabTitles;
    private final List<Fragment> fragments = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    protected WeakHandler<MessageListener> handler;
    private RelativeLayout titleLayout;
    private RelativeLayout statusBarArea;
    private CircleProgressbar splashProgressbar;
    private long lastBackPressTime;
    private PackageChangeReceiver packageChangeReceiver;
    private PermissionRequester permissionHelper;
    private MyViewPager viewPager;
    /**
     * Ends the splash when the countdown registered under id 1 reaches 100, the same id initSplash
     * passes to setCountdownProgressListener.
     */
    private final CircleProgressbar.OnCountdownProgressListener countdownListener = new CircleProgressbar.OnCountdownProgressListener() {
        @Override
        public void onProgress(int what, int progress) {
            if (what == 1 && progress == 100) {
                // The visibility check keeps this from running again if the user already skipped
                // the splash by tapping the progress bar.
                if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {
                    splashLayout.startAnimation(splashOutAnimation);
                    splashLayout.setVisibility(View.GONE);
                    // The 300 ms delay matches the slide-out animation's duration, so the notice
                    // check, reached through message 0 in onMessage, starts after the splash has
                    // left the screen.
                    handler.sendEmptyMessageDelayed(0, 300);
                }
            }
        }
    };

    /**
     * Sizes the colored top strip to the system status bar height so content sits below it in
     * fullscreen mode.
     */
    protected void initStatusBar() {
        statusBarArea = findViewById(R.id.colorArea);
        if (statusBarArea != null) {
            // getIdentifier returns 0 when the platform has no such dimension, and the height is
            // then left as the layout defines it.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams) statusBarArea.getLayoutParams();
                statusBarParams.height = statusBarHeight;
                statusBarArea.setLayoutParams(statusBarParams);
            }
        }
        // setNavigationBarColor exists only from API 21, so older devices keep their default
        // navigation bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ThemeUtils.getThemeColor(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the platform rejects
        // it, so this stays ahead of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String romType = StorageUtils.getRomType();
        // On one specific ROM type the accessibility service is stopped at launch.
        if (!StringUtils.isEmpty(romType) && romType.equals("sys_miui")) {
            Intent intent = new Intent(this, MyAccessibilityService.class);
            stopService(intent);
        }
        setContentView(R.layout.activity_main);
        // The handler holds this activity as its MessageListener; it must exist before the splash
        // can end, since both ways out of the splash post message 0 through it.
        handler = new WeakHandler<>(this);
        if (installedFragment != null) {
            installedFragment = null;
        }
        if (installPackageFragment != null) {
            installPackageFragment = null;
        }
        if (folderFragment != null) {
            folderFragment = null;
        }

        initPackageChangeReceiver();
        initStatusBar();
        initSplash();
        // Slides the splash fully to the left (from 0 to -1 of its own width) in 300 ms; built
        // after initSplash but only used by the splash listeners, which fire later.
        splashOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
        splashOutAnimation.setDuration(300);
        titleLayout = findViewById(R.id.aiwu_title);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loading dialog layout is inflated once here, and showLoadingDialog and
        // updateDownloadProgress reuse these same views for every download.
        loadingView = layoutInflater.inflate(R.layout.layout_loading_dialog, null);
        loadingDialogView = loadingView.findViewById(R.id.dialog_view);
        loadingImage = loadingView.findViewById(R.id.img);
        loadingInfo = loadingView.findViewById(R.id.loading_info);
        cancelRequestView = loadingView.findViewById(R.id.cancel_request);

        if (permissionHelper == null) {
            permissionHelper = new PermissionRequester(this, this);
        }
        // Everything that needs storage, including the tabs and the splash countdown, waits for
        // onGranted or onDenied with this request code.
        permissionHelper.requestIfNeeded(getRequestCode());
    }

    /**
     * Gathers the names of all installed packages and checks for an exact match; a null list from
     * the package manager gives false. The cost grows with the number of installed packages.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<String> installedApps = new ArrayList<>();
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                installedApps.add(packageInfoList.get(i).packageName);
            }
        }
        return installedApps.contains(packageName);
    }

    /**
     * Must run once and only after permission is granted, from onGranted. The fragment order has
     * to match the title order: index 0 archives, 1 installed, 2 folders. refreshInstalledCount
     * and setCurrentItem rely on index 1 being the installed list.
     */
    private void initTabs() {
        viewPager = findViewById(R.id.vp);
        settingButton = findViewById(R.id.im_setting);
        tabLayout = findViewById(R.id.tab_layout);
        installedFragment = new AppManagerFragment();
        installPackageFragment = new ArchiveScanFragment();
        folderFragment = new FileBrowserFragment();
        fragments.add(installPackageFragment);
        fragments.add(installedFragment);
        fragments.add(folderFragment);
        tabTitles = new ArrayList<>();
        tabTitles.add("安装包");
        tabTitles.add("已安装");
        tabTitles.add("文件夹");
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(2)));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager takes tab titles from the adapter, which gets the same title list as
        // the tabs added above, so the names stay the same.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ThemeUtils.getThemeColor(this));
        tabLayout.setSelectedTabIndicatorHeight(AppSettings.dpToPx(this, 2.5f));
        tabLayout.setTabTextColors(Color.BLACK, ThemeUtils.getThemeColor(this));
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        // Opens on the installed apps tab instead of the first tab.
        viewPager.setCurrentItem(1);
    }

    /**
     * Sets up a 3000 ms counting progress ring over the themed splash background; it is started
     * later in onGranted, so the countdown does not run while permission is pending.
     */
    private void initSplash() {
        splashLayout = findViewById(R.id.splashBackGround);
        splashLayout.setBackgroundColor(ThemeUtils.getThemeColor(this));
        splashProgressbar = findViewById(R.id.tv_red_skip);//开屏倒计时进度条
        splashProgressbar.setOutLineColor(Color.TRANSPARENT);
        splashProgressbar.setInCircleColor(Color.parseColor("#505559"));
        splashProgressbar.setProgressColor(Color.parseColor("#1BB079"));
        splashProgressbar.setProgressLineWidth(5);
        splashProgressbar.setProgressType(CircleProgressbar.ProgressType.COUNT);
        splashProgressbar.setTimeMillis(3000);
        splashProgressbar.setCountdownProgressListener(1, countdownListener);
        // Tapping the ring skips the rest of the countdown and runs the same hide-and-post steps
        // as countdownListener.
        splashProgressbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashLayout != null) {
                    splashLayout.startAnimation(splashOutAnimation);
                    splashLayout.setVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(0, 300);
                }
            }
        });
    }

    /**
     * Reads the last stored notice date before the request so each branch below can tell a first
     * run from a repeat. The callback filters the notice in this order: a null notice stops it;
     * the title bar may become a market link; an empty title stops it; a forced notice is always
     * shown; otherwise a first run shows it once, and later runs check the time window and a
     * display count.
     */
    private void checkNotice() {
        final String lastNoticeDate = ThemeUtils.getLastNoticeDate(this);
        NoticeEntity noticeEntity = new NoticeEntity();
        DownloadManager.getInstance(this).request(noticeEntity, "http://service.gamestore.example/Init.aspx?PackageName=com.norvinor.assistant", null, new NoticeCallback<NoticeEntity>() {

            @Override
            public void onNotice(final NoticeEntity notice) {
                if (notice == null) {
                    return;
                }
                // When the market package is installed, no branch below shows a notice dialog and
                // no notice time or count is saved.
                boolean isInstallMarket = isPackageInstalled(MainActivity.this, "com.norvinor.market");

                // Makes the whole title bar a link that opens the market download page in a
                // browser, only when the market is missing and the notice asks for it.
                if (!isInstallMarket && notice.getShowDownMarket() && titleLayout != null) {
                    titleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse("https://m.gamestore.example/Market.html"));
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        }
                    });
                }

                if (StringUtils.isEmpty(notice.getTitle())) {
                    return;
                }

                // A forced notice skips the date window and count checks, so it appears on every
                // launch where the market is not installed.
                if (notice.isForce()) {
                    // Falls back to a default button label when the server sends none; the same
                    // fallback appears in the other two branches.
                    String btnText = StringUtils.isEmpty(notice.getButtonText()) ? "查看详情" : notice.getButtonText();
                    // Button behavior, repeated as-is in the other two branches: with no jump URL
                    // the dialog is just cancelled. A URL ending in ".apk" is downloaded, and any
                    // other URL opens in a viewer activity.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!StringUtils.isEmpty(notice.getJumpUrl())) {
                                // The file name is the last "/" segment of the URL; for example
                                // ".../files/tool.apk" gives "tool.apk", which becomes the name
                                // under the apps folder.
                                String[] strTmp = notice.getJumpUrl().split("\\/");
                                String fileName = "";
                                if (strTmp != null && strTmp.length > 0) {
                                    fileName = strTmp[strTmp.length - 1];
                                }
                                if (notice.getJumpUrl().endsWith(".apk")) {
                                    showLoadingDialog();
                                    if (cancelRequestView != null) {
                                        // The cancel control cancels the download by the same URL
                                        // that was used to start it, then closes the dialog.
                                        cancelRequestView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DownloadManager.getInstance(MainActivity.this).cancel(notice.getJumpUrl());
                                                dismissLoadingDialog();
                                            }
                                        });
                                    }
                                    // Copied into a final local so the anonymous progress listener
                                    // can capture it.
                                    final String finalFileName = fileName;
                                    DownloadManager.getInstance(MainActivity.this).request(notice.getJumpUrl(), externalStorageRoot + appDataPath + "/apps/" + fileName, null,
                                            new DownloadProgressListener() {
                                                @Override
                                                public void onProgress(long currentSize, long totalSize, float progress, float networkSpeed) {
                                                    MainActivity.this.updateDownloadProgress(progress);
                                                    // Progress is a fraction, so 1 means complete;
                                                    // installation starts from the same path the
                                                    // download was written to.
                                                    if (progress >= 1) {
                                                        dismissLoadingDialog();
                                                        UiHelper.installApk(MainActivity.this, externalStorageRoot + appDataPath + "/apps/" + finalFileName);
                                                    }
                                                }
                                            });
                                } else {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(notice.getJumpUrl()));
                                    intent.setAction(Intent.ACTION_VIEW);
                                    startActivity(intent);
                                }
                            } else {
                                dialog.cancel();
                            }
                        }
                    };
                    if (!isInstallMarket) {
                        // Stores the release time as the last notice date, which later launches
                        // compare against the post time in the dated branch.
                        ThemeUtils.saveNoticeTime(MainActivity.this, notice.getReleaseTime());
                        UiHelper.showNoticeDialog(MainActivity.this, notice.getTitle(), notice.getContent(), btnText, listener, true, true);
                    }
                } else {
                    // No stored date means no notice was shown before: it is shown once, and the
                    // count is set to 1.
                    if (StringUtils.isEmpty(lastNoticeDate)) {
                        String btnText = StringUtils.isEmpty(notice.getButtonText()) ? "查看详情" : notice.getButtonText();
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!StringUtils.isEmpty(notice.getJumpUrl())) {
                                    String[] strTmp = notice.getJumpUrl().split("\\/");
                                    String fileName = "";
                                    if (strTmp != null && strTmp.length > 0) {
                                        fileName = strTmp[strTmp.length - 1];
                                    }
                                    if (notice.getJumpUrl().endsWith(".apk")) {
                                        showLoadingDialog();
                                        if (cancelRequestView != null) {
                                            cancelRequestView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    DownloadManager.getInstance(MainActivity.this).cancel(notice.getJumpUrl());
                                                    dismissLoadingDialog();
                                                }
                                            });
                                        }
                                        final String finalFileName = fileName;
                                        DownloadManager.getInstance(MainActivity.this).request(notice.getJumpUrl(), externalStorageRoot + appDataPath + "/apps/" + fileName, null,
                                                new DownloadProgressListener() {
                                                    @Override
                                                    public void onProgress(long currentSize, long totalSize, float progress, float networkSpeed) {
                                                        MainActivity.this.updateDownloadProgress(progress);
                                                        if (progress >= 1) {
                                                            dismissLoadingDialog();
                                                            UiHelper.installApk(MainActivity.this, externalStorageRoot + appDataPath + "/apps/" + finalFileName);
                                                        }
                                                    }
                                                });
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setData(Uri.parse(notice.getJumpUrl()));
                                        intent.setAction(Intent.ACTION_VIEW);
                                        startActivity(intent);
                                    }
                                } else {
                                    dialog.cancel();
                                }
                            }
                        };
                        if (!isInstallMarket) {
                            ThemeUtils.saveNoticeTime(MainActivity.this, notice.getReleaseTime());
                            // Starts the display count at 1, so a later launch with the same post
                            // time counts from there.
                            ThemeUtils.saveNoticeCount(MainActivity.this, 1);
                            UiHelper.showNoticeDialog(MainActivity.this, notice.getTitle(), notice.getContent(), btnText, listener, true, true);
                        }
                    } else {
                        // All server times and the stored date are parsed in the "yyyy-MM-dd
                        // HH:mm:ss" format; if any of them fails to parse, the whole branch stops
                        // in the catch below and nothing is shown.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                        try {
                            Date releaseTime = df.parse(notice.getReleaseTime());
                            // A missing end time is treated as a distant future date, so the
                            // notice has no practical expiry.
                            Date endTime = df.parse(!StringUtils.isEmpty(notice.getEndTime()) ? notice.getEndTime(): "2099-01-01 00:00:00");
                            Date postTime = df.parse(notice.getPostTime());
                            Date lastTime = !StringUtils.isEmpty(lastNoticeDate) ? df.parse(lastNoticeDate) : null;
                            Date nowTime = new Date(System.currentTimeMillis());
                            // Outside the window from release time to end time nothing is shown
                            // and nothing is stored.
                            if (nowTime.getTime() > endTime.getTime() || nowTime.getTime() < releaseTime.getTime()) {
                                return;
                            } else if (lastTime == null || lastTime.getTime() < postTime.getTime()) {
                                ThemeUtils.saveNoticeCount(MainActivity.this, 0);
                            }
                            int noticeCount = ThemeUtils.getNoticeCount(MainActivity.this);
                            // A display limit of zero or below is raised to 1, so every notice
                            // inside its window is shown at least once.
                            if (notice.getDisplaySum() <= 0) {
                                notice.setDisplaySum(1);
                            }
                            // Pre-increment counts this showing; for example, with a limit of 3
                            // and a stored count of 2 it becomes 3 and the notice shows, while a
                            // stored 3 becomes 4 and it does not.
                            if (++noticeCount <= notice.getDisplaySum()) {
                                String btnText = StringUtils.isEmpty(notice.getButtonText()) ? "查看详情" : notice.getButtonText();
                                // Same button behavior as the forced branch: cancel, download and
                                // install an APK, or open the URL.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!StringUtils.isEmpty(notice.getJumpUrl())) {
                                            String[] strTmp = notice.getJumpUrl().split("\\/");
                                            String fileName = "";
                                            if (strTmp != null && strTmp.length > 0) {
                                                fileName = strTmp[strTmp.length - 1];
                                            }
                                            if (notice.getJumpUrl().endsWith(".apk")) {
                                                showLoadingDialog();
                                                if (cancelRequestView != null) {
                                                    cancelRequestView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            DownloadManager.getInstance(MainActivity.this).cancel(notice.getJumpUrl());
                                                            dismissLoadingDialog();
                                                        }
                                                    });
                                                }
                                                final String finalFileName = fileName;
                                                DownloadManager.getInstance(MainActivity.this).request(notice.getJumpUrl(), externalStorageRoot + appDataPath + "/apps/" + fileName, null,
                                                        new DownloadProgressListener() {
                                                            @Override
                                                            public void onProgress(long currentSize, long totalSize, float progress, float networkSpeed) {
                                                                MainActivity.this.updateDownloadProgress(progress);
                                                                if (progress >= 1) {
                                                                    dismissLoadingDialog();
                                                                    UiHelper.installApk(MainActivity.this, externalStorageRoot + appDataPath + "/apps/" + finalFileName);
                                                                }
                                                            }
                                                        });
                                            } else {
                                                Intent intent = new Intent();
                                                intent.setData(Uri.parse(notice.getJumpUrl()));
                                                intent.setAction(Intent.ACTION_VIEW);
                                                startActivity(intent);
                                            }
                                        } else {
                                            dialog.cancel();
                                        }
                                    }
                                };
                                if (!isInstallMarket) {
                                    // 显示通知
                                    ThemeUtils.saveNoticeTime(MainActivity.this, notice.getPostTime());
                                    ThemeUtils.saveNoticeCount(MainActivity.this, noticeCount);
                                    UiHelper.showNoticeDialog(MainActivity.this, notice.getTitle(), notice.getContent(), btnText, listener, true, true);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached only when none of the early returns fired; a ParseException is caught
                // above, so it still gets here.
                super.onNotice(notice);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the package receiver before the activity is torn down, so it does not
        // outlive the activity.
        if (packageChangeReceiver != null) {
            packageChangeReceiver.unregister();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pause, paired with the resume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Any open dialog is closed first, so only one loading dialog exists at a time. The method
     * returns without showing anything if onCreate has not yet inflated the loading views.
     */
    protected void showLoadingDialog() {
        if (loadingDialog != null) {
            dismissLoadingDialog();
        }
        if (layoutInflater == null || loadingDialogView == null || loadingImage == null) {
            return;
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
            loadingImage.startAnimation(animation);
            loadingImage.setColorFilter(Color.parseColor("#4fc1e9"));
            // A new Dialog is built each time around the same inflated view, because
            // dismissLoadingDialog always clears the reference.
            loadingDialog = new Dialog(this, R.style.loading_dialog);
            loadingDialog.setContentView(loadingDialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            loadingDialog.show();
        }
    }

    /**
     * Rounds the fraction to two decimals before showing it as a percentage; for example 0.5 stays
     * 0.5 and shows as "下载进度50.0%".
     */
    protected void updateDownloadProgress(float progress){
        if(loadingInfo != null) {
            // Math.round of a float gives an int, so the cast to float comes before dividing by
            // 100; otherwise integer division would drop the decimals.
            progress = (float) Math.round(progress * 100) / 100;
            loadingInfo.setText("下载进度" + progress * 100 + "%");
        }
    }

    /**
     * The reference is cleared even if the dialog was never shown, so the next showLoadingDialog
     * always starts fresh.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    @Override
    public void onMessage(Message msg) {
        // Message 0 is the only code handled; the splash posts it once it hides.
        switch (msg.what) {
            case 0:
                checkNotice();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // The first press, or a press more than 2 s after the last one, only records the time and
        // shows a hint; a second press within 2 s exits. lastBackPressTime starts at 0, so the
        // first press always shows the hint.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) { // 当两次按下返回按键时间差大于2秒时，不退出程序
            lastBackPressTime = System.currentTimeMillis();
            UiHelper.showToast(this, "再按一次返回退出应用");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the cached app count on tab index 1; for example 12 cached apps give "已安装(12)", and an
     * empty cache gives the plain title.
     */
    protected void refreshInstalledCount() {
        if (tabLayout != null) {
            List appList = AppListCache.getApps();
            if (appList.size() <= 0) {
                tabLayout.getTabAt(1).setText("已安装");
            } else {
                tabLayout.getTabAt(1).setText("已安装(" + appList.size() + ")");
            }
        }
    }

    /**
     * Registers for the four codes handled in onPackageChange and sends them to this activity; the
     * null check keeps a second receiver from being created.
     */
    private void initPackageChangeReceiver() {
        if (packageChangeReceiver == null) {
            packageChangeReceiver = new PackageChangeReceiver(this, new int[]{8, 7, 13, 12});
            packageChangeReceiver.setListener(this);
        }
    }

    @Override
    public void onPackageChange(Message msg) {
        // Code 8 only updates the installed count in the tab title; codes 13, 12 and 7 make the
        // installed fragment reload its list in the background.
        switch (msg.what) {
            case 8:
                refreshInstalledCount();
                break;
            case 13:
            case 12:
            case 7:
                // The fragment is created in initTabs, so before permission is granted these
                // changes are ignored.
                if (installedFragment != null) {
                    installedFragment.loadAppsInBackground();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public void onGranted(int requestCode) {
        // Only this activity's own request code is acted on.
        if(requestCode == getRequestCode()) {
            try {
                // Creates the apps folder that notice APK downloads are written into; any failure
                // here is ignored.
                File file = new File(externalStorageRoot + appDataPath + "/apps");
                if (file != null && !file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception ex) {
            }
            // Starts the splash countdown only if it has not already reached 100, so a repeat
            // grant does not restart it.
            if (splashProgressbar != null && splashProgressbar.getProgress() < 100) {
                splashProgressbar.start();
            }
            initTabs();
        }
    }

    @Override
    public void onDenied(final int requestCode) {
        // Explains why storage access is needed and offers either to ask again with the same code
        // or to close the activity.
        if(requestCode == getRequestCode()){
            UiHelper.showDialog(this, "权限提醒", "星河助手需要读写文件权限，请点击允许好让助手继续为您服务", "允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(permissionHelper != null) {
                        permissionHelper.requestIfNeeded(requestCode);
                    }
                }
            }, "退出", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            }, true, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The requester gets the result first; when it reports the result as handled, the default
        // handling is skipped.
        if(permissionHelper.handleResult(requestCode, permissions, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public int getRequestCode() {
        return 1201;
    }
}
