/*
 * Runs MainActivity once from a cold start on the Phone rule's phone: two installed apps, a loose
 * apk and a data pack on its storage. Storage is not granted up front, so the activity asks for
 * it, and the run answers that request itself. Between steps, Phone.waitFor and settle let the
 * main looper and the app's threads run. It then reads the three tabs, prints each tab's rows and
 * takes screenshots, and finally follows the notice dialog's button to the intent it starts.
 */
package com.norvinor.assistant;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README, not a test: runs the app from its launcher activity as a
 * phone would, the user granting storage when asked, with the notice server's replacement
 * answering from the notice file -Dnotice names, and writes what it shows into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        // The -Dnotice system property names the JSON that overwrites the rule's empty notice;
        // without that property the file under stubs is copied.
        phone.useNoticeFile(new File(System.getProperty("notice", "stubs/noticeserver/notice.json")));
        phone.install("com.example.notes", "Notes", "2.1");
        phone.install("com.example.weather", "Weather", "5.0.3");
        phone.apk("Android/data/com.example.games/sample.apk");
        // 11 << 20 is 11 MiB of random bytes, so the pack stays roughly that size after zipping.
        phone.dataPack("Android/data/com.example.games/Game.zip", 11 << 20);

        // No permission is granted yet, so setup leaves the activity waiting on its storage
        // request, and the splash screenshot shows that state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(activity.getWindow().getDecorView(), "splash");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("The app asks for " + String.join(", ", asked) + "; the user allows.");
        // The shadow grant comes before the callback, so the activity's own permission checks pass
        // when it reacts to the result.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(activity.getRequestCode(), asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Phone.waitFor(() -> activity.findViewById(R.id.splashBackGround).getVisibility() == View.GONE);
        // waitFor gives up after 10 s without failing, so notice may be null here; the check below
        // handles that case.
        Phone.waitFor(() -> Phone.dialog() != null);
        Dialog notice = Phone.dialog();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Each of the tabs 0 to 2 is selected and given a second to load before its list is
        // printed and drawn.
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            Phone.settle();
            System.out.println("Tab " + tabs.getTabAt(i).getText() + ":");
            printList(activity, i);
            shot(activity.getWindow().getDecorView(), "tab" + i);
        }
        if (notice == null) {
            System.out.println("No notice.");
            return;
        }
        System.out.println("Notice: " + Phone.text(notice, R.id.dialog_title) + " / "
                + Phone.text(notice, R.id.dialog_content).replace('\n', ' ')
                + " [" + Phone.text(notice, R.id.btn_check) + "]");
        shot(notice.getWindow().getDecorView(), "notice");
        // The click opens the loading dialog, which then becomes Phone.dialog(); nextStarted waits
        // until the app actually starts an activity.
        notice.findViewById(R.id.btn_check).performClick();
        Intent started = phone.nextStarted();
        System.out.println("Notice button: the loading dialog shows " + Phone.text(Phone.dialog(), R.id.loading_info) + ", then starts "
                + started.getAction() + " " + started.getData() + " " + started.getType());
    }

    /**
     * The tab's page is taken as fragment number tab. Each row is built through adapter.getView
     * with no view to reuse, so rows off screen are printed too. Only visible, non-empty texts are
     * joined with " | ". A line that holds only its two-space indent is skipped, and the page's
     * empty-list text is printed when it shows.
     */
    private static void printList(MainActivity activity, int tab) {
        View page = activity.getSupportFragmentManager().getFragments().get(tab).getView();
        ListView list = Phone.views(page, ListView.class).get(0);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            for (TextView text : Phone.views(row, TextView.class)) {
                if (Phone.visibleIn(text, row) && text.getText().length() > 0) line.append(text.getText()).append(" | ");
            }
            if (line.length() > 2) System.out.println(line);
        }
        for (TextView text : Phone.views(page, TextView.class)) {
            if (text.getId() == R.id.tv_empty && text.isShown()) System.out.println("  " + text.getText());
        }
    }

    /**
     * The view must already be laid out, because Bitmap.createBitmap rejects a width or height of
     * zero; the class's native graphics mode gives the canvas real pixels. Each name overwrites
     * its PNG in target/ from the previous run.
     */
    private static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
