/*
 * Test helpers that start each alarm test from a fresh database and scheduler, pin the local time
 * of day by swapping the default time zone, build alarms and drive the alarm screens. A test
 * usually calls reset and localTime first, then saves alarms or taps views. It then calls
 * runStartedServices so queued alarm-service starts are handled, and reads results through
 * userAlarm, nextAlarmClock or rows. The default zone is JVM-wide, so restoreTimeZone should
 * follow localTime.
 */
package com.caltalia.stopwatchtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.view.View;
import android.widget.*;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.*;
import com.caltalia.stopwatchtimer.service.AlarmService;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

/** Shared set-up for the alarm tests: fresh statics, a fixed local time of day, the alarm service run as started. */
public final class AlarmTestKit {
    /**
     * Captured when the class loads, before any localTime call, so restoreTimeZone returns to the
     * machine's own zone.
     */
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private AlarmTestKit() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The database and scheduler keep statics bound to the previous test's application. */
    public static AlarmDatabase reset() throws Exception {
        // Both statics are cleared by reflection, so the next getInstance opens a database for
        // this test's application and the scheduler's alarmManager no longer points at the old
        // one.
        for (Field f : new Field[]{AlarmDatabase.class.getDeclaredField("instance"), AlarmScheduler.class.getDeclaredField("alarmManager")}) {
            f.setAccessible(true);
            // Only the database is closed before being dropped; the alarm manager field is simply
            // cleared.
            if (f.get(null) instanceof AlarmDatabase) ((AlarmDatabase) f.get(null)).close();
            f.set(null, null);
        }
        return AlarmDatabase.getInstance(app());
    }

    /** Local time of day becomes hour:00 (plus the seconds the test takes), whatever the machine clock. */
    public static void localTime(int hour) {
        // The offset turns the current instant into hour:00 local time. Example: hour 7 at 10:30
        // UTC gives floorMod(25200000 - 37800000, 86400000) = 73800000. That is above half a day,
        // so it becomes -12600000, a -3:30 zone where it is 07:00.
        long day = 86400000L, offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis(), day);
        // Keeping the offset within plus or minus 12 hours fits it in an int and gives a zone with
        // no daylight rules, so local time never jumps during the test.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "TEST"));
    }

    public static void restoreTimeZone() {
        TimeZone.setDefault(ORIGINAL);
    }

    /** As if the last alarm-service start was long ago (the scheduler skips starts within 1.2 s). */
    public static void forgetLastStart() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("al_wo_se_ti").commit();
    }

    /** Today (local) at hour:minute, plus days. */
    public static long at(int hour, int minute, int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Days are added as whole 24-hour spans; in the fixed-offset zone from localTime, that
        // always lands on the same clock time.
        return c.getTimeInMillis() + days * 86400000L;
    }

    /** Day flags Sunday..Saturday with only these offsets from today set (0 = today). */
    public static int[] daysFromToday(int... offsets) {
        int[] d = new int[7];
        // Indexes wrap past Saturday: on a Friday (DAY_OF_WEEK 6), offset 2 sets index (6 - 1 + 2)
        // % 7 = 0, which is Sunday.
        for (int o : offsets) d[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + o) % 7] = 1;
        return d;
    }

    public static AlarmData alarm(long id, String label, int enabled, long trigger, int hour, int minute, int[] d) {
        return new AlarmData(id, label, enabled, trigger, hour, minute, d[0], d[1], d[2], d[3], d[4], d[5], d[6], 1, "Alert Soft",
                "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft", 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0L, 0L);
    }

    /** The only alarm with an id above 100, null when there is none. */
    public static AlarmData userAlarm(AlarmDatabase db) {
        List<AlarmData> found = new ArrayList<>();
        for (AlarmData a : db.getAllAlarms()) if (a.getId() > 100) found.add(a);
        // Zero matches and several matches both give null, so a check on the result fails if
        // saving made no alarm or more than one.
        return found.size() == 1 ? found.get(0) : null;
    }

    /** Runs every service start the app has sent so far, in order, the way the system delivers them. */
    public static void runStartedServices() {
        // getNextStartedService removes each intent it returns, so starts of other services are
        // drained without being run.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (AlarmService.class.getName().equals(i.getComponent().getClassName())) {
                // Each start gets a fresh service instance, created and then given one
                // onStartCommand with flags 0 and start id 1.
                Robolectric.buildService(AlarmService.class, i).create().startCommand(0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Trigger time of the system's next alarm clock, 0 when none is set. */
    public static long nextAlarmClock() {
        AlarmManager.AlarmClockInfo info = ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        return info == null ? 0 : info.getTriggerTime();
    }

    public static ActivityController<MainActivity> openAlarmTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("GoToPage", 15)).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static RecyclerView alarmList(Activity main) {
        RecyclerView list = main.findViewById(R.id.al_recycler_view);
        // A RecyclerView creates no row views until it is laid out, so it gets a 1080 by 1920
        // layout here. Only rows that fit in that area become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Each row of the alarm tab as "name|time|am-pm|days|on-off". */
    public static List<String> rows(Activity main) {
        RecyclerView list = alarmList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            rows.add(text(r, R.id.txt_al_row_name) + "|" + text(r, R.id.txt_al_row_time) + "|" + text(r, R.id.txt_al_row_am_pm) + "|"
                    + text(r, R.id.txt_al_row_days) + "|" + (((Switch) r.findViewById(R.id.switch_al_row)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    /** Taps the row with this text in the latest list dialog, then the dialog's Save. */
    public static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        // The shadow ListView creates item views only after populateItems, so the text search
        // would find nothing without it.
        shadowOf(list).populateItems();
        shadowOf(list).findItemContainingText(text).performClick();
        // Save is tapped after the row, and the looper is idled so the dialog's result reaches the
        // screen before the test reads it.
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    /** Taps the clock (clockId), sets the time in its dialog and saves. */
    public static void setClock(Activity a, int clockId, int hour, int minute) {
        click(a, clockId);
        Dialog clock = ShadowDialog.getLatestDialog();
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setHour(hour);
        ((TimePicker) clock.findViewById(R.id.timePicker_clock)).setMinute(minute);
        clock.findViewById(R.id.dialog_clock_save).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        // Texts are read from the decor view and joined with a bar; for example, two ids showing
        // Silent and None give Silent|None.
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(text(a.getWindow().getDecorView(), id));
        return s.toString();
    }
}
