/*
 * Robolectric tests for the timer settings screen, which keeps its choices in timer row 1 of
 * AlarmDatabase. Each test starts from TimerServiceTest.freshDatabase and a newly built settings
 * screen. It drives list dialogs, switches, the sound picker and the custom preset dialogs. It
 * then checks the stored row, what getSoundSettings returns for the service, and what a reopened
 * screen or the timer tab shows. A sound choice that needs a song goes through
 * PickSongsFromPhoneActivity with request code 101 and comes back through receiveResult.
 */
package com.caltalia.stopwatchtimer.settings;

import static com.caltalia.stopwatchtimer.service.TimerServiceTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.TimerServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerSettingsActivityTest {
    /**
     * The screen under test; the cancel test replaces it after changing the database.
     */
    private TimerSettingsActivity settings;
    private AlarmDatabase db;

    @Before
    public void setUp() {
        // The database is reset before the activity is built, so the screen reads the fresh row 1;
        // the same singleton is then fetched for the checks.
        TimerServiceTest.freshDatabase();
        settings = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        db = AlarmDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a setting, ticks the given row of its list dialog and saves. */
    private void choose(int setting, int row) {
        settings.findViewById(setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        // The row is ticked through its checkBox1 inside a freshly built row view, not by clicking
        // the row itself.
        list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox1).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        // Both helpers end with idle(100) from TimerServiceTest before the next step reads or taps
        // anything.
        idle(100);
    }

    /**
     * Sets hours, minutes and seconds in a custom preset's dialog and saves; for example 1, 30, 0
     * shows as 01:30:00 on the button.
     */
    private void setPreset(int button, int h, int m, int s) {
        settings.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_hours)).setValue(h);
        ((NumberPicker) dialog.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) dialog.findViewById(R.id.np_seconds)).setValue(s);
        dialog.findViewById(R.id.dialog_new_timer_save).performClick();
        idle(100);
    }

    @Test
    public void eachSettingIsKeptInTheTimerRowAndShownAgain() {
        // Rows 3 and 5 store 3 and 5, while row 0 of the loop ring repeat list stores 1 and reads
        // back as 1 time.
        choose(R.id.txt_CT_set_default_ring_repeat, 3);
        choose(R.id.txt_CT_set_loop_repeat, 5);
        choose(R.id.txt_CT_set_loop_ring_repeat, 0);
        // Both switches start off, so one tap each stores 1.
        settings.findViewById(R.id.switch_CT_loop_timer).performClick();
        settings.findViewById(R.id.switch_CT_vibrate).performClick();
        // Row 0 of the sound type list is Silent, stored as 0.
        choose(R.id.txt_CT_set_sound_type, 0);

        TimerPreset row = db.getTimerPreset(1);
        assertEquals(0, row.getSoundType());
        assertEquals(3, row.getDefaultRingRepeat());
        assertEquals(5, row.getLoopRepeat());
        assertEquals(1, row.getLoopRingRepeat());
        assertEquals(1, row.getLoopTimer());
        assertEquals(1, row.getVibrate());
        // What the service reads: state, sound type, ring repeat, loop timer, loop repeat, current loop, loop ring repeat, vibrate.
        assertArrayEquals(new int[]{0, 0, 3, 1, 5, 0, 1, 1}, db.getSoundSettings(1));

        // A second screen built over the same database shows each stored value, with the singular
        // time for 1.
        TimerSettingsActivity again = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        assertEquals("Silent", text(again, R.id.txt_CT_set_sound_type));
        assertEquals("3 times", text(again, R.id.txt_CT_set_default_ring_repeat));
        assertEquals("5 times", text(again, R.id.txt_CT_set_loop_repeat));
        assertEquals("1 time", text(again, R.id.txt_CT_set_loop_ring_repeat));
        assertTrue(((Switch) again.findViewById(R.id.switch_CT_loop_timer)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_CT_vibrate)).isChecked());
    }

    @Test
    public void soundFromTheBuiltInListIsKeptInTheTimerRow() {
        // A beep sound is registered through TimerServiceTest before row 1 of the sound type list,
        // Alarm, starts the picker for a result.
        TimerServiceTest.registerSounds("beep");
        choose(R.id.txt_CT_set_sound_type, 1);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(101, pick.requestCode);

        // The picker is built from the intent the settings screen sent; ticking row 6 and saving
        // sets RESULT_OK and a result intent, which is handed back.
        PickSongsFromPhoneActivity picker = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.listView_music_selector);
        list.getAdapter().getView(6, null, list).findViewById(R.id.checkBox1).performClick();
        picker.findViewById(R.id.txt_pick_song_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals("Alarm", text(settings, R.id.txt_CT_set_sound_type));
        assertEquals("Beep", text(settings, R.id.txt_CT_set_select_sound));
        TimerPreset row = db.getTimerPreset(1);
        assertEquals(1, row.getSoundType());
        assertEquals("Beep", row.getSoundName());
        // Picker row 6 is kept as the alarm position, beside the name Beep and the tone uri RAW
        // plus the raw name.
        assertEquals(6, row.getAlarmPosition());
        assertEquals(TimerServiceTest.RAW + "beep", db.getTimerToneUri(1));
    }

    @Test
    public void choosingAlarmAgainAndCancellingThePickerKeepsTheStoredSound() {
        // Stores the sound the previous test ends with, then builds a new screen so it starts from
        // that sound; the screen from setUp is dropped.
        db.updateAlarmSound(1, 1, 6, "Beep", TimerServiceTest.RAW + "beep");
        settings = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        choose(R.id.txt_CT_set_sound_type, 1);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled result with no intent must leave both the shown name and the stored uri as
        // they were.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Beep", text(settings, R.id.txt_CT_set_select_sound));
        assertEquals(TimerServiceTest.RAW + "beep", db.getTimerToneUri(1));
    }

    @Test
    public void customPresetsReplaceThe5h6h8hButtons() {
        // Three custom presets: 1 h 30 min, 45 min and 10 s.
        setPreset(R.id.btn_custom_1, 1, 30, 0);
        setPreset(R.id.btn_custom_2, 0, 45, 0);
        setPreset(R.id.btn_custom_3, 0, 0, 10);
        assertEquals("01:30:00", text(settings, R.id.btn_custom_1));

        // On the timer tab the preset dialog's 5h, 6h and 8h buttons show the custom values
        // instead, in a short form where only one unit is set.
        MainActivity main = TimerServiceTest.openTimerTab();
        main.findViewById(R.id.img_CT_preset).performClick();
        idle(500);
        Dialog presets = ShadowDialog.getLatestDialog();
        assertEquals("01:30:00", ((TextView) presets.findViewById(R.id.btn_5_hour)).getText().toString());
        assertEquals("45 min", ((TextView) presets.findViewById(R.id.btn_6_hour)).getText().toString());
        assertEquals("10 sec", ((TextView) presets.findViewById(R.id.btn_8_hour)).getText().toString());
        // Tapping the middle button loads the 45 minute preset: the display reads 00:45:00 and the
        // stored timer time is 45 × 60 = 2700 seconds.
        presets.findViewById(R.id.btn_6_hour).performClick();
        idle(100);
        assertEquals("00:45:00", text(main, R.id.txt_CT_time_display));
        assertEquals(2700, AlarmDatabase.getInstance(main).getTimerTime(1));
    }
}
