/*
 * Lets the user browse storage for installable packages and start their installation. When more
 * than one storage volume exists, browsing starts at a storage-selection screen marked by the
 * "SdCardSelect" sentinel path; otherwise it starts at primary external storage. refreshFileList
 * builds rows on a worker thread and sends results back through handler messages, which onMessage
 * applies to the list and views. Tapping a folder changes currentPath and refreshes; tapping a
 * file either passes an APK to ApkInstaller or checks an archive's unpacked size against freeSpace
 * before opening InstallActivity. The idle flag allows one refresh at a time, and fileItems,
 * currentPath and apkIconCache are shared between the UI thread and the worker threads.
 */
package com.norvinor.assistant.appmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinor.assistant.Entity.ZipModel;
import com.norvinor.assistant.InstallActivity;
import com.norvinor.assistant.R;
import com.norvinor.assistant.adapter.PackageListAdapter;
import com.norvinor.assistant.listener.OnFolderClickListener;
import com.norvinor.assistant.util.ApkInstaller;
import com.norvinor.assistant.util.FileUtils;
import com.norvinor.assistant.util.MessageListener;
import com.norvinor.assistant.util.StorageUtils;
import com.norvinor.assistant.util.ThemeUtils;
import com.norvinor.assistant.util.UiHelper;
import com.norvinor.assistant.util.WeakHandler;
import com.norvinor.assistant.util.ZipExtractor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Acts as its own MessageListener so worker threads can post results through handler. It is also
 * the adapter's OnFolderClickListener, so folder taps inside rows reach onFolderClick.
 */
public class FileBrowserFragment extends Fragment implements MessageListener, OnFolderClickListener {

    /**
     * Message codes sent by the worker threads and handled in onMessage; each value must stay
     * distinct because onMessage switches on message.what.
     */
    private static final int showZipList = 0; //列表加载完成
    private static final int lackOfStorage = 1; //没有足够的解压空间
    private static final int installComplete = 2; //文件提交安装程序完成
    private static final int showXpkList = 3; //刷新列表
    private static final int showRootInfo = 4; //隐藏空列表提示
    private static final int showNoRootInfo = 5; //显示空列表提示

    private Activity activity;
    /**
     * Built in onCreateView with this fragment as its listener; worker threads reach the UI only
     * through it.
     */
    protected WeakHandler<MessageListener> handler;
    /**
     * Non-null only between a restored onViewCreated and the first visible setUserVisibleHint,
     * where it acts as the flag for the deferred initViews.
     */
    private Bundle savedState;

    private View rootView;
    private TextView emptyView;
    /**
     * Replaced with a new list at the start of each refresh and filled by the worker thread; it
     * reaches the adapter only in onMessage once showZipList arrives.
     */
    private List<Map<String, Object>> fileItems;//保存IconText
    private PackageListAdapter fileListAdapter;
    /**
     * A field rather than a local, so the worker thread reuses it as its scratch row while
     * building the list.
     */
    private HashMap<String, Object> fileItem;//单个IconText
    private SwipeRefreshLayout refreshLayout;
    protected LayoutInflater inflater;
    private Dialog loadingDialog;
    /**
     * False from the start of refreshFileList until its results are shown (by showZipList or the
     * storage-selection branch); while it is false, further refreshes are ignored.
     */
    private boolean idle = true;

    /**
     * Holds the sentinel "SdCardSelect" on the storage-selection screen, otherwise the path last
     * chosen by a tap.
     */
    private String currentPath = "SdCardSelect";
    //判断当前目录是否根目录，过滤上级选项用
    private String sdCardRootPath = "";
    //缓存apk图标
    private final HashMap<String, Drawable> apkIconCache = new HashMap<>();

    private int highlightColor;
    private Drawable folderIcon = null;
    /**
     * Available bytes, measured once in initViews; archives whose unpacked size exceeds this are
     * refused with lackOfStorage.
     */
    private long freeSpace = 0;
    // Stays empty when the storage paths can't be read; browsing then starts at primary storage.
    private String[] storagePaths = new String[0];


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        highlightColor = Color.parseColor("#4fc1e9");
        handler = new WeakHandler<>(this);
        // This inflater comes from the system service rather than the parameter and is used later
        // by showLoadingDialog, which shows nothing while it is null.
        this.inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.item_am_filemanager, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        rootView = view;
        savedState = savedInstanceState;
        // With saved state, initViews is left to the first setUserVisibleHint(true).
        if(savedState == null){
            initViews();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs the deferred initViews at most once, because clearing savedState stops later
        // visibility changes from rebuilding the views. If the hint arrives before onViewCreated,
        // savedState is still null and nothing happens.
        if (savedState != null && isVisibleToUser){
            initViews();
            savedState = null;
        }
    }

    /**
     * Must run before any refresh: refreshFileList uses refreshLayout and fileListAdapter, and its
     * storage-selection branch depends on storagePaths having been read.
     */
    private void initViews(){
        emptyView = rootView.findViewById(R.id.tv_empty);
        refreshLayout = rootView.findViewById(R.id.p2rlvFile);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.white));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColor(activity));
        // 显示内存卡容量
        TextView sdCardInfo = rootView.findViewById(R.id.SdCardInfo);
        long memory = StorageUtils.getTotalSize();
        freeSpace = StorageUtils.getAvailableSize(activity);
        // Used space is derived as total minus free; for example, 64 GB total and 20 GB free shows
        // 44 GB used.
        sdCardInfo.setText("内存卡:总大小 "
                + FileUtils.formatSize(memory)
                + " 已用 "
                + FileUtils.formatSize(memory - freeSpace) + " 可用 "
                + FileUtils.formatSize(freeSpace));
        ListView list = rootView.findViewById(R.id.sdCard_list);
        list.setDividerHeight(0);
        fileListAdapter = new PackageListAdapter(activity);
        list.setAdapter(fileListAdapter);
        list.setOnItemClickListener(itemClickListener);
        try {
            storagePaths = StorageUtils.getStoragePaths(activity);
        } catch (Exception ignored) {}
        // The first load shows the swipe spinner; later folder taps refresh with false, so the
        // spinner stays hidden.
        refreshFileList(true);
        fileListAdapter.setListener(this);
    }

    /**
     * Each row carries its target in FilePath: a storage root, a directory, a package file, or the
     * sentinel for the '..' row at a volume root.
     */
    private final AdapterView.OnItemClickListener itemClickListener = (parent, v, position, id) -> {
        //如果是目录则进入、否则安装该文件
        // The row is read from the list on screen, which a running refresh doesn't touch.
        if (currentPath.equals("SdCardSelect")) {
            // A tap on the selection screen records which volume's root later gets a '..' row
            // leading back to that screen.
            sdCardRootPath = (String) ((Map<String, Object>) parent.getItemAtPosition(position))
                    .get("FilePath");
        }
        currentPath = (String) ((Map<String, Object>) parent.getItemAtPosition(position))
                .get("FilePath");
        File file = new File(currentPath);
        // The sentinel check is needed because new File("SdCardSelect") is not a directory.
        if (file.isDirectory() || currentPath.equals("SdCardSelect")) {
            refreshFileList(false);
        } else {
            // The dialog stays up until the worker sends installComplete or lackOfStorage.
            showLoadingDialog();
            Thread infoThread = new Thread() {
                @Override
                public void run() {
                    // The extension is the text after the last dot, compared case-insensitively.
                    // "/sdcard/a.b.APK" splits into ["/sdcard/a", "b", "APK"] and is treated as an
                    // APK, while "a.b.xpk" goes to the archive branch.
                    String[] name = currentPath.split("\\.");
                    if (name[name.length - 1].toLowerCase().equals("apk")) {
                        ApkInstaller.install(activity, currentPath);
                        handler.sendEmptyMessage(installComplete);
                    } else {
                        ZipModel zipModel = ZipExtractor.getZipInfo(currentPath);
                        // Compares the unpacked size reported by ZipExtractor with the freeSpace
                        // measured in initViews, not with a fresh measurement.
                        if (freeSpace < zipModel.getUnSize()) {
                            handler.sendEmptyMessage(lackOfStorage);
                        } else {
                            if (name != null && name.length > 0) {
                                // InstallActivity receives the source path, the export path and
                                // the unpacked size, all taken from the same ZipModel.
                                Intent it = new Intent(activity, InstallActivity.class);
                                it.putExtra("ImportFilePath", currentPath);
                                it.putExtra("ExportPath", zipModel.getExportPath());
                                it.putExtra("unZipSize", zipModel.getUnSize());
                                startActivity(it);
                            }
                            // Dismisses the loading dialog once the install screen has been
                            // requested.
                            handler.sendEmptyMessage(installComplete);
                        }
                    }
                }
            };
            infoThread.start();
        }
    };

    /**
     * Pull-to-refresh reloads currentPath with the spinner shown; the request is dropped while
     * another refresh is running.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            refreshFileList(true);
        }
    };


    // 刷新listView
    private void refreshFileList(boolean swipe) {
        // A refresh that starts while another is still running is dropped, not queued.
        if (!idle)
            return;
        idle = false;
        // swipe only decides whether the spinner shows while loading; onMessage clears it again.
        refreshLayout.setRefreshing(swipe);
        // 向数组添数据
        fileItems = new ArrayList<>();
        // The tinted folder icon is shared by every folder row and the '..' row of this refresh.
        folderIcon = getResources().getDrawable(R.mipmap.fold);
        folderIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        if (currentPath.equals("SdCardSelect")) {
            // The selection screen is built only when there is more than one storage path, and it
            // is built synchronously without a worker. With zero or one path, currentPath falls
            // through to primary external storage.
            if (storagePaths.length > 1) {
                for (int i=0;i<storagePaths.length;i++) {
                    String it = storagePaths[i];
                    //跳过OTG设备
                    if (it.contains("usbotg") || it.contains("/otg")) {
                        continue;
                    }
                    fileItem = new HashMap<>();
                    Drawable drawable = getResources().getDrawable(R.mipmap.sdcard);
                    drawable.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    fileItem.put("icon", drawable);
                    // Names are numbered by position in storagePaths, so skipped OTG entries leave
                    // gaps: [A, usbotg, B] gives 内存卡1 and 内存卡3.
                    fileItem.put("FileName", "内存卡"+(i+1));
                    fileItem.put("FileInfo", it);
                    fileItem.put("FilePath", it);
                    fileItems.add(fileItem);
                }
                //listView列表项目
                fileListAdapter.setItems(fileItems, true);
                refreshLayout.setRefreshing(false);
                // This branch ends without a worker thread, so it must unlock refreshes itself.
                idle = true;
                return;
            }
            // Replaces the sentinel, so from here on currentPath is a real directory.
            currentPath = Environment.getExternalStorageDirectory().toString();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {

                File file = new File(currentPath);

                // APK and archive rows collect here, while folder rows go straight into fileItems;
                // both sets are merged and sorted afterwards.
                List<Map<String, Object>> tempItems = new ArrayList<>();
                // 只列出目录和安装包文件
                File[] files = file
                        .listFiles(fileFilter);

                // listFiles returns null when the directory can't be read; that shows the empty
                // hint and leaves the list without a '..' row.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        fileItem = new HashMap<>();

                        // The modification time, formatted as yyyy-MM-dd HH:mm, becomes FileInfo;
                        // package rows append their size to it.
                        Date date = new Date(files[i].lastModified());
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm", Locale.CHINESE);
                        String time = sdf.format(date);
                        if (files[i].isDirectory()) {
                            // 以"."开头的文件是隐藏的
                            if (files[i].getName().startsWith("."))
                                continue;

                            // 如果目录文件数为0，不显示
                            File[] children = files[i]
                                    .listFiles(fileFilter);
                            // Children are counted with the same filter, so a folder holding only
                            // .txt files is hidden, while one holding any subfolder, even an empty
                            // one, is listed.
                            int childCount = children == null ? 0 : children.length;
                            if (childCount == 0) {
                                continue;
                            }

                            fileItem.put("icon", folderIcon);
                            fileItem.put("FileName", files[i].getName());
                            fileItem.put("FileInfo", time);
                            fileItem.put("FilePath", files[i].getPath());
                            fileItems.add(fileItem);
                        } else {
                            // 文件，则判断是否apk文件（直接显示.apk文件方便安装）
                            // 或者是否含.apk的zip文件
                            String path = files[i].getPath();
                            // The cache is keyed by full path; a hit skips icon loading, but the
                            // APK is still revalidated below.
                            Drawable drawable = apkIconCache.get(path);
                            if (drawable == null) {
                                if (path.toLowerCase().endsWith(".apk")) {
                                    // Files ending in .apk that PackageManager can't parse are
                                    // left out.
                                    if (!isValidApk(activity, path)) {
                                        continue;
                                    }
                                    drawable = loadApkIcon(activity,
                                            path);
                                    if (drawable == null) {
                                        // An APK without an icon gets a tinted stock icon on
                                        // Lollipop and later; on older versions its row is
                                        // dropped.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            drawable = activity.getDrawable(R.drawable.ic_android);
                                            drawable.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                                        } else {
                                            continue;
                                        }
                                    }
                                    // Only APK icons are cached; archive icons are read from the
                                    // archive on every refresh.
                                    apkIconCache.put(path, drawable);
                                    fileItem.put("icon", drawable);
                                    time += " "
                                            + FileUtils.formatSize(FileUtils
                                            .getFileSize(files[i]));
                                    fileItem.put("FileName",
                                            files[i].getName());
                                    fileItem.put("FileInfo", time);
                                    fileItem.put("FilePath",
                                            files[i].getPath());
                                    tempItems.add(fileItem);
                                } else if (path.toLowerCase().endsWith(
                                        ".zip")
                                        || path.toLowerCase().endsWith(
                                        ".xpk")
                                        || path.toLowerCase().endsWith(
                                        ".dpk")
                                        || path.toLowerCase().endsWith(
                                        ".gazip")
                                        || path.toLowerCase().endsWith(
                                        ".xapk")
                                        || path.toLowerCase().endsWith(
                                        ".gpk")) {
                                    try {
                                        // readZipInfo marks archives that hold a top-level .apk
                                        // with IsApk; all other archives, including those that
                                        // fail to open, are skipped.
                                        fileItem = readZipInfo(files[i]);
                                        if (fileItem.containsKey("IsApk")) {
                                            time += " "
                                                    + FileUtils
                                                    .formatSize(FileUtils
                                                            .getFileSize(files[i]));
                                            fileItem.put("FileName",
                                                    files[i].getName());
                                            fileItem.put("FileInfo",
                                                    time);
                                            fileItem.put("FilePath",
                                                    files[i].getPath());
                                            tempItems.add(fileItem);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Cache hit: the stored icon is reused after the APK passes
                                // validation again.
                                if (path.toLowerCase().endsWith(".apk")) {
                                    if (!isValidApk(activity, path)) {
                                        continue;
                                    }
                                    fileItem.put("icon", drawable);
                                    time += " "
                                            + FileUtils.formatSize(FileUtils
                                            .getFileSize(files[i]));
                                    fileItem.put("FileName",
                                            files[i].getName());
                                    fileItem.put("FileInfo", time);
                                    fileItem.put("FilePath",
                                            files[i].getPath());
                                    tempItems.add(fileItem);
                                } else if (path.toLowerCase().endsWith(
                                        ".zip")
                                        || path.toLowerCase().endsWith(
                                        ".xpk")
                                        || path.toLowerCase().endsWith(
                                        ".dpk")
                                        || path.toLowerCase().endsWith(
                                        ".gazip")
                                        || path.toLowerCase().endsWith(
                                        ".xapk")
                                        || path.toLowerCase().endsWith(
                                        ".gpk")) {
                                    try {
                                        fileItem = readZipInfo(files[i]);
                                        if (fileItem.containsKey("IsApk")) {
                                            time += " "
                                                    + FileUtils
                                                    .formatSize(FileUtils
                                                            .getFileSize(files[i]));
                                            fileItem.put("FileName",
                                                    files[i].getName());
                                            fileItem.put("FileInfo",
                                                    time);
                                            fileItem.put("FilePath",
                                                    files[i].getPath());
                                            tempItems.add(fileItem);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Package rows go in front of the folder rows, but the sort that follows
                    // decides the final order.
                    fileItems.addAll(0,tempItems);

                    if (!fileItems.isEmpty()) {
                        // Sorts by lowercased FileName with String.compareTo, so "Apps" and "apps"
                        // compare equal and "B.apk" sorts after "a.zip".
                        Collections.sort(fileItems,new Comparator() {
                            @Override
                            public int compare(Object p1, Object p2) {
                                return (compareFileNames((Map<String, Object>)p1, (Map<String, Object>) p2));
                            }
                            public int compareFileNames(Map<String,Object> item1, Map<String,Object> item2) {
                                String name1 = ((String)item1.get("FileName")).toLowerCase();
                                String name2 = ((String)item2.get("FileName")).toLowerCase();
                                return (name1.compareTo(name2));
                            }
                            });

                        // The empty hint is decided before any '..' row is added, so a directory
                        // whose only row is the parent link still shows the hint.
                        handler.sendEmptyMessage(showRootInfo);
                    } else {
                        handler.sendEmptyMessage(showNoRootInfo);
                    }
                    // At the chosen volume's root when several volumes exist, '..' returns to the
                    // selection screen. It is inserted after sorting, so it always stays first.
                    if (currentPath.equals(sdCardRootPath) && storagePaths.length > 1) {
                        fileItem = new HashMap<>();
                        fileItem.put("icon", folderIcon);
                        fileItem.put("FileName", "..");
                        fileItem.put("FileInfo", "返回上级");
                        fileItem.put("FilePath", "SdCardSelect");
                        fileItems.add(0, fileItem);
                    } else {
                        // 如果当前目录不是根目录则有上级选项
                        if (file.getParent() != null
                                && !currentPath.equals(Environment
                                .getExternalStorageDirectory().toString())) {
                            // Otherwise '..' leads to the parent directory, except at the root of
                            // primary storage, where browsing stops going up.
                            fileItem = new HashMap<>();
                            fileItem.put("icon", folderIcon);
                            fileItem.put("FileName", "..");
                            fileItem.put("FileInfo", "返回上级");
                            fileItem.put("FilePath", file.getParent());
                            fileItems.add(0, fileItem);
                        }
                    }

                } else {
                    handler.sendEmptyMessage(showNoRootInfo);
                }
                // Sent on both paths out of the listing, so the list is updated and idle is reset
                // even when the directory was unreadable.
                handler.sendEmptyMessage(showZipList);
            }
        };
        thread.start();
    }

    // 判断字符c在s中出现的次数不超过num
    private boolean hasCharAtMost(String s, char c, int num) {
        // Stops early at a match once the count already exceeds num. For "a/b" with num 0 the
        // count ends at 1 and the result is false, while "a.apk" returns true.
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                if (count > num) {
                    return false;
                }
                count++;
            }
        }
        return count <= num;
    }

    // 读取zip文件中的图标和安装包
    private HashMap<String, Object> readZipInfo(File file) throws IOException {
        // Returns an empty map when the archive can't be opened; callers treat the missing IsApk
        // key as "not a package".
        HashMap<String, Object> item = new HashMap<>();
        Bitmap bitmap;
        ZipFile zipFile = null;
        try {
            // Entry names are decoded as GBK.
            zipFile = new ZipFile(file, "GBK");
        } catch (Exception e) {
        }
        if (zipFile == null)
            return item;
        try {
            Enumeration<ZipEntry> e = zipFile.getEntries();
            boolean isApk = false;
            boolean isIcon = false;
            // Scanning stops once both an APK and an icon have been seen; until then each later
            // top-level .png replaces the icon.
            while (e.hasMoreElements() && (!isApk || !isIcon)) {
                ZipEntry zipEnt = e.nextElement();
                String name = zipEnt.getName();

                // Keeps only top-level entries: after "//" is collapsed to "/", any name
                // containing a slash is skipped, so "icon.png" counts but "res/icon.png" does not.
                if (!hasCharAtMost(name.replace("//", "/"), '/', 0))
                    continue;
                if (zipEnt.isDirectory())
                    continue;
                // These suffix checks are case-sensitive, unlike the file-name checks in
                // refreshFileList.
                if (name.endsWith(".apk")) {
                    item.put("IsApk", true);
                    isApk = true;
                    continue;
                }

                if (name.endsWith(".png")) {
                    InputStream in = zipFile.getInputStream(zipEnt);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    item.put("icon", new BitmapDrawable(bitmap));
                    isIcon = true;
                }
            }
        } finally {
            // Runs on both normal return and exception, so the archive is closed either way.
            ZipFile.closeQuietly(zipFile);
        }
        return item;
    }


    // Apk加载图标
    private static Drawable loadApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the archive lets loadIcon read the icon
            // from the resources of a package that is not installed.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;

            try {
                // Running out of memory while loading the icon is logged and yields null, which
                // the caller replaces with a stock icon or drops.
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }
        }
        return null;
    }

    // 判断是否apk文件
    private boolean isValidApk(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES);
            // A null PackageInfo and any exception both count as not a valid APK.
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }


    // 文件过滤器
    private final FileFilter fileFilter = pathname -> {
        // Accepts every directory plus files with the listed suffixes, case-insensitively; it is
        // used both for listing and for deciding whether a folder is empty.
        String tmp = pathname.getPath();
        return pathname.isDirectory()
                || tmp.toLowerCase().endsWith(".zip")
                || tmp.toLowerCase().endsWith(".apk")
                || tmp.toLowerCase().endsWith(".xpk")
                || tmp.toLowerCase().endsWith(".dpk")
                || tmp.toLowerCase().endsWith(".gazip")
                || tmp.toLowerCase().endsWith(".xapk")
                || tmp.toLowerCase().endsWith(".gpk");
    };

    /**
     * Navigates like a row tap, but only for directories or the sentinel; any other path is stored
     * in currentPath and triggers nothing.
     */
    @Override
    public void onFolderClick(String path){
        if(currentPath.equals("SdCardSelect")){
            sdCardRootPath = path;
        }
        currentPath = path;
        File file = new File(currentPath);
        if (file.isDirectory() || currentPath.equals("SdCardSelect")) {
            refreshFileList(false);
        }
    }

    protected void showLoadingDialog() {
        // Any dialog still tracked is dismissed first, so at most one is referenced at a time;
        // nothing is shown until onCreateView has set inflater.
        if (loadingDialog != null) {
            dismissLoadingDialog();
        }
        if(inflater!=null){
            View view = inflater.inflate(R.layout.layout_loading_dialog, null);
            LinearLayout layout = view.findViewById(R.id.dialog_view);
            ImageView imgView = view.findViewById(R.id.img);
            TextView cancelRequest = view.findViewById(R.id.cancel_request);
            cancelRequest.setVisibility(View.GONE);
            Animation loadingAnim = AnimationUtils.loadAnimation(activity,
                    R.anim.loading_anim);
            imgView.startAnimation(loadingAnim);
            imgView.setColorFilter(highlightColor);
            // The dialog uses R.style.loading_dialog, and its content is sized to match the
            // window.
            loadingDialog = new Dialog(activity, R.style.loading_dialog);
            loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            loadingDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even if the dialog was already hidden, so the next show starts fresh.
        loadingDialog = null;
    }

    /**
     * Removing queued messages keeps results that are already waiting from touching views after
     * this view hierarchy is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears pending messages for all six codes defined above. Any new message code
        // needs its own line here.
        handler.removeMessages(showZipList);
        handler.removeMessages(lackOfStorage);
        handler.removeMessages(installComplete);
        handler.removeMessages(showXpkList);
        handler.removeMessages(showRootInfo);
        handler.removeMessages(showNoRootInfo);
    }

    @Override
    public void onMessage(Message message) {
        // The only place where worker results reach the adapter and views.
        switch (message.what) {
            case showZipList:
                dismissLoadingDialog();
                //listView列表项目
                fileListAdapter.setItems(fileItems, true);
                refreshLayout.setRefreshing(false);
                // The only unlock for refreshes that used a worker thread; without it, every later
                // refresh would be ignored.
                idle = true;
                break;
            case lackOfStorage:
                dismissLoadingDialog();
                // Shown when the archive's unpacked size exceeds the free space measured when the
                // view was set up.
                UiHelper.showToast(activity, "您没有可用的解压空间，请清理空间后重试");
                break;
            case installComplete:
                dismissLoadingDialog();
                break;
            case showXpkList:
                fileListAdapter.setItems(fileItems, true);
                break;
            // Hides the empty hint when the worker found at least one row.
            case showRootInfo:
                emptyView.setVisibility(View.GONE);
                break;
            // Shows the empty hint when the directory was unreadable or had no matching rows.
            case showNoRootInfo:
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
