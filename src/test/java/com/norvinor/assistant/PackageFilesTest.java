/*
 * Robolectric tests of the package-files tab (ArchiveScanFragment) and of the folder browser tab.
 * Each test places apks and archives under phone.storage, launches MainActivity and reads the scan
 * list's rows. Row clicks drive installing an apk, extracting a data pack with progress and
 * cancel, and deleting a file. Results are checked through row labels, toasts, dialogs and the
 * installer intent. MediaStoreProvider serves a test-controlled list of paths, so one test can
 * bring in files through a content query.
 */
package com.norvinor.assistant;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinor.assistant.appmanager.ArchiveScanFragment;
import com.norvinor.assistant.appmanager.FileBrowserFragment;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The package files tab, installing, extracting and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class PackageFilesTest {
    /**
     * Folder, relative to phone.storage, where most tests place their files; paths built from it
     * also appear in the asserted provider URIs.
     */
    private static final String GAMES = "Android/data/com.example.games/";

    @Rule
    public Phone phone = new Phone();

    private MainActivity activity;
    private View page;
    private ListView list;

    /** The media store, holding the files that a test gives it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so a test can fill it before the provider is queried. It keeps its content
         * across tests, so the test that uses it clears it first.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every row holds the full path, then the file name. addRow throws unless the caller's
            // projection has exactly two columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String file : files) cursor.addRow(new Object[]{file, new File(file).getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * No writes are handled: insert returns null, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Launches and keeps the scan tab's root view and its list; rows are then found by title.
     */
    private void open() throws Exception {
        activity = phone.launch();
        page = Phone.fragment(activity, ArchiveScanFragment.class).getView();
        list = page.findViewById(R.id.lv_list);
    }

    /**
     * Joins the status and version texts with one space, e.g. 已安装 3.0   0.0KB, where the extra
     * spaces and the size come from the version text itself.
     */
    private String texts(String title) throws Exception {
        View row = Phone.row(list, title);
        return ((TextView) row.findViewById(R.id.tv_statue)).getText() + " " + ((TextView) row.findViewById(R.id.tv_version)).getText();
    }

    /**
     * Collects titles of the rows currently laid out as children. Children without tv_title are
     * skipped, and rows not laid out are not seen.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private void tapOperation(String title) throws Exception {
        Phone.row(list, title).findViewById(R.id.tv_operation).performClick();
    }

    @Test
    public void scanListsApksAndArchivesHoldingARootApkBySizeRules() throws Exception {
        // Sample is installed at 2.0, yet its row later shows 3.0, the version read from the apk
        // file.
        phone.install("com.example.sample", "Sample", "2.0");
        phone.apk(GAMES + "sample.apk");
        // Game.zip is 11 << 20 bytes and shows as 11.00MB. The 1024-byte Small.zip and Small.npk
        // are expected absent, while the equally small Pack.xapk is listed, so the size rule
        // depends on the extension.
        phone.dataPack(GAMES + "Game.zip", 11 << 20);
        phone.dataPack(GAMES + "Small.zip", 1024);
        phone.dataPack(GAMES + "Small.npk", 1024);
        phone.dataPack(GAMES + "Pack.xapk", 1024);
        // Nested.dpk holds its apk only under apps/, not at the archive root, and is expected
        // absent from the list.
        try (ZipOutputStream nested = new ZipOutputStream(new File(phone.storage, GAMES + "Nested.dpk"))) {
            nested.putNextEntry(new ZipEntry("apps/game.apk"));
            nested.write(new byte[100]);
        }
        open();

        assertEquals("含数据包游戏 11.00MB", texts("Game.zip"));
        assertTrue(texts("Pack.xapk").matches("含数据包游戏 \\d\\.0KB"));
        assertEquals("已安装 3.0   0.0KB", texts("Sample"));
        // Titles are read only after settling, so the absence check covers rows that are added
        // late.
        Phone.settle();
        List<String> titles = titles();
        assertFalse(titles.toString(), titles.contains("Small.zip") || titles.contains("Small.npk") || titles.contains("Nested.dpk"));
        assertEquals("已用空间:48.00GB", ((TextView) page.findViewById(R.id.leftProgress)).getText().toString());
        assertEquals("剩余空间:16.00GB", ((TextView) page.findViewById(R.id.rightProgress)).getText().toString());
        // The scan must have closed Game.zip after reading it.
        assertEquals(0, Phone.openHandles(new File(phone.storage, GAMES + "Game.zip")));
    }

    @Test
    public void aRestoredScreenBuildsEachTabOnce() throws Exception {
        // Grants both storage permissions before this test builds the activity itself.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitFor(() -> screen.get().findViewById(R.id.splashBackGround).getVisibility() == View.GONE);
        Phone.settle();
        // recreate restores the screen from saved state. The loop then visits tab 0 and tab 2
        // twice and asserts that the folder list keeps the same adapter object, so the browser tab
        // is not rebuilt on a revisit.
        screen.recreate();
        MainActivity restored = screen.get();
        ViewPager pager = restored.findViewById(R.id.vp);
        Phone.waitFor(() -> pager.getAdapter() != null);
        Object browser = null;
        for (int visit = 0; visit < 2; visit++) {
            pager.setCurrentItem(0);
            Phone.settle();
            pager.setCurrentItem(2);
            Phone.settle();
            ListView folders = Phone.fragment(restored, FileBrowserFragment.class).getView().findViewById(R.id.sdCard_list);
            if (browser == null) browser = folders.getAdapter();
            assertSame(browser, folders.getAdapter());
        }
        list = Phone.fragment(restored, ArchiveScanFragment.class).getView().findViewById(R.id.lv_list);
        // After the restore the scan list must have exactly one header, not one per build.
        Phone.waitFor(() -> list.getHeaderViewsCount() == 1);
        assertEquals(1, list.getHeaderViewsCount());
    }

    @Test
    public void mediaStoreFilesAreListedAndRefreshFindsNewOnes() throws Exception {
        // Registers MediaStoreProvider under the authority media, the one MediaStore URIs use, so
        // the scan's query reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.files.clear();
        open();
        assertEquals("暂无安装包", ((TextView) page.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_empty).getVisibility());

        // The apk lies in Download, outside GAMES, so only the provider's answer brings it in.
        // Calling the listener read from SwipeRefreshLayout's mListener field triggers a rescan as
        // a pull would.
        MediaStoreProvider.files.add(phone.apk("Download/sample.apk").getPath());
        SwipeRefreshLayout refresh = page.findViewById(R.id.lv);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Nothing with this package is installed here, so the status reads 未安装.
        assertEquals("未安装 3.0   0.0KB", texts("Sample"));
        assertEquals(View.GONE, page.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void apkRowAsksForUnknownSourcesThenOpensTheInstaller() throws Exception {
        phone.apk(GAMES + "sample.apk");
        open();
        // Without the install permission the operation asks first; confirming opens the
        // unknown-sources settings for this app's own package.
        tapOperation("Sample");
        assertEquals("申请未知来源安装权限", Phone.text(Phone.dialog(), R.id.dialog_title));
        Phone.tap(R.id.btn_check);
        Intent settings = phone.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.norvinor.assistant", settings.getDataString());

        // Once installs are allowed, the same tap opens the installer directly with a provider URI
        // for the apk.
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        tapOperation("Sample");
        Intent installer = phone.nextStarted();
        assertEquals("content://com.norvinor.assistant.provider/storage/" + GAMES + "sample.apk", installer.getDataString());
    }

    @Test
    public void dataPackExtractsWithProgressThenOffersItsApk() throws Exception {
        // The install permission is granted first, so a finished extraction goes straight on to
        // the installer.
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        phone.dataPack(GAMES + "Game.zip", 11 << 20);
        open();
        View row = Phone.row(list, "Game.zip");
        // While extracting, the operation reads 取消, the status reads 解压中 and the progress view is
        // visible.
        row.findViewById(R.id.tv_operation).performClick();
        assertEquals("取消", ((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
        assertEquals("解压中", ((TextView) row.findViewById(R.id.tv_statue)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.cpbforrezip).getVisibility());

        // When the installer starts, a success toast has shown and the apk is a numbered file
        // under com.norvinor.market/apps; the regex allows a leading minus. The 11 << 20-byte data
        // file sits in com.example.sample/files, and the row returns to its idle labels.
        Intent installer = phone.nextStarted();
        assertEquals("解压成功！", Phone.toast());
        assertTrue(installer.getDataString().matches(
                "content://com.norvinor.assistant.provider/storage/Android/data/com.norvinor.market/apps/-?\\d+\\.apk"));
        assertEquals(11 << 20, new File(phone.storage, "Android/data/com.example.sample/files/data.bin").length());
        assertEquals("安装", ((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
        assertEquals("含数据包游戏", ((TextView) row.findViewById(R.id.tv_statue)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.cpbforrezip).getVisibility());
    }

    @Test
    public void tappingAgainCancelsTheExtraction() throws Exception {
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        phone.dataPack(GAMES + "Game.zip", 11 << 20);
        open();
        View row = Phone.row(list, "Game.zip");
        row.findViewById(R.id.tv_operation).performClick();
        // A second tap during extraction cancels it. The labels reset, and after settling no
        // installer intent has been recorded.
        row.findViewById(R.id.tv_operation).performClick();
        assertEquals("安装", ((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.cpbforrezip).getVisibility());
        Phone.settle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void aRedrawnRowKeepsItsExtractionWhichATapStillCancels() throws Exception {
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        phone.dataPack(GAMES + "Game.zip", 11 << 20);
        open();
        View row = Phone.row(list, "Game.zip");
        row.findViewById(R.id.tv_operation).performClick();
        // Phone.redraw redraws the list; the same row view must still show the running extraction,
        // and a tap on it must still cancel.
        Phone.redraw(list);
        assertEquals("取消", ((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.cpbforrezip).getVisibility());
        row.findViewById(R.id.tv_operation).performClick();
        assertEquals("安装", ((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
        Phone.settle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void anApkInAFolderOfTheArchiveIsExtractedForTheInstaller() throws Exception {
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = Files.readAllBytes(phone.apk(GAMES + "sample.apk").toPath());
        // The archive holds the apk both at its root and under splits/. The installer must receive
        // a real file, found by stripping the /storage/ prefix from the content URI's path.
        try (ZipOutputStream zip = new ZipOutputStream(new File(phone.storage, GAMES + "Split.xapk"))) {
            zip.putNextEntry(new ZipEntry("game.apk"));
            zip.write(apk);
            zip.putNextEntry(new ZipEntry("splits/config.apk"));
            zip.write(apk);
        }
        open();
        tapOperation("Split.xapk");
        Intent installer = phone.nextStarted();
        assertNotNull(installer);
        assertTrue(new File(phone.storage, installer.getData().getPath().replaceFirst("/storage/", "")).isFile());
    }

    @Test
    public void tooLittleSpaceOrABrokenArchiveRefusesToExtract() throws Exception {
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        File pack = phone.dataPack(GAMES + "Game.zip", 11 << 20);
        open();
        // Free space of 10 << 20 bytes is below the 11 << 20 bytes of data, so extraction is
        // refused with a toast.
        phone.space(10 << 20);
        tapOperation("Game.zip");
        assertEquals("您没有可用的解压空间，请清理空间后重试", Phone.toast());

        // Overwriting the archive with zeros of the same size breaks its zip structure. That gives
        // the failure toast and no installer.
        Files.write(pack.toPath(), new byte[11 << 20]);
        tapOperation("Game.zip");
        assertEquals("该压缩包解压失败，请查看文件是否完整", Phone.toast());
        Phone.settle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAfterConfirmation() throws Exception {
        File apk = phone.apk(GAMES + "sample.apk");
        open();
        // ll_close asks first: cancel keeps the file, while confirm deletes it and drops its row.
        Phone.row(list, "Sample").findViewById(R.id.ll_close).performClick();
        assertEquals("确定删除?", Phone.text(Phone.dialog(), R.id.dialog_title));
        Phone.tap(R.id.btn_cancel);
        assertTrue(apk.exists());

        Phone.row(list, "Sample").findViewById(R.id.ll_close).performClick();
        Phone.tap(R.id.btn_check);
        assertFalse(apk.exists());
        assertFalse(titles().contains("Sample"));
    }
}
