package com.norvinor.assistant;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import android.support.v4.content.FileProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import noticeserver.NoticeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone that tests and the start command run the app on: one storage volume, as on a phone
 * the root of Environment's storage, StorageManager's first volume and the app's external files,
 * holding 64 GB of which 16 GB are free; installed apps; and the notice server's replacement answering the app's
 * requests, with no notice until a test gives one.
 */
public class Phone extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public File storage;
    /** The folder whose files the notice server serves; it holds sample.apk. */
    public File served;
    private File notice;
    private NoticeServer server;

    @Override
    protected void before() throws Exception {
        String files = app.getExternalFilesDir(null).getPath();
        storage = new File(files.substring(0, files.indexOf("/Android/data")));
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        volume(storage);
        space(16L << 30);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // FileProvider keeps the storage root of the first phone it met; each test is a new phone.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        notice = File.createTempFile("notice", ".json");
        notice("{}");
        served = Files.createTempDirectory("served").toFile();
        Files.copy(new File("target/test-classes/sample.apk").toPath(), new File(served, "sample.apk").toPath());
        server = new NoticeServer(notice, served);
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Adds a storage volume whose root is path. */
    public void volume(File path) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(path.getName(), path, path.getName(), Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
    }

    /** Free bytes on the storage, which holds 64 GB. */
    public void space(long free) {
        ShadowStatFs.registerStats(storage, (int) ((64L << 30) / 4096), (int) (free / 4096), (int) (free / 4096));
    }

    /** What the notice server answers from now on. */
    public void notice(String json) throws Exception {
        Files.write(notice.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public void useNoticeFile(File file) throws Exception {
        Files.copy(file.toPath(), notice.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public PackageInfo install(String packageName, String label, String version) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = File.createTempFile(packageName, ".apk");
        Files.write(apk.toPath(), new byte[2 * 1024 * 1024]);
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Copies the sample apk, package com.example.sample, to a path on the storage. */
    public File apk(String path) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.copy(new File("target/test-classes/sample.apk").toPath(), file.toPath());
        return file;
    }

    /**
     * A data pack at path on the storage: the sample apk at its root as game.apk, and dataSize
     * bytes that don't compress under Android/data/com.example.sample/files/.
     */
    public File dataPack(String path, int dataSize) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[dataSize];
        new Random(1).nextBytes(data);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("game.apk"));
            zip.write(Files.readAllBytes(new File("target/test-classes/sample.apk").toPath()));
            zip.putNextEntry(new ZipEntry("Android/data/com.example.sample/files/data.bin"));
            zip.write(data);
        }
        return file;
    }

    /** Starts the app from its launcher with storage granted, and lets the splash run out. */
    public MainActivity launch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.splashBackGround).getVisibility() == View.GONE);
        settle();
        return activity;
    }

    /** Lets the main thread and the app's own threads run until done is true, or for 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        } while (!done.call() && System.currentTimeMillis() < end);
    }

    /** Lets the app work for a second. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The intent of the next activity started, waiting for it. */
    public Intent nextStarted() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps a button of the latest dialog. */
    public static void tap(int id) throws Exception {
        dialog().findViewById(id).performClick();
        settle();
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    public static <T> T fragment(MainActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** The row of list whose title reads title, waiting for it to show. */
    public static View row(ListView list, String title) throws Exception {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.tv_title);
                if (text != null && title.equals(text.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Has list bind its rows again at once, as when its data changes, without letting the app run. */
    public static void redraw(ListView list) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        ((BaseAdapter) adapter).notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** How many files this process holds open on file. */
    public static long openHandles(File file) throws Exception {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /** Whether view and its parents up to root are all visible. */
    public static boolean visibleIn(View view, View root) {
        for (View v = view; v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return root.getVisibility() == View.VISIBLE;
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
