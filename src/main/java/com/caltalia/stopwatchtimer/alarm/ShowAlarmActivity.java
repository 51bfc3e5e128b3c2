package com.caltalia.stopwatchtimer.alarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.WallpaperUtils;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Full-screen activity shown while an alarm rings.
 */
public class ShowAlarmActivity extends AppCompatActivity
        implements View.OnClickListener {

    // ── Core state ────────────────────────────────────────────────────────────
    private AlarmData alarm;                   // current alarm record
    private Uri alarmSoundUri;                 // URI of the alarm ringtone
    private MediaPlayer mediaPlayer = null;   // plays the alarm sound
    private Handler handler = null;            // main-thread handler for delayed work
    private AlarmDatabase alarmDatabase;       // database access object
    private AudioManager audioManager;         // controls device volume
    private BroadcastReceiver timeTickReceiver; // receives time-tick broadcasts to update clock

    // ── Alarm configuration (loaded from AlarmData) ───────────────────────────
    private long alarmId = 0;                  // alarm ID from intent extras
    private int soundType = 1;                 // 0 = vibration only, otherwise the sound is played
    private int snoozeType = 1;                // how the alarm can be snoozed
    private int snoozeDuration = 8;            // snooze length in seconds
    private int ringTimeout = 0;               // seconds of ringing before the alarm snoozes itself
    private int snoozeDecrement = 0;           // seconds to remove from the snooze length each cycle
    private int maxSnoozes = 0;                // maximum number of snoozes allowed (0 = unlimited)
    private int dismissType = 0;               // how the alarm can be dismissed
    private int autoDismissTime = 0;           // seconds before auto-dismissing
    private int fadeInTime = 5;               // seconds over which volume ramps up
    private int maxVolumePercent = 100;       // peak volume as a percentage
    private int snoozeProblemCount = 1;       // number of math problems required to snooze
    private int snoozeProblemType = 1;        // difficulty/type of snooze problems
    private int dismissProblemCount = 1;      // number of math problems required to dismiss
    private int dismissProblemType = 1;       // difficulty/type of dismiss problems

    // ── Dynamic runtime state ─────────────────────────────────────────────────
    private boolean fadeInEnabled = false;     // true when repeat mode enables gradual fade-in
    private boolean vibrateEnabled = false;    // true when alarm is set to vibration
    private float fadeStep = 0.1f;            // increment per fade tick
    private float fadeLevel = 0.0f;           // current fade-in level (0–maxVolumePercent)
    private float currentVolume = 1.0f;       // current MediaPlayer volume (0.0–1.0)
    private boolean isPreview = false;         // true when previewing the alarm background
    private boolean snoozeActive = false;      // true while the snooze countdown is running
    private boolean alarmRinging = true;       // false during snooze wait, true when ringing
    private boolean paused = false;            // true while activity is in the background
    private boolean usingSnoozeChallenge = true; // true while solving snooze math, false for dismiss math
    private boolean muted = false;             // true while sound is temporarily muted via math
    private int snoozeTicks = 0;              // elapsed ticks in the current snooze countdown
    private int ringTicks = 0;                // elapsed seconds of ringing before auto-snooze
    private int autoDismissTicks = 0;         // elapsed ticks waiting for auto-dismiss
    private int snoozeTimesUsed = 0;          // total snooze count for the current alarm
    private int originalVolume = 5;           // device volume saved so we can restore it on exit

    // ── Math puzzle state ─────────────────────────────────────────────────────
    private int muteCountdownSeconds = 30;    // mute timer value (set by problem type)
    private int snoozeCount = 0;              // number of times snoozed in this session
    private Dialog mathDialog;                 // dialog containing the math problem UI
    private EditText answerEdit;               // text field where the user types the answer
    private TextView problemText;              // shows the math problem equation
    private TextView volumeTimerText;          // shows the countdown until sound is restored
    private TextView showCountText;            // shows "(solved/required)" progress
    private int snoozeSolvedCount = 0;         // how many snooze problems have been solved
    private int dismissSolvedCount = 0;        // how many dismiss problems have been solved
    private int expectedAnswer = 0;            // the correct answer to the current problem
    private View mathView;                     // inflated math dialog layout root

    // ── UI views ──────────────────────────────────────────────────────────────
    private ConstraintLayout alarmBackground; // root layout — alarm background image is applied here
    private ConstraintLayout snoozeLayout;    // tappable area that triggers snooze
    private ConstraintLayout dismissLayout;   // tappable area that triggers dismiss
    private TextView timeText;                // large clock display
    private TextView amPmText;                // AM / PM label next to the clock
    private TextView snoozedTimesText;        // shows how many times snooze has been pressed
    private TextView alarmNameText;           // shows the user-assigned alarm label
    private TextView snoozeText;              // label on the snooze button / countdown timer
    private TextView dismissText;             // label shown on the dismiss button
    private ImageView snoozeImage;            // icon shown on snooze (e.g. bell or math icon)
    private ImageView mathDismissImage;       // icon shown on dismiss when challenge mode is on
    private AdView adView;                    // ad banner anchored to the bottom of the screen

    // ── Option arrays ─────────────────────────────────────────────────────────
    private final int[] timeoutOptions = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60,
            120, 180, 240, 300, 360, 420, 480, 540, 600, 900, 1200, 1500, 1800,
            2100, 2400, 2700, 3000, 3300, 3600, 5400
    };

    /** Lookup table for fade-in durations (values in seconds). */
    private final int[] fadeTimeOptions = {
            5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60,
            90, 120, 180, 240, 300, 360, 420, 480, 540, 600, 900, 1200, 1500, 1800
    };

    // ── Periodic tasks ────────────────────────────────────────────────────────

    /**
     * Applies the alarm background image and loads the banner ad.
     * Removes itself from the handler queue after running once.
     */
    private Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            // Apply the configured alarm background
            WallpaperUtils.applyAlarmWallpaper(ShowAlarmActivity.this,
                    alarmBackground,
                    AppPrefs.isAlarmBackgroundBuiltIn(ShowAlarmActivity.this),
                    AppPrefs.getAlarmBuiltInImageName(ShowAlarmActivity.this));

            // Build and show the AdMob banner
            AdRequest adRequest = new AdRequest.Builder().build();
            // Runs once, from the post in onCreate.
            adView.loadAd(adRequest);
            handler.removeCallbacks(this);
        }
    };

    /**
     * Decrements the mute countdown every second.
     * When it reaches zero the sound is restored to currentVolume.
     */
    private Runnable muteCountdown = new Runnable() {
        @Override
        public void run() {
            // The count is shown after each decrement. At zero, the label hides and the current
            // fade volume returns, unless a ring timeout has released the player meanwhile.
            muteCountdownSeconds--;
            volumeTimerText.setText(String.valueOf(muteCountdownSeconds));

            if (muteCountdownSeconds <= 0) {
                volumeTimerText.setVisibility(View.INVISIBLE);
                muted = false;
                if (mediaPlayer != null) mediaPlayer.setVolume(currentVolume, currentVolume);
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Gradually increases the MediaPlayer volume from 0 to maxVolumePercent
     * over fadeInTime seconds, checking every second.
     */
    private Runnable volumeFader = new Runnable() {
        @Override
        public void run() {
            if (fadeInEnabled && !paused) {
                // fadeLevel rises linearly by fadeStep, and the same log curve turns it into
                // player volume. While muted, the level keeps climbing but the player stays at 0.
                // When the mute ends, sound comes back at the volume the fade has reached by then.
                if (fadeLevel < maxVolumePercent) {
                    // Increase fadeLevel linearly
                    fadeLevel = fadeLevel + fadeStep;

                    // Logarithmic scaling for natural-sounding fade
                    currentVolume = (float) (1 - Math.log(100 - fadeLevel) / Math.log(100));

                    prepareMediaPlayer();
                    if (muted) {
                        // Keep silent while muted so we don't break the mute period
                        mediaPlayer.setVolume(0, 0);
                    } else {
                        mediaPlayer.setVolume(currentVolume, currentVolume);
                    }

                    // The add above can overshoot the peak for one tick. The level is then pinned
                    // to maxVolumePercent, and the outer check stops further increases.
                    if (fadeLevel > maxVolumePercent) {
                        // Clamp at the maximum and stop fading
                        fadeLevel = maxVolumePercent;
                        currentVolume = (float) (1 - Math.log(100 - fadeLevel) / Math.log(100));
                        if (muted) {
                            mediaPlayer.setVolume(0, 0);
                        } else {
                            mediaPlayer.setVolume(currentVolume, currentVolume);
                        }
                        handler.removeCallbacks(this);
                    }
                }
            } else if (fadeInEnabled && paused) {
                // Keep player initialised at near-zero while the activity is paused
                prepareMediaPlayer();
                // While paused, the fader keeps a player prepared at 0.01 so the fade can resume
                // on return.
                mediaPlayer.setVolume(0.01f, 0.01f);
            }
            // Reschedule in 1 second
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Counts down the snooze wait period in 1-second ticks.
     * Updates the on-screen timer and restarts the alarm when the period expires.
     */
    private Runnable snoozeCountdown = new Runnable() {
        @Override
        public void run() {
            snoozeTicks++;
            if (snoozeTicks >= snoozeDuration) {
                // Snooze period has ended — wake the alarm up again
                if (fadeInEnabled) {
                    // The 10 ms delay lets the fader run right after startRinging below.
                    // startSnooze already reset fadeLevel, so the volume ramps from the bottom
                    // again.
                    handler.postDelayed(volumeFader, 10);
                }
                // Ringing restarts at the current volume before alarmRinging is set. This matches
                // the order in onResume.
                startRinging();
                snoozeImage.setVisibility(View.GONE);
                showSnoozeButton(alarm.getSnoozeMethod());
                snoozeTicks = 0;
                if (snoozeType > 0) {
                    alarmRinging = true;
                    snoozeLayout.setEnabled(true);
                }

                // Gradually shorten the snooze interval each cycle
                if (snoozeDecrement > 0 && snoozeDuration > 60) {
                    // The shrink only applies while the snooze is above 60 s, and the result is
                    // clamped to 60. For example, 300 s with a 120 s decrement goes 300 → 180 → 60
                    // and then stays at 60.
                    snoozeDuration = snoozeDuration - snoozeDecrement;
                    if (snoozeDuration < 60) {
                        snoozeDuration = 60; // never go below 1 minute
                    }
                }

                // Enforce the maximum snooze count
                if (maxSnoozes > 0) {
                    // snoozeTimesUsed is counted only when a limit exists, at each wake-up. Once
                    // it reaches maxSnoozes, startSnooze and startRingTimeoutCountdown both refuse
                    // further snoozes.
                    snoozeTimesUsed++;
                    if (snoozeTimesUsed >= maxSnoozes) {
                        snoozeLayout.setEnabled(false);
                        snoozeText.setTextSize(20);
                        snoozeText.setText("Max snooze limit reached!");
                        snoozeImage.setVisibility(View.GONE);
                    }
                }

                snoozeActive = false;
                // Re-arms the ring timeout, so an unanswered alarm can snooze itself again.
                startRingTimeoutCountdown();
                handler.removeCallbacks(this);
            } else {
                // Still waiting — update the clock display with remaining time
                long remainder = snoozeDuration - snoozeTicks;
                // Only minutes and seconds are shown, and minutes wrap at 60. For example, 299 s
                // remaining shows 04:59, and 3660 s shows 01:00.
                snoozeText.setText(String.format(Locale.US, "%02d:%02d",
                        (remainder / 60) % 60, remainder % 60));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Tracks how long the alarm has been ringing without being dismissed.
     * Once ringTimeout seconds elapse the alarm silently goes into snooze mode.
     */
    private Runnable ringTimeoutCountdown = new Runnable() {
        @Override
        public void run() {
            ringTicks++;
            // Runs once per second while ringing. After ringTimeout ticks, the alarm behaves as if
            // snoozed, but without the alarmRinging guard used by silenceAlarm.
            if (ringTicks >= ringTimeout) {
                // Timeout reached — silently enter snooze
                releaseMediaPlayer();
                cancelPendingPlay();
                cancelVibration();
                startSnooze();
                ringTicks = 0;
                if (snoozeType > 0) {
                    alarmRinging = false;
                    snoozeLayout.setEnabled(false);
                }
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Counts seconds and finishes the alarm once autoDismissTime seconds have passed.
     */
    private Runnable autoDismissTimer = new Runnable() {
        @Override
        public void run() {
            autoDismissTicks++;
            // autoDismissTicks is never reset, so the time counts from launch across any snoozes,
            // not from the last wake-up.
            if (autoDismissTicks >= autoDismissTime) {
                finishAlarm();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Triggers a vibration pulse and reschedules itself every 3.5 seconds
     * to maintain a repeating haptic rhythm throughout the alarm.
     */
    private Runnable vibrationRunnable = new Runnable() {
        @Override
        public void run() {
            vibrate();
            // The waveform lasts 1100 ms with no repeat (−1), so reposting every 3.5 s leaves 2.4
            // s of pause between pulses.
            handler.postDelayed(this, 3500);
        }
    };

    // ── Alarm control helpers ─────────────────────────────────────────────────

    /**
     * Silences the alarm (stops sound and vibration) and enters snooze mode.
     * Called when the user taps the snooze button or presses a volume key.
     */
    private void silenceAlarm() {
        // The flag makes repeated snooze taps or key presses during a snooze do nothing. The sound
        // and timers are torn down once per ring.
        if (alarmRinging) {
            alarmRinging = false;
            releaseMediaPlayer();
            cancelPendingPlay();
            cancelVibration();
            cancelRingTimeoutCountdown();
            ringTicks = 0;
            startSnooze();
            snoozeLayout.setEnabled(false);
        }
    }

    /** True once a limited alarm has used all its snoozes; 0 means no limit. */
    private boolean snoozeLimitReached() {
        return maxSnoozes > 0 && snoozeTimesUsed >= maxSnoozes;
    }

    /**
     * Begins the snooze wait period with the current snoozeDuration.
     * Increments the snooze counter and starts a 1-second countdown timer.
     */
    private void startSnooze() {
        // Block if the snooze limit has already been hit
        if (snoozeLimitReached()) {
            // Hitting the limit leaves the alarm without a snooze countdown, so nothing restarts
            // the sound from here.
            return;
        }
        // snoozeCount is the on-screen session total and has no limit. It is separate from
        // snoozeTimesUsed, which exists only to enforce maxSnoozes.
        snoozeCount++;
        snoozeImage.setVisibility(View.VISIBLE);
        snoozeImage.setImageResource(R.drawable.ic_alarm_snooze_filled_50);

        snoozeText.setText(String.format(Locale.US, "%02d:%02d",
                (snoozeDuration / 60) % 60, snoozeDuration % 60));
        snoozedTimesText.setText("Snoozed " + snoozeCount + " " +
                (snoozeCount > 1 ? "times" : "time"));

        // Reset volume fade so it ramps up again on wake
        if (fadeInEnabled) {
            cancelVolumeFade();
            // Setting the level back to one step means the next wake-up ramps the volume from the
            // bottom again.
            fadeLevel = fadeStep;
        }

        // The first tick comes 1 s later. The countdown therefore shows snoozeDuration − 1 after
        // one second and wakes after snoozeDuration ticks.
        handler.postDelayed(snoozeCountdown, 1000);
        snoozeActive = true;
        snoozeText.setTextSize(28);
    }

    // ── Cancel helpers ────────────────────────────────────────────────────────

    private void cancelAutoDismiss() {
        if (autoDismissTimer != null) {
            handler.removeCallbacks(autoDismissTimer);
        }
    }

    private void cancelRingTimeoutCountdown() {
        if (ringTimeoutCountdown != null) {
            handler.removeCallbacks(ringTimeoutCountdown);
        }
    }

    private void cancelMuteCountdown() {
        if (muteCountdown != null) {
            handler.removeCallbacks(muteCountdown);
        }
    }

    private void cancelPendingPlay() {
        if (pendingPlayRunnable != null) {
            handler.removeCallbacks(pendingPlayRunnable);
        }
    }
    /**
     * Stays null until the first completion, so cancelPendingPlay needs the null check. The other
     * cancel helpers check fields that are assigned at construction.
     */
    private Runnable pendingPlayRunnable;

    private void cancelSnoozeCountdown() {
        if (snoozeCountdown != null) {
            handler.removeCallbacks(snoozeCountdown);
        }
    }

    private void cancelVolumeFade() {
        if (volumeFader != null) {
            handler.removeCallbacks(volumeFader);
        }
    }

    private void cancelVibration() {
        if (vibrationRunnable != null) {
            handler.removeCallbacks(vibrationRunnable);
        }
    }

    // ── Math dialog helpers ───────────────────────────────────────────────────

    /**
     * Wires up all number buttons and the toolbar buttons in the math dialog.
     *
     * @param rootView the inflated dialog layout that contains all the views
     */
    private void bindMathViews(View rootView) {
        rootView.findViewById(R.id.btn_math_vol_mute).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_refresh).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_delete_digit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_submit).setOnClickListener(this);

        // Store references to views the activity needs to update
        volumeTimerText = rootView.findViewById(R.id.txt_math_vol_timer);
        showCountText = rootView.findViewById(R.id.txt_math_show_count);
        problemText = rootView.findViewById(R.id.txt_math_show_problem);
        answerEdit = rootView.findViewById(R.id.edt_math_show_answer);

        // Wire number buttons to the shared onClick handler
        rootView.findViewById(R.id.btn_math_calc_1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_7).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_8).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_9).setOnClickListener(this);
        rootView.findViewById(R.id.btn_math_calc_0).setOnClickListener(this);
    }

    /**
     * Gives brief colour feedback after answer submission and then:
     * - On a correct answer: advances to the next problem or snoozes/dismisses the alarm
     * - On a wrong answer: clears the input so the user can try again
     *
     * @param correct true if the submitted answer matched the expected result
     */
    private void animateAnswerResult(final boolean correct) {
        // The 500 ms scale to 1.01 is barely visible and mainly serves as a timer: the colour
        // shows on start, and the result is acted on at the end.
        answerEdit.animate().scaleX(1.01f).setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (correct) {
                            // usingSnoozeChallenge true is the dialog opened from snooze. Solving
                            // snoozeProblemCount problems snoozes the alarm.
                            if (usingSnoozeChallenge) {
                                snoozeSolvedCount++;
                                if (snoozeSolvedCount >= snoozeProblemCount) {
                                    // All required snooze problems solved — snooze the alarm
                                    silenceAlarm();
                                    // Dismissing the dialog also runs its dismiss listener. That
                                    // listener unmutes the sound and clears the solved counters.
                                    mathDialog.dismiss();
                                    resetMathProgress();
                                } else {
                                    // Show the next problem
                                    generateProblem(snoozeProblemType);
                                    updateMathCounter();
                                }
                            } else {
                                dismissSolvedCount++;
                                if (dismissSolvedCount >= dismissProblemCount) {
                                    // All required dismiss problems solved — finish the alarm
                                    mathDialog.dismiss();
                                    finishAlarm();
                                } else {
                                    generateProblem(dismissProblemType);
                                    updateMathCounter();
                                }
                            }
                        } else {
                            // Wrong answer — clear the field for another try
                            answerEdit.setText("");
                        }
                        answerEdit.setScaleX(1f);
                        answerEdit.setTextColor(Color.parseColor("#708090"));
                        // The listener removes itself so it does not run again for a later
                        // animation on the same field.
                        animation.removeListener(this);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        answerEdit.setTextColor(correct
                                ? Color.parseColor("#9ACD32")
                                : Color.parseColor("#DD6666"));
                    }
                });
    }

    /**
     * Restarts playback 1.5 seconds after the sound has completed, first
     * restoring the volume unless the fade-in is handling it.
     *
     * @param mp the MediaPlayer that just completed a loop
     */
    private void startPlaybackDelayed(final MediaPlayer mp) {
        cancelPendingPlay();
        // Each completion replaces any queued restart, so at most one delayed restart is pending.
        // The gap between loops is 1.5 s. With fade-in on, the volume is left to the fader.
        pendingPlayRunnable = () -> {
            if (!fadeInEnabled) {
                prepareMediaPlayer();
                float targetVol = paused ? 0.01f : (muted ? 0.0f : currentVolume);
                mediaPlayer.setVolume(targetVol, targetVol);
            }
            // This restarts the player that just completed. Every path that releases the player
            // also cancels this runnable.
            mp.start();
        };
        handler.postDelayed(pendingPlayRunnable, 1500);
    }

    // ── Math problem generation ───────────────────────────────────────────────

    /**
     * Generates a random math equation at the requested difficulty level and
     * stores the correct answer in expectedAnswer.
     *
     * @param level 1 = single-digit addition, 2 = two-digit addition,
     *              3 = three-term addition, 4-6 = multiply-and-add of increasing size
     */
    private void generateProblem(int level) {
        Random random = new Random();
        int x, y, z, total, left, right;

        // Answer ranges by level: 1 → 2–18, 2 → 20–198, 3 → 30–297, 4 → up to 990, 5 → up to
        // 10800, 6 → up to 108900. Any other level leaves the previous problem and expectedAnswer
        // in place.
        switch (level) {
            case 1:
                // Simple single-digit addition
                left = random.nextInt(9) + 1;
                right = random.nextInt(9) + 1;
                problemText.setText(String.format(Locale.US, "%d + %d = ", left, right));
                expectedAnswer = left + right;
                break;
            case 2:
                // Two-digit addition
                left = random.nextInt(90) + 10;
                right = random.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "%2d + %2d = ", left, right));
                expectedAnswer = left + right;
                break;
            case 3:
                // Three-operand addition
                x = random.nextInt(90) + 10;
                y = random.nextInt(90) + 10;
                z = random.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "%2d + %2d + %2d = ", x, y, z));
                total = x + y;
                expectedAnswer = total + z;
                break;
            case 4:
                // Two-digit times single-digit, plus two-digit
                x = random.nextInt(90) + 10;
                y = random.nextInt(9) + 1;
                z = random.nextInt(90) + 10;
                problemText.setText(String.format(Locale.US, "(%2d x %d) + %2d = ", x, y, z));
                total = x * y;
                expectedAnswer = total + z;
                break;
            case 5:
                // Two-by-two multiplication plus three-digit number
                x = random.nextInt(90) + 10;
                y = random.nextInt(90) + 10;
                z = random.nextInt(900) + 100;
                // The longer equations of levels 5 and 6 use a smaller text size.
                problemText.setTextSize(22);
                answerEdit.setTextSize(22);
                problemText.setText(String.format(Locale.US, "(%2d x %2d) + %3d = ", x, y, z));
                total = x * y;
                expectedAnswer = total + z;
                break;
            case 6:
                // Three-by-two multiplication plus four-digit number
                x = random.nextInt(900) + 100;
                y = random.nextInt(90) + 10;
                z = random.nextInt(9000) + 1000;
                problemText.setTextSize(22);
                answerEdit.setTextSize(22);
                problemText.setText(String.format(Locale.US, "(%3d x %2d) + %4d = ", x, y, z));
                total = x * y;
                expectedAnswer = total + z;
                break;
        }
        // Clears any partial answer so a new problem always starts empty.
        answerEdit.setText("");
    }

    // ── View update helpers ───────────────────────────────────────────────────

    /**
     * Updates the dismiss button label and icon based on the configured dismiss type.
     *
     * @param type 0 = plain dismiss, 1 = volume-key dismiss, 2 = math dismiss
     */
    private void showDismissButton(int type) {
        switch (type) {
            case 0:
                dismissText.setText("Dismiss");
                break;
            case 1:
                dismissText.setText("Dismiss");
                mathDismissImage.setVisibility(View.VISIBLE);
                mathDismissImage.setImageResource(R.drawable.volume_buttons);
                break;
            case 2:
                dismissText.setText("Dismiss");
                mathDismissImage.setVisibility(View.VISIBLE);
                mathDismissImage.setImageResource(R.drawable.math_48_l);
                break;
        }
    }

    /**
     * Updates the snooze button label and icon based on the configured snooze type.
     *
     * @param type 0 = no snooze, 1 = normal snooze, 2 = volume-key snooze, 3 = math snooze
     */
    private void showSnoozeButton(int type) {
        // Type 2 disables the tappable area, because that snooze comes only from the volume keys.
        switch (type) {
            case 0:
                snoozeText.setText("No Snooze");
                snoozeLayout.setEnabled(false);
                break;
            case 1:
                snoozeText.setText("Snooze");
                break;
            case 2:
                snoozeText.setText("Snooze");
                snoozeLayout.setEnabled(false);
                snoozeImage.setVisibility(View.VISIBLE);
                snoozeImage.setImageResource(R.drawable.volume_buttons);
                break;
            case 3:
                snoozeText.setText("Snooze");
                snoozeImage.setVisibility(View.VISIBLE);
                snoozeImage.setImageResource(R.drawable.math_48_l);
                break;
        }
    }

    // ── Initialisation helpers ────────────────────────────────────────────────

    /** Locates and caches all the main activity views by their resource IDs. */
    private void bindViews() {
        alarmBackground = findViewById(R.id.alarm_layout_bg);
        snoozeLayout    = findViewById(R.id.layout_snooze);
        dismissLayout   = findViewById(R.id.layout_dismiss);
        timeText        = findViewById(R.id.show_al_time);
        amPmText        = findViewById(R.id.show_al_am_pm);
        alarmNameText   = findViewById(R.id.show_al_name);
        snoozedTimesText = findViewById(R.id.show_al_snoozed_times);
        snoozeText      = findViewById(R.id.txt_show_al_snooze);
        dismissText     = findViewById(R.id.txt_show_al_dismiss);
        snoozeImage     = findViewById(R.id.img_show_al_snooze);
        mathDismissImage = findViewById(R.id.img_show_al_math_dismiss);
        adView          = findViewById(R.id.set_al_adView);
    }

    /** Starts the auto-dismiss timer if the alarm has an auto-dismiss delay set. */
    private void startAutoDismissTimer() {
        // An autoDismissTime of 0 (timeoutOptions index 0) disables auto-dismiss.
        if (autoDismissTime > 0) {
            handler.postDelayed(autoDismissTimer, 1000);
        }
    }

    /**
     * Starts the ring-timeout countdown if the alarm has a ring timeout configured
     * and snoozes are still allowed.
     */
    private void startRingTimeoutCountdown() {
        // Once the snooze limit is reached, a ring timeout would have nothing to snooze into, so
        // none is started.
        if (snoozeLimitReached()) {
            return; // no further snoozes possible, ring timeout is irrelevant
        }
        if (ringTimeout > 0 && snoozeType != 0) {
            handler.postDelayed(ringTimeoutCountdown, 1000);
        }
    }

    /** Refreshes the clock display using the current day/time. */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int ampm = calendar.get(Calendar.AM_PM);

        // Convert 24-hour clock to 12-hour display
        if (hour == 0) hour = 12;
        else if (hour > 12) hour -= 12;

        // The hour has no leading zero and minutes are padded. For example, 09:05 shows 9:05, and
        // 00:30 becomes 12:30 via the conversion above.
        timeText.setText(String.format(Locale.US, "%d:%02d", hour, minute));
        amPmText.setText(ampm == Calendar.AM ? "AM" : "PM");
    }

    /**
     * Fires a two-pulse haptic waveform (short-long) using the modern VibrationEffect
     * API on API 26+, falling back to the deprecated Vibrator.vibrate() below that.
     */
    private void vibrate() {
        if (getApplicationContext() == null) return;
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Each timing entry is paired with the amplitude at the same index: 0 ms wait, 400 ms on
        // at 255, 200 ms off, then 500 ms on at 255.
        long[] pattern = new long[]{0, 400, 200, 500};
        int[] amplitudes = new int[]{0, 255, 0, 255};
        // Amplitude arrays are only honoured on devices reporting amplitude control. Otherwise the
        // same timings run at default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(vibrator.hasAmplitudeControl()
                    ? VibrationEffect.createWaveform(pattern, amplitudes, -1)
                    : VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Reads all alarm fields from the AlarmData object and initialises the
     * corresponding activity state variables (snooze type, timeouts, fade settings, etc.).
     */
    private void loadAlarmSettings() {
        // soundType 0 means vibration only. Any other value plays alarmSoundUri.
        this.soundType = alarm.getSoundType();
        // Uri.parse needs a non-null string, so getRingtoneUri() must return one.
        this.alarmSoundUri = Uri.parse(alarm.getRingtoneUri());
        this.snoozeType = alarm.getSnoozeMethod();
        // Snooze length in seconds
        this.snoozeDuration = (alarm.getSnoozeDuration() + 1) * 60;
        // getAutoSnoozeDuration() is an index into timeoutOptions and must be 0–40. For example,
        // index 11 gives 15 s. getAutoDismissDuration() below uses the same table.
        this.ringTimeout = timeoutOptions[alarm.getAutoSnoozeDuration()];
        // With getSnoozeDuration() 4, the snooze above is (4 + 1) × 60 = 300 s. With getReduceSnoozesBy()
        // 2, the decrement here is 120 s.
        this.snoozeDecrement = alarm.getReduceSnoozesBy() * 60;
        this.maxSnoozes = alarm.getMaxSnoozes();
        this.dismissType = alarm.getDismissMethod();
        this.autoDismissTime = timeoutOptions[alarm.getAutoDismissDuration()];
        this.fadeInEnabled = alarm.getCrescendoEnabled() == 1;
        // getTimeToMaxVolume() indexes fadeTimeOptions and must be 0–25.
        this.fadeInTime = fadeTimeOptions[alarm.getTimeToMaxVolume()];
        // Use at least 1 percent when the stored value maps to zero
        this.maxVolumePercent = alarm.getMaxVolume() - 1 == 0 ? 1 : alarm.getMaxVolume() - 1;
        // Stored getMaxVolume() is shifted down by one, and a result of 0 becomes 1. This maps
        // percent to player volume with 1 − ln(100 − p)/ln(100). For example, p 50 gives about
        // 0.15, p 90 gives 0.5 and p 99 gives 1.0. Low percentages stay quiet and the curve rises
        // steeply near the top.
        this.currentVolume = (float) (1 - Math.log(100 - maxVolumePercent) / Math.log(100));
        this.vibrateEnabled = alarm.getVibrateEnabled() == 1;
        alarmNameText.setText(alarm.getLabel());
        // The snooze* problem fields serve the math dialog opened from the snooze button
        // (usingSnoozeChallenge true). The dismiss* problem fields serve the one opened from the
        // dismiss button.
        this.snoozeProblemCount = alarm.getSnoozeMathProblems();
        this.snoozeProblemType = alarm.getSnoozeMathLevel();
        this.dismissProblemCount = alarm.getDismissMathProblems();
        this.dismissProblemType = alarm.getDismissMathLevel();
    }

    /**
     * Lazily creates and prepares a MediaPlayer configured to play the alarm
     * sound on the alarm audio stream.  Does nothing if the player already exists.
     */
    private void prepareMediaPlayer() {
        // The player is created once and reused until releaseMediaPlayer nulls it. It plays on the
        // alarm stream, which onCreate raises to maximum.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setDataSource(this, alarmSoundUri);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // The stored sound can no longer be opened, e.g. its file was deleted. The broken
                // player is dropped and the built-in Alert Soft rings in its place, tried once.
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                if (!AppGlobals.alertSoundUri.equals(alarmSoundUri)) {
                    alarmSoundUri = AppGlobals.alertSoundUri;
                    prepareMediaPlayer();
                }
            }
        }
    }

    /**
     * Tears down all timers and handlers, handles next-alarm rescheduling,
     * releases the MediaPlayer, and finishes the activity task.
     * Handles special preview alarm (ID 99) by removing it from the database.
     */
    private void finishAlarm() {
        // All timers are cancelled before finishing, so no queued runnable touches the released
        // player or a closed window.
        releaseMediaPlayer();
        cancelPendingPlay();
        cancelMuteCountdown();
        cancelVolumeFade();
        cancelSnoozeCountdown();
        cancelRingTimeoutCountdown();
        cancelAutoDismiss();
        cancelVibration();

        // The preview alarm is removed from the database and closed with a plain finish. Other
        // alarms are removed from recents on Lollipop and later.
        if (alarmId == 99) {
            // Preview alarm — remove it and close
            alarmDatabase.deleteAlarm(99);
        } else {
            // Reschedule the next alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AlarmScheduler.updateNextAlarm(this, false);
            } else {
                AlarmScheduler.refreshIfNoAlarmClock(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
                return;
            }
        }
        finish();
    }

    /**
     * Starts the MediaPlayer with an appropriate initial volume (full, muted, or
     * near-silent depending on pause/mute state), sets up the loop behaviour,
     * and optionally starts the vibration.
     */
    private void startRinging() {
        // A vibration loop still posted from an earlier start is replaced, not stacked.
        cancelVibration();
        if (soundType == 0) {
            // No sound — vibration only mode
            if (vibrateEnabled) {
                handler.postDelayed(vibrationRunnable, 500);
            }
        } else {
            // The start volume is 0.01 while paused, 0 while muted, otherwise currentVolume.
            prepareMediaPlayer();
            float volume = paused ? 0.01f : (muted ? 0.0f : currentVolume);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();

            if (vibrateEnabled) {
                handler.postDelayed(vibrationRunnable, 500);
            }

            // Restart playback with a short delay when the sound finishes (loop playback)
            mediaPlayer.setOnCompletionListener(this::startPlaybackDelayed);
        }
    }

    /** Stops, resets, and releases the MediaPlayer to free audio resources. */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // stop() is only valid while playing, so it is skipped otherwise. The field is nulled
            // so prepareMediaPlayer builds a fresh player next time.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // ── Math progress helpers ─────────────────────────────────────────────────

    /** Resets the progress counters and hides the counter label. */
    private void resetMathProgress() {
        snoozeSolvedCount = 0;
        dismissSolvedCount = 0;
        // 30 is also the mute length used when setMuteCountdownLength meets an unlisted problem type.
        muteCountdownSeconds = 30;
        showCountText.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the mute countdown length based on the difficulty of the current challenge.
     * Harder problems get a longer mute period.
     */
    private void setMuteCountdownLength() {
        // The mute length grows with difficulty: 15, 20, 25, 30, 35 or 45 s for types 1–6. Other
        // types keep the previous value.
        if (usingSnoozeChallenge) {
            switch (snoozeProblemType) {
                case 1: muteCountdownSeconds = 15; break;
                case 2: muteCountdownSeconds = 20; break;
                case 3: muteCountdownSeconds = 25; break;
                case 4: muteCountdownSeconds = 30; break;
                case 5: muteCountdownSeconds = 35; break;
                case 6: muteCountdownSeconds = 45; break;
            }
        } else {
            switch (dismissProblemType) {
                case 1: muteCountdownSeconds = 15; break;
                case 2: muteCountdownSeconds = 20; break;
                case 3: muteCountdownSeconds = 25; break;
                case 4: muteCountdownSeconds = 30; break;
                case 5: muteCountdownSeconds = 35; break;
                case 6: muteCountdownSeconds = 45; break;
            }
        }
    }

    /** Updates the "(solved/required)" progress label in the math dialog. */
    private void updateMathCounter() {
        if (usingSnoozeChallenge) {
            if (snoozeProblemCount <= 1) return; // no progress to show for single problem
            showCountText.setVisibility(View.VISIBLE);
            showCountText.setText(String.format(Locale.US, "(%d/%d)",
                    snoozeSolvedCount, snoozeProblemCount));
        } else {
            if (dismissProblemCount <= 1) return;
            showCountText.setVisibility(View.VISIBLE);
            showCountText.setText(String.format(Locale.US, "(%d/%d)",
                    dismissSolvedCount, dismissProblemCount));
        }
    }

    // ── Back button ───────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        if (isPreview) {
            super.onBackPressed();
        }
        // Back press is ignored on a real alarm
        if (alarmId == 99) {
            // Back closes only the preview alarm (id 99) or a background preview. For a real
            // alarm, the press is swallowed.
            Toast.makeText(this, "Preview Alarm Cancelled!", Toast.LENGTH_SHORT).show();
            finishAlarm();
        }
    }

    // ── onClick ───────────────────────────────────────────────────────────────

    @Override
    public void onClick(View view) {
        DisplayHelper.vibrateOnTap(this);
        switch (view.getId()) {

            case R.id.layout_snooze:
                // Trigger snooze depending on the configured snooze type
                if (snoozeType == 1) {
                    // Snooze type 1 snoozes on tap and type 3 opens the math dialog. Types 0 and 2
                    // do nothing on tap; type 2 is handled by the volume keys.
                    silenceAlarm();
                } else if (snoozeType == 3) {
                    // Math snooze — opens the math dialog
                    usingSnoozeChallenge = true;
                    bindMathViews(mathView);
                    mathDialog.show();
                    updateMathCounter();
                    generateProblem(snoozeProblemType);
                }
                break;

            case R.id.layout_dismiss:
                if (isPreview) {
                    // Background preview — just close; onPause removes the clock receiver.
                    finish();
                } else if (dismissType == 0) {
                    // No challenge — finish immediately
                    finishAlarm();
                } else if (dismissType == 2) {
                    // Math dismiss — open the math dialog
                    usingSnoozeChallenge = false;
                    bindMathViews(mathView);
                    mathDialog.show();
                    updateMathCounter();
                    generateProblem(dismissProblemType);
                }
                break;

            // ── Number pad ────────────────────────────────────────────────────
            case R.id.btn_math_calc_1: answerEdit.append("1"); break;
            case R.id.btn_math_calc_2: answerEdit.append("2"); break;
            case R.id.btn_math_calc_3: answerEdit.append("3"); break;
            case R.id.btn_math_calc_4: answerEdit.append("4"); break;
            case R.id.btn_math_calc_5: answerEdit.append("5"); break;
            case R.id.btn_math_calc_6: answerEdit.append("6"); break;
            case R.id.btn_math_calc_7: answerEdit.append("7"); break;
            case R.id.btn_math_calc_8: answerEdit.append("8"); break;
            case R.id.btn_math_calc_9: answerEdit.append("9"); break;
            case R.id.btn_math_calc_0: answerEdit.append("0"); break;

            // ── Toolbar buttons ───────────────────────────────────────────────
            case R.id.btn_math_delete_digit:
                // Remove the last typed character
                if (answerEdit.length() > 0) {
                    String current = answerEdit.getText().toString();
                    String stripped = current.substring(0, current.length() - 1);
                    answerEdit.setText(stripped);
                }
                break;

            case R.id.btn_math_refresh:
                // Skip the current problem and generate a new one of the same type
                answerEdit.setText("");
                generateProblem(usingSnoozeChallenge ? snoozeProblemType : dismissProblemType);
                break;

            case R.id.btn_math_vol_mute:
                // Silence the sound for muteCountdownSeconds seconds
                if (!snoozeActive) {
                    // Muting is offered only while ringing. Any running countdown is cancelled
                    // first, so repeated taps restart it instead of stacking ticks.
                    cancelMuteCountdown();
                    muted = true;
                    prepareMediaPlayer();
                    mediaPlayer.setVolume(0, 0);
                    setMuteCountdownLength();
                    volumeTimerText.setText(String.valueOf(muteCountdownSeconds));
                    volumeTimerText.setVisibility(View.VISIBLE);
                    // The first tick comes after 500 ms and later ticks every second, so the shown
                    // count drops half a second after the tap.
                    handler.postDelayed(muteCountdown, 500);
                }
                break;

            case R.id.btn_math_submit:
                // Validate and either advance the puzzle or give negative feedback
                if (answerEdit.length() > 0) {
                    // Only the number pad writes to this field, so the text is all digits.
                    int submitted = Integer.parseInt(answerEdit.getText().toString());
                    animateAnswerResult(expectedAnswer == submitted);
                }
                break;
        }
    }

    // ── onCreate ──────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_alarm);
        AppGlobals.screenState = 4;

        // Keep the screen on and show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // These flags let the alarm wake the screen, appear over the lock screen and keep the
        // display on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        bindViews();
        handler = new Handler();
        // Posting delays the wallpaper and ad work until after onCreate returns, so the views
        // bound above exist when it runs.
        handler.post(adLoader);

        // Handle the case where this activity was opened to preview the alarm background
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("alarm_bg_preview")) {
                isPreview = true;
                updateClock();
                dismissLayout.setOnClickListener(this);
            }
        }

        if (!isPreview) {
            if (handler == null) handler = new Handler();

            alarmDatabase = AlarmDatabase.getInstance(this);
            updateClock();
            // 0 means no alarm id was passed, so the activity finishes below. Id 99 is the preview
            // alarm: it skips rescheduling, is deleted from the database on finish, and can be
            // closed with back.
            alarmId = getIntent().getLongExtra("Alarm_Id", 0);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (alarmId != 0) {
                alarm = alarmDatabase.getAlarm(alarmId);
                loadAlarmSettings();

                // Reschedule the next alarm (skip for preview alarm ID 99)
                if (alarmId != 99) {
                    // The next alarm is scheduled as soon as this one fires, so the schedule does
                    // not depend on how this alarm ends.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AlarmScheduler.updateNextAlarm(this, false);
                    } else {
                        AlarmScheduler.refreshIfNoAlarmClock(this);
                    }
                }

                // Start timers appropriate for this alarm's configuration
                startRingTimeoutCountdown();
                // Both timers take their first tick 1 s after this call.
                startAutoDismissTimer();
                showSnoozeButton(alarm.getSnoozeMethod());
                showDismissButton(alarm.getDismissMethod());

                // Set up gradual volume fade-in if repeat mode is on
                if (alarm.getCrescendoEnabled() == 1) {
                    fadeInEnabled = true;
                    // The fade runs in 1-second ticks. fadeStep is the share of maxVolumePercent
                    // added per tick. For example, 80 percent over 20 s gives 4.0 per tick,
                    // reaching 80 after about 20 ticks. The value is formatted with Locale.US so
                    // Float.parseFloat always sees a '.' decimal separator.
                    fadeInTime = fadeTimeOptions[alarm.getTimeToMaxVolume()];
                    // Calculate fade step as a fraction of the max volume
                    fadeStep = Float.parseFloat(String.format(Locale.US, "%.12f", maxVolumePercent / (float) fadeInTime));
                    // Logarithmic volume curve starting at fadeStep
                    currentVolume = (float) (1 - Math.log(100 - fadeStep) / Math.log(100));
                    fadeLevel = fadeStep;
                    // The fader reposts itself every second from now until cancelVolumeFade,
                    // including after it reaches the peak.
                    handler.postDelayed(volumeFader, 1000);
                }

                // Boost device alarm-stream volume to max so the sound is clearly audible
                if (audioManager != null) {
                    // The user's alarm volume is saved before it is forced to maximum, and
                    // onDestroy restores it.
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                }

                // Pre-inflate the math dialog if it will be needed
                if (alarm.getSnoozeMethod() == 3 || alarm.getDismissMethod() == 2) {
                    // The dialog is built only when one of the buttons needs math (snooze type 3
                    // or dismiss type 2). Its views are bound on each open.
                    mathView = getLayoutInflater().inflate(R.layout.dialog_solve_math_problem, null);
                    mathDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                    mathDialog.setContentView(mathView);
                    if (mathDialog.getWindow() != null) {
                        mathDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        mathDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    // Any way the dialog closes, including back or an outside tap, cancels the
                    // mute, restores the volume and discards progress. The user must start the
                    // problem count over.
                    mathDialog.setOnDismissListener(dialogInterface -> {
                        // Restore volume and reset progress when the dialog closes
                        cancelMuteCountdown();
                        muted = false;
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(currentVolume, currentVolume);
                        }
                        snoozeSolvedCount = 0;
                        dismissSolvedCount = 0;
                        volumeTimerText.setText(String.valueOf(muteCountdownSeconds));
                        volumeTimerText.setVisibility(View.INVISIBLE);
                    });
                }
            } else {
                // Invalid ID — close immediately
                finish();
            }

            // Button listeners are attached only for a real alarm. In a preview, only dismiss is
            // wired, in the branch above.
            snoozeLayout.setOnClickListener(this);
            dismissLayout.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed without finishAlarm, e.g. by the system or on rotation: the sound and every
        // posted loop end with the screen.
        handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        // Only a real alarm changed the alarm-stream volume in onCreate, so only a real alarm
        // restores it.
        if (isPreview || alarmId == 0) return;
        // Restore device volume to its pre-alarm level
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
    }

    // ── Hardware key interception ─────────────────────────────────────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Snooze type 2 is checked before dismiss type 1, so if both are set, the volume keys
            // snooze rather than dismiss, until the snooze limit is reached.
            if (snoozeType == 2 && !snoozeLimitReached()) {
                // Volume-key snooze
                silenceAlarm();
                return true;
            } else if (dismissType == 1) {
                // Volume-key dismiss type — finish immediately
                finishAlarm();
                // finishAlarm has already finished the activity. This repeat call leaves that
                // outcome unchanged.
                finish();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // A preview never loaded an alarm, so there is no player or volume to manage.
        if (isPreview) return;
        paused = true;
        // This creates a player if none exists, so setVolume below always has a target, even in
        // vibration-only mode where no player was started.
        prepareMediaPlayer();
        // Paused playback is held just above silence at 0.009 rather than stopped. onResume and
        // the fader then only have to change the volume on the same player.
        if (paused) mediaPlayer.setVolume(0.009f, 0.009f);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register a receiver to update the clock display every minute
        try {
            // A new receiver is registered on every resume and unregistered in onPause, so at most
            // one is live at a time.
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null &&
                            intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        updateClock();
                    }
                }
            };
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // A background preview registers the clock receiver above but never rings.
        if (isPreview) return;
        // Must be cleared before startRinging, which picks 0.01 instead of currentVolume while
        // paused is true.
        paused = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Ringing first starts here, not in onCreate: alarmRinging starts true, so the first
        // resume after launch starts the sound. After a snooze, alarmRinging stays false until the
        // countdown ends, so returning to the screen during a snooze stays silent.
        if (alarmRinging) {
            startRinging();
        }
    }
}
