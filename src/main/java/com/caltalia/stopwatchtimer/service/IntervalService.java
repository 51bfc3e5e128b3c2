/*
 * Runs an interval workout as a foreground service that counts down a list of timed steps, plays
 * each step's sound and keeps a notification and the app's screen up to date. onCreate builds the
 * step list from a saved preset or from the field defaults. onStartCommand then maps each action,
 * from the app or from the notification buttons, onto start, pause, skip, back and reset. A
 * CountDownTimer ticks once a second and moves to the next step when one ends, and the last step
 * ends the service. The run state (0 stopped, 1 paused, 2 running), the step position and the
 * remaining seconds are written through AppPrefs, so a service restarted by the system can resume.
 */
package com.caltalia.stopwatchtimer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.interval_timer.IntervalStep;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;

import java.util.ArrayList;
import java.util.Locale;

public class IntervalService extends Service {

    /**
     * Counts one step down; the constructor sets remainingSeconds at once, so the display is right
     * before the first tick. With the extra 100 ms added by startCountdown, 30 s becomes 30100 ms
     * and 30100 / 1000 gives 30.
     */
    private class CountdownTick extends CountDownTimer {
        CountdownTick(long countDownTime, long interval) {
            super(countDownTime, interval);
            remainingSeconds = countDownTime / 1000L;
        }

        @Override
        public void onFinish() {
            // The step's time is up: move on to the next step or finish the workout.
            onCountdownFinished();
        }

        @Override
        public void onTick(long millisUntilFinish) {
            // Floors to whole seconds, e.g. 12950 ms left gives 12.
            remainingSeconds = millisUntilFinish / 1000L;
            onTickUpdate();
            // An alert setting of 0 turns the warning sound off.
            if (countdownAlertSeconds != 0) {
                // The warning plays two seconds before the alert second, e.g. an alert of 3 sounds
                // when 5 seconds are left.
                if (remainingSeconds > 2 & remainingSeconds == countdownAlertSeconds + 2) {
                    playSound(Uri.parse(countdownSound));
                }
            }
        }
    }

    /**
     * Player of the last sound started; the completion listener and releasePlayer both clear it.
     */
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private Context appContext;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationView, notificationViewExpanded;
    /**
     * Seconds left in the current step, written by the timer callbacks and by the start commands.
     */
    private volatile long remainingSeconds = 60;
    /**
     * Counts cheap notification updates between full rebuilds in updateNotification.
     */
    private int updateCounter = 0;
    private int tickCounter = 0;
    /**
     * False while the app is not listening for the local broadcasts, e.g. after
     * stop_interval_broadcast or a reset from the app.
     */
    private volatile boolean broadcastEnabled = true;
    /**
     * Set by a reset from the notification, so that a second reset there stops the service.
     */
    private volatile boolean timerDone = false;
    private CountdownTick countDownTimer;
    private String currentTimeText;

    /**
     * Every step of the workout in playing order, built by loadIntervals and indexed by
     * currentIntervalIndex.
     */
    private ArrayList<IntervalStep> intervalItems;
    private long highIntensityDuration = 60, lowIntensityDuration = 15, recoveryDuration = 30,
            warmUpDuration = 0, coolDownDuration = 0;
    /**
     * The defaults give one cycle of ten high and low pairs, that is 20 steps.
     */
    private int setsPerCycle = 10, cycleCount = 1, countdownAlertSeconds = 1, currentIntervalIndex = 0;
    // Without a saved preset the steps play no sound.
    private String highIntensitySound = "", lowIntensitySound = "", recoverySound = "", warmUpSound = "",
            coolDownSound = "", countdownSound = "", highIntensityLabel = "High Intensity",
            lowIntensityLabel = "Low Intensity";
    /**
     * Database that supplies the saved preset and the sound settings read by playSound.
     */
    private AlarmDatabase intervalRepository;
    private Uri currentSoundUri;

    /**
     * Resets the time to the step's full length, so a step reached by skipping always starts from
     * the beginning. currentIntervalIndex must be inside the list.
     */
    private void loadCurrentInterval() {
        remainingSeconds = intervalItems.get(currentIntervalIndex).getDuration();
        currentSoundUri = Uri.parse(intervalItems.get(currentIntervalIndex).getSoundUri());
    }

    /**
     * Sends the step's label, full length, set and cycle to the app. The length is mm:ss under an
     * hour and hh:mm:ss above it, e.g. 3725 s has hour 1 and gives 01:02:05.
     */
    private void broadcastInterval(int intervalIndex) {

        long seconds = 0;
        if(intervalItems.get(intervalIndex) != null) {
            seconds = intervalItems.get(intervalIndex).getDuration();
        }
        long hour = (seconds / 3600) % 24;
        String time = null;
        if(intervalItems.get(intervalIndex) != null) {
            if (hour == 0) {
                time = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
            } else {
                time = String.format(Locale.US, "%02d:%02d:%02d", (hour), (seconds / 60) % 60, seconds % 60);
            }
        }

        Intent intent = new Intent("ShowIntervalData");
        intent.putExtra("intervalName", intervalItems.get(intervalIndex).getLabel());
        intent.putExtra("currentTime", time);
        intent.putExtra("intervalSet", String.format(Locale.US, "%d/%d", intervalItems.get(intervalIndex).getSet(), setsPerCycle));
        // With more than one cycle it sends "cycle/total", e.g. "2/3"; with a single cycle it
        // sends only the count.
        intent.putExtra("intervalCycle", cycleCount > 1 ? String.format(Locale.US, "%d/%d", intervalItems.get(intervalIndex).getCycle(), cycleCount) : String.format(Locale.US, "%d", cycleCount));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts a new player for each sound. Any exception, including a player that could not be
     * created, is printed and also skips the vibration.
     */
    private void playSound(Uri uri) {

        try {
            mediaPlayer = MediaPlayer.create(getBaseContext(), uri);
            mediaPlayer.start();
            // The player releases itself when playback ends, and clears the field while it is still
            // the current player, without waiting for the next sound.
            mediaPlayer.setOnCompletionListener(player -> {
                player.release();
                if (player == mediaPlayer) mediaPlayer = null;
            });
            // Index 7 is the Vibrate switch of the timer settings.
            if(intervalRepository.getSoundSettings(1)[7] == 1) {
                vibrate();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Reposts the notification with the time. The first 120 calls only change the text on the
     * current views; the 121st builds new views and pending intents and sets up the builder again,
     * then the count starts over. At one tick a second that is about every two minutes.
     */
    private void updateNotification(String time) {

        if (updateCounter >= 120) {

            notificationView = new RemoteViews(getPackageName(), R.layout.notification_timer);
            notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.notification_timer_expanded);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("GoToPage", 12);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The request codes 539, 531 and 532 keep the three pending intents apart, so
            // FLAG_UPDATE_CURRENT replaces each one on its own.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    539, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent startPauseIntent = new Intent("com_caltalia_start_pause_interval");
            PendingIntent startPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                    531, startPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViewExpanded.setOnClickPendingIntent(R.id.linear_start_pause, startPausePendingIntent);

            Intent resetIntent = new Intent("com_caltalia_reset_interval");
            PendingIntent resetPendingIntent = PendingIntent.getService(getApplicationContext(),
                    532, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViewExpanded.setOnClickPendingIntent(R.id.linear_reset, resetPendingIntent);

            notificationBuilder.setSmallIcon(R.drawable.timer_48);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(notificationView);
            notificationBuilder.setCustomBigContentView(notificationViewExpanded);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setOnlyAlertOnce(true);
            notification = notificationBuilder.build();

            notificationView.setTextViewText(R.id.display_countdown_time, time);
            notificationViewExpanded.setTextViewText(R.id.display_countdown_time_large, time);
            // The same id 544 is used everywhere, so each call replaces the one ongoing
            // notification.
            startForeground(544, notification);
            updateCounter = 0;

        } else {
            notificationView.setTextViewText(R.id.display_countdown_time, time);
            notificationViewExpanded.setTextViewText(R.id.display_countdown_time_large, time);
            startForeground(544, notificationBuilder.build());
            updateCounter++;
        }

    }

    /**
     * Unlike the other formatters this one always gives hh:mm:ss, here for the first step that the
     * workout goes back to.
     */
    private String formatFirstTime() {

        long firstSeconds = 0;
        if(intervalItems.get(0) != null) {
            firstSeconds = intervalItems.get(0).getDuration();
        }
        return String.format(Locale.US, "%02d:%02d:%02d", (firstSeconds / 3600) % 24, (firstSeconds / 60) % 60, firstSeconds % 60);
    }

    /**
     * Tells the app the run state (0 finished, 1 paused, 2 running) together with the last time
     * shown.
     */
    private void broadcastState(int state) {

        Intent localIntent = new Intent("ShowIntervalState");
        localIntent.putExtra("currentItTime", currentTimeText);
        localIntent.putExtra("intervalState", String.valueOf(state));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    private void acquireWakeLock() {

        // The lock is created while the field is null; releaseWakeLock clears it. It is not
        // reference counted, so one release frees it however many acquires happened.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "AlarmTimer:TimerWakelock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * At the first step this restarts that step instead of moving. In both branches the timer is
     * cancelled and the full length reloaded. Then a paused run only redraws the time, a running
     * one starts the step over with its sound, and a stopped one shows the change only through the
     * broadcast.
     */
    private void previousInterval() {

        if (currentIntervalIndex - 1 >= 0) {
            currentIntervalIndex--;
            cancelCountdown();
            loadCurrentInterval();
            if (AppPrefs.getCountdownTimerState(appContext) == 1) {
                onTickUpdate();
            }
            if (AppPrefs.getCountdownTimerState(appContext) == 2) {
                startCountdown();
            }
        } else {
            cancelCountdown();
            loadCurrentInterval();
            if (AppPrefs.getCountdownTimerState(appContext) == 1) {
                onTickUpdate();
            }
            if (AppPrefs.getCountdownTimerState(appContext) == 2) {
                startCountdown();
            }
        }
        broadcastInterval(currentIntervalIndex);

    }

    /**
     * At the last step this ends the workout: it shows the finished state, goes back to step 0 and
     * stops the service. The broadcast after that therefore reports step 0.
     */
    private void nextInterval() {

        if (currentIntervalIndex + 1 < intervalItems.size()) {
            currentIntervalIndex++;
            cancelCountdown();
            loadCurrentInterval();
            if (AppPrefs.getCountdownTimerState(appContext) == 1) {
                onTickUpdate();
            }
            if (AppPrefs.getCountdownTimerState(appContext) == 2) {
                startCountdown();
            }
        } else {
            showFinished();
            resetToStart();
            stopForeground(true);
            stopSelf();
        }
        broadcastInterval(currentIntervalIndex);
    }

    /**
     * Clears the stored state first; when another step follows, startCountdown stores 2 again with
     * the new position.
     */
    private void onCountdownFinished() {

        AppPrefs.setCountdownTimerState(0, appContext);

        if (currentIntervalIndex + 1 < intervalItems.size()) {
            currentIntervalIndex++;
            cancelCountdown();
            loadCurrentInterval();
            startCountdown();
            broadcastInterval(currentIntervalIndex);
        } else {
            broadcastState(0);
            broadcastFinishedData();
            resetToStart();
            releasePlayer();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Stores the seconds left and state 1 so a later start or restart resumes from there. Nothing
     * is stored when no timer was ever started.
     */
    private void pauseCountdown() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
            AppPrefs.setCountdownRemainingAndState(remainingSeconds, 1, appContext);
        }

    }

    /**
     * Unlike stopPlayer, this also frees the player and clears the field.
     */
    private void releasePlayer() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    private void releaseWakeLock() {

        // The field is cleared only after a successful release, and only a held lock is released.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

    /**
     * Cancels the timer first so that no tick or finish arrives after the reset. Then it goes back
     * to step 0 at its full length and stores state 0 with position 0.
     */
    private void resetToStart() {

        cancelCountdown();
        stopPlayer();
        releaseWakeLock();
        currentIntervalIndex = 0;
        loadCurrentInterval();
        AppPrefs.setCountdownStateAndIntervalPos(0, 0, appContext);
    }

    private void broadcastCurrentTime() {

        Intent localIntent = new Intent("ShowIntervalTime");
        localIntent.putExtra("currentItTime", currentTimeText);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    /**
     * The finished message carries the first step's length and the totals, e.g. sets "10" and
     * cycles "1", instead of the current position.
     */
    private void broadcastFinishedData() {

        long seconds = 0;
        if(intervalItems.get(0) != null) {
            seconds = intervalItems.get(0).getDuration();
        }
        long hour = (seconds / 3600) % 24;
        String time = null;
        if(intervalItems.get(0) != null) {
            if (hour == 0) {
                time = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
            } else {
                time = String.format(Locale.US, "%02d:%02d:%02d", (hour), (seconds / 60) % 60, seconds % 60);
            }
        }

        Intent intent = new Intent("ShowIntervalData");
        intent.putExtra("intervalName", "Timer Finished!");
        intent.putExtra("currentTime", time);
        intent.putExtra("intervalSet", String.valueOf(setsPerCycle));
        intent.putExtra("intervalCycle", String.valueOf(cycleCount));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Builds the step list in playing order and puts the saved position back. Warm-up and
     * cool-down steps, and work or rest steps with zero length, are skipped. A recovery step goes
     * between cycles whatever its length, so 2 cycles of 3 sets with both lengths set give 3*2*2 +
     * 1 = 13 steps.
     */
    private void loadIntervals() {

        // if there is a saved preset, load it
        IntervalPreset savedPreset = intervalRepository.getInterval(AppPrefs.getSelectedIntervalId(appContext));
       // Without a preset the field defaults are used.
       if(savedPreset != null) {
           warmUpDuration = savedPreset.getStartTime();
           warmUpSound = savedPreset.getExtraAlarmUri();
           highIntensityLabel = savedPreset.getWorkTitle();
           highIntensityDuration = savedPreset.getWorkTime();
           highIntensitySound = savedPreset.getWorkAlarmUri();
           lowIntensityLabel = savedPreset.getRestTitle();
           lowIntensityDuration = savedPreset.getRestTime();
           lowIntensitySound = savedPreset.getRestAlarmUri();
           setsPerCycle = savedPreset.getSetsPerCycle();
           cycleCount = savedPreset.getCycleCount();
           recoveryDuration = savedPreset.getCycleRecoveryTime();
           recoverySound = savedPreset.getFinishAlarm();
           countdownAlertSeconds = savedPreset.getCountdownAlert();
           countdownSound = savedPreset.getStartAlarmUri();
           coolDownDuration = savedPreset.getTailTime();
           coolDownSound = savedPreset.getTailAlarmUri();
       }

       if(warmUpDuration != 0) {
           intervalItems.add(new IntervalStep(warmUpDuration, warmUpSound, 1, 1, "Warm Up"));
       }

        for (int c = 0; c < cycleCount; c++) {
            // The set number starts again at 1 in every cycle, and each step carries a 1-based
            // cycle number.
            int s = 1;
            for (int i = 0; i < setsPerCycle; i++) {
                if (highIntensityDuration != 0) {
                    intervalItems.add(new IntervalStep(highIntensityDuration, highIntensitySound, s, c + 1, highIntensityLabel));
                }
                if (lowIntensityDuration != 0) {
                    intervalItems.add(new IntervalStep(lowIntensityDuration, lowIntensitySound, s, c + 1, lowIntensityLabel));
                }
                s++;
            }
            // There is no recovery after the last cycle.
            if (c < cycleCount - 1) {
                intervalItems.add(new IntervalStep(recoveryDuration, recoverySound, 1, c + 1, "Cycle Recovery"));
            }
        }

        if(coolDownDuration != 0) {
            // The cool-down is labelled with the last set and the last cycle.
            intervalItems.add(new IntervalStep(coolDownDuration, coolDownSound, setsPerCycle, cycleCount, "Cool Down"));
        }

        // The list must not be empty and the saved position must be inside it, or ArrayList.get
        // throws, e.g. with zero sets and no warm-up or cool-down.
        currentIntervalIndex = AppPrefs.getIntervalTimesArrayPos(appContext);
        remainingSeconds = intervalItems.get(currentIntervalIndex).getDuration();
        currentSoundUri = Uri.parse(intervalItems.get(currentIntervalIndex).getSoundUri());
    }

    /**
     * Vibrates once for 600 ms, using VibrationEffect from API 26 on and the older call below it.
     */
    private void vibrate() {

        Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(600);
            }
        }

    }

    /**
     * Sets up the whole notification again on the current views with the last time text. It also
     * shows START on the button when the stored state is paused, and then posts it under id 544.
     */
    private void refreshNotification(){

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("GoToPage", 12);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                539, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // UPDATE NOTIFICATION VIEWS
        notificationView.setTextViewText(R.id.display_countdown_time, currentTimeText);
        notificationViewExpanded.setTextViewText(R.id.display_countdown_time_large, String.valueOf(currentTimeText));

        if (AppPrefs.getCountdownTimerState(getApplicationContext()) == 1) {

            notificationViewExpanded.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
            notificationViewExpanded.setTextViewText(R.id.txt_start_pause, "START");
        }

        Intent startPauseIntent = new Intent("com_caltalia_start_pause_interval");
        PendingIntent startPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                531, startPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.linear_start_pause, startPausePendingIntent);

        Intent resetIntent = new Intent("com_caltalia_reset_interval");
        PendingIntent resetPendingIntent = PendingIntent.getService(getApplicationContext(),
                532, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.linear_reset, resetPendingIntent);

        notificationBuilder.setSmallIcon(R.drawable.timer_48);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(notificationView);
        notificationBuilder.setCustomBigContentView(notificationViewExpanded);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notification = notificationBuilder.build();

        startForeground(544, notification);

    }

    /**
     * Releases the last player before the step's sound starts. The extra 100 ms lets the first
     * tick floor to the full second count, e.g. 45 s runs 45100 ms and shows 45. State 2 and the
     * position are stored so a restart resumes this step.
     */
    private void startCountdown() {

        releasePlayer();
        playSound(currentSoundUri);
        countDownTimer = new CountdownTick(remainingSeconds * 1000L + 100, 1000L);
        countDownTimer.start();
        AppPrefs.setCountdownStateAndIntervalPos(2, currentIntervalIndex, appContext);

    }

    /**
     * Only stops playback; the player itself stays for releasePlayer to free.
     */
    private void stopPlayer() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    private void cancelCountdown() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Runs on every tick and on redraws: it formats the time, updates the notification and, while
     * the app listens, broadcasts the time.
     */
    private void onTickUpdate() {

        long hour = (remainingSeconds / 3600) % 24;
        if (hour == 0) {
            currentTimeText = String.format(Locale.US, "%02d:%02d", (remainingSeconds / 60) % 60, remainingSeconds % 60);
        } else {
            currentTimeText = String.format(Locale.US, "%02d:%02d:%02d", (remainingSeconds / 3600) % 24, (remainingSeconds / 60) % 60, remainingSeconds % 60);
        }
        updateNotification(currentTimeText);

        if (broadcastEnabled) {
            broadcastCurrentTime();
        }

        // Save the remaining time and its timestamp every 10 ticks so a restarted service can resume
        if (tickCounter >= 9) {
            AppPrefs.setCountdownRemainingAndSavedAt(remainingSeconds, SystemClock.elapsedRealtime(), appContext);
            tickCounter = 0;
        } else {
            tickCounter++;
        }

    }

    /**
     * Shows the paused state in both views and tells the app state 1; running and finished below
     * do the same for states 2 and 0.
     */
    private void showPaused() {

        notificationView.setTextViewText(R.id.txt_timer_state, "Timer Paused");
        notificationViewExpanded.setTextViewText(R.id.txt_timer_state_large, "Timer Paused");
        notificationViewExpanded.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        notificationViewExpanded.setTextViewText(R.id.txt_start_pause, "START");
        notificationViewExpanded.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        notificationViewExpanded.setTextViewText(R.id.txt_reset, "RESET");
        startForeground(544, notificationBuilder.build());
        broadcastState(1);

    }

    private void showRunning() {

        notificationView.setTextViewText(R.id.txt_timer_state, "Timer Running...");
        notificationViewExpanded.setTextViewText(R.id.txt_timer_state_large, "Timer Running...");
        notificationViewExpanded.setImageViewResource(R.id.img_start_pause, R.drawable.ic_pause);
        notificationViewExpanded.setTextViewText(R.id.txt_start_pause, "PAUSE");
        notificationViewExpanded.setImageViewResource(R.id.img_reset, R.drawable.ic_reset);
        notificationViewExpanded.setTextViewText(R.id.txt_reset, "RESET");
        startForeground(544, notificationBuilder.build());
        broadcastState(2);

    }

    private void showFinished() {

        notificationView.setTextViewText(R.id.txt_timer_state, "Timer Finished");
        notificationViewExpanded.setTextViewText(R.id.txt_timer_state_large, "Timer Finished");
        notificationViewExpanded.setImageViewResource(R.id.img_start_pause, R.drawable.ic_play);
        notificationViewExpanded.setTextViewText(R.id.txt_start_pause, "START");

        // After a reset from the notification the reset button shows DONE, since pressing it again
        // stops the service.
        if (timerDone) {
            notificationViewExpanded.setImageViewResource(R.id.img_reset, R.drawable.delete_24);
            notificationViewExpanded.setTextViewText(R.id.txt_reset, "DONE");
        }

        notificationView.setTextViewText(R.id.display_countdown_time, formatFirstTime());
        notificationViewExpanded.setTextViewText(R.id.display_countdown_time_large, formatFirstTime());
        startForeground(544, notificationBuilder.build());
        broadcastState(0);

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }

    /**
     * Sets up the builder, database, step list and notification views before any command runs;
     * loadIntervals needs the database, and the first tick needs the views.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        appContext = getApplicationContext();
        notificationBuilder = new NotificationCompat.Builder(this, "interval_service_channel");

        // From Android O a service started to the foreground must call startForeground soon, so a
        // bare notification is posted until the full one is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(544, notificationBuilder.build());
        }

        // Prepare the media player
        mediaPlayer = new MediaPlayer();

        intervalRepository = AlarmDatabase.getInstance(this);
        intervalItems = new ArrayList<>();

        // LOAD THE INTERVAL ITEMS
        loadIntervals();

        notificationView = new RemoteViews(getPackageName(), R.layout.notification_timer);
        notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.notification_timer_expanded);

    }

    @Override
    public void onDestroy() {

        releasePlayer();
        releaseWakeLock();
        cancelCountdown();
        super.onDestroy();

    }

    /**
     * Handle starting, pausing, continuing, resetting etc, (what could the user press in the app/notification?,
     * and what happens in each situation? )
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                case "com_caltalia_start_interval_service":

                    broadcastEnabled = true;

                    // The running view is redrawn at once with hh:mm:ss before the first tick sets
                    // its own format.
                    currentTimeText = String.format(Locale.US, "%02d:%02d:%02d", (remainingSeconds / 3600) % 24, (remainingSeconds / 60) % 60, remainingSeconds % 60);
                    startCountdown();
                    refreshNotification();
                    showRunning();
                    timerDone = false;
                    broadcastInterval(currentIntervalIndex);

                    return START_STICKY;
                case "com_caltalia_pause_interval_service":

                    broadcastEnabled = true;

                    pauseCountdown();
                    showPaused();
                    timerDone = false;

                    return START_STICKY;
                // A reset from the app removes the notification but leaves the service alive, and
                // broadcasting stays off.
                case "com_caltalia_reset_interval_service":

                    broadcastEnabled = false;

                    broadcastFinishedData();
                    showFinished();
                    resetToStart();
                    releasePlayer();
                    stopForeground(true);

                    return START_STICKY;
                case "com_caltalia_interval_forward":

                    broadcastEnabled = true;

                    nextInterval();

                    return START_STICKY;
                case "com_caltalia_interval_back":

                    broadcastEnabled = true;

                    previousInterval();

                    return START_STICKY;
                // Sent when the app comes back to the front.
                case "com_caltalia_start_interval_broadcast":

                    // The activity is listening again, so the wake lock is dropped and it is sent
                    // the current step and time.
                    broadcastEnabled = true;
                    releaseWakeLock();
                    broadcastInterval(currentIntervalIndex);
                    broadcastCurrentTime();

                    return START_STICKY;
                // The app stops listening; break leads to acquireWakeLock below, so the ticks go
                // on while the app is hidden.
                case "com_caltalia_stop_interval_broadcast":

                    broadcastEnabled = false;

                    break;
                // The notification's play and pause button: stopped or paused starts the current
                // step, running pauses it, and any other stored state only clears timerDone.
                case "com_caltalia_start_pause_interval":

                    if (AppPrefs.getCountdownTimerState(appContext) == 1 ||
                            AppPrefs.getCountdownTimerState(appContext) == 0) {
                        startCountdown();
                        showRunning();
                        timerDone = false;
                        // Hidden app: the lock keeps the ticks going, as stop_interval_broadcast does.
                        if (!broadcastEnabled) acquireWakeLock();
                    } else if (AppPrefs.getCountdownTimerState(appContext) == 2) {
                        pauseCountdown();
                        showPaused();
                        timerDone = false;
                        releaseWakeLock();
                    } else {
                        timerDone = false;
                    }

                    return START_STICKY;
                // The notification's reset button: the service stops only when the state reads 0
                // and an earlier reset has already set timerDone.
                case "com_caltalia_reset_interval":

                    resetToStart();

                    if (AppPrefs.getCountdownTimerState(appContext) == 0) {
                        if (timerDone) {
                            releasePlayer();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                    timerDone = true;   // with this we know that there's no timer running, so next click of RESET will kill the service
                    showFinished();

                    return START_STICKY;
                default:
                    return START_STICKY;
            }

        } else {    // CREATE THE NOTIFICATION IF SYSTEM KILLS APP TO RELEASE MEMORY

            // After a restart while paused, the saved seconds are shown as paused; after a restart
            // while stopped, the service resets and ends.
            if (AppPrefs.getCountdownTimerState(appContext) != 2) {

                if (AppPrefs.getCountdownTimerState(appContext) == 1) {

                    remainingSeconds = AppPrefs.getCountdownSecondsRemaining(appContext);

                    long hour = (remainingSeconds / 3600) % 24;
                    if (hour == 0) {
                        currentTimeText = String.format(Locale.US, "%02d:%02d", (remainingSeconds / 60) % 60, remainingSeconds % 60);
                    } else {
                        currentTimeText = String.format(Locale.US, "%02d:%02d:%02d", (remainingSeconds / 3600) % 24, (remainingSeconds / 60) % 60, remainingSeconds % 60);
                    }
                    // In a new instance no timer exists yet, so this stores nothing and only the
                    // paused display below takes effect.
                    pauseCountdown();
                    showPaused();

                    timerDone = false;
                } else {

                    broadcastEnabled = false;
                    resetToStart();
                    stopForeground(true);
                    stopSelf();
                }

                return START_STICKY;

            } else {

                // Subtracts whole seconds of elapsed time, deep sleep included, since the last save,
                // e.g. 50 s saved at 100000 ms and a restart at 112500 ms gives 38.
                remainingSeconds = AppPrefs.getCountdownSecondsRemaining(appContext)
                        - (SystemClock.elapsedRealtime() - AppPrefs.getCountdownSavedAt(appContext)) / 1000;
                // A step whose time ran out while the service was gone still gets one second, so
                // it ends through the normal finish path.
                if (remainingSeconds < 1) {
                    remainingSeconds = 1;
                }

                long hour = (remainingSeconds / 3600) % 24;
                if (hour == 0) {
                    currentTimeText = String.format(Locale.US, "%02d:%02d", (remainingSeconds / 60) % 60, remainingSeconds % 60);
                } else {
                    currentTimeText = String.format(Locale.US, "%02d:%02d:%02d", (remainingSeconds / 3600) % 24, (remainingSeconds / 60) % 60, remainingSeconds % 60);
                }
                startCountdown();
                refreshNotification();
                showRunning();

                timerDone = false;
            }
        }

        // Only the stop_interval_broadcast action and a restart while running reach this point;
        // every other path returns earlier.
        acquireWakeLock();

        return START_STICKY;
    }

}
