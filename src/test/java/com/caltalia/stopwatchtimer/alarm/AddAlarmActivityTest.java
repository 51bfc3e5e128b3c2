package com.caltalia.stopwatchtimer.alarm;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class AddAlarmActivityTest {
    private static final int[] DAY_BOXES = {R.id.al_chkbox_su, R.id.al_chkbox_mo, R.id.al_chkbox_tu, R.id.al_chkbox_we,
            R.id.al_chkbox_th, R.id.al_chkbox_fr, R.id.al_chkbox_sa};
    private AlarmDatabase db;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        db = reset();
        localTime(12);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        restoreTimeZone();
    }

    private RecyclerView alarmList() {
        RecyclerView list = main.get().findViewById(R.id.al_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Opens the alarm tab and taps the add button (row < 0) or a row; returns the editor it starts. */
    private AddAlarmActivity openEditor(int row) {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("GoToPage", 15)).setup();
        ShadowLooper.idleMainLooper();
        runStartedServices();
        (row < 0 ? main.get().findViewById(R.id.add_new_alarm) : alarmList().getChildAt(row)).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), started.getComponent().getClassName());
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private List<String> listRows() {
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = alarmList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            rows.add(text(r, R.id.txt_al_row_name) + "|" + text(r, R.id.txt_al_row_time) + "|" + text(r, R.id.txt_al_row_am_pm)
                    + "|" + text(r, R.id.txt_al_row_days));
        }
        return rows;
    }

    private static AlarmData onlyUserAlarm(AlarmDatabase db) {
        AlarmData found = null;
        for (AlarmData a : db.getAllAlarms()) {
            if (a.getId() > 100) {
                assertNull(found);
                found = a;
            }
        }
        return found;
    }

    private static void set(AddAlarmActivity a, int label, String choice) {
        a.findViewById(label).performClick();
        choose(choice);
    }

    @Test
    public void addOpensWithRowOneDefaultsAndSaveStoresSchedulesAndLists() {
        db.saveAlarm(new AlarmData(1L, "Gym", 0, 0L, 6, 30, 0, 0, 0, 0, 0, 0, 0, 1, "Beep",
                "android.resource://com.caltalia.stopwatchtimer/raw/beep", 2, 4, 0, 0, 0, 0, 0, 1, 13, 70, 1, 0, 6,
                1, 1, 1, 1, 0L, 0L));
        AddAlarmActivity a = openEditor(-1);
        assertEquals("Gym", text(a.getWindow().getDecorView(), R.id.edt_alarm_name));
        assertEquals("6:30 AM", text(a.getWindow().getDecorView(), R.id.txt_al_time_2) + " " + text(a.getWindow().getDecorView(), R.id.txt_al_time_am_pm_2));
        assertEquals(View.GONE, a.findViewById(R.id.timePicker_spinner_2).getVisibility());
        String[] labels = {"Alarm", "Beep", "Volume buttons", "5 minutes", "2 minutes", "70"};
        int[] ids = {R.id.txt_set_sound_type, R.id.txt_set_alarm_sound, R.id.txt_set_snooze_alarm_by, R.id.txt_set_snooze_duration,
                R.id.txt_set_time_to_max_volume, R.id.txt_max_alarm_volume_value};
        for (int i = 0; i < ids.length; i++) assertEquals(labels[i], text(a.getWindow().getDecorView(), ids[i]));
        assertTrue(((Switch) a.findViewById(R.id.switch_volume_crescendo)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.switch_vibrate_on_off)).isChecked());

        ((EditText) a.findViewById(R.id.edt_alarm_name)).setText("Swim");
        a.findViewById(R.id.linear_al_clock_2).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setHour(14);
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setMinute(45);
        clock.findViewById(R.id.dialog_clock_save).performClick();
        assertEquals("2:45 PM", text(a.getWindow().getDecorView(), R.id.txt_al_time_2) + " " + text(a.getWindow().getDecorView(), R.id.txt_al_time_am_pm_2));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        ((CheckBox) a.findViewById(DAY_BOXES[today])).performClick();
        set(a, R.id.txt_set_snooze_alarm_by, "On-Screen button");
        set(a, R.id.txt_set_snooze_duration, "10  minutes");
        set(a, R.id.txt_set_auto_snooze_duration, "30  seconds");
        set(a, R.id.txt_set_reduce_snoozes_by, "2  minutes");
        set(a, R.id.txt_set_max_snoozes, "3  times");
        set(a, R.id.txt_set_dismiss_alarm_by, "Volume buttons");
        set(a, R.id.txt_set_auto_dismiss_duration, "1  minute");
        set(a, R.id.txt_set_time_to_max_volume, "90  seconds");
        labels = new String[]{"On-Screen button", "10 minutes", "30 seconds", "2 min. each time", "3 times", "Volume buttons", "1 minute", "90 seconds"};
        ids = new int[]{R.id.txt_set_snooze_alarm_by, R.id.txt_set_snooze_duration, R.id.txt_set_auto_snooze_duration, R.id.txt_set_reduce_snoozes_by,
                R.id.txt_set_max_snoozes, R.id.txt_set_dismiss_alarm_by, R.id.txt_set_auto_dismiss_duration, R.id.txt_set_time_to_max_volume};
        for (int i = 0; i < ids.length; i++) assertEquals(labels[i], text(a.getWindow().getDecorView(), ids[i]));
        ((SeekBar) a.findViewById(R.id.seekBar_max_alarm_volume)).setProgress(59);
        assertEquals("60", text(a.getWindow().getDecorView(), R.id.txt_max_alarm_volume_value));
        a.findViewById(R.id.switch_volume_crescendo).performClick();
        a.findViewById(R.id.switch_vibrate_on_off).performClick();
        a.findViewById(R.id.al_fab).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(a.isFinishing());
        AlarmData s = onlyUserAlarm(db);
        int[] days = new int[7];
        days[today] = 1;
        int[] stored = {s.getSunday(), s.getMonday(), s.getTuesday(), s.getWednesday(), s.getThursday(), s.getFriday(), s.getSaturday()};
        assertEquals(java.util.Arrays.toString(days), java.util.Arrays.toString(stored));
        assertEquals("Swim 14:45 on 1 Beep", s.getLabel() + " " + s.getHour() + ":" + s.getMinute() + " on " + s.getEnabled() + " " + s.getRingtone());
        int[] settings = {s.getVolume(), s.getRingDuration(), s.getVibrationPattern(), s.getReminder(), s.getAutoDismiss(),
                s.getSampleRate(), s.getDismissDelay(), s.getRepeatMode(), s.getSnoozeEnabled(), s.getVibrate(), s.getActive()};
        assertEquals("[1, 9, 14, 2, 3, 1, 20, 0, 12, 60, 0]", java.util.Arrays.toString(settings));
        runStartedServices();
        assertEquals(at(14, 45, 0), nextAlarmClock());
        String day = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[today];
        assertEquals("[Swim|2:45|PM|" + day + "  ]", listRows().toString());
    }

    @Test
    public void spinnerTimeAndNameLimitOnFirstRun() {
        AppPrefs.setAlarmClockTime(false, app());
        AddAlarmActivity a = openEditor(-1);
        assertEquals("Alarm", db.getAlarm(1L).getLabel());
        assertEquals(View.GONE, a.findViewById(R.id.linear_al_clock_2).getVisibility());
        TimePicker spinner = a.findViewById(R.id.timePicker_spinner_2);
        spinner.setHour(9);
        spinner.setMinute(5);
        EditText name = a.findViewById(R.id.edt_alarm_name);
        name.setText("A name that is much longer than forty characters");
        assertEquals("You have reached maximum character limit of 40!", ShadowToast.getTextOfLatestToast());
        assertEquals(40, name.getText().length());
        a.findViewById(R.id.al_fab).performClick();
        AlarmData s = onlyUserAlarm(db);
        assertEquals("9:5", s.getHour() + ":" + s.getMinute());
        assertEquals(at(9, 5, 1), s.getTriggerTime());
        runStartedServices();
        assertEquals(at(9, 5, 1), nextAlarmClock());
        assertEquals("[" + name.getText() + "|9:05|AM|Tomorrow]", listRows().toString());
    }

    @Test
    public void withoutOverlayPermissionSaveAsksForItFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        AddAlarmActivity a = openEditor(-1);
        a.findViewById(R.id.al_fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(a.isFinishing());
        assertNull(onlyUserAlarm(db));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:com.caltalia.stopwatchtimer"), asked.getData());
    }

    @Test
    public void aRowOpensTheEditorWithItsValuesAndSaveUpdatesIt() {
        long id = 100100101L;
        db.saveAlarm(alarm(1L, "Alarm", 0, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(id, "Bus", 1, at(13, 0, 0), 13, 0, new int[7]));
        AddAlarmActivity a = openEditor(0);
        View v = a.getWindow().getDecorView();
        assertEquals("Bus|1:00 PM", text(v, R.id.edt_alarm_name) + "|" + text(v, R.id.txt_al_time_2) + " " + text(v, R.id.txt_al_time_am_pm_2));
        ((EditText) a.findViewById(R.id.edt_alarm_name)).setText("Train");
        a.findViewById(R.id.linear_al_clock_2).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setHour(15);
        clock.findViewById(R.id.dialog_clock_save).performClick();
        forgetLastStart();
        a.findViewById(R.id.al_fab).performClick();
        AlarmData s = onlyUserAlarm(db);
        assertEquals(id, s.getId());
        assertEquals("Train 15:0", s.getLabel() + " " + s.getHour() + ":" + s.getMinute());
        assertEquals(at(15, 0, 0), s.getTriggerTime());
        runStartedServices();
        assertEquals(at(15, 0, 0), nextAlarmClock());
        assertEquals("[Train|3:00|PM|Today]", listRows().toString());
    }
}
