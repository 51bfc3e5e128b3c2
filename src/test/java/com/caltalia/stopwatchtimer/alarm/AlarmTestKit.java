/*
 * Test helpers that store alarms in the field order the alarm editor uses and clear static state
 * between tests. save turns a 16-slot settings array, indexed by the named constants, into an
 * AlarmData and writes it through the AlarmDatabase singleton. reset empties the singleton and
 * other static fields by reflection and registers SOUND with ShadowMediaPlayer. Call it before
 * save so the database is rebuilt for the current context. alarmServiceStart reads the shadow's
 * queue of started services, and inMinutes produces whole-minute trigger times.
 */
package com.caltalia.stopwatchtimer.alarm;

import android.content.Context;
import android.net.Uri;

import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.AlarmService;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

/** Test support: alarms saved the way AddAlarmActivity saves them, and a clean static state. */
public final class AlarmTestKit {
    /**
     * Every alarm made by save rings this sound; reset registers it with a 4000 ms duration and no
     * preparation delay.
     */
    public static final String SOUND = "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft";
    /**
     * Index 0 is Sunday. ONCE sets no weekday, which makes a one-time alarm, and EVERY_DAY sets
     * all seven.
     */
    public static final int[] ONCE = {0, 0, 0, 0, 0, 0, 0}, EVERY_DAY = {1, 1, 1, 1, 1, 1, 1};
    // Indexes into the settings array, in AddAlarmActivity's order.
    public static final int SOUND_TYPE = 0, SNOOZE_BY = 1, SNOOZE_MIN = 2, AUTO_SNOOZE = 3, REDUCE = 4, MAX = 5,
            DISMISS_BY = 6, AUTO_DISMISS = 7, CRESCENDO = 8, TIME_TO_MAX = 9, MAX_VOLUME = 10, VIBRATE = 11,
            SNOOZE_MATH_N = 12, SNOOZE_MATH_LEVEL = 13, DISMISS_MATH_N = 14, DISMISS_MATH_LEVEL = 15;

    /** The editor's defaults (row 1): Alarm sound, snooze by tap for 9 min, dismiss by tap. */
    public static int[] defaults() {
        // SNOOZE_MIN 8 means 9 minutes, since the snooze index is minutes minus one; the math
        // count and level slots all start at 1.
        return new int[]{1, 1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 1, 1, 1, 1};
    }

    public static void reset(Context context) {
        // A fixed UTC zone makes the hour and minute that save derives from a trigger the same on
        // every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Static fields can outlive a test, so they are cleared and the next getInstance builds a
        // database for the current application.
        ReflectionHelpers.setStaticField(AlarmDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmScheduler.class, "alarmManager", null);
        ReflectionHelpers.setStaticField(AlarmService.class, "alarmId", 0L);
        ReflectionHelpers.setStaticField(AlarmService.class, "alarmTime", 0L);
        // ShadowMediaPlayer only prepares sources it has media info for, so without this the alarm
        // sound could not be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(SOUND)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    public static AlarmData save(Context context, long id, String name, long trigger, int[] days, int[] s) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(trigger);
        // The enabled flag is always 1, and hour and minute come from the trigger in the default
        // zone; for example, with UTC a trigger of 3,600,000 ms stores 1:00.
        AlarmData alarm = new AlarmData(id, name, 1, trigger, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                days[0], days[1], days[2], days[3], days[4], days[5], days[6],
                s[SOUND_TYPE], "Alert Soft", SOUND, s[SNOOZE_BY], s[SNOOZE_MIN], s[AUTO_SNOOZE], s[REDUCE], s[MAX],
                s[DISMISS_BY], s[AUTO_DISMISS], s[CRESCENDO], s[TIME_TO_MAX], s[MAX_VOLUME], s[VIBRATE], 0, 0,
                s[SNOOZE_MATH_N], s[SNOOZE_MATH_LEVEL], s[DISMISS_MATH_N], s[DISMISS_MATH_LEVEL], 0L, 0L);
        AlarmDatabase.getInstance(context).saveAlarm(alarm);
        return alarm;
    }

    /** The scheduler's next start of AlarmService, skipping other services and AlarmService's stop command. */
    public static android.content.Intent alarmServiceStart(android.app.Application app) {
        android.content.Intent i;
        // Each call removes one intent from the queue, so other services before the match are
        // consumed; the result is null once the queue is empty.
        while ((i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            if ("com_caltalia_start_alarm_service".equals(i.getAction())) return i;
        }
        return null;
    }

    /** Now plus the given minutes, on a whole minute, as the editor stores a one-time alarm. */
    public static long inMinutes(int minutes) {
        // Integer division drops the partial minute. With now at 125,000 ms and minutes 2, this
        // gives (2 + 2) × 60000 = 240,000.
        return (System.currentTimeMillis() / 60000 + minutes) * 60000;
    }

}
