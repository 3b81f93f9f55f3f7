/*
 * Finds installable package files and game archives on the device and shows them in a
 * pull-to-refresh list. A scan thread first queries the media store for files with package or
 * archive suffixes, then walks each storage root's Android/data tree. APKs are parsed through
 * PackageManager for label, version, icon and installed state, while other archives are set aside
 * in a separate zip list. Worker threads post list changes to the UI thread and send message codes
 * that onMessage handles, and all adapter updates happen in those cases. When zip candidates
 * exist, a second thread opens each one, keeps only those with an APK at the archive root, and
 * puts them at the top of the list before the finish message removes the busy header and allows a
 * new scan.
 */
package com.norvinor.assistant.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.norvinor.assistant.CustomView.ProgressButton;
import com.norvinor.assistant.MainActivity;
import com.norvinor.assistant.R;
import com.norvinor.assistant.Widget.CustomProgressBar;
import com.norvinor.assistant.adapter.PackageAdapter;
import com.norvinor.assistant.util.FileUtils;
import com.norvinor.assistant.util.MessageListener;
import com.norvinor.assistant.util.StringUtils;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.WeakHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * describe：压缩包扫描fragment
 */

public class ArchiveScanFragment extends Fragment implements MessageListener {

    /**
     * Captured in onCreateView; the worker threads use it for resources, the PackageManager and
     * runOnUiThread.
     */
    private Activity activity;
    /**
     * Created with this fragment as listener, so the codes sent by the scan threads arrive in
     * onMessage.
     */
    protected WeakHandler<MessageListener> handler;

    protected LayoutInflater inflater;
    private View rootView;

    private TextView emptyText;
    private RelativeLayout splashArea;
    private RelativeLayout diskSizeArea;
    private ProgressButton diskSizeButton;
    private TextView leftProgressText;
    private TextView rightProgressText;
    private RelativeLayout appManagerArea;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    /**
     * True while no scan is in progress; startScan refuses to begin while it is false, and
     * HANDLER_ZIP_FINISH or HANDLER_REFRESH_SUCCESS set it back. It starts true so the first scan
     * can run.
     */
    private boolean loaded = true;
    private boolean scanning = false;

    private ListView listView;
    private PackageAdapter adapter;
    private View headView;
    private TextView headText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list for the adapter, replaced on every scan. Each entry is a map with the keys
     * icon, FileName, FileInfo and FileVersion, plus FilePath and, for archives, IsZip.
     */
    private List<Map<String, Object>> fileList;

    private Thread scanThread;

    /**
     * Scratch field reassigned to a new map for each file the scans look at; the lists keep
     * references to those maps.
     */
    private HashMap<String, Object> fileInfo;

    /**
     * Non-null only when the view was recreated from saved state and the first visible hint has
     * not yet built the UI.
     */
    private Bundle savedState;

    /**
     * Set in onCreateView; tints the loading image, the refresh spinner background and the
     * fallback package icons.
     */
    private int themeColor = 0;

    /**
     * Message codes dispatched by the switch in onMessage, so every value must stay distinct.
     */
    public static final int HANDLER_REFRESH_SUCCESS = 0;

    public static final int HANDLER_UNZIPERROR_TOAST = 10;

    /**
     * Shares its toast with HANDLER_ZIP_NO_SPACE_TOAST in onMessage.
     */
    public static final int HANDLER_NO_SPACE_TOAST = 1;//解压空间不足

    public static final int HANDLER_ZIP_NO_SPACE_TOAST = 4;//解压空间不足

    public static final int HANDLER_REFRESH_DATA = 3;//媒体库扫描完成

    public static final int HANDLER_STORAGE_DATA = 9;//外部存储扫描完成

    public static final int HANDLER_ZIP_ADD_ITEM = 5;//压缩包刷新数据源

    public static final int HANDLER_ZIP_FINISH = 6;//压缩包扫描完成

    public static final int HANDLER_ZIP_SHOWDATA = 7;//有数据，隐藏空提示

    public static final int HANDLER_ZIP_NODATA = 8;//没找到数据

    public static final int HANDLER_INSTALL_SHOW = 12;//安装

    public static final int HANDLER_INSTALL_CANCEL = 11;//取消安装

    public static final int HANDLER_SET_SIZE = 13;//设置大小

    /**
     * Storage roots from StorageUtils; stays null if the lookup throws.
     */
    private String[] storagePaths = null;

    /**
     * Holds ZIP_START while the updateZipInfo thread is inspecting archives and ZIP_FINISH once
     * HANDLER_ZIP_FINISH has been handled.
     */
    private int zipUpdateState = 0;

    /**
     * Archive entries flagged IsZip by both scans. They are not shown until updateZipInfo confirms
     * an APK inside.
     */
    private List<Map<String, Object>> zipList;

    private long availableSpace = 0;

    /**
     * Inflates the page and creates the handler; the handler must exist before any scan thread
     * starts, because each run() sends its results through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();

        availableSpace = StorageUtils.getAvailableSize(activity);

        handler = new WeakHandler<MessageListener>(this);
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Parsed once here so every later tint uses the same int value.
        themeColor = Color.parseColor("#4fc1e9");

        return inflater.inflate(R.layout.item_am_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.rootView = view;
        this.savedState = savedInstanceState;

        // On a fresh view the UI is built at once. With saved state it is built by the first
        // setUserVisibleHint(true) instead.
        if (savedInstanceState == null) {
            initViews();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Builds the UI only once per restored view: savedState is cleared right after, so later
        // visibility changes do nothing here.
        if (savedState != null & isVisibleToUser) {
            initViews();
            savedState = null;
        }
    }

    /**
     * Looks up the views, shows the loading splash, wires the list and adapter, fills the disk
     * usage bar and starts the first scan. Does nothing when the view has not been created yet.
     */
    private void initViews() {
        if (rootView != null) {
            emptyText = rootView.findViewById(R.id.tv_empty);
            diskSizeArea = rootView.findViewById(R.id.disksizeArea);
            diskSizeButton = rootView.findViewById(R.id.disksize_button);
            diskSizeButton.setShowBorder(false);
            diskSizeButton.setState(1);
            leftProgressText = rootView.findViewById(R.id.leftProgress);
            rightProgressText = rootView.findViewById(R.id.rightProgress);

            appManagerArea = rootView.findViewById(R.id.appManager);
            splashArea = rootView.findViewById(R.id.splashArea);
            loadingImage = rootView.findViewById(R.id.iv_loading);
            splashArea.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.VISIBLE);

            loadingImage.setColorFilter(themeColor);

            loadingAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.loading_anim);

            loadingImage.startAnimation(loadingAnimation);

            // A spacer of size4 height added as the first list header, so the rows start below a
            // small gap.
            View listViewHeaderView = new ImageView(activity);
            int height = getResources().getDimensionPixelSize(R.dimen.size4);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            listViewHeaderView.setLayoutParams(params);

            refreshLayout = rootView.findViewById(R.id.lv);
            refreshLayout.setOnRefreshListener(refreshListener);
            refreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.white));
            refreshLayout.setProgressBackgroundColorSchemeColor(themeColor);

            listView = rootView.findViewById(R.id.lv_list);
            listView.setVerticalScrollBarEnabled(false);
            listView.setScrollbarFadingEnabled(false);
            listView.setFastScrollEnabled(false);
            listViewHeaderView.setLayoutParams(params);
            listView.addHeaderView(listViewHeaderView);
            adapter = new PackageAdapter(activity);
            listView.setAdapter(adapter);

            // A failure leaves storagePaths null; scanExternalStorage looks the roots up again in
            // any case.
            try {
                storagePaths = StorageUtils.getStoragePaths(activity);
            } catch (Exception e) {
            }

            setLoadingVisible(true);

            // Inflated here but only attached in startScan, and removed again when
            // HANDLER_ZIP_FINISH arrives.
            headView = inflater.inflate(R.layout.item_list_head, null);
            headText = headView.findViewById(R.id.headInfo);
            headText.setText("压缩包信息读取中");
            headText.setVisibility(View.VISIBLE);

            //读取储存空间数据
            long fullSize = StorageUtils.getTotalSize();
            // Used space is derived as total minus available.
            long usedSize = fullSize - StorageUtils.getAvailableSize(activity);
            // Skips the bar when the total is zero, which would otherwise divide by zero.
            if (fullSize != 0) {
                // The division is done in long before conversion, so the bar gets whole percents:
                // 30 GB used of 64 GB gives 3000 / 64 = 46, shown as 46.0.
                float percent = (usedSize * 100) / fullSize;
                leftProgressText.setText("已用空间:" + FileUtils.formatSize(usedSize));
                rightProgressText.setText("剩余空间:" + FileUtils.formatSize(fullSize - usedSize));
                diskSizeButton.setProgress(percent);
            }

            startScan(false);
        }
    }

    /**
     * Pull-to-refresh passes true so the spinner stays until the media results arrive; the first
     * scan passes false because the splash already shows progress.
     */
    private void startScan(boolean showLoading) {
        // A scan is still running, so this call only clears the spinner and the splash, and the
        // running scan keeps filling its lists.
        if (!loaded) {
            refreshLayout.setRefreshing(false);
            setLoadingVisible(false);

            return;
        }

        loaded = false;
        refreshLayout.setRefreshing(showLoading);

        // New lists for every scan; the adapter keeps showing the old items until the first
        // setItems in onMessage.
        fileList = new ArrayList<>();
        zipList = new ArrayList<>();

        scanning = true;
        // The header carries the progress text for the whole scan, including archive inspection,
        // until HANDLER_ZIP_FINISH removes it.
        listView.addHeaderView(headView);
        headText.setText("小助手正在努力搜索亲的应用");

        // Order matters. HANDLER_REFRESH_DATA shows the media results and hides the splash, and
        // HANDLER_STORAGE_DATA then decides whether archives still need inspecting.
        scanThread = new Thread() {
            @Override
            public void run() {
                //查询媒体库
                queryMediaFiles(activity, new String[]{".apk", ".zip", ".dpk", ".gazip", ".xapk", ".gpk", ".npk", "xpk"});
                handler.sendEmptyMessage(HANDLER_REFRESH_DATA);
                //扫描外部存储
                scanExternalStorage();
                handler.sendEmptyMessage(HANDLER_STORAGE_DATA);
            }
        };
        scanThread.start();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_REFRESH_SUCCESS:
                // Hands the current list to the adapter and allows the next scan.
                adapter.setItems(fileList);
                refreshLayout.setRefreshing(false);
                loaded = true;
                break;
            case HANDLER_NO_SPACE_TOAST:
            case HANDLER_ZIP_NO_SPACE_TOAST:
                UiHelper.showToast(activity, "您没有可用的解压空间，请清理空间后重试");
                break;
            // First results after the media store query: the list appears, the splash and spinner
            // go away, and the storage walk continues in the background.
            case HANDLER_REFRESH_DATA:
                adapter.setItems(fileList);
                refreshLayout.setRefreshing(false);
                setLoadingVisible(false);
                scanning = false;
                break;
            // After the storage walk, either archive inspection starts and its thread sends the
            // finish later, or the empty hint is decided and the finish is sent here at once.
            case HANDLER_STORAGE_DATA:
                adapter.setItems(fileList);
                if (zipList != null && zipList.size() > 0) {
                    updateZipInfo();
                } else {
                    if (fileList != null && fileList.size() > 0) {
                        handler.sendEmptyMessage(HANDLER_ZIP_SHOWDATA);
                    } else {
                        handler.sendEmptyMessage(HANDLER_ZIP_NODATA);
                    }
                    handler.sendEmptyMessage(HANDLER_ZIP_FINISH);
                }
                break;
            // Sent once per confirmed archive, so the list and empty hint are refreshed after each
            // insert.
            case HANDLER_ZIP_ADD_ITEM:
                adapter.setItems(fileList);
                if (fileList != null && fileList.size() > 0) {
                    handler.sendEmptyMessage(HANDLER_ZIP_SHOWDATA);
                } else {
                    handler.sendEmptyMessage(HANDLER_ZIP_NODATA);
                }
                break;
            case HANDLER_UNZIPERROR_TOAST:
                UiHelper.showToast(activity, "该压缩包解压失败，请查看文件是否完整");
                break;
            // Ends the scan: a new startScan may begin and the progress header leaves the list.
            case HANDLER_ZIP_FINISH:
                loaded = true;
                listView.removeHeaderView(headView);
                zipUpdateState = ZIP_FINISH;
                break;
            case HANDLER_ZIP_SHOWDATA:
                emptyText.setVisibility(View.GONE);
                break;
            case HANDLER_ZIP_NODATA:
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("暂无安装包");
                break;
            // msg.obj must be a ViewHolder; a null obj is ignored. Hides the hint, shows the
            // progress bar and sets the button label.
            case HANDLER_INSTALL_CANCEL:
                if (msg.obj != null) {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    holder.getHintText().setVisibility(View.GONE);
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                    holder.getButton().setText("取消安装");
                }
                break;
            // The reverse of the case above: hint shown, progress bar hidden, button label reset.
            case HANDLER_INSTALL_SHOW:
                if (msg.obj != null) {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    holder.getHintText().setVisibility(View.VISIBLE);
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.getButton().setText("安装");
                }
                break;
            // Copies the holder's stored text into its title view.
            case HANDLER_SET_SIZE:
                if (msg.obj != null) {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    holder.getTitleText().setText(holder.getText());
                }
                break;
            default:
                break;
        }
    }

    //标记压缩包信息更新状态
    private static final int ZIP_START = 1;
    /**
     * ZIP_FINISH is 0, the same as the initial value of zipUpdateState.
     */
    private static final int ZIP_FINISH = 0;

    //更新压缩包信息
    private void updateZipInfo() {
        // Runs only when HANDLER_STORAGE_DATA finds a non-empty zipList. zipUpdateState stays
        // ZIP_START until HANDLER_ZIP_FINISH resets it.
        headText.setText("小助手正在为您更新压缩包信息");
        zipUpdateState = ZIP_START;
        new Thread() {
            @Override
            public void run() {

                // zipList was filled by the scan thread before HANDLER_STORAGE_DATA was sent, so
                // it is complete by the time this thread reads it.
                if (zipList != null && zipList.size() > 0) {
                    for (Map<String, Object> item : zipList) {
                        // Both scans set IsZip on every entry they put in zipList.
                        if (item.get("IsZip") != null) {
                            File file = new File((String) item.get("FilePath"));
                            HashMap<String, Object> map = null;
                            try {
                                // readZipInfo returns an empty map when the archive cannot be
                                // opened, so such an entry is skipped by the IsApk check. If it
                                // throws, map stays null and only the empty hint is refreshed.
                                map = readZipInfo(file);
                                if (!map.containsKey("IsApk")) {
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (map != null && map.size() > 0) {
                                if (map.get("IsApk") != null) {
                                    // Uses a picture read from the archive root if one was found,
                                    // else the default icon tinted with themeColor.
                                    Object pic = map.get("FilePic");
                                    Drawable drawable = null;
                                    if (pic != null) {
                                        drawable = (Drawable) pic;
                                    }
                                    if (drawable == null) {
                                        drawable = getResources().getDrawable(R.drawable.ic_android);
                                        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                                    }
                                    item.put("icon", drawable);
                                    // The insert is posted to the UI thread before
                                    // HANDLER_ZIP_ADD_ITEM is sent. With fileList [A, B], a
                                    // confirmed archive Z gives [Z, A, B], and a later Y gives [Y,
                                    // Z, A, B].
                                    activity.runOnUiThread(() -> fileList.add(0, item));
                                    handler.sendEmptyMessage(HANDLER_ZIP_ADD_ITEM);
                                } else {
                                    continue;
                                }
                            } else {
                                if (fileList != null && fileList.size() > 0) {
                                    handler.sendEmptyMessage(HANDLER_ZIP_SHOWDATA);
                                } else {
                                    handler.sendEmptyMessage(HANDLER_ZIP_NODATA);
                                }
                            }
                        }
                    }
                }

                // Sent whether or not any archive was confirmed, so every scan that reaches this
                // thread ends with HANDLER_ZIP_FINISH.
                handler.sendEmptyMessage(HANDLER_ZIP_FINISH);
            }
        }.start();
    }

    /**
     * Pull-to-refresh entry point. It returns early when the fragment is no longer attached,
     * because startScan needs the activity and the views.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!isAdded()) {
                return;
            }
            startScan(true);
        }
    };

    /**
     * Recursively lists <root>/Android/data on each storage root for the given suffixes and sorts
     * each file the same way as queryMediaFiles. Parsed APKs are gathered in a local list that is
     * appended to the end of fileList; archives go straight into zipList.
     */
    private void scanExternalStorage() {
        try {
            storagePaths = StorageUtils.getStoragePaths(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (storagePaths != null && storagePaths.length > 0 && this != null) {
            PackageManager pm = activity.getPackageManager();
            List<Map<String, Object>> data = new ArrayList();
            for (String storagePath :
                    storagePaths) {
                String fromStoragePath = storagePath + "/Android/data";
                File fromStorage = new File(fromStoragePath);
                if (fromStorage.exists() && fromStorage.isDirectory()) {
                    Collection<File> listFiles = FileUtils.listFiles(new File(fromStoragePath),
                            new String[]{"apk", "zip", "dpk", "gazip", "xapk", "gpk", "npk", "xpk"},
                            true);
                    if (listFiles != null && listFiles.size() > 0) {
                        for (File file :
                                listFiles) {
                            final String fileAddr = file.getPath();
                            fileInfo = new HashMap<String, Object>();
                            // An APK that PackageManager cannot parse gives null here and is left
                            // out.
                            if (fileAddr.toLowerCase().endsWith(".apk")) {
                                PackageInfo packageInfo = pm.getPackageArchiveInfo(fileAddr, PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null) {
                                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                                    // Pointing both source paths at the file lets
                                    // getApplicationLabel and getApplicationIcon load resources
                                    // from the package file itself.
                                    appInfo.sourceDir = fileAddr;
                                    appInfo.publicSourceDir = fileAddr;
                                    String appName = pm.getApplicationLabel(appInfo).toString();
                                    String packageName = appInfo.packageName; // 得到安装包名称
                                    String version = packageInfo.versionName; // 得到版本信息
                                    Drawable icon = pm.getApplicationIcon(appInfo);
                                    boolean installed = isInstalled(packageName);
                                    fileInfo.put("icon", icon);
                                    fileInfo.put("FileName", appName);
                                    fileInfo.put("FileInfo", installed ? "已安装" : "未安装");
                                    fileInfo.put("FileVersion", version + "   " + FileUtils.formatSize(FileUtils.getFileSize(file)));
                                    fileInfo.put("FilePath", file.getPath());

                                    data.add(fileInfo);
                                }
                            } else if (FileUtils.getFileSize(file) > 0
                                    && (!fileAddr.endsWith(".npk") || Long.valueOf(FileUtils.getFileSize(file) / 1024) >= 10240)) {
                                // Other files reach this point only if they are not empty, and an
                                // .npk only if it is at least 10240 KB (10 MB); a 4 MB .npk is
                                // dropped.
                                boolean isZip = false;
                                if (!fileAddr.endsWith(".apk")) {
                                    // 小于10M的zip包跳过
                                    if (fileAddr.toLowerCase().endsWith(".zip")
                                            && Long.valueOf(FileUtils.getFileSize(file) / 1024) < 10240) {
                                        // A .zip under 10 MB is skipped: 5,242,880 bytes / 1024 =
                                        // 5120 KB, which is below 10240.
                                        continue;
                                    }
                                    isZip = true;
                                }
                                Drawable drawable = null;
                                if (activity != null) {
                                    drawable = activity.getResources().getDrawable(R.drawable.ic_android);
                                    drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                                }
                                // Each file that gets here is given the default icon, its file
                                // name and the size as its version text.
                                fileInfo.put("icon", drawable);
                                fileInfo.put("FileName", file.getName());
                                fileInfo.put("FileInfo", "含数据包游戏");
                                fileInfo.put("FileVersion", FileUtils.formatSize(FileUtils.getFileSize(file)));
                                fileInfo.put("FilePath", file.getPath());
                                if (isZip) {
                                    fileInfo.put("IsZip", isZip);
                                    zipList.add(fileInfo);
                                } else {
                                    data.add(fileInfo);
                                }
                            }
                        }
                    }
                }
            }
            // Appended on the UI thread; the call is made before HANDLER_STORAGE_DATA is sent.
            activity.runOnUiThread(() -> fileList.addAll(data));
        }
    }

    /**
     * Queries the external MediaStore Files table for paths ending in any of the formats. Rows are
     * sorted by DATE_MODIFIED ascending and read from last to first, so the newest come first. The
     * collected APKs go to the front of fileList. A null cursor adds nothing.
     */
    private void queryMediaFiles(Context context, String[] formats) {
        Uri fileUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE
        };
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < formats.length; i++) {
            if (i != 0) {
                selection.append(" OR ");
            }
            // For formats {".apk", ".zip"} this builds "_data LIKE '%.apk' OR _data LIKE '%.zip'".
            selection.append(MediaStore.Files.FileColumns.DATA)
                    .append(" LIKE '%")
                    .append(formats[i])
                    .append("'");
        }

        Cursor cursor = context.getContentResolver().query(
                fileUri,
                projection,
                selection.toString(),
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED
        );
        if (cursor == null) {
            return;
        }
        List<Map<String, Object>> data = new ArrayList();
        // An empty cursor makes moveToLast false, so nothing is added, but the cursor is still
        // closed below.
        if (cursor.moveToLast()) {
            PackageManager pm = context.getPackageManager();
            do {
                // Column 0 is DATA, the full path, because of the projection order.
                final String fileAddr = cursor.getString(0);
                File file = new File(fileAddr);
                if (file != null) {
                    fileInfo = new HashMap<String, Object>();
                    if (fileAddr.toLowerCase().endsWith(".apk")) {
                        PackageInfo packageInfo = pm.getPackageArchiveInfo(fileAddr, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            appInfo.sourceDir = fileAddr;
                            appInfo.publicSourceDir = fileAddr;
                            String appName = pm.getApplicationLabel(appInfo).toString();
                            String packageName = appInfo.packageName; // 得到安装包名称
                            String version = packageInfo.versionName; // 得到版本信息
                            Drawable icon = pm.getApplicationIcon(appInfo);
                            boolean installed = isInstalled(packageName);

                            fileInfo.put("icon", icon);
                            fileInfo.put("FileName", appName);
                            fileInfo.put("FileInfo", installed ? "已安装" : "未安装");
                            // A version of "null" becomes "", a null version becomes "", and "1.2"
                            // becomes "1.2   ", so the size follows after three spaces.
                            version = (!StringUtils.isEmpty(version)) && version.equals("null") ? "" : (version == null ? "" : version + "   ");
                            fileInfo.put("FileVersion", version + FileUtils.formatSize(FileUtils.getFileSize(file)));
                            fileInfo.put("FilePath", file.getPath());

                            data.add(fileInfo);
                        }
                    } else if (FileUtils.getFileSize(file) > 0
                            && (!fileAddr.endsWith(".npk") || Long.valueOf(FileUtils.getFileSize(file) / 1024) >= 10240)) {
                        boolean isZip = false;
                        if (!fileAddr.endsWith(".apk")) {
                            // 小于10M的zip包跳过
                            if (fileAddr.toLowerCase().endsWith(".zip")
                                    && Long.valueOf(FileUtils.getFileSize(file) / 1024) < 10240) {
                                // continue inside do-while jumps to the condition, so
                                // moveToPrevious still advances the cursor.
                                continue;
                            }
                            isZip = true;
                        }
                        Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_android);
                        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                        fileInfo.put("icon", drawable);
                        fileInfo.put("FileName", file.getName());
                        fileInfo.put("FileInfo", "含数据包游戏");
                        fileInfo.put("FileVersion", FileUtils.formatSize(FileUtils.getFileSize(file)));
                        fileInfo.put("FilePath", file.getPath());

                        if (isZip) {
                            fileInfo.put("IsZip", isZip);
                            zipList.add(fileInfo);
                        } else {
                            data.add(fileInfo);
                        }
                    }
                }
            } while (cursor.moveToPrevious());

            // Runs on the scan thread before HANDLER_REFRESH_DATA is sent; because fileList is new
            // for this scan, the block becomes the start of the list.
            fileList.addAll(0, data);
        }
        cursor.close();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so any
     * exception counts as not installed. The lookup holds the lock on MainActivity.class, shared
     * with any code that synchronizes on it.
     */
    private boolean isInstalled(String packageName) {
        boolean found = true;
        PackageManager pManager = activity
                .getPackageManager();
        try {
            synchronized (MainActivity.class) {
                pManager.getPackageInfo(packageName,
                        PackageManager.GET_ACTIVITIES);
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * Swaps the splash and loading image with the content area. Passing true restarts the
     * animation each time.
     */
    private void setLoadingVisible(boolean visible) {
        if (!visible) {
            loadingImage.clearAnimation();
            appManagerArea.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            splashArea.setVisibility(View.GONE);
        } else {
            appManagerArea.setVisibility(View.GONE);

            loadingImage.startAnimation(loadingAnimation);
            loadingImage.setVisibility(View.VISIBLE);
            splashArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the archive with GBK entry names and reports IsApk and/or FilePic from the root
     * entries. Returns an empty map if the archive cannot be opened. An IOException while reading
     * an entry propagates after the file is closed.
     */
    private HashMap<String, Object> readZipInfo(File zipFile) throws IOException {
        HashMap<String, Object> infoMap = new HashMap<String, Object>();
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile, "GBK");
        } catch (Exception e1) {
        }
        if (zf == null) {
            return infoMap;
        }
        boolean getApk = false;
        boolean getPic = false;
        try {
            // 只看根目录下的条目，找到apk和图标后停止
            for (Enumeration<ZipEntry> entries = zf.getEntries(); entries.hasMoreElements() && (!getApk || !getPic); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Collapses doubled slashes so the count below sees one separator per level.
                String tempName = name.replace("//", "/");
                // Root entries only: "game.apk" has no slash and passes, "data/game.apk" has one
                // and fails.
                if (hasAtMostOccurrences(tempName, '/', 0)) {
                    if (!entry.isDirectory()) {
                        if (name.endsWith(".apk")) {
                            infoMap.put("IsApk", true);
                            getApk = true;
                        } else if (name.endsWith(".png")) {
                            InputStream inputStream = zf.getInputStream(entry);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            BitmapDrawable bd = new BitmapDrawable(bitmap);
                            infoMap.put("FilePic", bd);
                            getPic = true;
                        }
                    }
                }
            }
        } finally {
            // Runs on both the normal and the exception path.
            ZipFile.closeQuietly(zf);
        }
        return infoMap;
    }

    /**
     * Counts ch in str and fails as soon as the count exceeds the limit. With limit 0, "a/b.apk"
     * sees its first '/' while the count is 0, so the count becomes 1, and the check after the
     * loop, 1 > 0, returns false. "game.apk" returns true.
     */
    private boolean hasAtMostOccurrences(String str, char ch, int maxOccurrences) {
        boolean result = true;
        int occurrences = 0;
        for (int n = 0; n < str.length(); n++) {
            if (str.charAt(n) == ch) {
                if (occurrences > maxOccurrences) {
                    result = false;
                    break;
                }
                occurrences += 1;
            }
        }
        if (occurrences > maxOccurrences) {
            result = false;
        }
        return result;
    }

    /**
     * Row views passed as msg.obj in the install and size messages; onMessage casts to this type
     * and changes the views through the getters.
     */
    public class ViewHolder {
        private ProgressButton button;
        private CustomProgressBar progressBar;
        private TextView hintText;
        private TextView titleText;
        private String text;

        public ProgressButton getButton() {
            return button;
        }

        public CustomProgressBar getProgressBar() {
            return progressBar;
        }

        public TextView getHintText() {
            return hintText;
        }

        public TextView getTitleText() {
            return titleText;
        }

        public String getText() {
            return text;
        }
    }
}
