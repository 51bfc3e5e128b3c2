package com.caltalia.stopwatchtimer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.interval_timer.IntervalAddEditActivity;
import com.caltalia.stopwatchtimer.interval_timer.IntervalTimerListsActivity;
import com.caltalia.stopwatchtimer.service.IntervalService;
import com.caltalia.stopwatchtimer.service.IntervalServiceTest;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntervalServiceTest.MissingBitmapIsNull.class)
public class IntervalModeTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    ServiceController<IntervalService> service;
    int startId;

    @Before
    public void setUp() throws Exception {
        IntervalServiceTest.resetDatabase();
        // the clock moves only when a test idles for a time, not on its own for animation frames
        ShadowChoreographer.setPaused(true);
        for (String s : new String[]{"desk_bell", "bleep"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    android.net.Uri.parse(IntervalServiceTest.RAW + s)), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        IntervalServiceTest.resetDatabase();
    }

    void openTimerTab() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("GoToPage", 12)).setup().get();
        idle(100);
    }

    String shown() {
        return text(R.id.txt_show_name) + " " + text(R.id.txt_IT_time_display) + " "
                + text(R.id.txt_it_sets) + " " + text(R.id.txt_it_cycles);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(IntervalService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        // a frame (15 ms) passes, which lets through the messages held back until the next draw
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchInSettingsShowsTheSelectedPresetOnTheTimerTab() {
        TimerSettingsActivity settings = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.switch_interval_timer)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPrefs.isIntervalMode(app));
        assertEquals(1, AlarmDatabase.getInstance(app).getIntervalCount());

        openTimerTab();
        assertEquals("Interval Timer", text(R.id.txt_show_it_name));
        assertEquals("Exercise 00:30 10 1", shown());

        main.findViewById(R.id.img_edit_it).performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(IntervalAddEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1L, editor.getLongExtra("Interval_Id", 0));
        main.findViewById(R.id.img_show_it_list).performClick();
        assertEquals(IntervalTimerListsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startPauseResumeSkipAndResetFromTheTimerTab() {
        AppPrefs.setIntervalMode(true, app);
        openTimerTab();
        click(R.id.img_IT_start_stop);
        assertEquals("Exercise 00:30 1/10 1", shown());
        assertEquals(R.drawable.pause_350, icon(R.id.img_IT_start_stop));
        idle(3000);
        assertEquals("00:27", text(R.id.txt_IT_time_display));

        click(R.id.img_IT_start_stop);
        assertEquals(1, AppPrefs.getCountdownTimerState(app));
        idle(5000);
        assertEquals("00:27", text(R.id.txt_IT_time_display));
        assertEquals(R.drawable.start_350, icon(R.id.img_IT_start_stop));
        click(R.id.img_IT_start_stop);
        idle(2000);
        assertEquals("00:25", text(R.id.txt_IT_time_display));

        click(R.id.img_go_forward);
        assertEquals("Recover 00:15 1/10 1", shown());
        click(R.id.img_go_forward);
        assertEquals("Exercise 00:30 2/10 1", shown());
        click(R.id.img_go_back);
        assertEquals("Recover 00:15 1/10 1", shown());

        click(R.id.img_edit_it);
        assertNull(service);
        assertEquals(0, AppPrefs.getCountdownTimerState(app));
        assertEquals("Exercise 00:30 1/10 1", shown());
        assertEquals(R.drawable.interval_edit, icon(R.id.img_edit_it));
        click(R.id.img_IT_start_stop);
        idle(1000);
        assertEquals("Exercise 00:29 1/10 1", shown());
    }
}
