package com.caltalia.stopwatchtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.AlarmService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Shared set-up for the alarm tests: fresh statics, a fixed local time of day, the alarm service run as started. */
public final class AlarmTestKit {
    public static final String SOFT = "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft";
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private AlarmTestKit() {
    }

    /**
     * On a device BitmapFactory.decodeResource returns null for a resource that is no image (the
     * alarm notification passes an id); Robolectric's shadow throws instead.
     */
    @Implements(BitmapFactory.class)
    public static class DeviceBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The database and scheduler keep statics bound to the previous test's application. */
    public static AlarmDatabase reset() throws Exception {
        for (Field f : new Field[]{AlarmDatabase.class.getDeclaredField("instance"),
                AlarmScheduler.class.getDeclaredField("alarmManager")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        return AlarmDatabase.getInstance(app());
    }

    /** Local time of day becomes hour:00 (plus the seconds the test takes), whatever the machine clock. */
    public static void localTime(int hour) {
        long day = 86400000L;
        long offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis(), day);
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
        return c.getTimeInMillis() + days * 86400000L;
    }

    /** Day flags Sunday..Saturday with only the given offsets from today set (0 = today). */
    public static int[] daysFromToday(int... offsets) {
        int[] d = new int[7];
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        for (int o : offsets) d[(today + o) % 7] = 1;
        return d;
    }

    public static AlarmData alarm(long id, String label, int enabled, long trigger, int hour, int minute, int[] d) {
        return new AlarmData(id, label, enabled, trigger, hour, minute, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
                1, "Alert Soft", SOFT, 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 0, 0, 1, 1, 1, 1, 0L, 0L);
    }

    /** Runs every service start the app has sent so far, in order, the way the system delivers them. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Trigger time of the system's next alarm clock, 0 when none is set. */
    public static long nextAlarmClock() {
        AlarmManager.AlarmClockInfo info = ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        return info == null ? 0 : info.getTriggerTime();
    }

    /** Taps the row with this text in the latest list dialog, then the dialog's Save. */
    public static void choose(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        shadowOf(list).populateItems();
        shadowOf(list).findItemContainingText(text).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
