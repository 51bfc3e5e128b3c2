/*
 * Robolectric tests of the interval-preset editor, driven the way a user fills it in. Durations
 * are set through the wheel dialog, counts through the sets/cycles dialog, and the alert offset
 * through a list dialog. Each sound is picked in a real PickSongsFromPhoneActivity whose result is
 * fed back to the editor. After saving, every declared field of the stored IntervalPreset is
 * compared by reflection against an expected preset. Each test starts and ends with
 * IntervalServiceTest.tearDownRun.
 */
package com.caltalia.stopwatchtimer.interval_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.IntervalServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntervalAddEditActivityTest {
    static final String RAW = IntervalServiceTest.RAW;
    final Application app = RuntimeEnvironment.getApplication();
    IntervalAddEditActivity editor;
    AlarmDatabase db;

    @Before
    public void setUp() throws Exception {
        IntervalServiceTest.tearDownRun();
        db = AlarmDatabase.getInstance(app);
        // ShadowMediaPlayer only accepts data sources that have registered media info. These six
        // raw sounds are registered with a 200 ms duration and no preparation delay, so picking
        // them can load them.
        for (String s : new String[]{"air_horn", "army", "ball_bounce", "beep", "beep_twice", "bike_horn"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RAW + s)),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        IntervalServiceTest.tearDownRun();
    }

    /**
     * id 0 puts no "Interval_Id" extra on the intent, which opens the editor for a new preset.
     */
    void open(long id) {
        Intent i = new Intent(app, IntervalAddEditActivity.class);
        if (id != 0) i.putExtra("Interval_Id", id);
        editor = Robolectric.buildActivity(IntervalAddEditActivity.class, i).setup().get();
    }

    /**
     * Idling the main looper after the click lets dialogs, results and saves posted by the handler
     * finish before the test reads them.
     */
    void click(View parent, int id) {
        parent.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    Dialog clickForDialog(int id) {
        click(editor.getWindow().getDecorView(), id);
        return ShadowDialog.getLatestDialog();
    }

    void time(int id, int h, int m, int s) {
        // The wheels are set directly and read by the save button. The save view is passed as its
        // own parent so click can find it by id.
        Dialog d = clickForDialog(id);
        ((NumberPicker) d.findViewById(R.id.np_hours)).setValue(h);
        ((NumberPicker) d.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) d.findViewById(R.id.np_seconds)).setValue(s);
        click(d.findViewById(R.id.dialog_new_timer_save), R.id.dialog_new_timer_save);
    }

    /** Turns the ones wheel of the sets/cycles dialog, as a finger does, and saves. */
    void count(int id, int tens, int ones) {
        // The tens wheel is set without notifying its listener. Only the ones change reaches the
        // dialog, through the listener call below.
        Dialog d = clickForDialog(id);
        ((NumberPicker) d.findViewById(R.id.np_digit_1)).setValue(tens);
        NumberPicker onesPicker = d.findViewById(R.id.np_digit_2);
        int old = onesPicker.getValue();
        onesPicker.setValue(ones);
        // setValue alone does not fire OnValueChangeListener, so the listener is invoked by hand
        // with the old and new value.
        shadowOf(onesPicker).getOnValueChangeListener().onValueChange(onesPicker, old, ones);
        click(d.findViewById(R.id.dialog_sets_cycles_save), R.id.dialog_sets_cycles_save);
    }

    void choose(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row for that position, and
        // the click goes to that row's checkBox1.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox1).performClick();
    }

    /** Picks a sound from the built-in list in PickSongsFromPhoneActivity and hands its result back. */
    void sound(int id, int position) {
        click(editor.getWindow().getDecorView(), id);
        // The click must have started an activity for result, otherwise request is null and the
        // next line throws.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The picker is built from the exact request intent, and its result code and intent are
        // then delivered back to the editor as the answer to that request.
        PickSongsFromPhoneActivity picker = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, request.intent).setup().get();
        choose(picker.findViewById(R.id.listView_music_selector), position);
        click(picker.getWindow().getDecorView(), R.id.txt_pick_song_save);
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Produces "name=value" strings in getDeclaredFields order. Both sides of an equality use the
     * same class, so lists match only when every field, private ones included, is equal.
     */
    static List<Object> fields(IntervalPreset p) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Field f : IntervalPreset.class.getDeclaredFields()) {
            f.setAccessible(true);
            values.add(f.getName() + "=" + f.get(p));
        }
        return values;
    }

    @Test
    public void newPresetIsSavedWithEveryField() throws Exception {
        open(0);
        ((EditText) editor.findViewById(R.id.edt_interval_timer_name)).setText("Legs");
        ((EditText) editor.findViewById(R.id.edt_high_name)).setText("Sprint");
        ((EditText) editor.findViewById(R.id.edt_low_name)).setText("Walk");
        // 45 s high. Low is 1:15 = 75 s, recovery 1:30 = 90 s, warm-up 120 s, cool-down 1:01:01 =
        // 3661 s, all as expected below.
        time(R.id.txt_set_high_duration, 0, 0, 45);
        // Picker positions 1, 4, 5, 6, 7 and 8 come back as air_horn, army, ball_bounce, beep,
        // beep_twice and bike_horn, with the position stored beside each sound.
        sound(R.id.txt_set_high_sound, 1);
        time(R.id.txt_set_low_duration, 0, 1, 15);
        sound(R.id.txt_set_low_sound, 4);
        // Tens 1 and ones 2 make 12, shown as "12  sets". Cycles get tens 0 and ones 3.
        count(R.id.txt_set_interval_sets, 1, 2);
        count(R.id.txt_set_interval_cycles, 0, 3);
        time(R.id.txt_set_cycle_recovery, 0, 1, 30);
        sound(R.id.txt_set_cycle_sound, 5);
        // List position 3 in the time-remaining dialog is stored as 3 in the preset.
        Dialog alert = clickForDialog(R.id.txt_set_time_remaining);
        choose(alert.findViewById(R.id.dialog_listview_list), 3);
        click(alert.findViewById(R.id.dialog_listview_save), R.id.dialog_listview_save);
        sound(R.id.txt_set_countdown_alert, 6);
        time(R.id.txt_set_warm_up, 0, 2, 0);
        sound(R.id.txt_set_warm_up_sound, 7);
        time(R.id.txt_set_cool_down, 1, 1, 1);
        sound(R.id.txt_set_cool_down_sound, 8);
        assertEquals("12  sets", ((TextView) editor.findViewById(R.id.txt_set_interval_sets)).getText().toString());
        click(editor.getWindow().getDecorView(), R.id.txt_interval_save);

        // Saving finishes the editor and adds exactly one row.
        assertTrue(editor.isFinishing());
        assertEquals(1, db.getIntervalCount());
        IntervalPreset saved = db.getAllIntervals().get(0);
        // A new preset never takes a small id. Its generated id is at least 100100100 and is
        // copied into the expected preset.
        assertTrue(saved.getIntervalId() >= 100100100L);
        // the preset's "cycles" slot holds the sets (12) and its "sets" slot the cycles (3), as the default preset does
        assertEquals(fields(new IntervalPreset(saved.getIntervalId(), "Legs", 0,
                "Sprint", 45, "Air Horn", RAW + "air_horn", 1, "Walk", 75, "Army", RAW + "army", 4,
                12, 3, 90, "Ball Bounce", RAW + "ball_bounce", 5, 3, "Beep", RAW + "beep", 6,
                120, "Beep Twice", RAW + "beep_twice", 7, 3661, "Bike Horn", RAW + "bike_horn", 8)), fields(saved));
    }

    @Test
    public void savedPresetLoadsAndSavesBackUnchangedWhereUntouched() throws Exception {
        // Sounds such as boop, ting and pling have no registered media info. The round trip below
        // works only while nothing asks the player to load them.
        IntervalPreset stored = new IntervalPreset(5, "Tabata", 1, "Go", 20, "Beep", RAW + "beep", 6,
                "Stop", 10, "Boop", RAW + "boop", 11, 8, 3, 60, "Ting", RAW + "ting", 48, 2, "Pling", RAW + "pling", 31,
                15, "Soft", RAW + "soft", 43, 25, "Whip", RAW + "whip", 51);
        db.addInterval(stored);
        open(5);
        assertEquals("Tabata", ((EditText) editor.findViewById(R.id.edt_interval_timer_name)).getText().toString());
        assertEquals("00:00:20", ((TextView) editor.findViewById(R.id.txt_set_high_duration)).getText().toString());
        assertEquals("8", ((TextView) editor.findViewById(R.id.txt_set_interval_sets)).getText().toString());
        assertEquals("3", ((TextView) editor.findViewById(R.id.txt_set_interval_cycles)).getText().toString());
        // The stored alert value 2 is displayed as "4 Seconds".
        assertEquals("4 Seconds", ((TextView) editor.findViewById(R.id.txt_set_time_remaining)).getText().toString());
        click(editor.getWindow().getDecorView(), R.id.txt_interval_save);
        // Saving without edits must store back field-for-field what was loaded.
        assertEquals(fields(stored), fields(db.getInterval(5)));

        open(5);
        ((EditText) editor.findViewById(R.id.edt_interval_timer_name)).setText("Tabata 2");
        // Only the name and the low duration (now 40 s) change. Every other field keeps its stored
        // value.
        time(R.id.txt_set_low_duration, 0, 0, 40);
        click(editor.getWindow().getDecorView(), R.id.txt_interval_save);
        assertEquals(fields(new IntervalPreset(5, "Tabata 2", 1, "Go", 20, "Beep", RAW + "beep", 6,
                "Stop", 40, "Boop", RAW + "boop", 11, 8, 3, 60, "Ting", RAW + "ting", 48, 2, "Pling", RAW + "pling", 31,
                15, "Soft", RAW + "soft", 43, 25, "Whip", RAW + "whip", 51)), fields(db.getInterval(5)));
        // Saving an opened preset replaces row 5 rather than adding a second row.
        assertEquals(1, db.getIntervalCount());
    }
}
