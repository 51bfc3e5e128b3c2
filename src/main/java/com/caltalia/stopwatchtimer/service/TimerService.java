/*
 * Runs a countdown timer as a foreground service. Start, pause and reset arrive as intent actions
 * in onStartCommand, and a CountDownTimer ticks to rewrite the ongoing notification and, while
 * broadcasts are on, send the formatted time through LocalBroadcastManager. Timer state lives in
 * the AlarmDatabase row with id 1: 2 marks running, 1 paused, and 0 finished or reset. The service
 * reads that state back to pick the notification buttons and to resume after a restart with no
 * intent. When a countdown ends, the stored sound settings decide whether it loops, beeps a set
 * number of times, vibrates on a 3-second cycle, or stops.
 */
package com.caltalia.stopwatchtimer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.Locale;

/**
 * Implements OnCompletionListener so the end of each alert play can decide whether to play again;
 * onBind returns null, so the service is only started, never bound.
 */
public class TimerService extends Service implements MediaPlayer.OnCompletionListener {

    private Context context = null;

    private AlarmDatabase timerRepository = null;

    /**
     * Whole seconds left in the current run. Each tick rewrites it, and pause and the periodic
     * save store it; 60 holds only until an action or the stored preset replaces it.
     */
    private volatile long remainingSeconds = 60;
    /**
     * Counts notification refreshes since the RemoteViews were last rebuilt; updateNotification
     * rebuilds them once this reaches 120.
     */
    private int updateCount = 0;
    /**
     * beepsPlayed counts plays in beep mode (setting 3 is 0) against the limit at setting 2, and
     * loopsPlayed does the same in loop mode against setting 6; onCompletion and vibrateRunnable
     * compare them and onFinish clears the one for the current mode.
     */
    private int beepsPlayed = 0;
    private int loopsPlayed = 0;
    /**
     * When false, ticks skip the local time broadcast; the stop_timer_broadcast action clears it
     * and takes a wake lock instead.
     */
    private volatile boolean broadcastEnabled = true;
    /**
     * True once a countdown has ended with no further loop; showFinishedState reads it to show
     * DONE, and com_caltalia_reset_timer reads it to decide whether to stop the service.
     */
    private volatile boolean finished = false;

    /**
     * True while the countdown runs on the 500 ms interval; onTick uses it to pick truncation over
     * rounding, and cancelTimer and cancelCountdown clear it.
     */
    private boolean fastTicking = false;

    private Handler handler = null;

    private NotificationCompat.Builder notificationBuilder = null;

    private RemoteViews collapsedView = null;
    private RemoteViews expandedView = null;
    private Notification notification = null;

    private PowerManager.WakeLock wakeLock;

    private MediaPlayer mediaPlayer;

    private String formattedTime;

    private String loopText;

    /**
     * The active countdown, or null when none runs; restartCountdown starts a new loop only while
     * this is still set.
     */
    private ServiceCountDownTimer countDownTimer;

    /**
     * Counts ticks since the last stored timestamp, from 0 up to 9.
     */
    private int saveTickCounter = 0;

    // Set in onCreate on API 26+; otherwise the countdown switches to
    // half-second ticks once two minutes or less remain.
    private boolean foregroundReady = false;

    /**
     * Replays the existing player 1.5 s after a completed play, unless the stored timer state is 1
     * (paused), so a pause during that gap stays silent.
     */
    private Runnable beepRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerRepository.getTimerState(1) != 1) {
                if (mediaPlayer != null)
                    mediaPlayer.start();
            }
        }
    };

    private Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            // Setting 7 equal to 1 turns vibration on and setting 0 equal to 1 mutes it; setting 3
            // chooses which counter and limit bound the repeats, and any other value of setting 3
            // leaves the runnable without reposting.
            int[] soundValues = timerRepository.getSoundSettings(1);
            if (soundValues[7] == 1 && soundValues[3] == 0 && soundValues[0] != 1) {
                // A limit of 0 repeats every 3 s until the callbacks are removed; otherwise the
                // pulse repeats while beepsPlayed is at or below the limit, and onCompletion
                // removes this callback when it stops the last beep.
                if (soundValues[2] != 0) {
                    if (beepsPlayed <= soundValues[2]) {
                        vibrate();
                        // Post another vibration in 3s
                        handler.postDelayed(this, 3_000);
                    } else {
                        handler.removeCallbacks(this);
                    }
                } else {
                    vibrate();
                    // Post another vibration in 3s
                    handler.postDelayed(this, 3_000);
                }
            } else if (soundValues[7] == 1 && soundValues[3] == 1 && soundValues[0] != 1) {
                // Loop mode mirrors the branch above, with loopsPlayed against the limit at
                // setting 6.
                if (soundValues[6] != 0) {
                    if (loopsPlayed <= soundValues[6]) {
                        vibrate();
                        // Post another vibration in 3s
                        handler.postDelayed(this, 3_000);
                    } else {
                        handler.removeCallbacks(this);
                    }
                } else {
                    vibrate();
                    // Post another vibration in 3s
                    handler.postDelayed(this, 3_000);
                }
            }
        }
    };

    /**
     * Each tick updates remainingSeconds and the notification. The constructor sets
     * remainingSeconds by integer division, so the 50 to 150 ms that callers add drops out: 60_050
     * ms gives 60.
     */
    private class ServiceCountDownTimer extends CountDownTimer {

        ServiceCountDownTimer(long timeRemaining, long interval) {
            // Initialize service countdown timer
            super(timeRemaining, interval);
            // Set time remaining, in whole seconds
            remainingSeconds = timeRemaining / 1_000;
        }

        /**
         * Clears the play counter for the stored loop mode so the repeat limit counts from zero.
         * loadRemainingTime then resets remainingSeconds to the full length and stores state 0,
         * and that full length is what restartCountdown uses for the next loop.
         */
        @Override
        public void onFinish() {
            if (timerRepository.getLoopTimer(1) == 0) {
                beepsPlayed = 0;
            } else if (timerRepository.getLoopTimer(1) == 1) {
                loopsPlayed = 0;
            }
            loadRemainingTime();
            onCountdownFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With the foreground started in onCreate, the 999 ms interval stays for the whole run
            // and the milliseconds are rounded. A 60 s run starts near 60_050 ms, shown as 60, and
            // 999 ms later 59_051 ms shows 59.
            if (foregroundReady) {
                remainingSeconds = Math.round((float) millisUntilFinished * 0.001f);
                onTimerTick();
                return;
            }

            // Without that flag, one-second ticks run until 122 s or less remain, and then
            // startCountdown replaces the timer with a 500 ms one. For 125 s started, ticks show
            // 125, 124, 123 and 122, and the 122 tick makes the switch.
            if (!fastTicking) {
                remainingSeconds = Math.round((float) millisUntilFinished * 0.001f);
                onTimerTick();
                if (remainingSeconds <= 122) {
                    cancelTimer();
                    fastTicking = true;
                    startCountdown();
                }
                return;
            }

            // Half-second ticks truncate instead of rounding. remainingSeconds was just set from
            // the same quotient, so the check below passes and the display refreshes twice a
            // second.
            remainingSeconds = millisUntilFinished / 1_000;

            if (remainingSeconds - 1 <= millisUntilFinished / 1_000)
                onTimerTick();
        }

    }

    /**
     * Formats the stored full timer length, which the finished view shows in place of the
     * countdown.
     */
    private String formatFullTime() {
        return formatTime(timerRepository.getTimerTime(1));
    }

    /**
     * Hours wrap at 101, so the most shown is 100:59:59; 3725 s gives 01:02:05.
     */
    private String formatTime(long totalSeconds) {
        return String.format(Locale.US, "%02d:%02d:%02d",
                totalSeconds / 3600 % 101,
                totalSeconds / 60 % 60,
                totalSeconds % 60);
    }

    /**
     * Sends the state number as a string, with the current formatted time, on the ShowTimerState
     * action; callers pass 2 for running, 1 for paused and 0 for finished.
     */
    private void broadcastState(int state) {
        Intent broadcast = new Intent("ShowTimerState");
        broadcast.putExtra("currentTime", formattedTime);
        broadcast.putExtra("timerState", String.valueOf(state));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reposts under id 44 with startForeground, which replaces the shown notification. Starting
     * from 0, 120 calls only update the text and increment the counter, and the next call rebuilds
     * both RemoteViews, their pending intents and the notification. This drops the views that have
     * collected one set-text action per earlier update.
     */
    private void updateNotification(String timeText) {
        if (updateCount >= 120) {
            collapsedView = new RemoteViews(
                    getPackageName(),
                    R.layout.notification_timer
            );

            expandedView = new RemoteViews(
                    getPackageName(),
                    R.layout.notification_timer_expanded
            );

            Intent startTimerScreenIntent = new Intent(this, MainActivity.class);
            startTimerScreenIntent.putExtra("GoToPage", 12);
            startTimerScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Request codes 139, 131 and 132 keep the three pending intents apart, and
            // FLAG_UPDATE_CURRENT lets a rebuild reuse them with the new intent's extras.
            PendingIntent pendingTimerScreenIntent = PendingIntent.getActivity(
                    context,
                    139,
                    startTimerScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            updateLoopLabel();

            Intent startTimerServiceIntent = new Intent("com_caltalia_start_pause_timer");
            PendingIntent pendingStartTimerServiceIntent = PendingIntent.getService(
                    context,
                    131,
                    startTimerServiceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            expandedView.setOnClickPendingIntent(R.id.linear_start_pause, pendingStartTimerServiceIntent);

            Intent resetTimerServiceIntent = new Intent("com_caltalia_reset_timer");
            PendingIntent pendingResetTimerServiceIntent = PendingIntent.getService(
                    context,
                    132,
                    resetTimerServiceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            expandedView.setOnClickPendingIntent(R.id.linear_reset, pendingResetTimerServiceIntent);

            notificationBuilder
                    .setSmallIcon(R.drawable.timer_on)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(collapsedView)
                    .setCustomBigContentView(expandedView)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingTimerScreenIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);

            notification = notificationBuilder.build();

            collapsedView.setTextViewText(R.id.display_countdown_time, timeText);
            expandedView.setTextViewText(R.id.display_countdown_time_large, timeText);

            updateLoopLabel();

            startForeground(44, notification);
            updateCount = 0;
        } else {
            collapsedView.setTextViewText(R.id.display_countdown_time, timeText);
            expandedView.setTextViewText(R.id.display_countdown_time_large, timeText);

            updateLoopLabel();

            // The builder still holds the same two view objects, so building again posts the new
            // text under id 44.
            startForeground(44, notificationBuilder.build());
            updateCount++;
        }
    }

    /**
     * Takes a partial wake lock so the CPU keeps the countdown running with the screen off. The
     * lock is created only while the field is null, and it is not reference counted, so one
     * release frees it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AlarmTimer:TimerWakelock"
                );
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Setting 0 equal to 2 skips everything here, leaving only the state 0 that onFinish stored.
     * In loop mode (setting 3 non-zero), a total of 0 at setting 4 loops without end. Otherwise
     * the current loop at setting 5 advances until it reaches the total: with 3, loops 0, 1 and 2
     * each restart, so the countdown runs four times before the finished view.
     */
    private void onCountdownFinished() {
        int[] soundValues = timerRepository.getSoundSettings(1);

        if (soundValues[0] != 2) {
            if (soundValues[3] != 0) {
                if (soundValues[4] == 0) {
                    playBeep();
                    restartCountdown();
                    return;
                } else if (soundValues[5] < soundValues[4]) {
                    playBeep();
                    restartCountdown();
                    timerRepository.setCurrentLoop(1, soundValues[5] + 1);
                    return;
                }
            }

            // The flag is set before showFinishedState, which reads it to label the reset button
            // DONE.
            finished = true;
            showFinishedState();
            playBeep();
        }
    }

    /**
     * Plays one pattern without repeat (index -1): off 0 ms, on 350 ms, off 200 ms, on 450 ms, at
     * full amplitude where supported. The timings-only forms give the same on/off rhythm on other
     * devices and before API 26.
     */
    private void vibrate() {
        if (context != null) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] timings = { 0, 350, 200, 450 };
                int[] amplitudes = { 0, 255, 0, 255 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                            vibrator.hasAmplitudeControl()
                                    ? VibrationEffect.createWaveform(timings, amplitudes, -1)
                                    : VibrationEffect.createWaveform(timings, -1)
                    );
                } else {
                    vibrator.vibrate(timings, -1);
                }
            }
        }
    }

    /**
     * Leaves an idle player so mediaPlayer is non-null before the first beep; playBeep replaces it
     * with a player for the alert sound.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fills in any field still null before onStartCommand uses it, as onCreate does; each guard
     * leaves objects that already exist alone.
     */
    private void ensureInitialized() {
        if (context == null) {
            context = getApplicationContext();
        }

        if (timerRepository == null) {
            timerRepository = AlarmDatabase.getInstance(this);
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "timer_service_channel");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(44, notificationBuilder.build());
            }
        }

        if (collapsedView == null) {
            collapsedView = new RemoteViews(
                    getPackageName(),
                    R.layout.notification_timer
            );
        }

        if (expandedView == null) {
            expandedView = new RemoteViews(
                    getPackageName(),
                    R.layout.notification_timer_expanded
            );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize context
        context = getApplicationContext();
        // Initialize notification builder with notification channel
        notificationBuilder = new NotificationCompat.Builder(this, "timer_service_channel");
        // On API 26 and later the service enters the foreground at once with a bare notification,
        // and the flag keeps the countdown on steady 999 ms ticks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(44, notificationBuilder.build());
            foregroundReady = true;
        }
        // Initialize timer repository
        timerRepository = AlarmDatabase.getInstance(this);
        // Initialize handler
        handler = new Handler();
        // Initialize media player
        initMediaPlayer();
        // Initialize remote views
        collapsedView = new RemoteViews(
                getPackageName(),
                R.layout.notification_timer
        );

        expandedView = new RemoteViews(
                getPackageName(),
                R.layout.notification_timer_expanded
        );
        // Build notification with remote views
        buildNotification();
    }

    /**
     * Puts the full timer length back into remainingSeconds and stores it with state 0; both a
     * finish and a reset use it.
     */
    private void loadRemainingTime() {
        remainingSeconds = timerRepository.getTimerTime(1);
        timerRepository.saveRemainingTimeAndState(1, remainingSeconds, 0);
    }

    /**
     * Unlike cancelTimer, this also stores the remaining seconds with state 1, so it serves
     * pausing; it does nothing when no countdown exists.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            fastTicking = false;
            timerRepository.saveRemainingTimeAndState(1, remainingSeconds, 1);
        }
    }

    /**
     * Setting 1 non-zero enables the sound, and setting 0 equal to 1 mutes both sound and
     * vibration. stopSound first releases any earlier player and also drops pending beep and
     * vibrate callbacks. The first play counts once toward the limit of the current mode.
     */
    private void playBeep() {
        int[] soundValues = timerRepository.getSoundSettings(1);

        if (soundValues[1] != 0 && soundValues[0] != 1) {
            try {
                stopSound();
                // MediaPlayer.create returns null if the sound cannot be prepared; the null checks
                // then skip start and the completion listener.
                mediaPlayer = MediaPlayer.create(context, AppGlobals.alertSoundUri);
                if (mediaPlayer != null)
                    mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (soundValues[3] == 0 && soundValues[2] != 0) {
                if (beepsPlayed < soundValues[2]) {
                    beepsPlayed++;
                }
            } else if (soundValues[3] == 1 && soundValues[6] != 0) {
                if (loopsPlayed < soundValues[6]) {
                    loopsPlayed++;
                }
            }

            if (mediaPlayer != null) {
                // The listener is attached after start, and onCompletion then schedules the
                // repeats.
                mediaPlayer.setOnCompletionListener(this);
            }
        }

        // Vibration starts 100 ms later, and vibrateRunnable then reposts itself every 3 s.
        if (soundValues[7] == 1 && soundValues[0] != 1) {
            removeVibrateCallbacks();
            handler.postDelayed(vibrateRunnable, 100);
        }
    }

    /**
     * Decides after each play whether to replay in 1.5 s or stop. In beep mode with a limit of 3,
     * playBeep counts the first play as 1, the next two completions raise it to 2 and 3 and each
     * schedules a replay, and the third completion resets it to 0 and stops: three plays in all. A
     * limit of 0 replays until something removes the callbacks.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int[] soundValues = timerRepository.getSoundSettings(1);

        if (mediaPlayer != null) {
            if (soundValues[3] == 0) {
                if (soundValues[2] != 0) {
                    if (beepsPlayed < soundValues[2]) {
                        beepsPlayed++;
                        removeBeepCallbacks();
                        handler.postDelayed(beepRunnable, 1_500);
                        return;
                    } else {
                        beepsPlayed = 0;
                    }
                } else {
                    removeBeepCallbacks();
                    handler.postDelayed(beepRunnable, 1_500);
                    return;
                }
            } else {
                // In loop mode a non-zero limit at setting 6 replays the same way using
                // loopsPlayed. Once the limit is reached, or when it is 0, the counter is cleared
                // and the sound stops after this play.
                if (soundValues[6] != 0) {
                    if (loopsPlayed < soundValues[6]) {
                        removeBeepCallbacks();
                        handler.postDelayed(beepRunnable, 1_500);
                        loopsPlayed++;
                        return;
                    } else {
                        if (loopsPlayed < soundValues[6]) {
                            return;
                        } else {
                            loopsPlayed = 0;
                        }
                    }
                } else {
                    if (loopsPlayed < soundValues[6]) {
                        return;
                    } else {
                        loopsPlayed = 0;
                    }
                }
            }

            // Stopping releases the player, so the next finish creates a new one in playBeep.
            removeBeepCallbacks();
            removeVibrateCallbacks();
            stopSound();
        }
    }

    /**
     * Releases the player and sets it to null, unlike resetSound, which keeps the object; both
     * also drop pending beep and vibrate callbacks.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        removeBeepCallbacks();
        removeVibrateCallbacks();
    }

    /**
     * The field is cleared only after a successful release.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // resetAll stops the countdown and sound, releases the lock and stores state 0 before the
        // service goes away.
        resetAll();
        stopSound();
        releaseWakeLock();
        foregroundReady = false;
        super.onDestroy();
    }

    /**
     * Starts the next loop from the full length that loadRemainingTime just set. onFinish leaves
     * countDownTimer set, so the guard passes there, but after a cancel no loop restarts.
     */
    private void restartCountdown() {
        if (countDownTimer != null) {
            // Initialize service countdown timer
            countDownTimer = new ServiceCountDownTimer(
                    100 + (remainingSeconds * 1_000),
                    1_000
            );
            // Start countdown
            countDownTimer.start();
            // Set the active state to state "Running" <state 2>
            timerRepository.setState(1, 2);
        }
    }

    private void resetCurrentLoop() {
        timerRepository.setCurrentLoop(1, 0);
    }

    /**
     * Returns to the idle start: countdown stopped without storing a paused state, sound and
     * callbacks cleared, loop counter at 0, wake lock released, and the full length stored with
     * state 0.
     */
    private void resetAll() {
        cancelTimer();
        removeBeepCallbacks();
        removeVibrateCallbacks();
        stopSound();
        resetCurrentLoop();
        releaseWakeLock();
        loadRemainingTime();
    }

    /**
     * storedPreset is read once, before any action runs, so every branch sees the stored state
     * from before this command. START_STICKY asks the system to restart the service after its
     * process is killed, and that restart arrives here with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureInitialized();

        final TimerPreset storedPreset = timerRepository.getTimerPreset(1);

        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        if (action != null) {
            switch (action) {
                // The app is showing the timer again: broadcasts resume and the wake lock is let
                // go.
                case "com_caltalia_start_timer_broadcast":
                    broadcastEnabled = true;
                    releaseWakeLock();
                    break;
                // The app is hidden: broadcasts stop and a wake lock keeps the ticks going.
                case "com_caltalia_stop_timer_broadcast":
                    broadcastEnabled = false;
                    acquireWakeLock();
                    break;
                // Takes the length from the intent extra, 30 s if it is absent, and rebuilds the
                // notification for it.
                case "com_caltalia_start_timer_service":
                    broadcastEnabled = true;
                    remainingSeconds = intent.getLongExtra("time_remaining", 30L);
                    formattedTime = formatTime(remainingSeconds);
                    startCountdown();
                    buildNotification();
                    showRunningState();
                    finished = false;
                    break;
                // remainingSeconds is kept for the next start to resume from, and cancelCountdown
                // stores it with state 1.
                case "com_caltalia_pause_timer_service":
                    broadcastEnabled = true;
                    cancelCountdown();
                    stopSound();
                    showPausedState();
                    finished = false;
                    timerRepository.saveRemainingTime(1, remainingSeconds);
                    break;
                // A reset from the app also leaves the foreground and stops the service.
                case "com_caltalia_reset_timer_service":
                    broadcastEnabled = false;
                    resetAll();
                    stopForeground(true);
                    stopSelf();
                    break;
                // The notification's start/pause button toggles on the stored state: 2 pauses and
                // lets the lock go, while 1 or 0 starts again from remainingSeconds.
                case "com_caltalia_start_pause_timer":
                    if (storedPreset.getTimerState() == 2) {
                        cancelCountdown();
                        stopSound();
                        showPausedState();
                        timerRepository.saveRemainingTime(1, remainingSeconds);
                        releaseWakeLock();
                    } else if (storedPreset.getTimerState() == 1 || storedPreset.getTimerState() == 0) {
                        startCountdown();
                        showRunningState();
                        // Hidden app: the lock keeps the ticks going, as stop_timer_broadcast does.
                        if (!broadcastEnabled) acquireWakeLock();
                    }
                    finished = false;
                    break;
                case "com_caltalia_reset_timer":
                    resetAll();
                    // resetAll has already stored state 0, but storedPreset still holds the earlier
                    // value. A reset while the timer is finished and stored at 0 stops the
                    // service. Otherwise the finished view with its DONE button is shown.
                    if (storedPreset.getTimerState() == 0 && finished) {
                        stopForeground(true);
                        stopSelf();
                    }
                    finished = true;
                    showFinishedState();
                    break;
            }
        } else {
            // For a running timer, the time since the last stored timestamp is taken off: 300 s
            // stored at 40_000 ms and read at 100_000 ms gives 240 s. A result under 1 becomes 1,
            // so a timer that ran out in the meantime finishes right after the restart.
            if (storedPreset.getTimerState() == 2) {
                remainingSeconds = storedPreset.getRemainingTime() - (SystemClock.elapsedRealtime() - storedPreset.getLastUpdateTime()) / 1_000;
                if (remainingSeconds < 1)
                    remainingSeconds = 1;
                formattedTime = formatTime(remainingSeconds);
                startCountdown();
                buildNotification();
                showRunningState();
                finished = false;
                acquireWakeLock();
            } else if (storedPreset.getTimerState() == 1) {
                remainingSeconds = storedPreset.getRemainingTime();
                formattedTime = formatTime(remainingSeconds);
                cancelCountdown();
                stopSound();
                showPausedState();
                finished = false;
            } else {
                broadcastEnabled = false;
                resetAll();
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * Sends the formatted time on the ShowTimerTime action; onTimerTick calls it only while
     * broadcasts are enabled.
     */
    private void broadcastTime() {
        Intent broadcast = new Intent("ShowTimerTime");
        broadcast.putExtra("currentTime", formattedTime);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Builds the full notification from the current views and posts it under id 44; onCreate and
     * each start call it. The expanded view's buttons send com_caltalia_start_pause_timer and
     * com_caltalia_reset_timer, which onStartCommand handles.
     */
    private void buildNotification() {

        Intent startTimerScreenIntent = new Intent(this, MainActivity.class);
        startTimerScreenIntent.putExtra("GoToPage", 12);
        startTimerScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingTimerScreenIntent = PendingIntent.getActivity(
                context,
                139,
                startTimerScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        collapsedView.setTextViewText(R.id.display_countdown_time, formattedTime);
        expandedView.setTextViewText(R.id.display_countdown_time_large, String.valueOf(formattedTime));

        // A stored state of 1 shows the play button; other states keep whatever the views already
        // show.
        if (timerRepository.getTimerState(1) == 1) {
            expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
            expandedView.setTextViewText(R.id.txt_start_pause, "START");
        }

        updateLoopLabel();

        Intent startTimerServiceIntent = new Intent("com_caltalia_start_pause_timer");
        PendingIntent pendingStartTimerServiceIntent = PendingIntent.getService(
                context,
                131,
                startTimerServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        expandedView.setOnClickPendingIntent(R.id.linear_start_pause, pendingStartTimerServiceIntent);

        Intent resetTimerServiceIntent = new Intent("com_caltalia_reset_timer");
        PendingIntent pendingResetTimerServiceIntent = PendingIntent.getService(
                context,
                132,
                resetTimerServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        expandedView.setOnClickPendingIntent(R.id.linear_reset, pendingResetTimerServiceIntent);

        notificationBuilder
                .setSmallIcon(R.drawable.timer_on)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingTimerScreenIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        notification = notificationBuilder.build();

        startForeground(44, notification);
    }

    /**
     * Stops any sound still playing, then starts a countdown from remainingSeconds and stores
     * state 2. The extra 50 or 150 ms lets the first tick round or truncate to the full count: 122
     * s gives 122_050 ms, read as 122.
     */
    private void startCountdown() {
        resetSound();
        // Initialize countdown timer
        if (foregroundReady) {
            countDownTimer = new ServiceCountDownTimer(
                    (remainingSeconds * 1_000) + 50,
                    999
            );
        } else if (remainingSeconds <= 122) {
            // Last two minutes: tick every 500ms
            fastTicking = true;
            countDownTimer = new ServiceCountDownTimer(
                    (remainingSeconds * 1_000) + 50,
                    500
            );
        } else {
            // Tick every second until two minutes remain
            countDownTimer = new ServiceCountDownTimer(
                    (remainingSeconds * 1_000) + 150,
                    999
            );
        }
        // Start timer
        countDownTimer.start();
        // Set the active state to state "Running" <state 2>
        timerRepository.setState(1, 2);
    }

    /**
     * Stops playback but keeps the player object, reset to idle, and drops pending beep and
     * vibrate callbacks.
     */
    private void resetSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        removeBeepCallbacks();
        removeVibrateCallbacks();
    }

    private void removeBeepCallbacks() {
        if (beepRunnable != null) {
            handler.removeCallbacks(beepRunnable);
        }
    }

    /**
     * Stops the countdown without storing anything, unlike cancelCountdown; reset and the switch
     * to half-second ticks use it.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            fastTicking = false;
        }
    }

    private void removeVibrateCallbacks() {
        if (vibrateRunnable != null) {
            handler.removeCallbacks(vibrateRunnable);
        }
    }

    /**
     * Formats remainingSeconds once and feeds the same text to the notification and, when enabled,
     * the local broadcast.
     */
    private void onTimerTick() {
        formattedTime = formatTime(remainingSeconds);
        updateNotification(formattedTime);

        if (broadcastEnabled) {
            broadcastTime();
        }

        // Every tenth tick, the remainder is stored with an elapsedRealtime timestamp, which counts
        // deep sleep too. The no-intent restart path uses it to work out the elapsed time.
        if (saveTickCounter >= 9) {
            long now = SystemClock.elapsedRealtime();
            timerRepository.saveRemainingTimeAndTimestamp(1, remainingSeconds, now);
            saveTickCounter = 0;
        } else {
            saveTickCounter++;
        }
    }

    /**
     * Writes "Loop: current/total" from settings 5 and 4, but only in loop mode with a total above
     * 0; otherwise the views keep their earlier loop text. With a total of 3, after the first
     * restart it reads Loop: 1/3.
     */
    private void updateLoopLabel() {
        int[] soundValues = timerRepository.getSoundSettings(1);

        if (soundValues[3] == 1 && soundValues[4] > 0) {
            loopText = "Loop: " + soundValues[5] + "/" + soundValues[4];

            collapsedView.setTextViewText(R.id.display_loop, loopText);
            expandedView.setTextViewText(R.id.display_loop_large, loopText);
        }
    }

    /**
     * Each show method sets the state text and both buttons, reposts under id 44 and broadcasts
     * its state number; paused and finished show START, and running shows PAUSE.
     */
    private void showPausedState() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Paused");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Paused");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");

        startForeground(44, notificationBuilder.build());
        broadcastState(1);
    }

    private void showRunningState() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Running...");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Running...");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_pause);
        expandedView.setTextViewText(R.id.txt_start_pause, "PAUSE");
        expandedView.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        expandedView.setTextViewText(R.id.txt_reset, "RESET");

        startForeground(44, notificationBuilder.build());
        broadcastState(2);
    }

    /**
     * Shows the full timer length instead of the remaining time; the reset button reads DONE only
     * when finished is already true, and otherwise keeps its earlier label.
     */
    private void showFinishedState() {
        collapsedView.setTextViewText(R.id.txt_timer_state, "Timer Finished");
        expandedView.setTextViewText(R.id.txt_timer_state_large, "Timer Finished");
        expandedView.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        expandedView.setTextViewText(R.id.txt_start_pause, "START");

        if (finished) {
            expandedView.setImageViewResource(R.id.img_reset, R.drawable.delete_24);
            expandedView.setTextViewText(R.id.txt_reset, "DONE");
        }

        collapsedView.setTextViewText(R.id.display_countdown_time, formatFullTime());
        expandedView.setTextViewText(R.id.display_countdown_time_large, formatFullTime());

        startForeground(44, notificationBuilder.build());
        broadcastState(0);
    }
}
