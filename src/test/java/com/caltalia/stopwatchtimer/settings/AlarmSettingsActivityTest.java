/*
 * Robolectric tests for the alarm settings screen reached from the main drawer. Each test starts
 * from the database that reset() returns and opens the screen through openFromDrawer, so the
 * launch intent is the one the drawer really sends. The tests drive the views with the
 * AlarmTestKit helpers and then read back what the database holds. Alarm row 1 holds the default
 * settings and row 99 the preview alarm. A new-alarm editor takes its starting values from row 1.
 */
package com.caltalia.stopwatchtimer.settings;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.*;

import com.caltalia.stopwatchtimer.*;
import com.caltalia.stopwatchtimer.alarm.*;
import com.caltalia.stopwatchtimer.database.*;
import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {
    private AlarmDatabase db;

    @Before
    public void setUp() throws Exception {
        // A fresh database for each test means row 1 starts with its default label and no test
        // sees another's saves.
        db = reset();
    }

    private AlarmSettingsActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper during setup before the drawer item is fired.
        ShadowLooper.idleMainLooper();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the drawer's alarm item as a menu action without opening the drawer; the next
        // lines check that it started AlarmSettingsActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The settings screen is built from the intent the drawer sent, so it sees the same extras
        // a real launch would.
        return Robolectric.buildActivity(AlarmSettingsActivity.class, started).setup().get();
    }

    @Test
    public void defaultsAreKeptInRowOneAndUsedByNewAlarms() {
        AlarmSettingsActivity s = openFromDrawer();
        assertEquals("Alarm", db.getAlarm(1L).getLabel());
        ((EditText) s.findViewById(R.id.edt_alarm_name)).setText("Default");
        setClock(s, R.id.linear_al_clock, 7, 15);
        assertEquals("7:15|AM", text(s, R.id.txt_al_time, R.id.txt_al_time_am_pm));
        click(s, R.id.al_chkbox_mo, R.id.txt_set_snooze_duration);
        choose("15  minutes");
        click(s, R.id.txt_set_dismiss_alarm_by);
        choose("Volume buttons");
        click(s, R.id.txt_set_max_snoozes);
        choose("5  times");
        ((SeekBar) s.findViewById(R.id.seekBar_max_alarm_volume)).setProgress(39);
        // The back arrow both saves to row 1 and finishes the screen, as the next assertions
        // check.
        click(s, R.id.switch_vibrate_on_off, R.id.img_left_arrow_alarm);
        assertTrue(s.isFinishing());

        AlarmData d = db.getAlarm(1L);
        assertEquals("Default 7:15 mon 1", d.getLabel() + " " + d.getHour() + ":" + d.getMinute() + " mon " + d.getMonday());
        // Stored values are not the chosen labels: the 15 minute snooze is kept as 14 and seek bar
        // progress 39 as volume 40.
        assertEquals("14 1 5 40 1", d.getSnoozeDuration() + " " + d.getDismissMethod() + " " + d.getMaxSnoozes() + " " + d.getMaxVolume() + " " + d.getVibrateEnabled());

        // Built with no extras, the editor shows row 1's values; idling runs its queued work
        // before the views are read.
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Default|7:15|15 minutes|Volume buttons|5 times|40", text(editor, R.id.edt_alarm_name, R.id.txt_al_time_2,
                R.id.txt_set_snooze_duration, R.id.txt_set_dismiss_alarm_by, R.id.txt_set_max_snoozes, R.id.txt_max_alarm_volume_value));
        assertTrue(((CheckBox) editor.findViewById(R.id.al_chkbox_mo)).isChecked());
    }

    @Test
    public void previewShowsTheSettingsAsAlarm99() {
        AlarmSettingsActivity s = openFromDrawer();
        ((EditText) s.findViewById(R.id.edt_alarm_name)).setText("Try");
        click(s, R.id.btn_preview_alarm);
        Intent shown = shadowOf(s).getNextStartedActivity();
        // The default of 0 for a missing Alarm_Id extra means a pass proves preview set it to 99.
        assertEquals(ShowAlarmActivity.class.getName() + " 99", shown.getComponent().getClassName() + " " + shown.getLongExtra("Alarm_Id", 0));
        assertEquals("Try", db.getAlarm(99L).getLabel());
    }

    @Test
    public void ringtoneChoiceAfterTheStoragePermissionOpensOnlyTheRingtonePicker() {
        AlarmSettingsActivity s = openFromDrawer();
        click(s, R.id.txt_set_sound_type);
        choose("Ringtone");
        // The code is taken from the shadow so the result below arrives with the code the activity
        // asked with.
        int code = shadowOf(s).getLastRequestedPermission().requestCode;
        // Granting in the shadow first keeps the app's permission state in line with the GRANTED
        // result passed to the callback.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        s.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertEquals("TRES", picker.getStringExtra("id"));
        Intent chosen = new Intent(picker).putExtra("al_ringtone_title", "Old Phone")
                .putExtra("al_ringtone_uri", "content://media/internal/audio/media/11");
        // The result copies the picker intent and adds the title and uri extras the screen reads.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, chosen);
        assertEquals("Ringtone|Old Phone", text(s, R.id.txt_set_sound_type, R.id.txt_set_alarm_sound));
        // Back press saves to row 1, where a ringtone choice is kept as sound type 3 with its
        // title.
        s.onBackPressed();
        assertEquals("3 Old Phone", db.getAlarm(1L).getSoundType() + " " + db.getAlarm(1L).getRingtone());
    }
}
