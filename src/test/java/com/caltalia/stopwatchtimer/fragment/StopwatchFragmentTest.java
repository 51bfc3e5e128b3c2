/*
 * Drives the stopwatch tab of MainActivity under Robolectric with a paused main looper, where
 * idle() moves the clock and runs the tasks that fall due. Tests check the time format, lap order
 * and colours, the lap limit, reset, sharing, the volume keys, and handing a running stopwatch to
 * StopwatchService and back. laps() lays the RecyclerView out so its view holders exist.
 * leaveTheApp() pauses and stops the activity and feeds each started intent into a single service
 * controller. Running, paused and reset map to stopwatch states 2, 1 and 0 in AppPrefs.
 */
package com.caltalia.stopwatchtimer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.service.NotificationTaps;
import com.caltalia.stopwatchtimer.service.StopwatchService;
import com.caltalia.stopwatchtimer.service.StopwatchServiceTest;
import com.caltalia.stopwatchtimer.settings.StopwatchSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopwatchFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openStopwatchTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Zero-length idling runs the tasks the setup posted.
        idle(0);
        activity = controller.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView laps() {
        RecyclerView list = activity.findViewById(R.id.laps_list);
        // Without a measure and layout the list binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowText(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Row text as number|lap time|total, for example "Lap  3| 0:00:03.xx| 0:01:04.xx".
        return ((TextView) row.findViewById(R.id.lap_number)).getText() + "|" + ((TextView) row.findViewById(R.id.lap_time)).getText()
                + "|" + ((TextView) row.findViewById(R.id.lap_total)).getText();
    }

    private static int rowColor(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lap_time)).getCurrentTextColor();
    }

    /** Leaves the app and runs the services it started; returns the stopwatch service. */
    private ServiceController<StopwatchService> leaveTheApp() {
        controller.pause().stop();
        ServiceController<StopwatchService> service = null;
        for (Intent sent; (sent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            // The first intent creates the service and later ones reuse it through withIntent, so
            // all commands reach one instance; the result is null if nothing was started.
            service = service == null ? Robolectric.buildService(StopwatchService.class, sent).create() : service.withIntent(sent);
            service.startCommand(0, 1);
        }
        return service;
    }

    /** Runs, laps after 60 s, 1 s and 3 s, and pauses: laps of 60, 1 and 3 s. */
    private void runThreeLaps() {
        // Laps are taken at 60, 61 and 64 s of running time; then 0.5 s more runs before the
        // pause.
        click(R.id.stopwatch_start_stop_button);
        for (long wait : new long[]{60000, 1000, 3000}) {
            idle(wait);
            click(R.id.stopwatch_lap_reset_button);
        }
        idle(500);
        click(R.id.stopwatch_start_stop_button);
        idle(1000);
    }

    @Test
    public void startPauseAndResumeShowTheTime() {
        click(R.id.stopwatch_start_stop_button);
        idle(2000);
        // The jump is 3,721,456 ms = 1 h 2 min 1.456 s; with the 2 s idled before it, the display
        // reads 01:02:03.4x.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3721456));
        idle(0);
        assertTrue(text(R.id.stopwatch_time_text), text(R.id.stopwatch_time_text).matches("01:02:03\\.4\\d"));
        assertEquals(2, AppPrefs.getStopwatchState(activity));

        click(R.id.stopwatch_start_stop_button);
        String paused = text(R.id.stopwatch_time_text);
        idle(5000);
        assertEquals(paused, text(R.id.stopwatch_time_text));
        assertEquals(1, AppPrefs.getStopwatchState(activity));

        click(R.id.stopwatch_start_stop_button);
        idle(5000);
        // The 5 s spent paused are not counted and the 5 s after resuming are, so 01:02:03.4x
        // becomes 01:02:08.4x.
        assertTrue(text(R.id.stopwatch_time_text), text(R.id.stopwatch_time_text).matches("01:02:08\\.4\\d"));
    }

    @Test
    public void lapsGoOnTopWithFastestGreenAndSlowestRed() {
        click(R.id.stopwatch_start_stop_button);
        idle(60000);
        click(R.id.stopwatch_lap_reset_button);
        idle(1000);
        click(R.id.stopwatch_lap_reset_button);
        RecyclerView list = laps();
        assertEquals(2, list.getAdapter().getItemCount());
        // With two laps, the one on top is drawn in the plain colour #DDDDDD.
        assertEquals(Color.parseColor("#DDDDDD"), rowColor(list, 0));
        idle(3000);
        click(R.id.stopwatch_lap_reset_button);
        idle(500);

        list = laps();
        assertEquals(3, list.getAdapter().getItemCount());
        // The newest lap is listed on top, and each row shows the lap's own time and the running
        // total.
        assertTrue(rowText(list, 0), rowText(list, 0).matches("Lap  3\\| 0:00:03\\.\\d\\d\\| 0:01:04\\.\\d\\d"));
        assertTrue(rowText(list, 1), rowText(list, 1).matches("Lap  2\\| 0:00:01\\.\\d\\d\\| 0:01:01\\.\\d\\d"));
        assertTrue(rowText(list, 2), rowText(list, 2).matches("Lap  1\\| 0:01:00\\.\\d\\d\\| 0:01:00\\.\\d\\d"));
        // The 3 s lap is neither fastest nor slowest and keeps #DDDDDD; the 1 s lap is green and
        // the 60 s lap red.
        assertEquals(Color.parseColor("#DDDDDD"), rowColor(list, 0));
        assertEquals(activity.getResources().getColor(android.R.color.holo_green_light), rowColor(list, 1));
        assertEquals(Color.parseColor("#FF2626"), rowColor(list, 2));
        // The live line already counts lap 4, at about half a second since the last lap.
        assertEquals("Lap  4", text(R.id.lap_number));
        assertTrue(text(R.id.lap_time), text(R.id.lap_time).matches(" 0:00:00\\.[45]\\d"));
    }

    @Test
    public void lapPastTheLimitToastsAndTheTimeRunsOn() {
        click(R.id.stopwatch_start_stop_button);
        // 98 laps are recorded here, so the live lap is number 99 and the next press hits the
        // limit.
        for (int lap = 1; lap < 99; lap++) {
            idle(100);
            click(R.id.stopwatch_lap_reset_button);
        }
        click(R.id.stopwatch_lap_reset_button);
        assertEquals("This app has a max lap limit of 99.", ShadowToast.getTextOfLatestToast());
        String atTheLimit = text(R.id.stopwatch_time_text);
        idle(1000);
        // The toast does not stop the stopwatch: a second later the time has changed.
        assertNotEquals(atTheLimit, text(R.id.stopwatch_time_text));
    }

    @Test
    public void resetClearsTimeCountAndList() {
        runThreeLaps();
        click(R.id.stopwatch_lap_reset_button);
        idle(1000);
        assertEquals("00:00:00.00", text(R.id.stopwatch_time_text));
        assertEquals("", text(R.id.lap_number));
        assertEquals("", text(R.id.lap_time));
        assertEquals(0, laps().getAdapter().getItemCount());
        // Reset brings the lap count back to 1 and the state to 0, and clears both live lap texts.
        assertEquals(1, AppPrefs.getStopwatchLapCount(activity));
        assertEquals(0, AppPrefs.getStopwatchState(activity));
    }

    @Test
    public void shareSendsOneLineALapOrToastsWhenEmpty() {
        click(R.id.stopwatch_share_button);
        assertEquals("Nothing to share!\nYour lap list is empty!", ShadowToast.getTextOfLatestToast());
        // With no laps, share shows the toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        runThreeLaps();
        click(R.id.stopwatch_share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Stopwatch Lap Times", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] lines = email.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertTrue(lines[0], lines[0].startsWith("Lap Times  -  "));
        assertEquals(5, lines.length);
        assertTrue(lines[2], lines[2].matches("Lap 1 {7}0:01:00\\.\\d\\d {7}0:01:00\\.\\d\\d"));
        assertTrue(lines[3], lines[3].matches("Lap 2 {7}0:00:01\\.\\d\\d {7}0:01:01\\.\\d\\d"));
        assertTrue(lines[4], lines[4].matches("Lap 3 {7}0:00:03\\.\\d\\d {7}0:01:04\\.\\d\\d"));
    }

    @Test
    public void leavingWhileRunningHandsTheTimeToTheServiceAndComingBackRebuildsIt() {
        click(R.id.stopwatch_start_stop_button);
        idle(60000);
        click(R.id.stopwatch_lap_reset_button);
        idle(2000);

        // Left after a 60 s lap plus 2 s more; after 3 s in the service, the compact notification
        // shows the lap time as 00:00:05.
        ServiceController<StopwatchService> service = leaveTheApp();
        idle(3000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification uses id 34 and carries FLAG_ONGOING_EVENT.
        assertEquals(34, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View compact = notification.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("00:00:05", ((TextView) compact.findViewById(R.id.display_lap_time)).getText().toString());

        controller.start().resume();
        // Coming back sends the service an intent that makes it stop itself.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idle(1000);
        // 60 + 2 + 3 + 1 s give a total of 00:01:06 and a current lap of 6 s, still lap 2, so the
        // time away counts.
        assertTrue(text(R.id.stopwatch_time_text), text(R.id.stopwatch_time_text).matches("00:01:06\\.\\d\\d"));
        assertTrue(text(R.id.lap_time), text(R.id.lap_time).matches(" 0:00:06\\.\\d\\d"));
        assertEquals("Lap  2", text(R.id.lap_number));
        assertEquals(1, laps().getAdapter().getItemCount());
    }

    @Test
    public void comingBackAfterPauseAndResetInTheNotificationStopsTheService() {
        click(R.id.stopwatch_start_stop_button);
        idle(2000);
        ServiceController<StopwatchService> service = leaveTheApp();
        // Pause, then reset, tapped in the notification; each command gets the next start id.
        service.withIntent(NotificationTaps.tap(service.get(), R.id.linear_sw_start_pause)).startCommand(0, 2);
        service.withIntent(NotificationTaps.tap(service.get(), R.id.linear_sw_reset)).startCommand(0, 3);
        assertEquals(0, AppPrefs.getStopwatchState(activity));

        controller.start().resume();
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        // On return the activity sends the stop action, which ends the service and leaves no
        // notification behind.
        assertEquals("com_caltalia_stop_stopwatch_service", stop == null ? null : stop.getAction());
        service.withIntent(stop).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void volumeKeysStartAndPauseOnceTheSettingIsOn() {
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // With the setting off, volume up leaves the stopwatch at state 0.
        activity.dispatchKeyEvent(volumeUp);
        assertEquals(0, AppPrefs.getStopwatchState(activity));

        StopwatchSettingsActivity settings = Robolectric.buildActivity(StopwatchSettingsActivity.class).setup().get();
        Switch volumeControl = settings.findViewById(R.id.switch_SW_volume_control);
        assertFalse(volumeControl.isChecked());
        volumeControl.performClick();
        assertTrue(AppPrefs.isStopwatchVolumeControl(activity));
        settings.findViewById(R.id.img_SW_left_arrow).performClick();
        assertTrue(settings.isFinishing());
        // Going through pause and resume lets the tab pick up the setting that changed while
        // settings was open.
        controller.pause().resume();

        activity.dispatchKeyEvent(volumeUp);
        // Volume up starts the stopwatch and, 2 s later, volume down pauses it with about 1 to 2 s
        // shown.
        assertEquals(2, AppPrefs.getStopwatchState(activity));
        idle(2000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, AppPrefs.getStopwatchState(activity));
        assertTrue(text(R.id.stopwatch_time_text), text(R.id.stopwatch_time_text).matches("00:00:0[12]\\.\\d\\d"));
    }
}
