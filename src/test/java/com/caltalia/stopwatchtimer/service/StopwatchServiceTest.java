/*
 * Checks StopwatchService after the user leaves the app while the stopwatch runs. Setup runs the
 * stopwatch for 60 s, laps, runs 2 s more, stops the activity and starts the service with the
 * intent the app sent. Tests read the expanded foreground notification and tap its buttons through
 * NotificationTaps with a rising start id. They check the state saved in AppPrefs, whether the
 * wake lock is held, and what MainActivity shows on return. The last test imitates a sticky
 * restart by calling onStartCommand with a null intent.
 */
package com.caltalia.stopwatchtimer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.LapRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StopwatchServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<StopwatchService> service;
    /**
     * Setup uses id 1, and each tap raises it first, so every command gets a new id.
     */
    private int startId = 1;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the stopwatch on its tab for 60 s, laps, runs 2 s more and leaves the app. */
    @Before
    public void leaveTheAppWhileRunning() {
        // The database singleton is closed and cleared with the helper from TimerServiceTest.
        TimerServiceTest.freshDatabase();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-looper messages without moving the clock.
        idle(0);
        main.get().findViewById(R.id.stopwatch_start_stop_button).performClick();
        idle(60000);
        // Pressed while running, this records lap 1 at 60 s and starts lap 2.
        main.get().findViewById(R.id.stopwatch_lap_reset_button).performClick();
        idle(2000);
        // Leaving the app makes it start the service. That queued intent is used to build and
        // start the service.
        main.pause().stop();
        service = Robolectric.buildService(StopwatchService.class, shadowOf(main.get().getApplication()).getNextStartedService()).create();
        service.startCommand(0, startId);
    }

    private View bigView() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private String big(int id) {
        return ((TextView) bigView().findViewById(id)).getText().toString();
    }

    /** Taps a notification button: what it sends reaches the service through the manifest. */
    private void tap(int buttonId) {
        service.withIntent(NotificationTaps.tap(service.get(), buttonId)).startCommand(0, ++startId);
    }

    @Test
    public void notificationButtonsReachTheServiceAndAct() {
        idle(3000);
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The notification body opens MainActivity on page 9.
        assertEquals(9, open.getIntExtra("GoToPage", 0));
        // Lap 2 shows 5 s: 2 s before leaving plus 3 s of idling.
        assertEquals("00:00:05", big(R.id.display_lap_time_large));
        assertEquals("Lap  2   ", big(R.id.display_lap_number_large));
        assertEquals("PAUSE", big(R.id.txt_sw_start_pause));
        assertEquals("LAP", big(R.id.txt_sw_reset));

        // LAP closes lap 2 at 5 s. After 2 s more, lap 3 shows 00:00:02.
        tap(R.id.linear_sw_reset);
        idle(2000);
        assertEquals("Lap  3   ", big(R.id.display_lap_number_large));
        assertEquals("00:00:02", big(R.id.display_lap_time_large));
        ArrayList<LapRecord> laps = new ArrayList<>();
        AppPrefs.loadLapList(laps, app);
        // Two laps are saved, with the newest, lap 2 at 5000 ms, first. A 20 ms tolerance is
        // allowed.
        assertEquals(2, laps.size());
        assertEquals(2, laps.get(0).getLapNumber());
        assertEquals(5000, laps.get(0).getLapTime(), 20);

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Pausing sets state 1 and releases the wake lock. The lap time stays at 2 s through 5 s
        // of idling.
        tap(R.id.linear_sw_start_pause);
        assertEquals(1, AppPrefs.getStopwatchState(app));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Stopwatch Paused", big(R.id.txt_stopwatch_state_large));
        assertEquals("START", big(R.id.txt_sw_start_pause));
        assertEquals("RESET", big(R.id.txt_sw_reset));
        idle(5000);
        assertEquals("00:00:02", big(R.id.display_lap_time_large));

        // Resuming sets state 2. One second later the lap time is 2 + 1 = 3 s.
        tap(R.id.linear_sw_start_pause);
        idle(1000);
        assertEquals(2, AppPrefs.getStopwatchState(app));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Stopwatch Running...", big(R.id.txt_stopwatch_state_large));
        assertEquals("PAUSE", big(R.id.txt_sw_start_pause));
        assertEquals("00:00:03", big(R.id.display_lap_time_large));

        // Pause then RESET sets state 0, resets the lap count to 1 and zeroes the times.
        tap(R.id.linear_sw_start_pause);
        tap(R.id.linear_sw_reset);
        assertEquals(0, AppPrefs.getStopwatchState(app));
        assertEquals(1, AppPrefs.getStopwatchLapCount(app));
        assertEquals("Stopwatch Stopped", big(R.id.txt_stopwatch_state_large));
        assertEquals("00:00:00", big(R.id.display_lap_time_large));

        // On return the activity shows the reset time and an empty lap list.
        main.start().resume();
        idle(1000);
        TextView time = main.get().findViewById(R.id.stopwatch_time_text);
        assertEquals("00:00:00.00", time.getText().toString());
        RecyclerView list = main.get().findViewById(R.id.laps_list);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void lapAndPauseFromTheNotificationCountTheTimeSinceTheLastTick() {
        // 2 s before leaving plus 3.5 s gives a 5.5 s lap. That includes the time since the last
        // tick, to within 20 ms.
        idle(3500);
        tap(R.id.linear_sw_reset);
        ArrayList<LapRecord> laps = new ArrayList<>();
        AppPrefs.loadLapList(laps, app);
        assertEquals(5500, laps.get(0).getLapTime(), 20);
        idle(1500);
        // Pausing 1.5 s after the lap stores a 1500 ms split and a total of the lap's total plus
        // 1500.
        tap(R.id.linear_sw_start_pause);
        assertEquals(1500, AppPrefs.getSplitAccumulatedTime(app), 20);
        assertEquals(laps.get(0).getTotalTime() + 1500, AppPrefs.getTotalAccumulatedTime(app), 20);
    }

    @Test
    public void buttonsStillActAfterTwoMinutesInTheBackground() {
        // 130 s in the background. The notification still shows lap 2 and the pause button still
        // works.
        idle(130000);
        assertEquals("Lap  2   ", big(R.id.display_lap_number_large));
        tap(R.id.linear_sw_start_pause);
        assertEquals(1, AppPrefs.getStopwatchState(app));
    }

    @Test
    public void stickyRestartWithoutAnIntentResumesFromTheSavedTimes() {
        idle(3000);
        // The service is destroyed and 10 s pass. The restart must resume from the saved times, so
        // the lap time is 2 + 3 + 10 = 15 s.
        service.destroy();
        idle(10000);
        ServiceController<StopwatchService> restarted = Robolectric.buildService(StopwatchService.class).create();
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
        service = restarted;
        // Lets the restarted service post its first notification.
        idle(0);
        assertEquals("00:00:15", big(R.id.display_lap_time_large));
        assertEquals("Lap  2   ", big(R.id.display_lap_number_large));
        idle(2000);
        assertEquals("00:00:17", big(R.id.display_lap_time_large));
        assertFalse(shadowOf(restarted.get()).isStoppedBySelf());
        // Pausing saves the paused state. A later sticky restart with no intent then stops itself
        // instead of running.
        tap(R.id.linear_sw_start_pause);

        ServiceController<StopwatchService> paused = Robolectric.buildService(StopwatchService.class).create();
        assertEquals(Service.START_STICKY, paused.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(paused.get()).isStoppedBySelf());
    }
}
