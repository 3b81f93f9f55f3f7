/*
 * Robolectric tests of the folder browser page and of InstallActivity, run on a 1000dp-tall
 * screen. The Phone rule provides the storage tree, extra volumes, free space and started intents.
 * Each test writes files, opens MainActivity, finds the browser fragment's list and drives it by
 * tapping rows found by title. The assertions check row titles, the empty notice and progress
 * views, toasts, dialogs and the next activity started.
 */
package com.norvinor.assistant;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinor.assistant.appmanager.FileBrowserFragment;
import com.norvinor.assistant.util.ZipExtractor;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder browser and the full-screen extract screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FolderBrowserTest {
    /**
     * As a JUnit rule, a fresh instance is set up for each test.
     */
    @Rule
    public Phone phone = new Phone();

    private MainActivity activity;
    private View page;
    private ListView list;

    /**
     * Tests write their files before calling this, since later files only appear after a refresh.
     */
    private void open() throws Exception {
        activity = phone.launch();
        page = Phone.fragment(activity, FileBrowserFragment.class).getView();
        list = page.findViewById(R.id.sdCard_list);
    }

    /** The titles of the rows, once the list holds row first. */
    private List<String> titles(String first) throws Exception {
        // Looks up the row titled first before reading, then lets pending work finish. Only rows
        // laid out as child views are read, which is why the screen is tall.
        Phone.row(list, first);
        Phone.settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Mixes cases: a folder with an apk, a hidden folder, an empty folder, Docs with a text file
     * and an empty subfolder, a data pack, an apk, a 10-byte file named broken.apk, and a zip
     * holding an apk entry.
     */
    private void tree() throws Exception {
        phone.apk("Games/sample.apk");
        phone.apk(".hidden/sample.apk");
        new File(phone.storage, "Empty").mkdirs();
        new File(phone.storage, "Docs/sub").mkdirs();
        Files.write(new File(phone.storage, "Docs/a.txt").toPath(), new byte[10]);
        phone.dataPack("b.zip", 1024);
        phone.apk("C.apk");
        Files.write(new File(phone.storage, "broken.apk").toPath(), new byte[10]);
        try (ZipOutputStream nested = new ZipOutputStream(new File(phone.storage, "nested.zip"))) {
            nested.putNextEntry(new ZipEntry("apps/game.apk"));
            nested.write(new byte[100]);
        }
    }

    @Test
    public void listsFoldersApksAndArchivesHoldingAnApkByName() throws Exception {
        tree();
        open();
        // Empty, the hidden folder, broken.apk and nested.zip are absent. Names sort without
        // regard to case.
        assertEquals("[Android, b.zip, C.apk, Docs, Games]", titles("Android").toString());
        assertEquals("内存卡:总大小 64.00GB 已用 48.00GB 可用 16.00GB",
                ((TextView) page.findViewById(R.id.SdCardInfo)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_empty).getVisibility());
        // Reading b.zip to list it must leave no handle open on it.
        assertEquals(0, Phone.openHandles(new File(phone.storage, "b.zip")));
    }

    @Test
    public void foldersOpenWithDotDotFirstWhichGoesBackAndRefreshRescans() throws Exception {
        tree();
        open();
        Phone.row(list, "Games").performClick();
        assertEquals("[.., sample.apk]", titles("..").toString());
        Phone.row(list, "..").performClick();
        assertEquals("[Android, b.zip, C.apk, Docs, Games]", titles("Android").toString());

        Phone.row(list, "Docs").performClick();
        // Docs shows only "..", because neither a.txt nor the empty subfolder is listed, so the
        // empty notice appears.
        assertEquals("[..]", titles("..").toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_empty).getVisibility());
        phone.apk("Docs/new.apk");
        SwipeRefreshLayout refresh = page.findViewById(R.id.p2rlvFile);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals("[.., new.apk]", titles("new.apk").toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void severalVolumesAreListedFirstWithoutOtgAndDotDotLeadsBackToThem() throws Exception {
        File otg = new File(phone.storage.getParentFile(), "usbotg");
        File card = new File(phone.storage.getParentFile(), "card");
        phone.volume(otg);
        phone.volume(card);
        phone.apk("../card/Games/sample.apk");
        open();
        // The usbotg volume is left out, and the numbering skips it, so the card is labelled with
        // 3.
        assertEquals("[内存卡1, 内存卡3]", titles("内存卡1").toString());
        // A volume row's status line shows the volume's root path.
        assertEquals(card.getPath(), ((TextView) Phone.row(list, "内存卡3").findViewById(R.id.tv_statue)).getText().toString());

        Phone.row(list, "内存卡3").performClick();
        assertEquals("[.., Games]", titles("Games").toString());
        Phone.row(list, "..").performClick();
        assertEquals("[内存卡1, 内存卡3]", titles("内存卡1").toString());
    }

    @Test
    public void tappingAnApkInstallsAndAnArchiveExtractsInItsRow() throws Exception {
        tree();
        open();
        Phone.row(list, "C.apk").performClick();
        // Without permission to install unknown apps, the tap opens a dialog instead of the
        // installer.
        assertEquals("申请未知来源安装权限", Phone.text(Phone.dialog(), R.id.dialog_title));
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        Phone.row(list, "C.apk").performClick();
        // Once allowed, the installer gets a content URI from the app's provider, not a file path.
        assertEquals("content://com.norvinor.assistant.provider/storage/C.apk", phone.nextStarted().getDataString());

        View row = Phone.row(list, "b.zip");
        row.performClick();
        // The ring shows during extraction. It and the operation label hide once the installer has
        // started.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cpbforrezip).getVisibility());
        Intent installer = phone.nextStarted();
        assertTrue(installer.getDataString().endsWith(".apk"));
        assertEquals(View.GONE, row.findViewById(R.id.cpbforrezip).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_operation).getVisibility());
    }

    @Test
    public void aRedrawnRowKeepsItsExtractionWhichATapStillCancels() throws Exception {
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // 11 << 20 bytes is 11 MiB.
        phone.dataPack("big.zip", 11 << 20);
        open();
        View row = Phone.row(list, "big.zip");
        row.performClick();
        // Redrawing must not lose the ring on the row's view. The second tap cancels, and after
        // settling no installer has started.
        Phone.redraw(list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cpbforrezip).getVisibility());
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.cpbforrezip).getVisibility());
        Phone.settle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void anArchiveTappedBeyondTheFreeSpaceOnlyWarnsEvenDuringARefresh() throws Exception {
        tree();
        // With no free space, the tap only shows the toast and no dialog, and a refresh must not
        // change that.
        phone.space(0);
        open();
        // The index among laid-out children doubles as the adapter position, which holds while the
        // first row is at the top.
        int position = titles("b.zip").indexOf("b.zip");
        list.performItemClick(list.getChildAt(position), position, position);
        Phone.waitFor(() -> Phone.toast() != null);
        assertEquals("您没有可用的解压空间，请清理空间后重试", Phone.toast());
        assertFalse(Phone.dialog().isShowing());

        ShadowToast.reset();
        SwipeRefreshLayout refresh = page.findViewById(R.id.p2rlvFile);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        list.performItemClick(list.getChildAt(position), position, position);
        Phone.waitFor(() -> Phone.toast() != null);
        assertEquals("您没有可用的解压空间，请清理空间后重试", Phone.toast());
    }

    @Test
    public void installScreenExtractsTheArchiveItIsGivenThenOpensTheInstaller() throws Exception {
        tree();
        open();
        int position = titles("b.zip").indexOf("b.zip");
        list.performItemClick(list.getChildAt(position), position, position);
        // Tapping through the list's item click starts InstallActivity with the archive path,
        // rather than extracting in the row.
        Intent install = phone.nextStarted();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(new File(phone.storage, "b.zip").getPath(), install.getStringExtra("ImportFilePath"));

        // setup runs the activity through resume. The screen then starts the installer, finishes,
        // and leaves the data file under Android/data.
        ActivityController<InstallActivity> screen = Robolectric.buildActivity(InstallActivity.class, install).setup();
        Intent installer = phone.nextStarted();
        assertTrue(installer.getDataString().endsWith(".apk"));
        assertTrue(screen.get().isFinishing());
        assertTrue(new File(phone.storage, "Android/data/com.example.sample/files/data.bin").exists());
    }

    @Test
    public void cancelClosesTheInstallScreen() throws Exception {
        // 32 << 20 bytes is 32 MiB. The extras are built from the archive's own export path and
        // unpacked size.
        File pack = phone.dataPack("big.zip", 32 << 20);
        Intent install = new Intent(phone.app, InstallActivity.class)
                .putExtra("ImportFilePath", pack.getPath())
                .putExtra("ExportPath", ZipExtractor.getZipInfo(pack.getPath()).getExportPath())
                .putExtra("unZipSize", ZipExtractor.getZipInfo(pack.getPath()).getUnSize());
        ActivityController<InstallActivity> screen = Robolectric.buildActivity(InstallActivity.class, install).setup();
        // Cancel finishes the screen. After pending work settles, no installer is started.
        screen.get().findViewById(R.id.CancelBtn).performClick();
        assertTrue(screen.get().isFinishing());
        Phone.settle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
