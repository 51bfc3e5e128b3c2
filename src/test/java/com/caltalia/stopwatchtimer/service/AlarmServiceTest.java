/*
 * Checks what AlarmService does when the only scheduled alarm is deleted. Rescheduling with no
 * alarm left makes the app send the service its stop action. The service then leaves the
 * foreground but keeps its notification, which now reads "Alarm Expired!". The stop intent is
 * handed to the same controller as the first start, so the service keeps the state from that
 * start.
 */
package com.caltalia.stopwatchtimer.service;

import static com.caltalia.stopwatchtimer.AlarmTestKit.at;
import static com.caltalia.stopwatchtimer.AlarmTestKit.forgetLastStart;
import static com.caltalia.stopwatchtimer.alarm.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lastAlarmDeletedLeavesTheForegroundShowingAlarmExpired() {
        reset(app);
        save(app, 101000001L, "Only", inMinutes(60), ONCE, defaults());
        AlarmScheduler.updateNextAlarm(app, false);
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, alarmServiceStart(app)).create().startCommand(0, 1);
        // After the first start the service is still in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        AlarmDatabase.getInstance(app).deleteAlarm(101000001L);
        // The kit's record of the last start is cleared, so the reschedule below starts from
        // nothing.
        forgetLastStart();
        AlarmScheduler.updateNextAlarm(app, false);
        // With no alarm left, the next service start the app made is expected to carry the stop
        // action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com_caltalia_stop_alarm_service", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // False means stopForeground left the notification in place rather than removing it.
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The collapsed view is inflated into a throwaway FrameLayout only so its text can be
        // read.
        TextView text = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.txt_alarm_notification);
        assertEquals("Alarm Expired!", text.getText().toString());
    }
}
