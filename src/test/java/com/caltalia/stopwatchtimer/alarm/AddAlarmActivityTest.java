/*
 * Robolectric tests that drive the alarm editor from the main screen's alarm tab. openEditor taps
 * the add button or a list row, reads the intent that the tap recorded, and builds
 * AddAlarmActivity from it. Each test then edits widgets, taps save, and checks three things: the
 * stored AlarmData, the row text on the alarm tab and the next alarm clock. db is set in setUp.
 * main is set by openEditor and reused by listAfterSave, so listAfterSave only works after
 * openEditor in the same test.
 */
package com.caltalia.stopwatchtimer.alarm;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.caltalia.stopwatchtimer.*;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {
    /**
     * Ordered Sunday to Saturday, so Calendar.DAY_OF_WEEK minus one (Sunday is 1 there) indexes it
     * directly.
     */
    private static final int[] DAY_BOXES = {R.id.al_chkbox_su, R.id.al_chkbox_mo, R.id.al_chkbox_tu, R.id.al_chkbox_we,
            R.id.al_chkbox_th, R.id.al_chkbox_fr, R.id.al_chkbox_sa};
    private AlarmDatabase db;
    /**
     * Null until openEditor runs; listAfterSave resumes this same controller to see the saved row.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        db = reset();
        localTime(12);
        // With overlay permission granted, saving goes straight through;
        // withoutOverlayPermissionSaveAsksForItFirst turns it off to reach the permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        restoreTimeZone();
    }

    /** Opens the alarm tab and taps the add button (row < 0) or a row; returns the editor that starts. */
    private AddAlarmActivity openEditor(int row) {
        main = openAlarmTab();
        runStartedServices();
        (row < 0 ? main.get().findViewById(R.id.add_new_alarm) : alarmList(main.get()).getChildAt(row)).performClick();
        // The click only records the intent on the shadow, so the editor must be built from that
        // intent to receive its extras.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), started.getComponent().getClassName());
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class, started).setup().get();
        // Runs work posted during setup before the test reads any view.
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Back on the alarm tab after the editor closed. */
    private String listAfterSave() {
        runStartedServices();
        // Cycles the main activity through pause and resume so that its resume path runs again
        // after the editor saved.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        return rows(main.get()).toString();
    }

    @Test
    public void addOpensWithRowOneDefaultsAndSaveStoresSchedulesAndLists() {
        // Row id 1 supplies the values a new alarm starts with, as the assertion below shows: Gym
        // at 6:30 with the Beep sound.
        db.saveAlarm(new AlarmData(1L, "Gym", 0, 0L, 6, 30, 0, 0, 0, 0, 0, 0, 0, 1, "Beep", "android.resource://com.caltalia.stopwatchtimer/raw/beep",
                2, 4, 0, 0, 0, 0, 0, 1, 13, 70, 1, 0, 6, 1, 1, 1, 1, 0L, 0L));
        AddAlarmActivity a = openEditor(-1);
        // The expected string is the views' texts in argument order, joined by "|".
        assertEquals("Gym|6:30|AM|Alarm|Beep|Volume buttons|5 minutes|2 minutes|70", text(a, R.id.edt_alarm_name, R.id.txt_al_time_2,
                R.id.txt_al_time_am_pm_2, R.id.txt_set_sound_type, R.id.txt_set_alarm_sound, R.id.txt_set_snooze_alarm_by,
                R.id.txt_set_snooze_duration, R.id.txt_set_time_to_max_volume, R.id.txt_max_alarm_volume_value));
        assertEquals(View.GONE, a.findViewById(R.id.timePicker_spinner_2).getVisibility());
        assertTrue(((Switch) a.findViewById(R.id.switch_volume_crescendo)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.switch_vibrate_on_off)).isChecked());

        ((EditText) a.findViewById(R.id.edt_alarm_name)).setText("Swim");
        setClock(a, R.id.linear_al_clock_2, 14, 45);
        assertEquals("2:45|PM", text(a, R.id.txt_al_time_2, R.id.txt_al_time_am_pm_2));
        // For example, on a Wednesday DAY_OF_WEEK is 4, giving index 3 and al_chkbox_we.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        click(a, DAY_BOXES[today]);
        int[] ids = {R.id.txt_set_snooze_alarm_by, R.id.txt_set_snooze_duration, R.id.txt_set_auto_snooze_duration, R.id.txt_set_reduce_snoozes_by,
                R.id.txt_set_max_snoozes, R.id.txt_set_dismiss_alarm_by, R.id.txt_set_auto_dismiss_duration, R.id.txt_set_time_to_max_volume};
        // The dialog entries are written with two spaces, while the summaries read back below use
        // one space or a different wording, such as "2 min. each time".
        String[] choices = {"On-Screen button", "10  minutes", "30  seconds", "2  minutes", "3  times", "Volume buttons", "1  minute", "90  seconds"};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            choose(choices[i]);
        }
        assertEquals("On-Screen button|10 minutes|30 seconds|2 min. each time|3 times|Volume buttons|1 minute|90 seconds", text(a, ids));
        ((SeekBar) a.findViewById(R.id.seekBar_max_alarm_volume)).setProgress(59);
        assertEquals("60", text(a, R.id.txt_max_alarm_volume_value));
        // Both switches start checked, so clicking them turns crescendo and vibrate off, which is
        // why 0 is stored for both; al_fab then saves.
        click(a, R.id.switch_volume_crescendo, R.id.switch_vibrate_on_off, R.id.al_fab);

        assertTrue(a.isFinishing());
        AlarmData s = userAlarm(db);
        assertEquals(Arrays.toString(daysFromToday(0)), Arrays.toString(new int[]{s.getSunday(), s.getMonday(), s.getTuesday(),
                s.getWednesday(), s.getThursday(), s.getFriday(), s.getSaturday()}));
        assertEquals("Swim 14:45 on 1 Beep", s.getLabel() + " " + s.getHour() + ":" + s.getMinute() + " on " + s.getEnabled() + " " + s.getRingtone());
        // Stored values are codes, not the labels. "10 minutes" snooze becomes 9 (minutes minus
        // one), "30 seconds" auto snooze becomes 14, and "90 seconds" to full volume becomes 12.
        assertEquals("[1, 9, 14, 2, 3, 1, 20, 0, 12, 60, 0]", Arrays.toString(new int[]{s.getSnoozeMethod(), s.getSnoozeDuration(), s.getAutoSnoozeDuration(),
                s.getReduceSnoozesBy(), s.getMaxSnoozes(), s.getDismissMethod(), s.getAutoDismissDuration(), s.getCrescendoEnabled(), s.getTimeToMaxVolume(), s.getMaxVolume(), s.getVibrateEnabled()}));
        String day = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[today];
        // A repeating alarm's row shows the weekday abbreviation followed by two spaces, then the
        // on state.
        assertEquals("[Swim|2:45|PM|" + day + "  |on]", listAfterSave());
        assertEquals(at(14, 45, 0), nextAlarmClock());
    }

    @Test
    public void spinnerTimeAndNameLimitOnFirstRun() {
        AppPrefs.setAlarmClockTime(false, app());
        AddAlarmActivity a = openEditor(-1);
        // Opening the editor on an empty database creates row 1 with the label "Alarm".
        assertEquals("Alarm", db.getAlarm(1L).getLabel());
        // With the clock-time preference off, the spinner is shown instead of the clock view.
        assertEquals(View.GONE, a.findViewById(R.id.linear_al_clock_2).getVisibility());
        TimePicker spinner = a.findViewById(R.id.timePicker_spinner_2);
        spinner.setHour(9);
        spinner.setMinute(5);
        EditText name = a.findViewById(R.id.edt_alarm_name);
        // The text is 48 characters. The editor cuts it to 40 and shows a toast instead of
        // rejecting the edit.
        name.setText("A name that is much longer than forty characters");
        assertEquals("You have reached maximum character limit of 40!", ShadowToast.getTextOfLatestToast());
        assertEquals(40, name.getText().length());
        click(a, R.id.al_fab);
        assertEquals(at(9, 5, 1), userAlarm(db).getTriggerTime());
        // A one-time alarm whose time has already passed today is listed as Tomorrow, matching the
        // trigger checked above.
        assertEquals("[" + name.getText() + "|9:05|AM|Tomorrow|on]", listAfterSave());
        assertEquals(at(9, 5, 1), nextAlarmClock());
    }

    @Test
    public void withoutOverlayPermissionSaveAsksForItFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        AddAlarmActivity a = openEditor(-1);
        click(a, R.id.al_fab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Without overlay permission, saving opens a dialog, keeps the editor open and stores
        // nothing.
        assertFalse(a.isFinishing());
        assertNull(userAlarm(db));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent asked = shadowOf(a).getNextStartedActivity();
        // The positive button opens the overlay settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:com.caltalia.stopwatchtimer", asked.getAction() + " " + asked.getData());
    }

    @Test
    public void aRowOpensTheEditorWithItsValuesAndSaveUpdatesIt() {
        long id = 100100101L;
        // Row 1 is not listed, so list child 0 is the Bus alarm.
        db.saveAlarm(alarm(1L, "Alarm", 0, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(id, "Bus", 1, at(13, 0, 0), 13, 0, new int[7]));
        AddAlarmActivity a = openEditor(0);
        assertEquals("Bus|1:00|PM", text(a, R.id.edt_alarm_name, R.id.txt_al_time_2, R.id.txt_al_time_am_pm_2));
        ((EditText) a.findViewById(R.id.edt_alarm_name)).setText("Train");
        setClock(a, R.id.linear_al_clock_2, 15, 0);
        // Preview writes the unsaved edits to row 99 and rings that row, leaving the edited
        // alarm's own id untouched.
        click(a, R.id.btn_al_preview_alarm);
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName() + " 99", shown.getComponent().getClassName() + " " + shown.getLongExtra("Alarm_Id", 0));
        assertEquals("Train 15", db.getAlarm(99L).getLabel() + " " + db.getAlarm(99L).getHour());
        forgetLastStart();
        click(a, R.id.al_fab);
        AlarmData s = userAlarm(db);
        // Saving updates the existing id instead of adding a row; 15:00 is still ahead today, so
        // the row reads Today.
        assertEquals(id + " Train 15:0 " + at(15, 0, 0), s.getId() + " " + s.getLabel() + " " + s.getHour() + ":" + s.getMinute() + " " + s.getTriggerTime());
        assertEquals("[Train|3:00|PM|Today|on]", listAfterSave());
        assertEquals(at(15, 0, 0), nextAlarmClock());
    }
}
