/*
 * Robolectric tests of alarm scheduling: each test saves alarms through the test kit, triggers
 * scheduling by starting MainActivity or by calling AlarmScheduler directly, then checks two
 * results. One is the start intent sent to AlarmService, read with alarmServiceStart. The other is
 * what the shadowed AlarmManager holds, read through getNextAlarmClock and the scheduled alarms
 * with their PendingIntents. setUp calls reset(app) before each test and then fetches the
 * AlarmManager, so every test reads the alarm manager after the reset.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import static com.caltalia.stopwatchtimer.AlarmTestKit.at;
import static com.caltalia.stopwatchtimer.AlarmTestKit.forgetLastStart;
import static com.caltalia.stopwatchtimer.alarm.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.receiver.AlarmReceiver;
import com.caltalia.stopwatchtimer.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        reset(app);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void appStartPostsNotificationAndSetsAlarmClockForNextAlarm() {
        // Three hours ahead, so the alarm is still in the future when the activity starts and
        // becomes the one scheduled.
        long trigger = inMinutes(180);
        save(app, 101101101L, "Gym", trigger, ONCE, defaults());

        // setup() runs the activity to resumed, and idling the main looper runs posted work so the
        // service start is recorded before it is read.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();

        Intent start = alarmServiceStart(app);
        assertEquals("com_caltalia_start_alarm_service", start.getAction());
        // Robolectric records the start but does not run the service, so the recorded intent is
        // replayed into a service controller by hand.
        AlarmService service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the label's
        // text can be read back.
        TextView text = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.txt_alarm_notification);
        // The expected text uses the pattern "MMM d, EEE h:mm a" in Locale.US, applied to the
        // trigger millis.
        assertEquals(new SimpleDateFormat("MMM d, EEE h:mm a", Locale.US).format(trigger), text.getText().toString());
        assertEquals(15, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("GoToPage", 0));

        assertEquals(trigger, alarmManager.getNextAlarmClock().getTriggerTime());
        // The alarm with the soonest trigger is inspected, and its PendingIntent must target
        // AlarmReceiver with the alarm id as the get_al_id extra.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        Intent fires = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals("com_caltalia_start_al_activity", fires.getAction());
        assertEquals(101101101L, fires.getLongExtra("get_al_id", 0));
    }

    @Test
    public void nextAlarmIsTheSoonestEnabledOccurrenceAboveId100() {
        // soon is 30 minutes ahead; later is 26 hours ahead, which lands past the end of today.
        long soon = inMinutes(30), later = inMinutes(26 * 60);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(later);
        int[] laterWeekday = new int[7];
        // DAY_OF_WEEK runs 1 to 7, so subtracting 1 gives the 0 to 6 array index, and only later's
        // weekday is switched on.
        laterWeekday[day.get(Calendar.DAY_OF_WEEK) - 1] = 1;
        save(app, 101000001L, "Far one-time", inMinutes(3 * 24 * 60), ONCE, defaults());
        save(app, 101000002L, "Weekly", at(day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE), 0), laterWeekday, defaults());
        // The hour and minute come from epoch millis by division; for example, soon = 90,000,000
        // gives 90,000,000 / 3,600,000 = 25, 25 % 24 = 1, and 90,000,000 / 60,000 % 60 = 0.
        save(app, 101000003L, "Daily", at((int) (soon / 3600000 % 24), (int) (soon / 60000 % 60), 0), EVERY_DAY, defaults());
        // Both the disabled alarm at 10 minutes and id 99 at 5 minutes are sooner than the daily
        // one, yet the assertions below expect 101000003, so neither is chosen.
        save(app, 101000004L, "Off", inMinutes(10), ONCE, defaults());
        AlarmDatabase.getInstance(app).setAlarmEnabled(101000004L, 0);
        save(app, 99L, "Preview", inMinutes(5), ONCE, defaults());

        AlarmScheduler.updateNextAlarm(app, false);
        Intent start = alarmServiceStart(app);
        assertEquals(101000003L, start.getLongExtra("Alarm_Id_Service", 0));
        assertEquals(soon, start.getLongExtra("Alarm_Time", 0));

        // The daily alarm switched off: the weekly one is next.
        AlarmDatabase.getInstance(app).setAlarmEnabled(101000003L, 0);
        // Called between the two updates so the intent read next belongs to the second update.
        forgetLastStart();
        AlarmScheduler.updateNextAlarm(app, false);
        start = alarmServiceStart(app);
        assertEquals(101000002L, start.getLongExtra("Alarm_Id_Service", 0));
        assertEquals(later, start.getLongExtra("Alarm_Time", 0));
    }

    @Test
    public void onApi25AnEarlierAlarmClockOfAnotherAppLeavesThisAlarmSet() {
        long other = inMinutes(60), trigger = inMinutes(180);
        // Another app's alarm clock set 60 minutes ahead, earlier than this app's alarm at 180
        // minutes.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(other, null),
                PendingIntent.getBroadcast(app, 1, new Intent("other.app.ALARM"), PendingIntent.FLAG_IMMUTABLE));
        save(app, 101101101L, "Gym", trigger, ONCE, defaults());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that stays changed for later tests, so the finally block
        // always restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            AlarmScheduler.updateNextAlarm(app, false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        long set = 0;
        // Every scheduled alarm is scanned for this app's action, because the other app's alarm is
        // also registered and comes first.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ("com_caltalia_start_al_activity".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) set = alarm.triggerAtTime;
        }
        assertEquals(trigger, set);
    }

    @Test
    public void skipNextOfSingleWeekdayAlarmMovesItOneWeek() {
        int[] today = new int[7];
        today[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = 1;
        // Only today's weekday is on, and the time is today's midnight, which has already passed,
        // so the next occurrence is a week ahead.
        AlarmData alarm = save(app, 101000005L, "Mondays", at(0, 0, 0), today, defaults());

        AlarmScheduler.skipNextOccurrence(alarm, app);

        AlarmData skipped = AlarmDatabase.getInstance(app).getAlarm(101000005L);
        // The skip moves the next ring from at(0, 0, 7) to at(0, 0, 14), and the service is sent
        // the later time.
        assertEquals(at(0, 0, 7), skipped.getSkippedTime());
        assertEquals(at(0, 0, 14), skipped.getNextAfterSkipTime());
        assertEquals(at(0, 0, 14), alarmServiceStart(app).getLongExtra("Alarm_Time", 0));
    }
}
