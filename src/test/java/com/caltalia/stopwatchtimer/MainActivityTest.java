/*
 * Robolectric tests of the main screen: a launcher start, the GoToPage extra choosing a tab, the
 * navigation drawer opening each screen, and the keep-screen-on setting taking effect when the
 * main screen comes back. The launch helper is also used by the wallpaper tests. Each test builds
 * activities through their lifecycle and idles the main looper before reading views, so work
 * posted during start has run.
 */
package com.caltalia.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.caltalia.stopwatchtimer.settings.AlarmSettingsActivity;
import com.caltalia.stopwatchtimer.settings.GeneralSettingsActivity;
import com.caltalia.stopwatchtimer.settings.StopwatchSettingsActivity;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Setup runs create, start and resume; the extra idle then runs anything posted during them.
     */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    // The drawer slides by ViewDragHelper, which moves only when the window is drawn
    private static void settleDrawer(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        // Advancing the clock by a second lets the slide animation reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing into a 1x1 bitmap is enough to make the views compute their scroll, which is
        // what moves the drawer.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherStartShowsTheMainScreen() throws Exception {
        // An explicit launcher intent, the kind the home screen sends, covers the start path that
        // carries no extras.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.caltalia.stopwatchtimer", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        // The startup task has run: its four notification channels exist
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Counting channels checks that the startup work ran, without depending on the channel
        // names.
        assertEquals(4, nm.getNotificationChannels().size());

        View root = activity.getWindow().getDecorView();
        // The whole window is measured, laid out and drawn at 1080 by 1920 with native graphics,
        // so an exception while drawing any visible view fails the test.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The image is written under target so the screen can be looked at; only its non-empty
        // size is asserted.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }

    @Test
    public void goToPageExtraSelectsItsTab() {
        // Each entry holds the GoToPage value, the expected tab and pager index, and the drawable
        // the selected tab's icon should use. For example, 12 selects index 1 with timer_selected.
        int[][] pages = {{9, 0, R.drawable.stopwatch_selected}, {12, 1, R.drawable.timer_selected},
                {15, 2, R.drawable.alarm_selected}};
        for (int[] page : pages) {
            MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("GoToPage", page[0]));
            TabLayout tabs = activity.findViewById(R.id.tab_layout);
            assertEquals(page[1], tabs.getSelectedTabPosition());
            assertEquals(page[1], ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
            View icon = tabs.getTabAt(page[1]).getCustomView().findViewById(R.id.icon);
            // Comparing the resource the background was created from shows that the tab's icon
            // switched to its selected form.
            assertEquals(page[2], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void drawerOpensFromItsButtonEachItemStartsItsScreenAndBackClosesIt() {
        // Granted before launch so that the photo-library item can start its ACTION_PICK picker,
        // as asserted further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.nav_drawer_btn).performClick();
        settleDrawer(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // With the drawer open, back must close it and must not finish the activity.
        activity.onBackPressed();
        settleDrawer(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(activity.isFinishing());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_general, R.id.nav_stopwatch, R.id.nav_timer, R.id.nav_alarm,
                R.id.nav_wallpaper_theme, R.id.nav_about};
        Class<?>[] screens = {GeneralSettingsActivity.class, StopwatchSettingsActivity.class,
                TimerSettingsActivity.class, AlarmSettingsActivity.class, SetWallpaperActivity.class,
                AboutUsActivity.class};
        // Declared outside the loop so it ends up holding the last item's start, the About intent
        // reused below.
        Intent started = null;
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            // Each call takes one intent off the queue, so every item must start exactly one
            // screen for the checks to line up.
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_photo_library, 0);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());

        // About shows the version, and its back arrow closes it
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txt_about_version)).getText().toString());
        about.findViewById(R.id.img_about_left_arrow).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void keepScreenOnTurnedOffInTheSettingsIsClearedOnReturn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each pass taps the switch once, toggling it. The first pass expects the flag set and the
        // second expects it cleared, so the setting must start off.
        for (boolean on : new boolean[]{true, false}) {
            Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get()
                    .findViewById(R.id.switch_screen_on).performClick();
            // The main screen goes through stop, restart and resume, the return being checked, and
            // its window flags are read only after that.
            main.pause().stop().restart().start().resume();
            int flags = main.get().getWindow().getAttributes().flags;
            assertEquals(on, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }
}
