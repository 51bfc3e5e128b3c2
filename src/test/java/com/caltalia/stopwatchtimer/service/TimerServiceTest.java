/*
 * Tests TimerService, the countdown behind the timer tab, under Robolectric. Each test opens
 * MainActivity on that tab, writes timer 1's length to the database and taps start, and deliver
 * hands the app's start intent to one service controller. Checks cover collapsed and expanded
 * notification texts, the timer state in the database, the sound player's source, the vibration
 * pattern, ring-repeat counts and loop mode. Players are recorded in creation order. playsDuring
 * samples the last player every 100 ms and counts moves into STARTED, keeping the playing flag
 * between calls. The static helpers are public for other tests, and StopwatchServiceTest uses
 * freshDatabase.
 */
package com.caltalia.stopwatchtimer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    public static final String RAW = "android.resource://com.caltalia.stopwatchtimer/raw/";

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the given built-in sounds play, 1 s each. */
    public static void registerSounds(String... names) {
        for (String name : names) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(RAW + name)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** Drops the database singleton of an earlier test, which would still hold that test's rows. */
    public static void freshDatabase() {
        // ReflectionHelpers reads and clears the private static singleton field.
        AlarmDatabase old = ReflectionHelpers.getStaticField(AlarmDatabase.class, "instance");
        if (old != null) old.close();
        ReflectionHelpers.setStaticField(AlarmDatabase.class, "instance", null);
    }

    /** Opens the app on its timer tab and drops the service starts made so far. */
    public static MainActivity openTimerTab() {
        freshDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle(100);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        return main;
    }

    /** Hands the next intent the app started to TimerService, creating it when needed. */
    public static ServiceController<TimerService> deliver(ServiceController<TimerService> service, int startId) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The start must name TimerService explicitly.
        assertEquals(TimerService.class.getName(), intent.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(TimerService.class, intent).create();
        return service.withIntent(intent).startCommand(0, startId);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmDatabase db;
    private MainActivity main;
    private ServiceController<TimerService> service;
    private int startId = 1;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept between playsDuring calls, so a sound still playing when one window ends is not counted
     * again in the next.
     */
    private boolean playing;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mp, smp) -> players.add(smp));
        main = openTimerTab();
        db = AlarmDatabase.getInstance(app);
    }

    private void start(long seconds) {
        // Timer row 1 gets the length before the start tap. Every start in a test reuses the same
        // service controller with a rising start id.
        db.setTimerTime(1, seconds, 0);
        main.findViewById(R.id.img_CT_start_stop).performClick();
        service = deliver(service, startId++);
    }

    private String text(boolean big, int id) {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The flag picks the expanded view over the collapsed one.
        View v = (big ? n.bigContentView : n.contentView).apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Idles for ms in 100 ms steps and counts the times the alert sound starts playing. */
    private int playsDuring(long ms) {
        int plays = 0;
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            // An empty list counts as not playing. Only the newest player is looked at.
            boolean now = !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
            // Only a move from not playing to playing counts, so one long play counts once.
            if (now && !playing) plays++;
            playing = now;
        }
        return plays;
    }

    private String shown() {
        return ((TextView) main.findViewById(R.id.txt_CT_time_display)).getText().toString();
    }

    /** Taps a notification button: what it sends reaches the service through the manifest. */
    private void tap(int buttonId) {
        service.withIntent(NotificationTaps.tap(service.get(), buttonId)).startCommand(0, startId++);
    }

    @Test
    public void finishShowsTimerFinishedRingsTheChosenSoundAndVibrates() {
        registerSounds("beep");
        db.updateAlarmSound(1, 1, 6, "Beep", RAW + "beep");
        db.updateVibrate(1, 1);
        start(3);
        // 5 s is well past the 3 s timer, so it has finished.
        idle(5000);
        assertEquals("Timer Finished", text(false, R.id.txt_timer_state));
        assertEquals("00:00:03", text(false, R.id.display_countdown_time));
        assertEquals("DONE", text(true, R.id.txt_reset));
        assertEquals(0, db.getTimerState(1));
        // After finishing, the tab shows the full length again.
        assertEquals("00:00:03", shown());
        assertEquals(Uri.parse(RAW + "beep"), players.get(players.size() - 1).getSourceUri());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Android pattern form: no delay, 350 ms on, 200 ms off, 450 ms on.
        assertArrayEquals(new long[]{0, 350, 200, 450}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void ringRepeatCountsThePlaysZeroRingsOnAndSilentRingsNone() {
        registerSounds("alert_soft");
        db.updateDefaultRingRepeat(1, 2);
        start(3);
        // A ring repeat of 2 gives exactly two starts of the sound in 15 s.
        assertEquals(2, playsDuring(15000));

        db.updateDefaultRingRepeat(1, 0);
        start(3);
        // A repeat of 0 keeps ringing, so 18 s gives at least 6 starts.
        assertTrue(playsDuring(18000) >= 6);

        db.updateSoundType(1, 0);
        start(3);
        // Sound type 0 plays nothing at all.
        assertEquals(0, playsDuring(15000));
    }

    @Test
    public void loopModeRestartsUpToTheLoopRepeatCount() {
        registerSounds("alert_soft");
        db.updateLoopTimer(1, 1);
        db.updateLoopRepeat(1, 2);
        start(5);
        // At 2 s into the 5 s timer, no loop has been completed yet.
        idle(2000);
        assertEquals("Loop: 0/2", text(false, R.id.display_loop));
        // Each end rings the loop-ring-repeat count (2, as seeded) while the next loop runs.
        assertEquals(2, playsDuring(5000));
        assertEquals("Loop: 1/2", text(false, R.id.display_loop));
        assertEquals("Timer Running...", text(false, R.id.txt_timer_state));
        assertEquals(2, playsDuring(5000));
        assertEquals("Loop: 2/2", text(true, R.id.display_loop_large));
        // The third run ends at 15 s. At 20 s the timer reports finished, as the loop repeat count
        // has been reached.
        assertEquals(2, playsDuring(8000));
        assertEquals("Timer Finished", text(false, R.id.txt_timer_state));
        // Each new alert player replaces a released one.
        for (ShadowMediaPlayer p : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
        }
    }

    @Test
    public void notificationShowsTheTimeAndItsButtonsReachTheService() {
        // 65 s is long enough that the timer is still counting after all the idling below.
        start(65);
        idle(3000);
        assertEquals(shown(), text(false, R.id.display_countdown_time));
        assertEquals("PAUSE", text(true, R.id.txt_start_pause));
        assertEquals("RESET", text(true, R.id.txt_reset));

        tap(R.id.linear_start_pause);
        // The expanded time is read while paused. After 3 s it must still equal what the tab
        // shows.
        String paused = text(true, R.id.display_countdown_time_large);
        idle(3000);
        assertEquals(1, db.getTimerState(1));
        assertEquals("Timer Paused", text(false, R.id.txt_timer_state));
        assertEquals("START", text(true, R.id.txt_start_pause));
        assertEquals(paused, shown());

        tap(R.id.linear_start_pause);
        idle(2000);
        assertEquals(2, db.getTimerState(1));
        assertEquals("PAUSE", text(true, R.id.txt_start_pause));

        tap(R.id.linear_reset);
        idle(1000);
        assertEquals(0, db.getTimerState(1));
        // RESET sets state 0 and puts back the full 65 s. The button then reads DONE, and tapping
        // it stops the service.
        assertEquals("00:01:05", shown());
        assertEquals("DONE", text(true, R.id.txt_reset));
        tap(R.id.linear_reset);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void resetAndDoneInTheNotificationWhileAwayShowTheIdleButtonsOnReturn() {
        // Opened on page 12 and drained of its starts, so this activity drives the test.
        ActivityController<MainActivity> away = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("GoToPage", 12)).setup();
        while (shadowOf(app).getNextStartedService() != null) ;
        main = away.get();
        start(40);
        idle(2000);
        away.pause().stop();
        // Leaving the app queues another start, which goes to the same controller.
        deliver(service, startId++);
        tap(R.id.linear_reset);
        // RESET then DONE stops the service while the activity is stopped.
        tap(R.id.linear_reset);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // On return the tab must show the full 40 s and the idle controls: the start image, the
        // visible add button and the enabled preset button.
        away.restart().start().resume();
        idle(2000);
        assertEquals("00:00:40", shown());
        assertEquals(R.drawable.start_350, shadowOf(((ImageView) main.findViewById(R.id.img_CT_start_stop)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_CT_add_new).getVisibility());
        assertTrue(main.findViewById(R.id.img_CT_preset).isEnabled());
    }

    @Test
    public void tapOnTheNotificationOpensTheTimerTab() throws Exception {
        start(65);
        // Sending the notification's content intent starts MainActivity on page 12. Opening that
        // intent selects tab 1.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(12, open.getIntExtra("GoToPage", 0));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(1, ((TabLayout) opened.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }
}
