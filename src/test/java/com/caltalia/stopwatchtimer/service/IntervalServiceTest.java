/*
 * Runs interval workouts through IntervalService under Robolectric. The main looper is idled by
 * hand, so workout time moves only when a test idles. Before each test, preset 7 is saved and
 * selected, MainActivity opens on page 12 and its start button is tapped. Every service start the
 * app makes is handed to one service instance by deliver, which destroys the service and returns
 * null once it has stopped. Each workout step arrives as a "ShowIntervalData" local broadcast and
 * is recorded in steps, and each created media player is added to players. Tests compare the order
 * of steps and sounds, notification texts and AppPrefs state. The static helpers are public so
 * other tests can reuse them.
 */
package com.caltalia.stopwatchtimer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntervalServiceTest {

    /**
     * The preset stores full resource URIs built from this prefix. ds builds DataSources from the
     * same strings, so the expected and actual sources compare equal.
     */
    public static final String RAW = "android.resource://com.caltalia.stopwatchtimer/raw/";
    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    final List<String> steps = new ArrayList<>();
    /**
     * Becomes null once deliver sees that the service has stopped, and loops use that as their end
     * condition.
     */
    ServiceController<IntervalService> service;
    MainActivity main;

    /** Fresh database; the clock moves only when a test idles, not by itself for animation frames. */
    public static void setUpRun(String... sounds) throws Exception {
        tearDownRun();
        ShadowChoreographer.setPaused(true);
        // Each sound gets media info, 200 ms long with no preparation delay, so the shadow players
        // can load it.
        for (String s : sounds) ShadowMediaPlayer.addMediaInfo(ds(s), new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() throws Exception {
        tearDownRun();
    }

    public static void tearDownRun() throws Exception {
        // The private static singleton field is reached by reflection.
        Field f = AlarmDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The open database is closed before the field is cleared, so the next getInstance opens a
        // new one with no rows from an earlier test. If the field is already null, nothing is
        // closed.
        if (f.get(null) != null) ((AlarmDatabase) f.get(null)).close();
        f.set(null, null);
    }

    static DataSource ds(String sound) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(RAW + sound));
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands what the app sent to IntervalService to one instance; returns null once it is stopped. */
    public static ServiceController<IntervalService> deliver(ServiceController<IntervalService> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Drains every queued start. The first one creates the service with that intent, and each
        // one is then given to startCommand with start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(IntervalService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        idle(20); // a frame passes, which lets through the messages held back until the next draw
        // The service counts as stopped if the app called stopService or the service called
        // stopSelf. It is then destroyed and null is returned, so callers know the workout has
        // ended.
        if (service != null && (shadowOf(app).getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            return null;
        }
        return service;
    }

    /** warm-up 5 s, high 4 s, low 3 s, 2 sets, 2 cycles, recovery 6 s, cool-down 7 s, no alert; started on the timer tab */
    @Before
    public void startAWorkout() throws Exception {
        setUpRun("magic_tone", "desk_bell", "bleep", "fire_pager", "claps_and_cheers");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Preset id 7 is the one selected next. It carries the durations and counts listed above,
        // plus a sound name and raw URI for each phase.
        AlarmDatabase.getInstance(app).addInterval(new IntervalPreset(7, "Test", 1,
                "Work", 4, "Desk Bell", RAW + "desk_bell", 15, "Rest", 3, "Bleep", RAW + "bleep", 9,
                2, 2, 6, "Fire Pager", RAW + "fire_pager", 18, 0, "Gun Cocking", RAW + "gun_cocking", 23,
                5, "Magic Tone", RAW + "magic_tone", 25, 7, "Claps and Cheers", RAW + "claps_and_cheers", 14));
        AppPrefs.setSelectedIntervalId(7, app);
        AppPrefs.setIntervalMode(true, app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Each step is recorded as name, time, set and cycle, for example "Work 00:04 1/2
                // 1/2".
                steps.add(i.getStringExtra("intervalName") + " " + i.getStringExtra("currentTime") + " "
                        + i.getStringExtra("intervalSet") + " " + i.getStringExtra("intervalCycle"));
            }
        }, new IntentFilter("ShowIntervalData"));
        // Page 12 opens the tab with the interval start button. The short idle lets the activity
        // finish settling before the click.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("GoToPage", 12)).setup().get();
        idle(100);
        main.findViewById(R.id.img_IT_start_stop).performClick();
        // The click only makes the app start the service. deliver is what hands that intent to an
        // instance.
        service = deliver(service);
    }

    @Test
    public void workoutRunsWarmUpSetsCyclesRecoveryAndCoolDownThenTheTabShowsItsStartAgain() {
        // Advances in 500 ms steps until deliver reports that the service has stopped.
        while (service != null) {
            idle(500);
            service = deliver(service);
        }
        // Sets alternate Work and Rest inside each cycle. Recovery comes only between cycles, so
        // once for 2 cycles. The finished step shows the set and cycle totals without a slash.
        assertEquals(Arrays.asList(
                "Warm Up 00:05 1/2 1/2",
                "Work 00:04 1/2 1/2", "Rest 00:03 1/2 1/2", "Work 00:04 2/2 1/2", "Rest 00:03 2/2 1/2",
                "Cycle Recovery 00:06 1/2 1/2",
                "Work 00:04 1/2 2/2", "Rest 00:03 1/2 2/2", "Work 00:04 2/2 2/2", "Rest 00:03 2/2 2/2",
                "Cool Down 00:07 2/2 2/2", "Timer Finished! 00:05 2 2"), steps);
        List<DataSource> sounds = new ArrayList<>();
        // Players whose data source was never set are skipped.
        for (ShadowMediaPlayer p : players) if (p.getDataSource() != null) sounds.add(p.getDataSource());
        // Each phase's sound comes once per step in the same order as the steps: warm-up, work,
        // rest, recovery and cool-down. Gun cocking is never heard.
        assertEquals(Arrays.asList(ds("magic_tone"), ds("desk_bell"), ds("bleep"), ds("desk_bell"), ds("bleep"),
                ds("fire_pager"), ds("desk_bell"), ds("bleep"), ds("desk_bell"), ds("bleep"),
                ds("claps_and_cheers")), sounds);
        assertEquals(0, AppPrefs.getCountdownTimerState(app));
        // A second later the tab shows the workout ready again, starting with the warm-up and
        // showing the totals.
        idle(1000);
        assertEquals("Warm Up 00:05 2 2", shown(R.id.txt_show_name) + " " + shown(R.id.txt_IT_time_display) + " "
                + shown(R.id.txt_it_sets) + " " + shown(R.id.txt_it_cycles));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_show_it_list).getVisibility());
    }

    @Test
    public void withNoPresetSavedTheServiceRunsItsOwnSteps() {
        // The setup's service is destroyed and preset 7 is removed, so the new service finds no
        // preset. Steps are cleared so only the new service's steps are counted.
        service.destroy();
        AlarmDatabase.getInstance(app).deleteInterval(7);
        steps.clear();
        service = Robolectric.buildService(IntervalService.class).create();
        service.withIntent(new Intent("com_caltalia_start_interval_service")).startCommand(0, 1);
        // 61 s covers the 60 s high step and the start of the low step, with the service's own
        // default sets and cycle.
        idle(61000);
        assertEquals(Arrays.asList("High Intensity 01:00 1/10 1", "Low Intensity 00:15 1/10 1"), steps);
    }

    @Test
    public void leavingTheAppAgainAfterAReturnHoldsTheWakeLockAgain() {
        // Sends the broadcast actions stop, start, stop. After the second stop the wake lock must
        // be held again.
        for (String a : new String[]{"stop", "start", "stop"}) {
            service.withIntent(new Intent("com_caltalia_" + a + "_interval_broadcast")).startCommand(0, 1);
        }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void withVibrateOnInTimerSettingsEachStepsSoundVibrates() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        // Flips the vibrate switch in the timer settings before the first work step begins.
        Robolectric.buildActivity(TimerSettingsActivity.class).setup().get().findViewById(R.id.switch_CT_vibrate).performClick();
        // 5.5 s passes the 5 s warm-up, so the last sound is the work bell and it has vibrated for
        // 600 ms.
        idle(5500);
        assertEquals(ds("desk_bell"), players.get(players.size() - 1).getDataSource());
        assertEquals(600, shadowOf(vibrator).getMilliseconds());
    }

    String big(int id) {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The expanded view is inflated so its button and time texts can be read.
        return ((TextView) n.bigContentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    /** Taps a notification button: what it sends reaches the service through the manifest. */
    void tap(int buttonId) {
        // startService only queues the intent on the shadow application. deliver is what runs it
        // on the service.
        app.startService(NotificationTaps.tap(service.get(), buttonId));
        service = deliver(service);
    }

    @Test
    public void notificationStartPauseAndResetReachTheService() {
        idle(2000);
        assertEquals("PAUSE", big(R.id.txt_start_pause));
        tap(R.id.linear_start_pause);
        assertEquals(1, AppPrefs.getCountdownTimerState(app));
        assertEquals("START", big(R.id.txt_start_pause));
        // The expanded time is read while paused and must stay the same across 5 s of idling.
        String paused = big(R.id.display_countdown_time_large);
        idle(5000);
        assertEquals(paused, big(R.id.display_countdown_time_large));

        tap(R.id.linear_start_pause);
        assertEquals(2, AppPrefs.getCountdownTimerState(app));
        assertEquals("PAUSE", big(R.id.txt_start_pause));
        // Running time is now 2 s before the pause plus 8 s, so 10 s. That is past the 5 s warm-up
        // and the 4 s work step.
        idle(8000); // into the first rest
        tap(R.id.linear_reset);
        assertEquals(0, AppPrefs.getCountdownTimerState(app));
        assertEquals("Timer Finished", big(R.id.txt_timer_state_large));
        // Both lists are cleared so the restart's sound and steps are read on their own.
        players.clear();
        steps.clear();
        tap(R.id.linear_start_pause); // begins again with the warm-up
        assertEquals(ds("magic_tone"), players.get(players.size() - 1).getDataSource());
        // 5.5 s passes only the 5 s warm-up, so exactly one Work step has been broadcast.
        idle(5500);
        assertEquals(Arrays.asList("Work 00:04 1/2 1/2"), steps);

        tap(R.id.linear_reset);
        tap(R.id.linear_reset); // the second RESET (DONE) ends the service
        assertNull(service);
    }
}
