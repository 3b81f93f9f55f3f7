/*
 * Robolectric tests of the installed-apps tab in MainActivity. Each test starts from the two
 * packages installed before it, launches the activity and finds the AppManagerFragment list. It
 * then clicks row views and checks the labels, the tab title, dialogs and the intents started.
 * Uninstalls are observed only as ACTION_DELETE intents taken from the application's
 * started-activity queue, so a package leaves the shadow package manager only when a test removes
 * it there itself. The settings tests also read the stored toggles through ThemeUtils and
 * AppSettings.
 */
package com.norvinor.assistant;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norvinor.assistant.appmanager.AppManagerFragment;
import com.norvinor.assistant.util.AppListCache;
import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.ThemeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The installed apps, uninstalling them, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    /**
     * JUnit builds a new test instance, and so a new Phone, for every test method; its helpers
     * supply the installs, launches and view lookups used below.
     */
    @Rule
    public Phone phone = new Phone();

    /**
     * Set by open(); a test that calls phone.launch() directly sets only this field.
     */
    private MainActivity activity;
    private ListView list;

    /**
     * Runs before every test, so each test sees Notes at 2.1 and Weather at 5.0.3; the row, size
     * and count assertions later build on these two installs.
     */
    @Before
    public void installTwoApps() throws Exception {
        phone.install("com.example.notes", "Notes", "2.1");
        phone.install("com.example.weather", "Weather", "5.0.3");
    }

    /**
     * Launches, then keeps the list view of AppManagerFragment. The Weather lookup's result is
     * discarded; it only makes sure that row is reached before a test goes on.
     */
    private void open() throws Exception {
        activity = phone.launch();
        list = Phone.fragment(activity, AppManagerFragment.class).getView().findViewById(R.id.lv);
        Phone.row(list, "Weather");
    }

    /**
     * Reads the title of the second tab (index 1), which carries the count of listed apps, e.g.
     * 已安装(3).
     */
    private String tabTitle() {
        return ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString();
    }

    /**
     * Text of a TextView inside a row; a wrong id gives a null and a NullPointerException, and a
     * view of another type gives a ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The packages whose system uninstall screen was opened, in name order. */
    private List<String> uninstalled() throws Exception {
        List<String> packages = new ArrayList<>();
        // The queue is drained only after Phone.settle. Each getNextStartedActivity call removes
        // one intent, so a later call to this method sees only the starts made after this one.
        Phone.settle();
        for (Intent intent = shadowOf(phone.app).getNextStartedActivity(); intent != null; intent = shadowOf(phone.app).getNextStartedActivity()) {
            // Only delete intents count; launch or settings intents in the same queue are dropped.
            // getDataString gives the package URI, e.g. package:com.example.notes.
            if (Intent.ACTION_DELETE.equals(intent.getAction())) packages.add(intent.getDataString());
        }
        // Sorting lets a batch uninstall be compared with one fixed string, whatever order the
        // rows were handled in.
        Collections.sort(packages);
        return packages;
    }

    /**
     * Notes shows version 2.1 and size 2.00MB. The tab title and the adapter count both expect
     * three rows, one more than the two apps this test class installs. Header views are subtracted
     * so only app rows are counted.
     */
    @Test
    public void listsUserAppsWithVersionAndSizeAndCountsThemInTheTab() throws Exception {
        open();
        View row = Phone.row(list, "Notes");
        assertEquals("2.1", text(row, R.id.tv_version));
        assertEquals("2.00MB", text(row, R.id.tv_size));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_launch).getVisibility());
        assertEquals("已安装(3)", tabTitle());
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void listReloadsWhenPackagesAreAddedOrRemoved() throws Exception {
        open();
        phone.install("com.example.maps", "Maps", "1.0");
        // The broadcast carries the package URI; the new Maps row and a tab count of four show
        // that the list reloaded.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        Phone.row(list, "Maps");
        assertEquals("已安装(4)", tabTitle());

        // Removing Notes from the shadow package manager before broadcasting means the reload no
        // longer sees it.
        shadowOf(phone.app.getPackageManager()).removePackage("com.example.notes");
        phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        // The count may fall back to three only after the broadcast is handled, so the test waits
        // for the title instead of asserting at once.
        Phone.waitFor(() -> tabTitle().equals("已安装(3)"));
        assertEquals("已安装(3)", tabTitle());
        // Stores the cached list and reads it back; three entries show the cache also dropped
        // Notes.
        AppListCache.setApps(phone.app, AppListCache.getApps());
        assertEquals(3, AppListCache.getApps().size());
    }

    @Test
    public void launchButtonOpensTheApp() throws Exception {
        // Registers a launcher activity for Notes, so the launch button resolves to the component
        // com.example.notes.Home; without this no launcher intent for the package would resolve.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.notes";
        launcher.activityInfo.name = "com.example.notes.Home";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(main, launcher);
        open();
        Phone.row(list, "Notes").findViewById(R.id.btn_launch).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Home"), phone.nextStarted().getComponent());
    }

    @Test
    public void rowUninstallAsksThenOpensTheSystemUninstallScreen() throws Exception {
        open();
        // The row's operation label asks with a dialog first; tapping the confirm button then
        // yields exactly one delete intent.
        Phone.row(list, "Notes").findViewById(R.id.tv_operation).performClick();
        assertEquals("确定要删除吗", Phone.text(Phone.dialog(), R.id.dialog_content));
        Phone.tap(R.id.btn_check);
        assertEquals("[package:com.example.notes]", uninstalled().toString());
    }

    @Test
    public void deleteBarCountsCheckedRowsAndUninstallsThemAll() throws Exception {
        open();
        View bar = Phone.fragment(activity, AppManagerFragment.class).getView().findViewById(R.id.rl_delete);
        TextView delete = bar.findViewById(R.id.tv_delete);
        // The delete bar stays hidden until a row is checked.
        assertEquals(View.GONE, bar.getVisibility());
        Phone.row(list, "Notes").findViewById(R.id.iv_delete).performClick();
        // Both the checkbox and the row's rl_delete area toggle a row, so two different clicks
        // give a count of two.
        Phone.row(list, "Weather").findViewById(R.id.rl_delete).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("删除(2)", delete.getText().toString());
        // Unchecking Weather brings the count to 1; unchecking Notes, the last checked row, hides
        // the bar again.
        Phone.row(list, "Weather").findViewById(R.id.iv_delete).performClick();
        assertEquals("删除(1)", delete.getText().toString());
        Phone.row(list, "Notes").findViewById(R.id.rl_delete).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // With both rows checked, confirming opens one delete screen per package; afterwards the
        // bar hides and the checks are cleared.
        Phone.row(list, "Notes").findViewById(R.id.iv_delete).performClick();
        Phone.row(list, "Weather").findViewById(R.id.iv_delete).performClick();
        delete.performClick();
        assertEquals("确定要删除吗", Phone.text(Phone.dialog(), R.id.dialog_content));
        Phone.tap(R.id.btn_check);
        assertEquals("[package:com.example.notes, package:com.example.weather]", uninstalled().toString());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(((android.widget.CheckBox) Phone.row(list, "Notes").findViewById(R.id.iv_delete)).isChecked());
    }

    @Test
    public void silentUninstallAsksOnlyWithConfirmationOnAndFallsBackToTheSystemScreen() throws Exception {
        // With silent uninstall on and delete confirmation still on, the dialog still shows, and
        // the uninstall still ends on the system delete screen.
        ThemeUtils.setSilentInstallEnabled(phone.app, true);
        open();
        Phone.row(list, "Notes").findViewById(R.id.iv_delete).performClick();
        Phone.fragment(activity, AppManagerFragment.class).getView().findViewById(R.id.tv_delete).performClick();
        Phone.tap(R.id.btn_check);
        assertEquals("[package:com.example.notes]", uninstalled().toString());

        // Turning confirmation off and resetting the recorded dialogs lets assertNull show that
        // the second delete opened no new dialog.
        AppSettings.setDeleteConfirmEnabled(false);
        org.robolectric.shadows.ShadowDialog.reset();
        Phone.row(list, "Weather").findViewById(R.id.iv_delete).performClick();
        Phone.fragment(activity, AppManagerFragment.class).getView().findViewById(R.id.tv_delete).performClick();
        assertNull(Phone.dialog());
        assertEquals("[package:com.example.weather]", uninstalled().toString());
    }

    @Test
    public void rootedDeviceOffersSilentInstallFirst() throws Exception {
        // Build.TAGS is set to test-keys, the value this test treats as a rooted device. The old
        // value is saved and restored in finally so later tests see the real tags.
        String tags = Build.TAGS;
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        try {
            open();
            Phone.row(list, "Notes").findViewById(R.id.iv_delete).performClick();
            View delete = Phone.fragment(activity, AppManagerFragment.class).getView().findViewById(R.id.tv_delete);
            delete.performClick();
            // On such a device the delete first offers to turn silent install on; confirming opens
            // SettingActivity.
            assertEquals("马上开启", Phone.text(Phone.dialog(), R.id.btn_check));
            Phone.tap(R.id.btn_check);
            assertEquals(SettingActivity.class.getName(), phone.nextStarted().getComponent().getClassName());

            // A second delete that is cancelled at that offer records the dismissal and falls back
            // to the system delete screen for Notes.
            delete.performClick();
            Phone.tap(R.id.btn_cancel);
            assertTrue(ThemeUtils.isSilentInstallPromptDismissed(phone.app));
            assertEquals("[package:com.example.notes]", uninstalled().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }

    @Test
    public void settingsOpenFromTheTitleAndKeepTheirSwitches() throws Exception {
        // Uses launch() rather than open() because this test never reads the list.
        activity = phone.launch();
        activity.findViewById(R.id.im_setting).performClick();
        Intent settings = phone.nextStarted();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        // Builds SettingActivity from the very intent the title button started; the switches start
        // with silent install off and confirmation on.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        Switch silent = controller.get().findViewById(R.id.silent_install);
        Switch confirm = controller.get().findViewById(R.id.delete_confirm);
        assertFalse(silent.isChecked());
        assertTrue(confirm.isChecked());
        silent.performClick();
        confirm.performClick();
        // recreate rebuilds the activity, so the switch states read afterwards must come from
        // stored settings; the ThemeUtils and AppSettings getters confirm them.
        controller.recreate();
        assertTrue(((Switch) controller.get().findViewById(R.id.silent_install)).isChecked());
        assertFalse(((Switch) controller.get().findViewById(R.id.delete_confirm)).isChecked());
        assertTrue(ThemeUtils.isSilentInstallEnabled(phone.app));
        assertFalse(AppSettings.isDeleteConfirmEnabled());
    }
}
