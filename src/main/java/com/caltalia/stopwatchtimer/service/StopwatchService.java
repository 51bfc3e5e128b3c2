/*
 * Runs a stopwatch in a foreground service whose ongoing notification shows the current lap time
 * and offers start/pause and lap/reset buttons. Intent actions arriving in onStartCommand start,
 * pause, resume, lap, reset or stop it, and the notification buttons send those same actions back.
 * Elapsed time is kept as an offset plus the time since a start point on
 * SystemClock.elapsedRealtime. A Handler runnable combines these every second, redraws the
 * notification and saves the times to AppPrefs. Running state (2 is running), lap count, saved
 * times and the lap list live in AppPrefs, so each action reads the state from there. A partial
 * wake lock is held while the watch runs.
 */
package com.caltalia.stopwatchtimer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.LapRecord;

import java.util.ArrayList;
import java.util.Locale;

public class StopwatchService extends Service{

    /**
     * Compact and expanded notification layouts. Every text or button change is applied to these
     * and then published by building the notification again under id 34.
     */
    private RemoteViews compactView;
    private RemoteViews expandedView;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Whole hours from the last measurement; totalHours is checked against the 1000-hour cap.
     */
    private int totalHours = 0, lapHours = 0;
    /**
     * Lap time text from the last tick. showNotification copies it into fresh views, and it is
     * null until the first tick.
     */
    private String timeText;
    /**
     * Counts updateNotification calls since the views were last rebuilt.
     */
    private int notificationTicks = 0;
    /**
     * Offsets hold the time counted before the current start points, and start times are
     * elapsedRealtime milliseconds. lapMillis, totalMillis and nowMillis are the results of the
     * last measureElapsed.
     */
    private long lapMillis = 0, totalMillis = 0, lapOffset = 0, totalOffset = 0, nowMillis = 0, lapStartTime = 0, totalStartTime = 0;
    /**
     * Recorded laps, newest first, written to AppPrefs after each lap.
     */
    private ArrayList<LapRecord> laps;
    /**
     * Only the latest runnable is kept, so stopTicker removes the chain that startTicker created
     * last.
     */
    private Runnable tickRunnable;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate on the main thread, so ticks run on the main looper.
     */
    private Handler handler;
    private Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        notificationBuilder = new NotificationCompat.Builder(this, "stopwatch_service_channel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posting a blank foreground notification at once keeps the service in the foreground
            // from creation on Android 8 and later. showNotification later replaces it under the
            // same id.
            startForeground(34, notificationBuilder.build());
        }
        handler = new Handler();
        compactView = new RemoteViews(getPackageName(), R.layout.notification_stopwatch);
        expandedView = new RemoteViews(getPackageName(), R.layout.notification_stopwatch_expanded);
        laps = new ArrayList<>();
        // Restores the saved laps, so new laps are prepended to the stored list instead of
        // replacing it.
        AppPrefs.loadLapList(laps, appContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null || intent.getAction() == null) {
            // Service restarted by the system without an intent: resume from the saved state
            if (AppPrefs.getStopwatchState(appContext) == 2) {
                // Restarted while running: the offsets absorb all time since the saved start
                // times. The block after showNotification then sets the start points to now, so
                // that time is not counted twice. This order must be kept.
                totalOffset = AppPrefs.getTotalAccumulatedTime(appContext) + (SystemClock.elapsedRealtime() - AppPrefs.getTotalStartTime(appContext));
                // From lap 2 on the lap has its own saved split. On lap 1 the lap and the total
                // are the same span, so the lap offset copies the total.
                if (AppPrefs.getStopwatchLapCount(getApplicationContext()) >= 2) {
                    lapOffset = AppPrefs.getSplitAccumulatedTime(appContext) + (SystemClock.elapsedRealtime() - AppPrefs.getSplitStartTime(appContext));
                } else if (AppPrefs.getStopwatchLapCount(appContext) == 1) {
                    lapOffset = totalOffset;
                }

                showNotification();

                if (AppPrefs.getStopwatchState(appContext) == 2) {
                    lapStartTime = SystemClock.elapsedRealtime();
                    totalStartTime = lapStartTime;
                    startTicker();
                    acquireWakeLock();
                }
                return START_STICKY;
            } else {
                // Not running at restart means there is nothing to tick, so the service tears
                // itself down.
                stopTicker();
                releaseWakeLock();
                stopForeground(true);
                stopSelf();
                return START_STICKY;
            }
        }

        String action = intent.getAction();

        // Started by the app: the saved start times are kept rather than set to now, so
        // measureElapsed adds the time since then. For example, accumulated 2000, saved start
        // 50000 and a first tick at 51500 give 3500.
        if (action.equals("com_caltalia_start_stopwatch_service")) {
            totalOffset = AppPrefs.getTotalAccumulatedTime(appContext);
            totalStartTime = AppPrefs.getTotalStartTime(appContext);

            if (AppPrefs.getStopwatchLapCount(appContext) >= 2) {
                lapOffset = AppPrefs.getSplitAccumulatedTime(appContext);
                lapStartTime = AppPrefs.getSplitStartTime(appContext);
            } else if (AppPrefs.getStopwatchLapCount(appContext) == 1){
                lapOffset = totalOffset;
                lapStartTime = totalStartTime;
            }

            showNotification();
            // startTicker posts its first tick at once, so the notification shows a time right
            // away.
            startTicker();
            acquireWakeLock();
        }

        // START/PAUSE button: while running (state 2) it pauses and frees the wake lock; in any
        // other state it resumes.
        if (action.equals("com_caltalia_start_pause_stopwatch")) {
            if (AppPrefs.getStopwatchState(appContext) == 2) {
                pauseStopwatch();
                showPausedState();
                releaseWakeLock();
            } else if (AppPrefs.getStopwatchState(appContext) != 2) {
                // Start points move to now because the offsets already hold all earlier time.
                // After a reset both offsets are 0, so counting starts from zero.
                lapStartTime = SystemClock.elapsedRealtime();
                totalStartTime = lapStartTime;
                startTicker();
                showRunningState();
                acquireWakeLock();
                AppPrefs.setStopwatchState(2, appContext);
            }
        } else if (action.equals("com_caltalia_reset_stopwatch")) {
            if (AppPrefs.getStopwatchState(appContext) == 2) {
                recordLap();
                updateLapNumber();
            } else if (AppPrefs.getStopwatchState(appContext) != 2) {
                resetStopwatch();
                showStoppedState();
            }
        }

        if (action.equals("com_caltalia_stop_stopwatch_service")) {
            if (AppPrefs.getStopwatchState(appContext) == 2) {
                measureElapsed();
                // Saves the elapsed times with this moment, the same way each tick does, so the
                // values in AppPrefs are current when the service stops.
                AppPrefs.setStopwatchTimes(lapMillis, totalMillis, nowMillis, nowMillis, appContext);
            }
            stopTicker();
            releaseWakeLock();
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    private void showNotification() {
        Intent pendingIntent = new Intent(this, MainActivity.class);
        pendingIntent.putExtra("GoToPage", 9);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 120, 121 and 122 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 120, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        compactView.setTextViewText(R.id.display_lap_time, timeText);
        expandedView.setTextViewText(R.id.display_lap_time_large, timeText);

        // When not running, the buttons get START and RESET. Otherwise the labels already in the
        // views stay.
        if (AppPrefs.getStopwatchState(appContext) != 2) {
            expandedView.setImageViewResource(R.id.img_sw_start_pause, R.drawable.ic_play);
            expandedView.setTextViewText(R.id.txt_sw_start_pause, "START");
            expandedView.setImageViewResource(R.id.img_sw_reset, R.drawable.ic_reset);
            expandedView.setTextViewText(R.id.txt_sw_reset, "RESET");
        }

        // The lap number appears from lap 2 on; lap 1 shows only the time.
        if (AppPrefs.getStopwatchLapCount(appContext) >= 2) {
            compactView.setTextViewText(R.id.display_lap_number, String.format(Locale.US, "%s %2d   ", "Lap", AppPrefs.getStopwatchLapCount(getApplicationContext())));
            expandedView.setTextViewText(R.id.display_lap_number_large, String.format(Locale.US, "%s %2d   ", "Lap", AppPrefs.getStopwatchLapCount(getApplicationContext())));
        }

        // These action strings are the ones onStartCommand handles.
        Intent startPauseIntent = new Intent("com_caltalia_start_pause_stopwatch");
        PendingIntent startPauseService = PendingIntent.getService(this, 121, startPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_sw_start_pause, startPauseService);

        Intent resetIntent = new Intent("com_caltalia_reset_stopwatch");
        PendingIntent resetService = PendingIntent.getService(this, 122, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedView.setOnClickPendingIntent(R.id.linear_sw_reset, resetService);

        notificationBuilder.setSmallIcon(R.drawable.stopwatch_on).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(compactView).setCustomBigContentView(expandedView).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentIntent)
                .setOngoing(true).setOnlyAlertOnce(true);

        notification = notificationBuilder.build();
        // Calling startForeground again with the same id replaces the shown notification in place.
        startForeground(34, notification);
    }

    /**
     * Brings nowMillis, totalMillis and lapMillis up to this moment: elapsed = offset +
     * (now - start). For example, totalOffset 5000, totalStartTime 100000 and now 103000 give
     * totalMillis 8000.
     */
    private void measureElapsed() {
        nowMillis = SystemClock.elapsedRealtime();
        totalMillis = totalOffset + (nowMillis - totalStartTime);
        lapMillis = lapOffset + (nowMillis - lapStartTime);
    }

    /**
     * Each tick measures the elapsed times, shows them and saves them.
     */
    private void startTicker() {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                measureElapsed();

                // 90061000 ms (25 h 1 min 1 s) shows as 25:01:01.
                lapHours = (int) (lapMillis / 3600000L);
                // Minutes and seconds wrap at 60 but hours do not, so %02d widens past two digits
                // once lapHours reaches 100.
                timeText = String.format(Locale.US, "%02d:%02d:%02d", lapHours, lapMillis / 60000L % 60L, lapMillis / 1000L % 60L);

                totalHours = (int) (totalMillis / 3600000L);
                // 1000 hours is 3600000000 ms of total time. Reaching it resets everything and
                // ends the chain, since nothing is re-posted.
                if (totalHours >= 1000) {
                    resetStopwatch();
                    stopTicker();
                } else {
                    updateNotification(timeText);
                    AppPrefs.setStopwatchTimes(lapMillis, totalMillis, nowMillis, nowMillis, appContext);
                    // The tick re-posts itself every 1000 ms. Each tick measures from
                    // elapsedRealtime, so a late tick does not make the display drift.
                    handler.postDelayed(this, 1000L);
                }
            }
        };
        handler.post(tickRunnable);
    }

    private void stopTicker() {
        // Null only before the first startTicker.
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    private void updateNotification(String displayText) {
        // Rebuild the notification views every 120 ticks; showNotification gives the new views
        // their lap number and button PendingIntents again.
        if (notificationTicks >= 120) {
            // RemoteViews keeps every set call as an action, so fresh views keep that list short.
            // The count rises by one per call from 0, so the 121st call after a rebuild rebuilds
            // again.
            compactView = new RemoteViews(getPackageName(), R.layout.notification_stopwatch);
            expandedView = new RemoteViews(getPackageName(), R.layout.notification_stopwatch_expanded);
            showNotification();

            Intent pendingIntent = new Intent(this, MainActivity.class);
            pendingIntent.putExtra("GoToPage", 9);
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 120, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setSmallIcon(R.drawable.stopwatch_on).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(compactView).setCustomBigContentView(expandedView).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true);

            notification = notificationBuilder.build();
            // The text is set after one build but before the next, so the startForeground call
            // below carries it.
            compactView.setTextViewText(R.id.display_lap_time, displayText);
            expandedView.setTextViewText(R.id.display_lap_time_large, displayText);
            startForeground(34, notificationBuilder.build());
            notificationTicks = 0;
        } else {
            compactView.setTextViewText(R.id.display_lap_time, displayText);
            expandedView.setTextViewText(R.id.display_lap_time_large, displayText);
            startForeground(34, notificationBuilder.build());
            notificationTicks++;
        }
    }

    private void acquireWakeLock() {
        // The first acquire creates the lock.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmTimer:StopwatchWakelock");
                // Not reference-counted: one release frees it however many acquires came before.
                wakeLock.setReferenceCounted(false);
                // Held with no timeout until releaseWakeLock.
                wakeLock.acquire();
            }
        } else {
            // A START after a PAUSE acquires the lock that the pause released.
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // The isHeld check skips a second release, for example a stop that follows a pause.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Throwable throwable) {
                // A failing release is printed and ignored, so teardown continues.
                throwable.printStackTrace();
            }
        }
    }

    private void showRunningState() {
        compactView.setTextViewText(R.id.txt_stopwatch_state, "Stopwatch Running...");
        expandedView.setTextViewText(R.id.txt_stopwatch_state_large, "Stopwatch Running...");

        expandedView.setImageViewResource(R.id.img_sw_start_pause, R.drawable.ic_pause);
        expandedView.setTextViewText(R.id.txt_sw_start_pause, "PAUSE");
        expandedView.setImageViewResource(R.id.img_sw_reset, R.drawable.ic_timer);
        expandedView.setTextViewText(R.id.txt_sw_reset, "LAP");

        // Building again publishes the changed views.
        startForeground(34, notificationBuilder.build());
    }

    private void showPausedState() {
        compactView.setTextViewText(R.id.txt_stopwatch_state, "Stopwatch Paused");
        expandedView.setTextViewText(R.id.txt_stopwatch_state_large, "Stopwatch Paused");

        expandedView.setImageViewResource(R.id.img_sw_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_sw_start_pause, "START");
        expandedView.setImageViewResource(R.id.img_sw_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_sw_reset, "RESET");

        startForeground(34, notificationBuilder.build());
    }

    private void showStoppedState() {
        compactView.setTextViewText(R.id.txt_stopwatch_state, "Stopwatch Stopped");
        // The stopped state also clears the shown time.
        compactView.setTextViewText(R.id.display_lap_time, "00:00:00");
        expandedView.setTextViewText(R.id.txt_stopwatch_state_large, "Stopwatch Stopped");
        expandedView.setTextViewText(R.id.display_lap_time_large, "00:00:00");

        expandedView.setImageViewResource(R.id.img_sw_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_sw_start_pause, "START");
        expandedView.setImageViewResource(R.id.img_sw_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_sw_reset, "RESET");

        startForeground(34, notificationBuilder.build());
    }

    /**
     * The offsets take the values up to now. State 1 marks paused, and zero start times are saved.
     */
    private void pauseStopwatch() {
        measureElapsed();
        // Offsets take the elapsed times, for example lapMillis 7000. On resume at time T the lap
        // then reads 7000 + (now - T).
        lapOffset = lapMillis;
        totalOffset = totalMillis;
        stopTicker();
        AppPrefs.setStopwatchState(1, appContext);
        AppPrefs.setStopwatchTimes(lapMillis, totalMillis, 0, 0, appContext);
    }

    /**
     * Returns to lap 1 with state 0, all times and start points cleared and no laps.
     */
    private void resetStopwatch() {
        AppPrefs.setStopwatchLapCount(1, appContext);
        // Laps are cleared both in memory and in AppPrefs, so onCreate does not reload them later.
        laps.clear();
        AppPrefs.clearLapList(appContext);
        lapMillis = 0; totalMillis = 0;
        lapOffset = 0; totalOffset = 0;
        lapStartTime = 0; totalStartTime = 0;
        AppPrefs.setStopwatchState(0, appContext);
        AppPrefs.setStopwatchTimes(0, 0, 0, 0, appContext);
        stopTicker();
    }

    private void recordLap() {
        // Measures first, then stops the chain, so the startTicker call below leaves only one
        // chain posting.
        measureElapsed();
        stopTicker();
        // Newest lap first. On lap 1 the lap time is the total time.
        laps.add(0, new LapRecord(AppPrefs.getStopwatchLapCount(appContext), AppPrefs.getStopwatchLapCount(appContext) == 1 ? totalMillis : lapMillis, totalMillis));
        long lapNowMillis = SystemClock.elapsedRealtime();
        // The few milliseconds between measuring and now are kept. With nowMillis 200000,
        // lapNowMillis 200003 and totalMillis 65000, totalOffset becomes 65003 and lapOffset
        // becomes 3.
        totalOffset = totalMillis + (lapNowMillis - nowMillis);
        // These are display values only; the next tick recomputes them from the offsets.
        totalMillis = 0;
        lapMillis = 0;
        lapOffset = lapNowMillis - nowMillis;
        lapStartTime = lapNowMillis;
        totalStartTime = lapNowMillis;
        startTicker();
        // The new start points are saved so a restart measures from this lap.
        AppPrefs.setTotalStartTime(totalStartTime, appContext);
        AppPrefs.setSplitStartTime(lapStartTime, appContext);
        // The count goes up only after the record above has used the old number.
        AppPrefs.setStopwatchLapCount(AppPrefs.getStopwatchLapCount(appContext) + 1, appContext);
        AppPrefs.saveLapList(laps, appContext);
    }

    private void updateLapNumber() {
        compactView.setTextViewText(R.id.display_lap_number, String.format(Locale.US, "%s %2d   ", "Lap", AppPrefs.getStopwatchLapCount(getApplicationContext())));
        expandedView.setTextViewText(R.id.display_lap_number_large, String.format(Locale.US, "%s %2d   ", "Lap", AppPrefs.getStopwatchLapCount(getApplicationContext())));
        startForeground(34, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        // Ends the tick chain and frees the wake lock so neither outlives the service.
        stopTicker();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only by start intents.
        return null;
    }
}
