package com.caltalia.stopwatchtimer.fragment;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class AlarmListFragmentTest {
    private AlarmDatabase db;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        db = reset();
        localTime(12);
    }

    @After
    public void tearDown() {
        restoreTimeZone();
    }

    private RecyclerView openAlarmTab() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("GoToPage", 15)).setup();
        ShadowLooper.idleMainLooper();
        return layout();
    }

    private RecyclerView layout() {
        RecyclerView list = main.get().findViewById(R.id.al_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Each row as "name|time|am-pm|days|on-off". */
    private List<String> rows() {
        RecyclerView list = layout();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            rows.add(text(r, R.id.txt_al_row_name) + "|" + text(r, R.id.txt_al_row_time) + "|" + text(r, R.id.txt_al_row_am_pm)
                    + "|" + text(r, R.id.txt_al_row_days) + "|" + (((Switch) r.findViewById(R.id.switch_al_row)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    @Test
    public void tabListsAlarmsWithTheirRepeatText() {
        db.saveAlarm(alarm(1L, "Alarm", 0, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(99L, "Preview", 1, 0L, 8, 0, new int[7]));
        db.saveAlarm(alarm(100100101L, "Work", 1, 0L, 7, 5, new int[]{0, 1, 1, 1, 1, 1, 0}));
        db.saveAlarm(alarm(100100102L, "Daily", 1, 0L, 0, 30, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100103L, "Lazy", 0, 0L, 19, 30, new int[]{1, 0, 0, 0, 0, 0, 1}));
        db.saveAlarm(alarm(100100104L, "Sun Wed", 1, 0L, 12, 45, new int[]{1, 0, 0, 1, 0, 0, 0}));
        db.saveAlarm(alarm(100100105L, "Later", 1, at(13, 0, 0), 13, 0, new int[7]));
        db.saveAlarm(alarm(100100106L, "Morning", 1, at(11, 0, 1), 11, 0, new int[7]));

        openAlarmTab();
        List<String> rows = rows();
        assertEquals(6, rows.size());
        assertTrue(rows.contains("Work|7:05|AM|Weekdays|on"));
        assertTrue(rows.contains("Daily|12:30|AM|Every day|on"));
        assertTrue(rows.contains("Lazy|7:30|PM|Weekends|off"));
        assertTrue(rows.contains("Sun Wed|12:45|PM|Sun  Wed  |on"));
        assertTrue(rows.contains("Later|1:00|PM|Today|on"));
        assertTrue(rows.contains("Morning|11:00|AM|Tomorrow|on"));
        RecyclerView list = layout();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView time = list.getChildAt(i).findViewById(R.id.txt_al_row_time);
            boolean off = text(list.getChildAt(i), R.id.txt_al_row_name).equals("Lazy");
            assertEquals(off ? Color.parseColor("#A1FFFFFF") : Color.WHITE, time.getCurrentTextColor());
        }
    }

    @Test
    public void sortButtonCyclesTheThreeOrders() {
        db.saveAlarm(alarm(100100101L, "X", 1, 0L, 13, 0, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100102L, "Y", 0, 0L, 9, 0, new int[]{1, 1, 1, 1, 1, 1, 1}));
        db.saveAlarm(alarm(100100103L, "Z", 1, at(11, 0, 1), 11, 0, new int[7]));
        openAlarmTab();
        assertEquals("[X, Y, Z]", names());
        ImageView sort = main.get().findViewById(R.id.sort_alarms);
        String[] toasts = {"Sort by active alarms", "Sort alarms by time", "Sort alarms chronologically"};
        int[] icons = {R.drawable.sort_active, R.drawable.sort_time, R.drawable.sort_date};
        String[] orders = {"[Z, X, Y]", "[Y, Z, X]", "[X, Y, Z]"};
        for (int i = 0; i < 3; i++) {
            sort.performClick();
            shadowOf(main.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals((i + 1) % 3, AppPrefs.getAlarmSortMethod(app()));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(sort.getDrawable()).getCreatedFromResId());
            assertEquals(orders[i], names());
        }
    }

    private void tapSwitch() {
        Switch sw = layout().getChildAt(0).findViewById(R.id.switch_al_row);
        sw.setPressed(true);
        sw.performClick();
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    @Test
    public void rowSwitchEnablesAndDisablesWithTriggerAndSchedule() {
        long id = 100100101L;
        db.saveAlarm(alarm(id, "Once", 0, at(13, 0, -1), 13, 0, new int[7]));
        openAlarmTab();
        tapSwitch();
        assertEquals(1, db.getAlarm(id).getEnabled());
        assertEquals(at(13, 0, 0), db.getAlarm(id).getTriggerTime());
        assertEquals(at(13, 0, 0), nextAlarmClock());
        assertEquals("[Once|1:00|PM|Today|on]", rows().toString());
        tapSwitch();
        assertEquals(0, db.getAlarm(id).getEnabled());
        assertEquals(0, nextAlarmClock());
        assertEquals("[Once|1:00|PM|Today|off]", rows().toString());
    }

    private PopupMenu openRowMenu() {
        layout().getChildAt(0).findViewById(R.id.txt_al_row_menu).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    @Test
    public void rowMenuDeleteRemovesTheAlarmFromListAndSchedule() {
        db.saveAlarm(alarm(100100101L, "Weekly", 1, 0L, 13, 0, daysFromToday(1)));
        db.saveAlarm(alarm(100100102L, "Once", 1, at(14, 0, 0), 14, 0, new int[7]));
        openAlarmTab();
        runStartedServices();
        assertEquals(at(14, 0, 0), nextAlarmClock());
        forgetLastStart();
        PopupMenu menu = openRowMenu();
        assertFalse(menu.getMenu().findItem(R.id.action_alarm_skip_next).isVisible());
        pick(menu, R.id.action_alarm_delete);
        assertEquals("[Weekly]", names());
        assertNull(db.getAlarm(100100102L));
        assertEquals(at(13, 0, 1), nextAlarmClock());
        forgetLastStart();
        pick(openRowMenu(), R.id.action_alarm_delete);
        assertEquals("[]", names());
        assertNull(db.getAlarm(100100101L));
        assertEquals(0, nextAlarmClock());
    }

    @Test
    public void rowMenuPreviewShowsACopyAsAlarm99() {
        db.saveAlarm(alarm(100100101L, "Tea", 1, 0L, 16, 20, daysFromToday(2)));
        openAlarmTab();
        pick(openRowMenu(), R.id.action_alarm_preview);
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(99L, shown.getLongExtra("Alarm_Id", 0));
        AlarmData preview = db.getAlarm(99L);
        assertEquals("Tea 16:20 1", preview.getLabel() + " " + preview.getHour() + ":" + preview.getMinute() + " " + preview.getEnabled());
    }

    @Test
    public void rowMenuSkipsTheNextOccurrenceAndUndoes() {
        long id = 100100101L;
        db.saveAlarm(alarm(id, "Mondays", 1, 0L, 11, 0, daysFromToday(0)));
        openAlarmTab();
        runStartedServices();
        assertEquals(at(11, 0, 7), nextAlarmClock());
        forgetLastStart();
        PopupMenu menu = openRowMenu();
        assertEquals("Skip next", menu.getMenu().findItem(R.id.action_alarm_skip_next).getTitle().toString());
        pick(menu, R.id.action_alarm_skip_next);
        assertEquals(at(11, 0, 14), nextAlarmClock());
        forgetLastStart();
        menu = openRowMenu();
        assertEquals("Undo skip next", menu.getMenu().findItem(R.id.action_alarm_skip_next).getTitle().toString());
        pick(menu, R.id.action_alarm_skip_next);
        assertEquals(at(11, 0, 7), nextAlarmClock());
        assertEquals("Skip next", openRowMenu().getMenu().findItem(R.id.action_alarm_skip_next).getTitle().toString());
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (String r : rows()) names.add(r.substring(0, r.indexOf('|')));
        return names.toString();
    }
}
