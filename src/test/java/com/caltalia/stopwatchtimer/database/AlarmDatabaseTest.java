/*
 * Tests AlarmDatabase's alarm, interval-preset and timer-preset tables against the real SQLite
 * database under Robolectric. The constructor wipes the database before taking the singleton, and
 * JUnit builds a new instance for each test, so every test starts with empty tables. Labels go in
 * already quote-escaped and must come back unescaped. The helpers fill the long positional
 * constructors, with only a few fields varied per test.
 */
package com.caltalia.stopwatchtimer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;
import com.caltalia.stopwatchtimer.service.TimerServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlarmDatabaseTest {

    /**
     * Prefix of the raw-resource ringtone URIs that the rows store and read back.
     */
    private static final String URI = "android.resource://com.caltalia.stopwatchtimer/raw/";

    private final AlarmDatabase db;

    public AlarmDatabaseTest() {
        // freshDatabase must run before getInstance so the instance is taken after the wipe.
        TimerServiceTest.freshDatabase();
        db = AlarmDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    // The screens pass labels through escapeQuotes (Bob's -> Bob''s) before saving.
    private static AlarmData alarm(long id, String escapedLabel, int hour) {
        // Only the id, label and hour vary; the minute is always 30 and the other positions are
        // fixed.
        return new AlarmData(id, escapedLabel, 1, 5000L, hour, 30, 0, 1, 0, 0, 0, 0, 0, 1, "Alert Soft",
                URI + "alert_soft", 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0L, 0L);
    }

    private static IntervalPreset preset(long id, String title, int repeat) {
        // Every preset has a work time of 30 s and a rest time of 15 s, which the assertions below
        // rely on.
        return new IntervalPreset(id, title, repeat, "Exercise", 30L, "Desk Bell", URI + "desk_bell", 15,
                "Recover", 15L, "Bleep", URI + "bleep", 9, 10, 1, 60L, "Fire Pager", URI + "fire_pager", 18, 1,
                "Gun Cocking", URI + "gun_cocking", 23, 0L, "Magic Tone", URI + "magic_tone", 25, 0L,
                "Claps and Cheers", URI + "claps_and_cheers", 14);
    }

    @Test
    public void alarmIsSavedReadUpdatedEnabledAndDeleted() {
        assertNull(db.getAlarm(1L));   // AddAlarmActivity/AlarmSettingsActivity seed row 1 on null

        long id = 100100100L;
        // The label goes in with a doubled quote and is expected back with a single one.
        db.saveAlarm(alarm(id, "Bob''s alarm", 7));
        AlarmData read = db.getAlarm(id);
        assertEquals("Bob's alarm", read.getLabel());
        assertEquals(7, read.getHour());
        assertEquals(URI + "alert_soft", read.getRingtoneUri());

        // The preview row 99 is saved again over the earlier one; AlarmListAdapter escapes the
        // label it read back
        db.saveAlarm(alarm(99L, "x", 6));
        // The label read back is unescaped, so it is escaped again before it is saved.
        db.saveAlarm(alarm(99L, read.getLabel().replaceAll("'", "''"), 6));
        assertEquals("Bob's alarm", db.getAlarm(99L).getLabel());
        // Only the saved alarm and one row 99 remain, so saving an existing id replaces that row
        // and does not add a second one.
        assertEquals(2, db.getAllAlarms().size());

        // updateAlarm takes the whole row positionally, changing here the label, the trigger
        // millis (6000), the hour and minute (9:15), the Saturday flag and the ringtone.
        db.updateAlarm(id, "Ann''s", 1, 6000L, 9, 15, 0, 0, 0, 0, 0, 0, 1, 1, "Bleep", URI + "bleep", 1, 8, 0,
                0, 0, 0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0L, 0L);
        read = db.getAlarm(id);
        assertEquals("Ann's", read.getLabel());
        assertEquals(9, read.getHour());
        assertEquals(1, read.getSaturday());
        assertEquals("Bleep", read.getRingtone());

        db.setAlarmEnabled(id, 0);
        assertEquals(0, db.getAlarm(id).getEnabled());

        db.deleteAlarm(id);
        assertNull(db.getAlarm(id));
    }

    @Test
    public void intervalPresetIsInsertedSelectedUpdatedAndDeleted() {
        // An empty intervals table gives a count of 0 and null from both lookups, not an
        // exception.
        assertEquals(0, db.getIntervalCount());
        assertNull(db.getFirstIntervalPreset());
        assertNull(db.getInterval(1L));

        db.addInterval(preset(1L, "Interval Timer", 1));
        db.addInterval(preset(52L, "Legs", 0));
        assertEquals(2, db.getIntervalCount());
        assertEquals(30L, db.getInterval(1L).getWorkTime());

        // Selecting 52 leaves preset 1 unselected; getAllIntervals lists preset 1 first.
        db.setSelectedInterval(52L);
        ArrayList<IntervalPreset> all = db.getAllIntervals();
        assertEquals(1L, all.get(0).getIntervalId());
        assertEquals(0, all.get(0).getSelectedFlag());
        assertEquals(1, all.get(1).getSelectedFlag());

        // IntervalAddEditActivity's edit keeps the order (repeat) it loaded
        IntervalPreset p = db.getInterval(52L);
        // The selected flag loaded from the row is passed back, so the update keeps preset 52
        // selected.
        db.updateInterval(52L, "Arms", p.getSelectedFlag(), "Push", 45L, "Bleep", URI + "bleep", 9, "Rest", 20L,
                "Bleep", URI + "bleep", 9, 8, 2, 30L, "Fire Pager", URI + "fire_pager", 18, 1, "Gun Cocking",
                URI + "gun_cocking", 23, 10L, "Magic Tone", URI + "magic_tone", 25, 5L, "Claps and Cheers",
                URI + "claps_and_cheers", 14);
        p = db.getInterval(52L);
        assertEquals("Arms", p.getTitle());
        assertEquals(1, p.getSelectedFlag());
        assertEquals(45L, p.getWorkTime());
        assertEquals(20L, p.getRestTime());
        assertEquals(8, p.getSetsPerCycle());

        db.deleteInterval(1L);
        assertNull(db.getInterval(1L));
        // After id 1 is deleted, preset 52 is the only row and so the first one.
        assertEquals(52L, db.getFirstIntervalPreset().getIntervalId());
    }

    @Test
    public void timerRowKeepsTimeStateAndSoundSettings() {
        assertEquals(0, db.getTimerPresetCount());
        // TimerFragment's seed of row 1
        db.insertTimerPreset(new TimerPreset(1, "Timer", 0, 1, "Alert Soft", URI + "alert_soft",
                0, 120L, 120L, 120L, 0, 0, 0, 0, 2, 0, 0, 100));
        assertEquals(1, db.getTimerPresetCount());
        assertEquals(120L, db.getTimerTime(1));

        db.setTimerTime(1, 300L, 0);
        // updateTimerState writes the state and the remaining time, but leaves the total time that
        // setTimerTime stored.
        db.updateTimerState(1, 1, 250L, 0);
        assertEquals(300L, db.getTimerTime(1));
        assertEquals(250L, db.getTimerRemaining(1));
        assertEquals(1, db.getTimerState(1));
        db.setState(1, 2);
        db.saveRemainingTimeAndTimestamp(1, 200L, 777L);
        TimerPreset t = db.getTimerPreset(1);
        assertEquals(2, t.getTimerState());
        assertEquals(200L, t.getRemainingTime());
        assertEquals(777L, t.getLastUpdateTime());

        db.updateAlarmSound(1, 1, 4, "Bleep", URI + "bleep");
        db.updateDefaultRingRepeat(1, 3);
        db.updateLoopTimer(1, 1);
        db.updateLoopRepeat(1, 5);
        db.setCurrentLoop(1, 2);
        db.updateLoopRingRepeat(1, 4);
        db.updateVibrate(1, 1);
        assertEquals(URI + "bleep", db.getTimerToneUri(1));
        // Eight values in the order getSoundSettings returns them, after the seven update calls
        // above.
        assertArrayEquals(new int[]{2, 1, 3, 1, 5, 2, 4, 1}, db.getSoundSettings(1));
        assertEquals(1, db.getLoopTimer(1));
        t = db.getTimerPreset(1);
        assertEquals(4, t.getAlarmPosition());
        assertEquals("Bleep", t.getSoundName());

        db.updateSound(1, 3, "Ring", "content://media/ring/7");
        // updateSound's second argument replaces index 1 of the sound settings, which was 1 after
        // updateAlarmSound, and also replaces the tone URI.
        assertEquals(3, db.getSoundSettings(1)[1]);
        assertEquals("content://media/ring/7", db.getTimerToneUri(1));
    }
}
