/*
 * Drives the alarm tab of MainActivity in Robolectric. Each test seeds alarm rows straight into
 * the database, opens the tab and runs the services it started. It then reads the rows as
 * pipe-joined strings and checks their text, the sort cycle, the row switch, the popup-menu
 * actions and the next alarm clock. setUp resets the database and fixes the local time with
 * localTime(12), and tearDown restores the time zone. The assertions depend on that fixed time,
 * with at(hour, minute, dayOffset) giving expected triggers.
 */
package com.caltalia.stopwatchtimer.fragment;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.*;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmListFragmentTest {
    private AlarmDatabase db;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        db = reset();
        // Fixes the clock so that 13:00 today reads as Today and 11:00 on the next day reads as
        // Tomorrow.
        localTime(12);
    }

    @After
    public void tearDown() {
        // The time zone is process-wide, so it is put back after every test.
        restoreTimeZone();
    }

    private void open() {
        main = openAlarmTab().get();
        // Started services run right after the tab opens so the schedule exists before
        // nextAlarmClock is read.
        runStartedServices();
    }

    private String names() {
        List<String> names = new ArrayList<>();
        // Each row string starts with the label, up to the first pipe.
        for (String r : rows(main)) names.add(r.substring(0, r.indexOf('|')));
        return names.toString();
    }

    private void tapSwitch() {
        Switch sw = alarmList(main).getChildAt(0).findViewById(R.id.switch_al_row);
        // The switch is set pressed before the click; afterwards the looper and started services
        // are run so the database and schedule changes are finished before asserting.
        sw.setPressed(true);
        sw.performClick();
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    private PopupMenu openRowMenu() {
        alarmList(main).getChildAt(0).findViewById(R.id.txt_al_row_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private String skipTitle(PopupMenu menu) {
        return menu.getMenu().findItem(R.id.action_alarm_skip_next).getTitle().toString();
    }

    private void pick(PopupMenu menu, int item) {
        // Called before each menu pick so that only starts caused by that pick are seen.
        forgetLastStart();
        // The menu's listener is called directly with the item, standing in for a tap on the shown
        // popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    @Test
    public void tabListsAlarmsWithTheirRepeatText() {
        // Ids 1 and 99 are saved but not listed: eight rows saved, six shown.
        db.saveAlarm(alarm(1L, "Alarm", 0, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(99L, "Preview", 1, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(100100101L, "Work", 1, 0L, 7, 5, new int[]{0, 1, 1, 1, 1, 1, 0}));
        db.saveAlarm(alarm(100100102L, "Daily", 1, 0L, 0, 30, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100103L, "Lazy", 0, 0L, 19, 30, new int[]{1, 0, 0, 0, 0, 0, 1}));
        db.saveAlarm(alarm(100100104L, "Sun Wed", 1, 0L, 12, 45, new int[]{1, 0, 0, 1, 0, 0, 0}));
        db.saveAlarm(alarm(100100105L, "Later", 1, at(13, 0, 0), 13, 0, new int[7]));
        db.saveAlarm(alarm(100100106L, "Morning", 1, at(11, 0, 1), 11, 0, new int[7]));
        open();
        List<String> rows = rows(main);
        assertEquals(6, rows.size());
        // The Sunday-and-Wednesday label is expected with two spaces after each day name.
        for (String row : new String[]{"Work|7:05|AM|Weekdays|on", "Daily|12:30|AM|Every day|on", "Lazy|7:30|PM|Weekends|off",
                "Sun Wed|12:45|PM|Sun  Wed  |on", "Later|1:00|PM|Today|on", "Morning|11:00|AM|Tomorrow|on"}) {
            assertTrue(row, rows.contains(row));
        }
        RecyclerView list = alarmList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView time = list.getChildAt(i).findViewById(R.id.txt_al_row_time);
            // The time of a switched-off row is expected in translucent white (#A1FFFFFF), that of
            // an enabled row in plain white.
            assertEquals(rows.get(i).endsWith("off") ? Color.parseColor("#A1FFFFFF") : Color.WHITE, time.getCurrentTextColor());
        }
    }

    @Test
    public void sortButtonCyclesTheThreeOrders() {
        db.saveAlarm(alarm(100100101L, "X", 1, 0L, 13, 0, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100102L, "Y", 0, 0L, 9, 0, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100103L, "Z", 1, at(11, 0, 1), 11, 0, new int[7]));
        open();
        assertEquals("[X, Y, Z]", names());
        ImageView sort = main.findViewById(R.id.sort_alarms);
        String[] toasts = {"Sort by active alarms", "Sort alarms by time", "Sort alarms chronologically"};
        int[] icons = {R.drawable.sort_active, R.drawable.sort_time, R.drawable.sort_date};
        // Each tap moves the stored sort method to (i + 1) % 3, so 1, 2, then back to 0, with the
        // matching toast, icon and order; for example, after the first tap Z, the next one-time
        // alarm, leads and the switched-off Y is last.
        String[] orders = {"[Z, X, Y]", "[Y, Z, X]", "[X, Y, Z]"};
        for (int i = 0; i < 3; i++) {
            sort.performClick();
            // One second of looper time lets the posted work of the tap finish before the list is
            // read.
            shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals((i + 1) % 3, AppPrefs.getAlarmSortMethod(app()));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(sort.getDrawable()).getCreatedFromResId());
            assertEquals(orders[i], names());
        }
    }

    @Test
    public void rowTapWhileTheSortButtonTurnsIsDropped() {
        db.saveAlarm(alarm(100100101L, "X", 1, 0L, 13, 0, new int[]{1, 1, 1, 1, 1, 1, 1}));
        open();
        android.view.View row = alarmList(main).getChildAt(0);
        main.findViewById(R.id.sort_alarms).performClick();
        shadowOf(main.getMainLooper()).runOneTask(); // the turn starts
        // Tapped while the turn is still running: no activity is started and the list stays as it
        // was.
        row.performClick();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[X]", names());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void rowSwitchEnablesAndDisablesWithTriggerAndSchedule() {
        long id = 100100101L;
        // The stored trigger is yesterday's 13:00; turning the alarm on must move it to today's
        // 13:00, which is still ahead of the fixed clock.
        db.saveAlarm(alarm(id, "Once", 0, at(13, 0, -1), 13, 0, new int[7]));
        open();
        tapSwitch();
        assertEquals(1, db.getAlarm(id).getEnabled());
        assertEquals(at(13, 0, 0), db.getAlarm(id).getTriggerTime());
        assertEquals(at(13, 0, 0), nextAlarmClock());
        assertEquals("[Once|1:00|PM|Today|on]", rows(main).toString());
        tapSwitch();
        assertEquals(0, db.getAlarm(id).getEnabled());
        // nextAlarmClock returns 0 when no alarm clock is set.
        assertEquals(0, nextAlarmClock());
        assertEquals("[Once|1:00|PM|Today|off]", rows(main).toString());
    }

    @Test
    public void rowMenuDeleteRemovesTheAlarmFromListAndSchedule() {
        db.saveAlarm(alarm(100100101L, "Weekly", 1, 0L, 13, 0, daysFromToday(1)));
        // The one-time alarm at 14:00 today comes before the weekly one at 13:00 tomorrow, so it
        // is row 0, and its menu hides Skip next.
        db.saveAlarm(alarm(100100102L, "Once", 1, at(14, 0, 0), 14, 0, new int[7]));
        open();
        assertEquals(at(14, 0, 0), nextAlarmClock());
        PopupMenu menu = openRowMenu();
        assertFalse(menu.getMenu().findItem(R.id.action_alarm_skip_next).isVisible());
        pick(menu, R.id.action_alarm_delete);
        assertEquals("[Weekly]", names());
        assertNull(db.getAlarm(100100102L));
        // With the one-time alarm gone, the weekly alarm at 13:00 tomorrow is next.
        assertEquals(at(13, 0, 1), nextAlarmClock());
        pick(openRowMenu(), R.id.action_alarm_delete);
        assertEquals("[]", names());
        assertNull(db.getAlarm(100100101L));
        assertEquals(0, nextAlarmClock());
    }

    @Test
    public void rowMenuPreviewShowsACopyAsAlarm99() {
        db.saveAlarm(alarm(100100101L, "Tea", 1, 0L, 16, 20, daysFromToday(2)));
        open();
        pick(openRowMenu(), R.id.action_alarm_preview);
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName() + " 99", shown.getComponent().getClassName() + " " + shown.getLongExtra("Alarm_Id", 0));
        AlarmData preview = db.getAlarm(99L);
        // The copy in row 99 keeps the label, the time and the enabled flag of the alarm it was
        // made from.
        assertEquals("Tea 16:20 1", preview.getLabel() + " " + preview.getHour() + ":" + preview.getMinute() + " " + preview.getEnabled());
    }

    @Test
    public void rowMenuSkipsTheNextOccurrenceAndUndoes() {
        // The weekday is today but 11:00 has already passed at the fixed clock, so the next ring
        // is a week out.
        db.saveAlarm(alarm(100100101L, "Mondays", 1, 0L, 11, 0, daysFromToday(0)));
        open();
        assertEquals(at(11, 0, 7), nextAlarmClock());
        PopupMenu menu = openRowMenu();
        assertEquals("Skip next", skipTitle(menu));
        pick(menu, R.id.action_alarm_skip_next);
        // The skip moves the next ring to two weeks out and turns the menu item into Undo skip
        // next; undoing brings back the one-week time.
        assertEquals(at(11, 0, 14), nextAlarmClock());
        menu = openRowMenu();
        assertEquals("Undo skip next", skipTitle(menu));
        pick(menu, R.id.action_alarm_skip_next);
        assertEquals(at(11, 0, 7), nextAlarmClock());
        assertEquals("Skip next", skipTitle(openRowMenu()));
    }
}
