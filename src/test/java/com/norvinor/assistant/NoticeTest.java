/*
 * Robolectric tests of the notice dialog shown at launch and of downloading the apk it links to.
 * Each test hands Phone a notice JSON built by notice(), launches MainActivity and checks whether
 * a dialog appears and what it shows. The post time and display count saved through ThemeUtils
 * decide whether a notice repeats. The download tests press the dialog's button and then check the
 * loading dialog, the installer intent and the file written under phone.storage.
 */
package com.norvinor.assistant;

import android.app.Dialog;
import android.content.Intent;

import com.norvinor.assistant.util.ThemeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notice from the notice server, its rules, and the download of its apk. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Post time of every notice built here; saving the same value with ThemeUtils.saveNoticeTime
     * marks that notice as already seen.
     */
    private static final String POSTED = "2020-06-01 00:00:00";

    @Rule
    public Phone phone = new Phone();

    /**
     * Builds a JSON with one notice whose Title is title; displaySum is 2 and jumpUrl ends in
     * sample.apk. more is spliced before the closing brace of the notice, so it must begin with a
     * comma, e.g. ,"isForce":true.
     */
    private static String notice(String title, String more) {
        return "{\"ShowDownMarket\":true,\"Notice\":[{\"Title\":\"" + title + "\",\"Content\":\"第一行\\n第二行\","
                + "\"releaseTime\":\"2020-01-01 00:00:00\",\"postTime\":\"" + POSTED + "\",\"displaySum\":2,"
                + "\"ButtonText\":\"下载\",\"jumpUrl\":\"http://service.gamestore.example/files/sample.apk\"" + more + "}]}";
    }

    /**
     * Launches and waits until a dialog exists, then returns it.
     */
    private Dialog launchForNotice() throws Exception {
        phone.launch();
        Phone.waitFor(() -> Phone.dialog() != null);
        return Phone.dialog();
    }

    @Test
    public void serverNoticeShowsAfterTheSplash() throws Exception {
        phone.notice(notice("新版本", ""));
        Dialog dialog = launchForNotice();
        // The escaped \n in the JSON content becomes a real line break in the dialog text.
        assertEquals("新版本", Phone.text(dialog, R.id.dialog_title));
        assertEquals("第一行\n第二行", Phone.text(dialog, R.id.dialog_content));
        assertEquals("下载", Phone.text(dialog, R.id.btn_check));
    }

    @Test
    public void emptyTitleShowsNothingButTheTitleBarOpensTheMarket() throws Exception {
        // An empty title suppresses the dialog, yet a click on the title bar still opens the
        // market page with ACTION_VIEW.
        phone.notice(notice("", ""));
        MainActivity activity = phone.launch();
        Phone.settle();
        assertNull(Phone.dialog());
        activity.findViewById(R.id.aiwu_title).performClick();
        Intent market = phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://m.gamestore.example/Market.html", market.getDataString());
    }

    @Test
    public void noticeShowsDisplaySumTimesUnlessForced() throws Exception {
        // The same post time with a count of 1 means one showing already happened. This launch
        // shows the notice again and raises the count to 2, which equals displaySum, so the next
        // launch shows nothing.
        ThemeUtils.saveNoticeTime(phone.app, POSTED);
        ThemeUtils.saveNoticeCount(phone.app, 1);
        phone.notice(notice("公告", ""));
        assertNotNull(launchForNotice());
        assertEquals(2, ThemeUtils.getNoticeCount(phone.app));

        // Clearing started activities and recorded dialogs makes the following assertNull refer
        // only to the second launch.
        shadowOf(phone.app).clearNextStartedActivities();
        org.robolectric.shadows.ShadowDialog.reset();
        phone.launch();
        Phone.settle();
        assertNull(Phone.dialog());

        // Adding isForce brings the notice back even though the count has reached displaySum.
        phone.notice(notice("公告", ",\"isForce\":true"));
        assertNotNull(launchForNotice());
    }

    @Test
    public void noticePastItsEndTimeIsNotShown() throws Exception {
        // The notice is marked seen and carries an endTime, and the test expects no dialog.
        ThemeUtils.saveNoticeTime(phone.app, POSTED);
        phone.notice(notice("公告", ",\"endTime\":\"2021-01-01 00:00:00\""));
        phone.launch();
        Phone.settle();
        assertNull(Phone.dialog());
    }

    @Test
    public void apkLinkDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        phone.notice(notice("新版本", ""));
        // Pressing the button starts the download. By the time the installer intent is read, the
        // loading dialog reads 100.0% and is closed.
        launchForNotice().findViewById(R.id.btn_check).performClick();
        Dialog loading = Phone.dialog();
        Intent installer = phone.nextStarted();
        assertEquals("下载进度100.0%", Phone.text(loading, R.id.loading_info));
        assertFalse(loading.isShowing());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's provider pointing into the apps folder
        // under Android/data, and the downloaded bytes must match the served file exactly.
        assertEquals("content://com.norvinor.assistant.provider/storage/Android/data/com.norvinor.assistant/apps/sample.apk",
                installer.getDataString());
        File downloaded = new File(phone.storage, "Android/data/com.norvinor.assistant/apps/sample.apk");
        assertArrayEquals(Files.readAllBytes(new File(phone.served, "sample.apk").toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // setLength extends the served file to 256 << 20 bytes without writing them, so the
        // download is long enough to cancel midway.
        try (RandomAccessFile big = new RandomAccessFile(new File(phone.served, "big.apk"), "rw")) {
            big.setLength(256L << 20);
        }
        phone.notice(notice("新版本", "").replace("sample.apk", "big.apk"));
        launchForNotice().findViewById(R.id.btn_check).performClick();
        Dialog loading = Phone.dialog();
        // Cancel closes the dialog; the test then waits for the partial file to be removed and
        // checks that no installer was started.
        loading.findViewById(R.id.cancel_request).performClick();
        assertFalse(loading.isShowing());
        File target = new File(phone.storage, "Android/data/com.norvinor.assistant/apps/big.apk");
        Phone.waitFor(() -> !target.exists());
        Phone.settle();
        assertFalse(target.exists());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
