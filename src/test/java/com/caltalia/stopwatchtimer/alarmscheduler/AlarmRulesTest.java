/*
 * Tests which alarm id and trigger time the scheduler hands to the alarm service, and what
 * skipNextOccurrence stores. next() runs updateNextAlarm and reads all services started since,
 * keeping the last intent. It formats the result as id@time, so each assertion checks the
 * scheduler's pick after the rows saved so far. setUp resets the database and sets the test clock,
 * and tearDown restores the time zone.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caltalia.stopwatchtimer.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private AlarmDatabase db;

    @Before
    public void setUp() throws Exception {
        db = reset();
        localTime(12);
    }

    @After
    public void tearDown() {
        restoreTimeZone();
    }

    /** The alarm id and time that the scheduler hands to the alarm service. */
    private String next() {
        forgetLastStart();
        AlarmScheduler.updateNextAlarm(app(), false);
        Intent start = null;
        // Keeps only the last start. If no service started, start stays null and the next line
        // throws.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) start = i;
        return start.getLongExtra("Alarm_Id_Service", 0) + "@" + start.getLongExtra("Alarm_Time", 0);
    }

    @Test
    public void nextTriggerIsTheEarliestEnabledOccurrence() {
        // Its 11:00 time today has passed, so the next occurrence is its other day, three days on.
        db.saveAlarm(alarm(100100101L, "Passed today", 1, 0L, 11, 0, daysFromToday(0, 3)));
        assertEquals("100100101@" + at(11, 0, 3), next());
        // A disabled alarm is ignored even though it rings today.
        db.saveAlarm(alarm(100100102L, "Off", 0, 0L, 12, 30, daysFromToday(0)));
        db.saveAlarm(alarm(100100103L, "Tomorrow", 1, 0L, 8, 0, daysFromToday(1, 2)));
        assertEquals("100100103@" + at(8, 0, 1), next());
        // A one-time alarm has no weekdays and uses its stored trigger time, 13:00 today, which
        // beats tomorrow's 8:00.
        db.saveAlarm(alarm(100100104L, "Once", 1, at(13, 0, 0), 13, 0, new int[7]));
        assertEquals("100100104@" + at(13, 0, 0), next());
        // 12:45 today is the earliest occurrence left, so it wins over the 13:00 one-time alarm.
        db.saveAlarm(alarm(100100105L, "Ahead today", 1, 0L, 12, 45, daysFromToday(0, 5)));
        assertEquals("100100105@" + at(12, 45, 0), next());
    }

    @Test
    public void passedTimesLeaveTheNextAlarmToTheComingOccurrences() {
        // Listed by stored trigger time: the missed one-time alarm after the weekly one, then first.
        db.saveAlarm(alarm(100100101L, "Weekly", 1, at(13, 0, -7), 13, 0, daysFromToday(1)));
        db.saveAlarm(alarm(100100102L, "Missed", 1, at(9, 0, -1), 9, 0, new int[7]));
        assertEquals("100100101@" + at(13, 0, 1), next());
        // Changing the stored trigger of the weekly alarm does not change the result: the next
        // occurrence is still tomorrow.
        db.updateTrigger(100100101L, at(13, 0, 0), 1);
        assertEquals("100100101@" + at(13, 0, 1), next());
        // A skip whose following occurrence has rung as well
        db.updateTriggerTimes(100100101L, at(13, 0, -13), at(13, 0, -6));
        assertEquals("100100101@" + at(13, 0, 1), next());
    }

    @Test
    public void skipNextStoresTheSkippedAndTheFollowingOccurrence() {
        long[][] cases = {
                // today only, still ahead: today is skipped, a week later follows
                {at(13, 0, 0), at(13, 0, 7)},
                // tomorrow and in four days
                {at(13, 0, 1), at(13, 0, 4)}};
        // Paired with cases: the first alarm rings only today, and the second rings tomorrow and
        // four days from now.
        int[][] days = {daysFromToday(0), daysFromToday(1, 4)};
        for (int i = 0; i < 2; i++) {
            long id = 100100101L + i;
            db.saveAlarm(alarm(id, "Weekly", 1, 0L, 13, 0, days[i]));
            AlarmScheduler.skipNextOccurrence(db.getAlarm(id), app());
            AlarmData a = db.getAlarm(id);
            assertEquals(cases[i][0] + " " + cases[i][1], a.getSkippedTime() + " " + a.getNextAfterSkipTime());
            // Deleting the row means the next case's skip and scheduling see only its own alarm.
            db.deleteAlarm(id);
        }
    }
}
