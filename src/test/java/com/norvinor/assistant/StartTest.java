/*
 * Checks how MainActivity starts and stops on a fresh Phone for each test: how long the splash
 * lasts and how it can be skipped, which tabs it builds, how a refused storage permission is
 * handled, and how back exits. Tests that grant storage before setup skip the permission request
 * entirely. The permission test sends results straight into onRequestPermissionsResult with the
 * activity's request code.
 */
package com.norvinor.assistant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the storage permission, the three tabs and leaving with back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public Phone phone = new Phone();

    @Test
    public void splashCountsDownThenShowsThreeTabsWithInstalledSelected() throws Exception {
        shadowOf(phone.app).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splashBackGround);
        // Two seconds of looper time leave the splash showing, so its countdown must run longer
        // than that; waitFor then lets it end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Phone.waitFor(() -> splash.getVisibility() == View.GONE);
        assertEquals(View.GONE, splash.getVisibility());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("安装包", tabs.getTabAt(0).getText());
        // Tab 1's title is only checked by how it begins.
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("已安装"));
        assertEquals("文件夹", tabs.getTabAt(2).getText());
        // The installed-apps tab in the middle, tab 1, is selected when the tabs first appear.
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void tapOnTheRingSkipsTheSplash() {
        shadowOf(phone.app).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash goes at once on the click, with no looper idling.
        activity.findViewById(R.id.tv_red_skip).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.splashBackGround).getVisibility());
    }

    @Test
    public void refusedPermissionShowsReminderThatAsksAgainOrLeaves() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Empty result arrays are treated as a refusal too: the reminder dialog shows and no tabs
        // are built.
        activity.onRequestPermissionsResult(activity.getRequestCode(), new String[0], new int[0]);
        assertEquals("权限提醒", Phone.text(Phone.dialog(), R.id.dialog_title));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(activity.getRequestCode(), STORAGE, denied);
        assertEquals("权限提醒", Phone.text(Phone.dialog(), R.id.dialog_title));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());

        // Tapping the reminder's confirm button must issue a new permission request, compared here
        // by identity, and must keep the activity running.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        Phone.tap(R.id.btn_check);
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(activity.getRequestCode(), STORAGE, denied);
        // After a second refusal, the reminder's cancel button finishes the activity.
        Phone.tap(R.id.btn_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() throws Exception {
        // launch grants storage and waits out the splash. The first back press only shows the
        // toast; the press right after it finishes the activity.
        MainActivity activity = phone.launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次返回退出应用", Phone.toast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
