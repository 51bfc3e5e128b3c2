/*
 * Drives the timer tab in interval mode in Robolectric, leaning on IntervalServiceTest. Its
 * helpers set up and tear down each run, deliver the intents the app started into the
 * IntervalService controller, and move the clock. The service field holds whatever deliver
 * returns; it becomes null once the run ends, which tests check with assertNull. shown() joins the
 * step name, time, sets and cycles into one string, so one assertion checks the whole display.
 * Tests start, pause, skip and reset, and check what the tab shows after the app is left and
 * reopened.
 */
package com.caltalia.stopwatchtimer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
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
import com.caltalia.stopwatchtimer.service.NotificationTaps;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntervalModeTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    /**
     * Replaced on every click through deliver, so it always holds the controller for the latest
     * run.
     */
    ServiceController<IntervalService> service;

    @Before
    public void setUp() throws Exception {
        // Sets up the run with the two sound names "desk_bell" and "bleep".
        IntervalServiceTest.setUpRun("desk_bell", "bleep");
    }

    @After
    public void tearDown() throws Exception {
        IntervalServiceTest.tearDownRun();
    }

    ActivityController<MainActivity> openTimerTab() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("GoToPage", 12)).setup();
        main = controller.get();
        idle(100);
        return controller;
    }

    String shown() {
        // Before a start the sets read "10"; while running they read "1/10", for example "Exercise
        // 00:30 1/10 1".
        return text(R.id.txt_show_name) + " " + text(R.id.txt_IT_time_display) + " "
                + text(R.id.txt_it_sets) + " " + text(R.id.txt_it_cycles);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps a view (none for 0) and hands what the app sent to IntervalService. */
    void click(int id) {
        if (id != 0) main.findViewById(id).performClick();
        // Passing 0 skips the tap and only delivers the pending starts, which is how
        // lifecycle-driven starts reach the service.
        service = IntervalServiceTest.deliver(service);
    }

    void idle(long ms) {
        IntervalServiceTest.idle(ms);
    }

    /** Taps a button of the service's notification while the app is away. */
    void tapInNotification(int buttonId) {
        // The notification button intent is started like a tap on the system notification, then
        // delivered at once.
        app.startService(NotificationTaps.tap(service.get(), buttonId));
        click(0);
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
        // Work step of 30 s, 10 sets, 1 cycle, and no n/10 count while idle.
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
        // Three seconds after the start the 30 s step shows 00:27.
        assertEquals("00:27", text(R.id.txt_IT_time_display));

        click(R.id.img_IT_start_stop);
        assertEquals(1, AppPrefs.getCountdownTimerState(app));
        idle(5000);
        // While paused, 5 s of clock time leave the display at 00:27.
        assertEquals("00:27", text(R.id.txt_IT_time_display));
        assertEquals(R.drawable.start_350, icon(R.id.img_IT_start_stop));
        click(R.id.img_IT_start_stop);
        idle(2000);
        // Resumed for 2 s, the time goes from 00:27 to 00:25.
        assertEquals("00:25", text(R.id.txt_IT_time_display));

        // Skipping forward from work goes to the 15 s rest of the same set, then to the work of
        // set 2; going back returns to the rest of set 1.
        click(R.id.img_go_forward);
        assertEquals("Recover 00:15 1/10 1", shown());
        click(R.id.img_go_forward);
        assertEquals("Exercise 00:30 2/10 1", shown());
        click(R.id.img_go_back);
        assertEquals("Recover 00:15 1/10 1", shown());

        // While the run is active the edit button resets it: the service ends, the countdown state
        // is 0, set 1 shows, and the icon turns back to the edit icon.
        click(R.id.img_edit_it);
        assertNull(service);
        assertEquals(0, AppPrefs.getCountdownTimerState(app));
        assertEquals("Exercise 00:30 1/10 1", shown());
        assertEquals(R.drawable.interval_edit, icon(R.id.img_edit_it));
        click(R.id.img_IT_start_stop);
        idle(1000);
        assertEquals("Exercise 00:29 1/10 1", shown());
    }

    @Test
    public void leavingTheAppAndComingBackKeepsShowingTheWorkout() {
        AppPrefs.setIntervalMode(true, app);
        ActivityController<MainActivity> controller = openTimerTab();
        click(R.id.img_IT_start_stop);
        idle(3000);
        click(R.id.img_IT_start_stop);
        assertEquals("Exercise 00:27 1/10 1", shown());
        // Leaving while paused and staying away 10 s must not move the paused time.
        controller.pause().stop();
        click(0);
        idle(10000);
        controller.restart().start().resume();
        click(0);
        assertEquals("Exercise 00:27 1/10 1", shown());

        // 2 s of running (00:27 to 00:25), 5 s away (00:20) and 1 s after return give 00:19, so
        // time away keeps counting.
        click(R.id.img_IT_start_stop);
        idle(2000);
        controller.pause().stop();
        click(0);
        idle(5000);
        controller.restart().start().resume();
        click(0);
        idle(1000);
        assertEquals("Exercise 00:19 1/10 1", shown());
        assertEquals(R.drawable.pause_350, icon(R.id.img_IT_start_stop));
    }

    @Test
    public void resetAndDoneInTheNotificationWhileAwayShowTheIdleButtonsOnReturn() {
        AppPrefs.setIntervalMode(true, app);
        ActivityController<MainActivity> controller = openTimerTab();
        click(R.id.img_IT_start_stop);
        idle(2000);
        controller.pause().stop();
        click(0);
        tapInNotification(R.id.linear_reset);
        // The first reset tap leaves the service alive; only the second one ends it.
        tapInNotification(R.id.linear_reset);
        assertNull(service);
        controller.restart().start().resume();
        idle(1000);
        // On return the tab shows the idle state, with full time and sets shown as 10, even though
        // the reset happened while it was away.
        assertEquals("Exercise 00:30 10 1", shown());
        assertEquals(R.drawable.start_350, icon(R.id.img_IT_start_stop));
        assertEquals(R.drawable.interval_edit, icon(R.id.img_edit_it));
        assertTrue(main.findViewById(R.id.img_show_it_list).isEnabled());
    }

    @Test
    public void tapOnTheNotificationShowsTheCurrentStepAtOnce() {
        AppPrefs.setIntervalMode(true, app);
        ActivityController<MainActivity> controller = openTimerTab();
        ContentValues title = new ContentValues();
        title.put("title", "Legs Day");
        // The title is changed with a raw update of every row of the intervals table while the run
        // is set up, so the new name can only come from the database.
        AlarmDatabase.getInstance(app).getWritableDatabase().update("intervals", title, null, null);
        click(R.id.img_IT_start_stop);
        // The 30 s step runs 3 s, skip jumps to the 15 s rest, and 5 s away leaves 00:10.
        idle(3000);
        click(R.id.img_go_forward);
        controller.pause().stop();
        click(0);
        idle(5000);
        // A new MainActivity is built, standing in for a launch from the notification, not a
        // restart of the old one.
        openTimerTab();
        click(0);
        assertEquals("Recover 00:10 1/10 1", shown());
        assertEquals("Legs Day", text(R.id.txt_show_it_name));
    }
}
