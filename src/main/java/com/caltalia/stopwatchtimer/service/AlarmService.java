/*
 * A foreground service that keeps a pending alarm alive with an ongoing notification and a partial
 * wake lock. onStartCommand stores the alarm id and time in static fields and dispatches on the
 * action. The start action acquires the wake lock and shows the notification. It then either hands
 * the alarm to AlarmScheduler.updateAlarmClock from O on, or registers a time-tick receiver below
 * O. The stop action shows an Alarm Expired notification and releases the wake lock. A restart
 * with no intent or action re-runs the schedule through AlarmScheduler.updateNextAlarm. The start
 * and restore paths set the alarm-sound preference to false, while stop and onDestroy set it to
 * true.
 */
package com.caltalia.stopwatchtimer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.receiver.AlarmReceiver;

import java.util.Locale;

public class AlarmService extends Service {
    /**
     * Static, so within one process a restart with no intent keeps the last id and time read by
     * onStartCommand.
     */
    private static long alarmId, alarmTime;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationViews;
    private BroadcastReceiver timeTickReceiver = null;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static, whereas the receiver field belongs to the instance; both must be set for
     * unregisterTimeTick to act.
     */
    private static boolean timeTickRegistered;

    /**
     * Created and acquired only while no wake lock is held, including one whose timeout has run
     * out. Timeout example: an alarm 5 minutes ahead gives 300000 + 600000 = 900000 ms.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null || !this.wakeLock.isHeld()) {
            PowerManager powerManager;
            if ((powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE)) != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "al:AlarmService");
                // Not reference-counted, so a single release frees the lock however many times it
                // was acquired.
                this.wakeLock.setReferenceCounted(false);
                // Held until ten minutes past the scheduled alarm time
                this.wakeLock.acquire(alarmTime - java.util.Calendar.getInstance().getTimeInMillis() + 600000L);
            }
        }
    }

    /**
     * Runs on each time tick below O. Once the system's next alarm clock is due, ids above 100
     * fire the receiver and other ids reschedule through updateNextAlarm. With no alarm clock set,
     * the service stops.
     */
    private void checkAlarmClock() {
        AlarmManager alarmClockManager = (AlarmManager) this.getApplicationContext().getSystemService(android.content.Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && alarmClockManager != null) {
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmClockManager.getNextAlarmClock();
            if (alarmClockInfo != null) {
                long currentTime = java.util.Calendar.getInstance().getTimeInMillis();
                // This local shadows the static alarmTime and holds the trigger time of whichever
                // alarm clock is next.
                long alarmTime = alarmClockInfo.getTriggerTime();
                if (currentTime >= alarmTime) {
                    if (alarmId > 100) {
                        triggerAlarmReceiver();
                    } else {
                        AlarmScheduler.updateNextAlarm(this, false);
                    }
                }
            } else {
                this.stopForeground(true);
                this.stopSelf();
            }
        }
    }

    private void showExpiredNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("GoToPage", 15);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 140 and this intent are the same as in showAlarmNotification, so both
        // notifications resolve to one PendingIntent, updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 140, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setTextViewText(R.id.txt_alarm_notification, "Alarm Expired"+'!');
        notificationBuilder.setSmallIcon(R.drawable.alarm_on);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(notificationViews);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notification = notificationBuilder.build();
        // Uses the same id 54 as the alarm notification, so it replaces that notification instead
        // of adding a second one.
        startForeground(54, notification);
    }

    /**
     * Below O this also stops the service; from O on it only leaves the foreground. Either way the
     * expired notification stays on show.
     */
    private void stopAlarmService() {
        // This startForeground call must come before stopForeground(false), which then detaches
        // the expired notification while leaving it shown.
        showExpiredNotification();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            unregisterTimeTick();
        AppPrefs.setAlarmSoundEnabled(true, this);
        releaseWakeLock();
        stopForeground(false);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            stopSelf();
    }

    private void restoreAlarmSchedule() {
        acquireWakeLock();
        showAlarmNotification();
        AppPrefs.setAlarmSoundEnabled(false, this);
        // Reached after a restart with no intent; the scheduler works out the next alarm itself.
        AlarmScheduler.updateNextAlarm(this, false);
    }

    private void startAlarmService() {
        acquireWakeLock();
        showAlarmNotification();
        // From O, the scheduler receives the id and time that onStartCommand has just stored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AlarmScheduler.updateAlarmClock(alarmId, alarmTime, this);
        else
            registerTimeTick();
        AppPrefs.setAlarmSoundEnabled(false, this);
    }

    // Before Android O the service checks the next alarm every minute itself
    private void registerTimeTick() {
        // Keeps a second start from registering a second receiver.
        if(timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction() != null) {
                        checkAlarmClock();
                        updateNotificationTime();
                    }
                }
            };
            // ACTION_TIME_TICK reaches only receivers registered in code, so this receiver cannot
            // be declared statically.
            this.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            timeTickRegistered = true;
        }
    }

    private void releaseWakeLock() {
        // Only a held lock is released; a lock whose timeout has run out is left alone and
        // replaced on the next acquire.
        if(wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Below O, it cancels the scheduled alarm, stops polling and sends the start broadcast itself
     * without a time extra. From O on, it only releases the wake lock.
     */
    private void triggerAlarmReceiver() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmScheduler.cancelAlarm(alarmId, this);
            unregisterTimeTick();
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("get_al_id", alarmId);
            intent.setAction("com_caltalia_start_al_activity");
            sendBroadcast(intent);
        }
        releaseWakeLock();
    }

    /**
     * HOUR is 0 at midnight and noon and prints as 12, so 00:07 reads 12:07 AM and 13:05 reads
     * 1:05 PM, after the short month, day of month and short weekday.
     */
    private String formatAlarmTime() {
        java.util.Calendar alarmCalender = java.util.Calendar.getInstance();
        alarmCalender.setTimeInMillis(alarmTime);
        return String.format(Locale.US, "%s %d, %s %d:%02d %s",
                alarmCalender.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT, Locale.US),
                alarmCalender.get(java.util.Calendar.DAY_OF_MONTH),
                alarmCalender.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SHORT, Locale.US),
                (alarmCalender.get(java.util.Calendar.HOUR) == 0) ? 12 : alarmCalender.get(java.util.Calendar.HOUR),
                alarmCalender.get(java.util.Calendar.MINUTE), (alarmCalender.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM) ?
                        "AM" : "PM");
    }

    private void showAlarmNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("GoToPage", 15);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 140, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // From O, the text is this alarm's own time; below O, it is the system's next alarm clock
        // with the minutes left.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationViews.setTextViewText(R.id.txt_alarm_notification, formatAlarmTime());
        else
            notificationViews.setTextViewText(R.id.txt_alarm_notification, buildNextAlarmText());
        notificationBuilder.setSmallIcon(R.drawable.alarm_on);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(notificationViews);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notification = notificationBuilder.build();
        startForeground(54, notification);
    }

    private void unregisterTimeTick() {
        if(timeTickReceiver != null && timeTickRegistered) {
            try {
                this.unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
                timeTickRegistered = false;
            }
            catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void updateNotificationTime() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationViews.setTextViewText(R.id.txt_alarm_notification, formatAlarmTime());
        } else {
            notificationViews.setTextViewText(R.id.txt_alarm_notification, buildNextAlarmText());
        }
        // Re-posts notification 54 so the changed RemoteViews text is shown.
        startForeground(54, notification);
    }

    /**
     * Returns only the "Next alarm at " prefix when no alarm clock is set or below Lollipop.
     */
    private String buildNextAlarmText() {
        StringBuilder alarmMessage = new StringBuilder();
        alarmMessage.append("Next alarm at ");
        AlarmManager alarmClockManager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && alarmClockManager != null) {
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmClockManager.getNextAlarmClock();
            if(alarmClockInfo != null) {
                java.util.Calendar alarmCalender = java.util.Calendar.getInstance();
                alarmCalender.setTimeInMillis(alarmClockInfo.getTriggerTime());
                String nextAlarmTime = String.format(Locale.US, "%d:%02d %s",
                        (alarmCalender.get(java.util.Calendar.HOUR) == 0) ? 12 : alarmCalender.get(java.util.Calendar.HOUR),
                        alarmCalender.get(java.util.Calendar.MINUTE), (alarmCalender.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM) ?
                                "AM...in " : "PM...in ");
                // Integer division rounds down, so 1 is added: 90 s left gives 1 + 1 = 2 minutes,
                // and 30 s left gives 0 + 1 = 1 minute.
                int minutesLeft = (int) ((alarmClockInfo.getTriggerTime() -
                        java.util.Calendar.getInstance().getTimeInMillis()) / 60000L) + 1;
                alarmMessage.append(nextAlarmTime).append(minutesLeft).append(
                        (minutesLeft > 1) ? " minutes" : " minute");
            }
        }
        return alarmMessage.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The builder and views must exist before showAlarmNotification uses them; its
        // startForeground puts the service in the foreground right from creation.
        notificationBuilder = new NotificationCompat.Builder(this, "alarm_service_channel");
        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_alarm);
        showAlarmNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Restores the sound preference and frees the tick receiver and wake lock, whichever path
        // stopped the service.
        AppPrefs.setAlarmSoundEnabled(true, this);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            unregisterTimeTick();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing action takes the restore path and leaves the static id and time
        // unchanged.
        if(intent == null || intent.getAction() == null) restoreAlarmSchedule();
        else {
            // Missing extras read as 0.
            alarmId = intent.getLongExtra("Alarm_Id_Service", 0);
            alarmTime = intent.getLongExtra("Alarm_Time", 0);
            if(intent.getAction().equals("com_caltalia_start_alarm_service"))
                startAlarmService();
            else if(intent.getAction().equals("com_caltalia_stop_alarm_service"))
                stopAlarmService();
        }
        // Asks the system to redeliver the last intent after the process is killed, so the start
        // action comes back with its extras.
        return Service.START_REDELIVER_INTENT;
    }
}
