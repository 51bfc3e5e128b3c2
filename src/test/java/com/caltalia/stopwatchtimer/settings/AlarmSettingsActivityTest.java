package com.caltalia.stopwatchtimer.settings;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class AlarmSettingsActivityTest {
    private AlarmDatabase db;

    @Before
    public void setUp() throws Exception {
        db = reset();
    }

    private AlarmSettingsActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmSettingsActivity.class, started).setup().get();
    }

    @Test
    public void defaultsAreKeptInRowOneAndUsedByNewAlarms() {
        AlarmSettingsActivity s = openFromDrawer();
        assertEquals("Alarm", db.getAlarm(1L).getLabel());
        ((EditText) s.findViewById(R.id.edt_alarm_name)).setText("Default");
        s.findViewById(R.id.linear_al_clock).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setHour(7);
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setMinute(15);
        clock.findViewById(R.id.dialog_clock_save).performClick();
        assertEquals("7:15", text(s.getWindow().getDecorView(), R.id.txt_al_time));
        ((CheckBox) s.findViewById(R.id.al_chkbox_mo)).performClick();
        s.findViewById(R.id.txt_set_snooze_duration).performClick();
        choose("15  minutes");
        s.findViewById(R.id.txt_set_dismiss_alarm_by).performClick();
        choose("Volume buttons");
        s.findViewById(R.id.txt_set_max_snoozes).performClick();
        choose("5  times");
        ((SeekBar) s.findViewById(R.id.seekBar_max_alarm_volume)).setProgress(39);
        s.findViewById(R.id.switch_vibrate_on_off).performClick();
        s.findViewById(R.id.img_left_arrow_alarm).performClick();
        assertTrue(s.isFinishing());

        AlarmData d = db.getAlarm(1L);
        assertEquals("Default 7:15 mon 1", d.getLabel() + " " + d.getHour() + ":" + d.getMinute() + " mon " + d.getMonday());
        assertEquals("14 1 5 40 1", d.getRingDuration() + " " + d.getSampleRate() + " " + d.getAutoDismiss() + " " + d.getVibrate() + " " + d.getActive());

        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View v = editor.getWindow().getDecorView();
        assertEquals("Default|7:15|15 minutes|Volume buttons|5 times|40",
                text(v, R.id.edt_alarm_name) + "|" + text(v, R.id.txt_al_time_2) + "|" + text(v, R.id.txt_set_snooze_duration) + "|"
                        + text(v, R.id.txt_set_dismiss_alarm_by) + "|" + text(v, R.id.txt_set_max_snoozes) + "|" + text(v, R.id.txt_max_alarm_volume_value));
        assertTrue(((CheckBox) editor.findViewById(R.id.al_chkbox_mo)).isChecked());
    }

    @Test
    public void previewShowsTheSettingsAsAlarm99() {
        AlarmSettingsActivity s = openFromDrawer();
        ((EditText) s.findViewById(R.id.edt_alarm_name)).setText("Try");
        s.findViewById(R.id.btn_preview_alarm).performClick();
        Intent shown = shadowOf(s).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(99L, shown.getLongExtra("Alarm_Id", 0));
        assertEquals("Try", db.getAlarm(99L).getLabel());
    }

    @Test
    public void ringtoneChoiceAfterTheStoragePermissionOpensOnlyTheRingtonePicker() {
        AlarmSettingsActivity s = openFromDrawer();
        s.findViewById(R.id.txt_set_sound_type).performClick();
        choose("Ringtone");
        int code = shadowOf(s).getLastRequestedPermission().requestCode;
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        s.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertEquals("TRES", picker.getStringExtra("id"));
        Intent chosen = new Intent(picker).putExtra("al_ringtone_title", "Old Phone")
                .putExtra("al_ringtone_uri", "content://media/internal/audio/media/11");
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, chosen);
        assertEquals("Ringtone|Old Phone", text(s.getWindow().getDecorView(), R.id.txt_set_sound_type) + "|"
                + text(s.getWindow().getDecorView(), R.id.txt_set_alarm_sound));
        s.onBackPressed();
        assertEquals("3 Old Phone", db.getAlarm(1L).getSnoozeMinutes() + " " + db.getAlarm(1L).getRingtone());
    }
}
