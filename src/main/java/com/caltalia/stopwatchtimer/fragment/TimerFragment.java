/*
 * Drives the timer tab, which shows either a single countdown or an interval workout depending on
 * the interval-mode preference, and inflates the layout for that mode. The fragment does no
 * counting itself: its buttons send action intents to TimerService or IntervalService, and local
 * broadcasts from those services carry back the time text and the idle, paused or running state
 * through the two inner receivers. Countdown settings live in timer 1's row of AlarmDatabase,
 * while the interval run state lives in AppPrefs. onStart, onResume and onPause reconcile the
 * screen with whichever store applies, and they start or stop the service broadcasts. Two dialogs,
 * a set-time dialog with wheel and keypad styles and a full-screen preset grid, write a new
 * countdown time and reset the service.
 */
package com.caltalia.stopwatchtimer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.interval_timer.IntervalAddEditActivity;
import com.caltalia.stopwatchtimer.interval_timer.IntervalTimerListsActivity;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;
import com.caltalia.stopwatchtimer.service.IntervalService;
import com.caltalia.stopwatchtimer.service.TimerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Implements View.OnClickListener only for the preset dialog's buttons, because showPresetDialog
 * registers this fragment as their listener. Every other control uses a lambda or an anonymous
 * listener.
 */
public class TimerFragment extends Fragment implements View.OnClickListener {

    // Layout container swappable
    private ViewGroup contentHolder;
    /**
     * Kept from onCreateView so that onStart can inflate the other mode's layout when
     * AppGlobals.timerLayoutChanged is set. The container only supplies layout params to the
     * inflated view; the view itself is added to contentHolder.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * Assigned in onViewCreated after the mode's listeners are attached. It is read only from
     * listeners and lifecycle callbacks that run later.
     */
    private AlarmDatabase database;
    /**
     * Holds the last time string shown on either display. animateReset reads it when it fades the
     * countdown back in, so it must be set before that animation ends.
     */
    private String timeText;
    /**
     * Measured in seconds. In countdown mode it holds the set or remaining time; in interval mode
     * it holds the selected preset's work time or the paused remainder. The show methods format
     * it, so 3725 appears as 01:02:05.
     */
    private long remainingTime = 60;
    /**
     * Id of the interval preset that is sent to IntervalService and to the edit screen.
     * initDefaultInterval takes it from AppPrefs, or sets it to 1 when it creates the built-in
     * preset.
     */
    private long intervalId = 1;
    /**
     * Each field is non-null only after its register method has run. Those methods check for null,
     * so a second call doesn't add a second receiver.
     */
    private BroadcastReceiver timerReceiver, intervalReceiver;
    // 0 = idle, 1 = paused, 2 = running
    private int timerState = 0;
    /**
     * Read only by toggleCountdown and toggleInterval. When it is false, switching to idle also
     * stops the service and then sets the flag to true, so later idle redraws don't stop the
     * service again. Starting a run sets it back to false, and the reset button sets it to true
     * after stopping the service itself.
     */
    private boolean ignoreStateChange = false;

    /* ===== Countdown UI ===== */
    private TextView countdownTimeView = null;
    /**
     * Countdown views. They stay null until bindCountdownViews runs, so every countdown method
     * that touches them depends on the countdown setup having run first.
     */
    private ImageView countdownStartStop = null, countdownReset = null, countdownAddNew = null, countdownPreset = null;

    /* ===== Interval UI ===== */
    private TextView itemNameView = null, intervalTimeView = null, intervalNameView = null, setsView = null, cyclesView = null;
    /**
     * Interval views. They stay null until bindIntervalViews runs for interval mode.
     */
    private ImageView intervalListButton = null, editButton = null, intervalStartStop = null, goBackButton = null, goForwardButton = null;

    /* ===== Dialogs ===== */
    private Dialog timeDialog, presetDialog;

    /**
     * Field ids for selectedField. After each second digit, inputDigit moves the cursor from
     * minutes to seconds, from seconds to hours, and from hours back to minutes.
     */
    private static final int HOURS = 1;
    private static final int MINUTES = 2;
    private static final int SECONDS = 3;
    /**
     * Tells whether the next keypad digit starts a field, written as 0 followed by the digit, or
     * completes it.
     */
    private static final int AT_FIRST_DIGIT = 1;
    private static final int AT_SECOND_DIGIT = 2;
    /**
     * Keypad cursor, kept across dialog openings. Cancel, save and the keypad reset all return it
     * to minutes at the first digit.
     */
    private int selectedField = MINUTES;
    private int digitEntry = AT_FIRST_DIGIT;


    /**
     * Shrinks and fades the countdown text over 300 ms, showing 00:00:00 as the fade starts. It
     * then writes timeText and fades the text back in, while the reset icon turns 90 degrees and
     * back. The reset listener calls toggleCountdown first, so the restored set time is what
     * reappears.
     */
    private void animateReset() {
        countdownTimeView.animate().scaleX(0.94f).scaleY(0.88f).alpha(0f).setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        countdownTimeView.setText(timeText);
                        // Setting a new listener replaces the outer one held by this view's
                        // ViewPropertyAnimator. Without that replacement, the outer onAnimationEnd
                        // would run again when this second stage ends and start the stage over.
                        countdownTimeView.animate().scaleX(1).scaleY(0.92f).alpha(1).setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animation.removeListener(this);
                                    }
                                });
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        countdownTimeView.setText("00:00:00");
                    }
                });
        // The icon turn runs in parallel with the text fade, because each view has its own
        // animator.
        countdownReset.animate().rotation(90).setDuration(350)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        countdownReset.animate().rotation(0).setDuration(400)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animation.removeListener(this);
                                    }
                                });
                    }
                });
    }

    /**
     * Wires the wheel style of the set-time dialog. Hours range from 0 to 99, and minutes and
     * seconds from 0 to 59. The largest time is therefore 99:59:59, which is 359999 seconds and
     * fits the int arithmetic used on save.
     */
    private void setupWheelTimeDialog(View view, ConstraintLayout wheelLayout, ConstraintLayout buttonLayout) {
        NumberPicker hours = view.findViewById(R.id.np_hours);
        hours.setMaxValue(99);
        hours.setMinValue(0);

        NumberPicker minutes = view.findViewById(R.id.np_minutes);
        minutes.setMaxValue(59);
        minutes.setMinValue(0);

        NumberPicker seconds = view.findViewById(R.id.np_seconds);
        seconds.setMaxValue(59);
        seconds.setMinValue(0);

        ImageView switchWheelLayout = view.findViewById(R.id.img_switch_layout_wheel);
        // Both styles sit in the same dialog. This switch flips the stored style preference and
        // swaps which layout is visible. INVISIBLE keeps the hidden layout's space. The keypad
        // side has the same handler, so the style can be switched from either side.
        switchWheelLayout.setOnClickListener(v -> {
            if (AppPrefs.isCountdownTimeStyle(getContext())) {
                AppPrefs.setCountdownTimeStyle(false, getContext());
                buttonLayout.setVisibility(View.INVISIBLE);
                wheelLayout.setVisibility(View.VISIBLE);
            } else {
                AppPrefs.setCountdownTimeStyle(true, getContext());
                wheelLayout.setVisibility(View.INVISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });

        TextView cancel = view.findViewById(R.id.dialog_new_timer_cancel);
        cancel.setOnClickListener(v -> {
            if (getContext() != null) {
                DisplayHelper.vibrateOnTap(getContext());
            }
            timeDialog.dismiss();
        });

        TextView save = view.findViewById(R.id.dialog_new_timer_save);
        save.setOnClickListener(v -> {
            if (getContext() != null) {
                DisplayHelper.vibrateOnTap(getContext());
            }
            // An all-zero selection shows a toast and leaves the dialog open, and nothing is
            // stored.
            if (hours.getValue() == 0 && minutes.getValue() == 0 && seconds.getValue() == 0) {
                Toast toast = Toast.makeText(getContext(), "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                toast.show();
            } else {
                timeText = String.format(Locale.US, "%02d:%02d:%02d", hours.getValue(), minutes.getValue(), seconds.getValue());
                countdownTimeView.setText(timeText);

                // Worked example: 1 h 30 min 15 s gives 3600 + 1800 + 15 = 5415 seconds, which is
                // stored as timer 1's set time.
                remainingTime = hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
                database.setTimerTime(1, remainingTime, 0);

                // Saving a new time returns the countdown to idle and resets TimerService,
                // including from the paused state. The add button is disabled while a run is
                // active, so saving only happens from idle or paused.
                timerState = 0;
                resetTimerService();
                timeDialog.dismiss();
            }
        });
    }

    /**
     * Handles IntervalService's local broadcasts while it is registered. Time broadcasts only
     * update the text. State broadcasts also adopt the state and run syncIntervalState. Data
     * broadcasts fill in the phase name, the set and the cycle.
     */
    private final class IntervalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            // compareTo returns 0 only for an equal string, so this is an exact match on the
            // action.
            if (intent.getAction().compareTo("ShowIntervalTime") == 0) {
                timeText = intent.getStringExtra("currentItTime");
                intervalTimeView.setText(timeText);
            } else if (intent.getAction().compareTo("ShowIntervalState") == 0) {
                timeText = intent.getStringExtra("currentItTime");
                intervalTimeView.setText(timeText);
                String serviceState = intent.getStringExtra("intervalState");
                // A missing state extra counts as idle (0). A state of 4 changes only the time
                // text, and the fragment's state and buttons stay as they were.
                int intendedState = serviceState != null ? Integer.parseInt(serviceState) : 0;
                if (intendedState != 4) {
                    timerState = intendedState;
                    ignoreStateChange = true;
                    syncIntervalState(context);
                    ignoreStateChange = false;
                }
            } else if (intent.getAction().compareTo("ShowIntervalData") == 0) {
                // This branch reads the currentTime extra, while the time and state broadcasts
                // carry currentItTime.
                intervalTimeView.setText(intent.getStringExtra("currentTime"));
                intervalNameView.setText(intent.getStringExtra("intervalName"));
                setsView.setText(intent.getStringExtra("intervalSet"));
                cyclesView.setText(intent.getStringExtra("intervalCycle"));
            }
        }
    }

    /**
     * Countdown counterpart of the interval receiver, registered for ShowTimerTime and
     * ShowTimerState only. The same state rules apply, and syncCountdownState does the redraw.
     */
    private final class TimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            if (intent.getAction().compareTo("ShowTimerTime") == 0) {
                timeText = intent.getStringExtra("currentTime");
                countdownTimeView.setText(timeText);
            } else if (intent.getAction().compareTo("ShowTimerState") == 0) {
                timeText = intent.getStringExtra("currentTime");
                countdownTimeView.setText(timeText);
                String serviceState = intent.getStringExtra("timerState");
                int intendedState = serviceState != null ? Integer.parseInt(serviceState) : 0;
                if (intendedState != 4) {
                    timerState = intendedState;
                    ignoreStateChange = true;
                    syncCountdownState(context);
                    ignoreStateChange = false;
                }
            }
        }
    }

    /**
     * Applies a state sent by TimerService. On idle it reloads timer 1's set time, writes the idle
     * state with that time back to the database, stops listening and shows the set time. Every
     * state then redraws the buttons. For example, an idle broadcast with a set time of 300 puts
     * 00:05:00 back on the display.
     */
    private void syncCountdownState(Context context) {
        if (timerState == 0) {
            remainingTime = database.getTimerTime(1);
            database.updateTimerState(1, 0, remainingTime, 0);
            unregisterTimerReceiver(context);
            showCountdownTime();
        }
        updateCountdownButtons();
    }

    /**
     * Interval mode keeps its state in AppPrefs, not the database. On idle it stores the
     * fragment's current remainingTime as the remaining value and shows the preset's start again,
     * as before a run.
     */
    private void syncIntervalState(Context context) {
        if (timerState == 0) {
            AppPrefs.setCountdownTimerState(0, context);
            AppPrefs.setCountdownRemaining(remainingTime, context);
            unregisterIntervalReceiver(context);
            showIntervalTime();
            // initDefaultInterval then overwrites the time just shown with the preset's first
            // nonzero phase, unless all of its phases are zero.
            initDefaultInterval();
        }
        updateIntervalButtons();
    }

    /**
     * Splits remainingTime into hours, minutes and seconds. For 5415: 5415/3600 = 1, 5415/60 % 60
     * = 30, 5415 % 60 = 15, shown as 01:30:15. The % 101 keeps the hours value below 101.
     */
    private void showCountdownTime() {
        timeText = String.format(Locale.US, "%02d:%02d:%02d", remainingTime / 3600 % 101, remainingTime / 60 % 60, remainingTime % 60);
        countdownTimeView.setText(timeText);
    }

    /**
     * Does the same split as the countdown display, but takes the hours modulo 24. For example,
     * 3725 shows as 01:02:05.
     */
    private void showIntervalTime() {
        timeText = String.format(Locale.US, "%02d:%02d:%02d", remainingTime / 3600 % 24, remainingTime / 60 % 60, remainingTime % 60);
        intervalTimeView.setText(timeText);
    }

    /**
     * Asks TimerService to reset. Every service command in this fragment is an explicit intent
     * carrying an action string, plus extras for the start commands, sent through
     * startForegroundService. A null context skips the command silently.
     */
    private void resetTimerService() {
        if (getContext() != null) {
            Intent reset_timer_intent = new Intent(getContext(), TimerService.class);
            reset_timer_intent.setAction("com_caltalia_reset_timer_service");
            ContextCompat.startForegroundService(getContext(), reset_timer_intent);
        }
    }

    /**
     * Interval counterpart of resetTimerService. The edit button uses it to end a run.
     */
    private void resetIntervalService() {
        if (getContext() != null) {
            Intent reset_interval_intent = new Intent(getContext(), IntervalService.class);
            reset_interval_intent.setAction("com_caltalia_reset_interval_service");
            ContextCompat.startForegroundService(getContext(), reset_interval_intent);
        }
    }

    /**
     * Listens through LocalBroadcastManager, which delivers only broadcasts sent inside this app's
     * process. The null check stops repeated calls, such as start after onStart, from registering
     * twice.
     */
    private void registerTimerReceiver() {
        if (timerReceiver == null) {
            timerReceiver = new TimerBroadcastReceiver();
            IntentFilter filter_update_timer = new IntentFilter();
            filter_update_timer.addAction("ShowTimerTime");
            filter_update_timer.addAction("ShowTimerState");
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(timerReceiver, filter_update_timer);
        }
    }

    /**
     * Besides the time and state actions, the interval filter adds ShowIntervalData, which carries
     * the phase name, the set and the cycle.
     */
    private void registerIntervalReceiver() {
        if (intervalReceiver == null) {
            intervalReceiver = new IntervalBroadcastReceiver();
            IntentFilter filter_update_interval = new IntentFilter();
            filter_update_interval.addAction("ShowIntervalTime");
            filter_update_interval.addAction("ShowIntervalState");
            filter_update_interval.addAction("ShowIntervalData");
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(intervalReceiver, filter_update_interval);
        }
    }

    /**
     * The field is cleared only after a successful unregister. If an IllegalArgumentException
     * occurs, it is logged and the field keeps its value.
     */
    private void unregisterTimerReceiver(Context context) {
        if (timerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(timerReceiver);
                timerReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterIntervalReceiver(Context context) {
        if (intervalReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(intervalReceiver);
                intervalReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the starting seconds from timer 1's stored state. Idle starts from the set time,
     * paused starts from the stored remainder, and any other state keeps the fragment's
     * remainingTime. For example, a pause with 95 seconds left sends time_remaining 95. Nothing is
     * sent until database is assigned.
     */
    private void startTimerService() {
        if (database != null && getContext() != null) {
            int state = database.getTimerState(1);
            if (state == 0) {
                remainingTime = database.getTimerTime(1);
            } else if (state == 1) {
                remainingTime = database.getTimerRemaining(1);
            }
            Intent i = new Intent(getContext(), TimerService.class);
            i.putExtra("time_remaining", remainingTime);
            i.setAction("com_caltalia_start_timer_service");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    /**
     * Sends only the preset id as it_index. No time is passed, unlike the countdown start.
     */
    private void startIntervalService() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.putExtra("it_index", intervalId);
            i.setAction("com_caltalia_start_interval_service");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    private void pauseTimerService() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), TimerService.class);
            i.setAction("com_caltalia_pause_timer_service");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    private void pauseIntervalService() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.setAction("com_caltalia_pause_interval_service");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    /**
     * Stops TimerService outright with stopService, instead of sending it an action as the other
     * commands do.
     */
    private void stopTimerService() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), TimerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getContext().stopService(i);
            } else {
                getContext().stopService(i);
            }
        }
    }

    private void stopIntervalService() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getContext().stopService(i);
            } else {
                getContext().stopService(i);
            }
        }
    }

    /**
     * Asks the service to resume its time and state broadcasts. onStart sends this when it finds a
     * run active or paused.
     */
    private void startTimerBroadcast() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), TimerService.class);
            i.setAction("com_caltalia_start_timer_broadcast");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    private void startIntervalBroadcast() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.setAction("com_caltalia_start_interval_broadcast");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    /**
     * Asks the service to stop broadcasting. onPause sends this only when the stored state isn't
     * idle, and it also drops the receiver.
     */
    private void stopTimerBroadcast() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), TimerService.class);
            i.setAction("com_caltalia_stop_timer_broadcast");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    private void stopIntervalBroadcast() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.setAction("com_caltalia_stop_interval_broadcast");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    /**
     * Redraws the countdown controls for timerState and vibrates once per call. Idle and paused
     * both end on the start icon: paused gets a small tilt-and-shrink bounce, and idle gets a fade
     * to 25 percent and back. Both states show the add and preset buttons at 35 percent alpha and
     * enable them. Running disables those two buttons, swaps in the pause icon with the bounce,
     * and fades the buttons out over a second before hiding them. A state outside 0 to 2 only
     * vibrates.
     */
    private void updateCountdownButtons() {
        vibrate();
        switch (timerState) {
            case 0:
            case 1:
                ViewPropertyAnimator animation = countdownStartStop.animate();
                if (timerState == 1) {
                    animation.rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    countdownStartStop.setImageResource(R.drawable.start_350);
                                    countdownStartStop.animate().rotation(0).scaleX(1).scaleY(1).setDuration(300)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    animation.removeListener(this);
                                                }
                                            });
                                }
                            });
                } else {
                    animation.alpha(0.25f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            countdownStartStop.setImageResource(R.drawable.start_350);
                            countdownStartStop.animate().alpha(1).setDuration(300)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            animation.removeListener(this);
                                        }
                                    });
                        }
                    });
                }
                countdownAddNew.setVisibility(View.VISIBLE);
                // The empty listener is needed. A view's ViewPropertyAnimator keeps its last
                // listener, so the listener set in the running case would otherwise hide this
                // button when its fade-in ends.
                countdownAddNew.animate().alpha(0.35f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                countdownPreset.setVisibility(View.VISIBLE);
                // For the same reason, this replaces the running case's listener that hides the
                // preset button.
                countdownPreset.animate().alpha(0.35f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                countdownPreset.setEnabled(true);
                countdownAddNew.setEnabled(true);
                break;
            // The buttons are disabled first, so a tap during the one-second fade can't open a
            // dialog while the run continues.
            case 2:
                countdownPreset.setEnabled(false);
                countdownAddNew.setEnabled(false);
                countdownStartStop.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                countdownStartStop.setImageResource(R.drawable.pause_350);
                                countdownStartStop.animate().rotation(0).scaleX(1).scaleY(1).setDuration(300)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }
                        });
                countdownAddNew.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        countdownAddNew.setVisibility(View.INVISIBLE);
                    }
                });
                countdownPreset.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        countdownPreset.setVisibility(View.INVISIBLE);
                    }
                });
                break;
        }
    }

    /**
     * Interval counterpart of updateCountdownButtons. Paused swaps to the start icon with the
     * bounce and stops there, leaving the list button and the edit icon as they were. Idle fades
     * the start icon, shows and enables the list button, and restores the edit icon. Running
     * disables and hides the list button and shows the done icon, which turns the edit button into
     * a stop control.
     */
    private void updateIntervalButtons() {
        vibrate();
        switch (timerState) {
            case 0:
            case 1:
                if (timerState == 1) {
                    intervalStartStop.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    intervalStartStop.setImageResource(R.drawable.start_350);
                                    intervalStartStop.animate().rotation(0).scaleX(1).scaleY(1).setDuration(300)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    animation.removeListener(this);
                                                }
                                            });
                                }
                            });
                    break;
                }
                intervalStartStop.animate().alpha(0.25f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        intervalStartStop.setImageResource(R.drawable.start_350);
                        intervalStartStop.animate().alpha(1).setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animation.removeListener(this);
                                    }
                                });
                    }
                });
                intervalListButton.setVisibility(View.VISIBLE);
                // Replaces the listener left by the running case's fade-out, which would otherwise
                // hide the list button when this fade-in ends.
                intervalListButton.animate().alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                intervalListButton.setEnabled(true);
                editButton.setImageResource(R.drawable.interval_edit);
                break;
            case 2:
                intervalListButton.setEnabled(false);
                intervalStartStop.animate().rotation(5).scaleX(0.95f).scaleY(0.95f).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                intervalStartStop.setImageResource(R.drawable.pause_350);
                                intervalStartStop.animate().rotation(0).scaleX(1).scaleY(1).setDuration(300)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }
                        });
                intervalListButton.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        intervalListButton.setVisibility(View.INVISIBLE);
                    }
                });
                editButton.setImageResource(R.drawable.interval_done);
                break;
        }
    }

    /**
     * Looks up the views under root. When onStart swaps layouts, contentHolder's new child
     * supplies them.
     */
    private void bindCountdownViews(@NonNull ViewGroup root) {
        countdownStartStop = root.findViewById(R.id.img_CT_start_stop);
        countdownReset = root.findViewById(R.id.img_CT_reset);
        countdownAddNew = root.findViewById(R.id.img_CT_add_new);
        countdownPreset = root.findViewById(R.id.img_CT_preset);
        countdownTimeView = root.findViewById(R.id.txt_CT_time_display);
    }

    private void bindIntervalViews(@NonNull ViewGroup root) {
        itemNameView = root.findViewById(R.id.txt_show_it_name);
        intervalTimeView = root.findViewById(R.id.txt_IT_time_display);
        intervalNameView = root.findViewById(R.id.txt_show_name);
        setsView = root.findViewById(R.id.txt_it_sets);
        cyclesView = root.findViewById(R.id.txt_it_cycles);
        intervalListButton = root.findViewById(R.id.img_show_it_list);
        editButton = root.findViewById(R.id.img_edit_it);
        intervalStartStop = root.findViewById(R.id.img_IT_start_stop);
        goBackButton = root.findViewById(R.id.img_go_back);
        goForwardButton = root.findViewById(R.id.img_go_forward);
    }

    /**
     * Gives 50 ms of tap feedback when the haptic preference is on. API 26 and later use a
     * one-shot VibrationEffect at default amplitude; older versions use the vibrate call that
     * takes a long.
     */
    private void vibrate() {
        if (getActivity() != null && AppPrefs.isHapticFeedback(getContext())) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50L);
                }
            }
        }
    }

    /**
     * Publishes timer 1's tone as the global alert sound. It runs on every resume and on each
     * countdown start.
     */
    private void updateRingtone() {
        AppGlobals.alertSoundUri = Uri.parse(database.getTimerToneUri(1));
    }

    /**
     * Sets the background wallpaper for a given root view.
     *
     * @param root the root view to set the background on
     */
    private void setWallpaper(View root) {
        // On an IOException the stack trace is logged and the view keeps its existing background.
        try {
            if (getContext() != null) {
                InputStream ims = getContext().getAssets().open("wallpapers/_soft_leather.jpg");
                Drawable d = Drawable.createFromStream(ims, null);
                root.setBackground(d);
                ims.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new set-time dialog on every call and replaces timeDialog. The add button calls
     * this when its press animation starts and shows the dialog when the animation ends, so
     * timeDialog already exists at show time. Both picker styles are wired, the stored style
     * preference picks the visible one, and dismissing the dialog reapplies the system bar
     * setting.
     */
    private void showSetTimeDialog() {
        if (getActivity() == null) return;

        LayoutInflater layInflater = getActivity().getLayoutInflater();
        View view = layInflater.inflate(R.layout.dialog_countdown_set_new_time, null);

        timeDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        if (timeDialog.getWindow() != null) {
            // Sets the window's enter and exit animation style and a transparent background, so
            // the layout's own shape shows.
            timeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            timeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        timeDialog.setContentView(view);

        // ================================================================================
        ConstraintLayout wheelLayout = view.findViewById(R.id.constraint_time_select_style_wheel);
        ConstraintLayout buttonLayout = view.findViewById(R.id.constraint_time_select_style_btn);
        // ================================================================================

        // WHEEL STYLE TIME PICKER DIALOG SETUP
        setupWheelTimeDialog(view, wheelLayout, buttonLayout);

        // ALT STYLE TIME PICKER DIALOG SETUP
        setupAltTimeDialog(view, wheelLayout, buttonLayout);


        if (AppPrefs.isCountdownTimeStyle(getContext())) {
            wheelLayout.setVisibility(View.INVISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.INVISIBLE);
            wheelLayout.setVisibility(View.VISIBLE);
        }

        // Restore the system UI visibility when the dialog is dismissed
        timeDialog.setOnDismissListener(d -> applyDimSystemBars());
    }

    // set up the alternative time picker with button pad
    // ======================================================================================

    private void setupAltTimeDialog(View view, ConstraintLayout wheelLayout, ConstraintLayout buttonLayout) {
        // Wires the keypad style. Tapping a field selects it, digit keys feed inputDigit, and the
        // clear and reset keys pass -1 and -2. The current cursor field is highlighted. Saving
        // parses the three texts and stores the time the same way the wheel style does.
        TextView hoursTextView = view.findViewById(R.id.txt_ct_alt_hour);
        TextView minutesTextView = view.findViewById(R.id.txt_ct_alt_min);
        TextView secondsTextView = view.findViewById(R.id.txt_ct_alt_sec);

        Button buttonOne = view.findViewById(R.id.btn_ct_alt_1);
        Button buttonTwo = view.findViewById(R.id.btn_ct_alt_2);
        Button buttonThree = view.findViewById(R.id.btn_ct_alt_3);
        Button buttonFour = view.findViewById(R.id.btn_ct_alt_4);
        Button buttonFive = view.findViewById(R.id.btn_ct_alt_5);
        Button buttonSix = view.findViewById(R.id.btn_ct_alt_6);
        Button buttonSeven = view.findViewById(R.id.btn_ct_alt_7);
        Button buttonEight = view.findViewById(R.id.btn_ct_alt_8);
        Button buttonNine = view.findViewById(R.id.btn_ct_alt_9);
        Button buttonZero = view.findViewById(R.id.btn_ct_alt_0);

        Button buttonClear = view.findViewById(R.id.btn_ct_alt_clear);
        Button buttonReset = view.findViewById(R.id.btn_ct_alt_reset);

        TextView cancelBtnAlt = view.findViewById(R.id.dialog_alt_new_timer_cancel);
        TextView saveBtnAlt = view.findViewById(R.id.dialog_alt_new_timer_save);

        ImageView switchAltLayoutBtn = view.findViewById(R.id.img_switch_layout_btn);
        highlightField(selectedField, hoursTextView, minutesTextView, secondsTextView);

        // Matches the keypad reset, so a fresh keypad shows a minutes value of 02.
        minutesTextView.setText("02");

        // Selecting a field restarts entry at that field's first digit.
        hoursTextView.setOnClickListener(v -> {
            selectedField = HOURS;
            digitEntry = AT_FIRST_DIGIT;
            highlightField(selectedField, hoursTextView, minutesTextView, secondsTextView);
        });
        minutesTextView.setOnClickListener(v -> {
            selectedField = MINUTES;
            digitEntry = AT_FIRST_DIGIT;
            highlightField(selectedField, hoursTextView, minutesTextView, secondsTextView);
        });
        secondsTextView.setOnClickListener(v -> {
            selectedField = SECONDS;
            digitEntry = AT_FIRST_DIGIT;
            highlightField(selectedField, hoursTextView, minutesTextView, secondsTextView);
        });

        buttonZero.setOnClickListener(v -> inputDigit(0, hoursTextView, minutesTextView, secondsTextView));
        buttonOne.setOnClickListener(v -> inputDigit(1, hoursTextView, minutesTextView, secondsTextView));
        buttonTwo.setOnClickListener(v -> inputDigit(2, hoursTextView, minutesTextView, secondsTextView));
        buttonThree.setOnClickListener(v -> inputDigit(3, hoursTextView, minutesTextView, secondsTextView));
        buttonFour.setOnClickListener(v -> inputDigit(4, hoursTextView, minutesTextView, secondsTextView));
        buttonFive.setOnClickListener(v -> inputDigit(5, hoursTextView, minutesTextView, secondsTextView));
        buttonSix.setOnClickListener(v -> inputDigit(6, hoursTextView, minutesTextView, secondsTextView));
        buttonSeven.setOnClickListener(v -> inputDigit(7, hoursTextView, minutesTextView, secondsTextView));
        buttonEight.setOnClickListener(v -> inputDigit(8, hoursTextView, minutesTextView, secondsTextView));
        buttonNine.setOnClickListener(v -> inputDigit(9, hoursTextView, minutesTextView, secondsTextView));

        buttonClear.setOnClickListener(v -> inputDigit(-1, hoursTextView, minutesTextView, secondsTextView));
        buttonReset.setOnClickListener(v -> inputDigit(-2, hoursTextView, minutesTextView, secondsTextView));

        cancelBtnAlt.setOnClickListener(v -> {
            if (getContext() != null) {
                DisplayHelper.vibrateOnTap(getContext());
            }
            // Cancel also returns the cursor to minutes, so the next dialog starts there.
            selectedField = MINUTES;
            digitEntry = AT_FIRST_DIGIT;
            timeDialog.dismiss();
        });

        saveBtnAlt.setOnClickListener(v -> {
            if (getContext() != null) {
                DisplayHelper.vibrateOnTap(getContext());
            }
            // For example, texts reading 01, 30 and 00 parse to 1, 30 and 0, which gives 5400
            // seconds below.
            int hrs = Integer.parseInt(hoursTextView.getText().toString());
            int min = Integer.parseInt(minutesTextView.getText().toString());
            int sec = Integer.parseInt(secondsTextView.getText().toString());

            if (hrs == 0 && min == 0 && sec == 0) {
                Toast toast = Toast.makeText(getContext(), "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                toast.show();
            } else {
                timeText = String.format(Locale.US, "%02d:%02d:%02d", hrs, min, sec);
                countdownTimeView.setText(timeText);

                // The cast widens hrs * 3600 after the int multiplication. With two-digit hours
                // the product is at most 356400, so it fits an int.
                remainingTime = (long) (hrs * 3600) + min * 60 + sec;
                database.setTimerTime(1, remainingTime, 0);

                timerState = 0;
                resetTimerService();
                selectedField = MINUTES;
                digitEntry = AT_FIRST_DIGIT;
                timeDialog.dismiss();
            }
        });

        switchAltLayoutBtn.setOnClickListener(v -> {
            if (AppPrefs.isCountdownTimeStyle(getContext())) {
                AppPrefs.setCountdownTimeStyle(false, getContext());
                buttonLayout.setVisibility(View.INVISIBLE);
                wheelLayout.setVisibility(View.VISIBLE);
            } else {
                AppPrefs.setCountdownTimeStyle(true, getContext());
                wheelLayout.setVisibility(View.INVISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // ======================================================================================

    /**
     * Shows the exercise time, name, sets and cycles of the selected interval.
     */
    private void showIntervalPreview() {
        // Uses the preset selected in AppPrefs rather than intervalId, and sets remainingTime to
        // its work time.
        IntervalPreset preset = database.getInterval(AppPrefs.getSelectedIntervalId(getContext()));
        remainingTime = preset.getWorkTime();

        // Under one hour the hours are dropped: 30 seconds shows as 00:30, while 3725 shows as
        // 01:02:05.
        long rHour = remainingTime / 3600 % 24;
        if (rHour == 0) {
            timeText = String.format(Locale.US, "%02d:%02d", remainingTime / 60 % 60, remainingTime % 60);
        } else {
            timeText = String.format(Locale.US, "%02d:%02d:%02d", remainingTime / 3600 % 24, remainingTime / 60 % 60, remainingTime % 60);
        }

        intervalTimeView.setText(timeText);
        intervalNameView.setText(preset.getWorkTitle());
        // The sets counter always shows 1 of the preset's sets per cycle.
        setsView.setText(String.format(Locale.US, "1/%d", preset.getSetsPerCycle()));
        cyclesView.setText(String.valueOf(preset.getCycleCount()));
    }

    /**
     * Shows the first phase with a nonzero time, checked in the order start, work, rest, with the
     * preset title above. The start phase is labelled Warm Up, and the others use their own
     * titles. If all three times are zero, the method returns and no view changes. For example,
     * start 0 and work 30 shows 00:30 with the work title.
     */
    private void showIntervalInfo(IntervalPreset preset) {
        if (preset.getStartTime() != 0) {
            itemNameView.setText(preset.getTitle());
            if (preset.getStartTime() / 3600 % 24 == 0) {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d", preset.getStartTime() / 60 % 60, preset.getStartTime() % 60));
            } else {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d", preset.getStartTime() / 3600 % 24, preset.getStartTime() / 60 % 60, preset.getStartTime() % 60));
            }
            intervalNameView.setText("Warm Up");
        } else if (preset.getWorkTime() != 0) {
            itemNameView.setText(preset.getTitle());
            if (preset.getWorkTime() / 3600 % 24 == 0) {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d", preset.getWorkTime() / 60 % 60, preset.getWorkTime() % 60));
            } else {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d", preset.getWorkTime() / 3600 % 24, preset.getWorkTime() / 60 % 60, preset.getWorkTime() % 60));
            }
            intervalNameView.setText(preset.getWorkTitle());
        } else if (preset.getRestTime() != 0) {
            itemNameView.setText(preset.getTitle());
            if (preset.getRestTime() / 3600 % 24 == 0) {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d", preset.getRestTime() / 60 % 60, preset.getRestTime() % 60));
            } else {
                intervalTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d", preset.getRestTime() / 3600 % 24, preset.getRestTime() / 60 % 60, preset.getRestTime() % 60));
            }
            intervalNameView.setText(preset.getRestTitle());
        } else {
            return;
        }
        // Unlike the preview, sets appear here as a plain count rather than 1/N.
        setsView.setText(String.valueOf(preset.getSetsPerCycle()));
        cyclesView.setText(String.valueOf(preset.getCycleCount()));
    }

    /**
     * Builds the full-screen preset grid on each call. It picks the medium layout when the photo
     * scale preference is 2, the large layout for 3, and the normal one otherwise. The 16, 17 and
     * 19 minute buttons are looked up only for medium and large, and 35, 40 and 50 only for large.
     * Every button routes to onClick.
     */
    private void showPresetDialog() {
        if (getActivity() == null) return;
        View view;
        LayoutInflater layInflater = getActivity().getLayoutInflater();
        if (AppPrefs.getPhotoScaleResolution(getContext()) == 2) {
            view = layInflater.inflate(R.layout.dialog_countdown_preset_times_medium, null);
        } else if (AppPrefs.getPhotoScaleResolution(getContext()) == 3) {
            view = layInflater.inflate(R.layout.dialog_countdown_preset_times_large, null);
        } else {
            view = layInflater.inflate(R.layout.dialog_countdown_preset_times, null);
        }

        setWallpaper(view);
        presetDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        if (presetDialog.getWindow() != null) {
            presetDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            presetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        presetDialog.setContentView(view);

        view.findViewById(R.id.btn_15_sec).setOnClickListener(this);
        view.findViewById(R.id.btn_30_sec).setOnClickListener(this);
        view.findViewById(R.id.btn_45_sec).setOnClickListener(this);
        view.findViewById(R.id.btn_1_min).setOnClickListener(this);
        view.findViewById(R.id.btn_2_min).setOnClickListener(this);
        view.findViewById(R.id.btn_3_min).setOnClickListener(this);
        view.findViewById(R.id.btn_4_min).setOnClickListener(this);
        view.findViewById(R.id.btn_5_min).setOnClickListener(this);
        view.findViewById(R.id.btn_6_min).setOnClickListener(this);
        view.findViewById(R.id.btn_7_min).setOnClickListener(this);
        view.findViewById(R.id.btn_8_min).setOnClickListener(this);
        view.findViewById(R.id.btn_9_min).setOnClickListener(this);
        view.findViewById(R.id.btn_10_min).setOnClickListener(this);
        view.findViewById(R.id.btn_11_min).setOnClickListener(this);
        view.findViewById(R.id.btn_12_min).setOnClickListener(this);
        view.findViewById(R.id.btn_13_min).setOnClickListener(this);
        view.findViewById(R.id.btn_14_min).setOnClickListener(this);
        view.findViewById(R.id.btn_15_min).setOnClickListener(this);
        if (AppPrefs.getPhotoScaleResolution(getContext()) == 2) {
            view.findViewById(R.id.btn_16_min).setOnClickListener(this);
            view.findViewById(R.id.btn_17_min).setOnClickListener(this);
            view.findViewById(R.id.btn_19_min).setOnClickListener(this);
        } else if (AppPrefs.getPhotoScaleResolution(getContext()) == 3) {
            view.findViewById(R.id.btn_16_min).setOnClickListener(this);
            view.findViewById(R.id.btn_17_min).setOnClickListener(this);
            view.findViewById(R.id.btn_19_min).setOnClickListener(this);
            view.findViewById(R.id.btn_35_min).setOnClickListener(this);
            view.findViewById(R.id.btn_40_min).setOnClickListener(this);
            view.findViewById(R.id.btn_50_min).setOnClickListener(this);
        }
        view.findViewById(R.id.btn_18_min).setOnClickListener(this);
        view.findViewById(R.id.btn_20_min).setOnClickListener(this);
        view.findViewById(R.id.btn_25_min).setOnClickListener(this);
        view.findViewById(R.id.btn_30_min).setOnClickListener(this);
        view.findViewById(R.id.btn_45_min).setOnClickListener(this);
        view.findViewById(R.id.btn_60_min).setOnClickListener(this);
        view.findViewById(R.id.btn_90_min).setOnClickListener(this);
        view.findViewById(R.id.btn_2_hour).setOnClickListener(this);
        view.findViewById(R.id.btn_3_hour).setOnClickListener(this);
        // The last three buttons are user slots. When a stored preset is nonzero, its time is
        // shown on the button, and onClick uses the stored value instead of the 5, 6 or 8 hour
        // default.
        Button presetButton1 = view.findViewById(R.id.btn_5_hour);
        presetButton1.setOnClickListener(this);
        Button presetButton2 = view.findViewById(R.id.btn_6_hour);
        presetButton2.setOnClickListener(this);
        Button presetButton3 = view.findViewById(R.id.btn_8_hour);
        presetButton3.setOnClickListener(this);

        if (AppPrefs.getCountdownPresetOne(getContext()) != 0) {
            int presetOne = AppPrefs.getCountdownPresetOne(getContext());
            // For example, a stored 5400 passes 1, 30 and 0 with slot number 1.
            DisplayHelper.showTimeOnButtons(presetOne / 3600 % 101, presetOne / 60 % 60, presetOne % 60, presetButton1, presetButton2, presetButton3, 1);
        }
        if (AppPrefs.getCountdownPresetTwo(getContext()) != 0) {
            int presetTwo = AppPrefs.getCountdownPresetTwo(getContext());
            DisplayHelper.showTimeOnButtons(presetTwo / 3600 % 101, presetTwo / 60 % 60, presetTwo % 60, presetButton1, presetButton2, presetButton3, 2);
        }
        if (AppPrefs.getCountdownPresetThree(getContext()) != 0) {
            int presetThree = AppPrefs.getCountdownPresetThree(getContext());
            DisplayHelper.showTimeOnButtons(presetThree / 3600 % 101, presetThree / 60 % 60, presetThree % 60, presetButton1, presetButton2, presetButton3, 3);
        }

        // Restore the system UI visibility when the dialog is dismissed
        presetDialog.setOnDismissListener(d -> applyDimSystemBars());
    }

    /**
     * Colours the selected field's text in the highlight colour and the other two fields white. An
     * unknown field leaves all colours unchanged.
     */
    private void highlightField(int field, TextView h, TextView m, TextView s) {
        switch (field) {
            case HOURS:
                h.setTextColor(Color.parseColor("#FFCC33"));
                m.setTextColor(Color.parseColor("#FFFFFF"));
                s.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case MINUTES:
                h.setTextColor(Color.parseColor("#FFFFFF"));
                m.setTextColor(Color.parseColor("#FFCC33"));
                s.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case SECONDS:
                h.setTextColor(Color.parseColor("#FFFFFF"));
                m.setTextColor(Color.parseColor("#FFFFFF"));
                s.setTextColor(Color.parseColor("#FFCC33"));
                break;
        }
    }

    // num: 0-9 enters a digit, -1 clears the selected field, -2 resets all fields
    private void inputDigit(int num, TextView h, TextView m, TextView s) {
        // Clear empties only the selected field and leaves the cursor where it is.
        if (num == -1) {
            if (selectedField == HOURS) {
                h.setText("00");
            } else if (selectedField == MINUTES) {
                m.setText("00");
            } else if (selectedField == SECONDS) {
                s.setText("00");
            }
        } else if (num == -2) {
            digitEntry = AT_FIRST_DIGIT;
            selectedField = MINUTES;
            h.setText("00");
            m.setText("02");
            s.setText("00");
            highlightField(selectedField, h, m, s);
        } else {
            // The first digit writes 0 followed by the digit. The second digit shifts the earlier
            // digit left and appends itself, then moves the cursor on. For example, in minutes,
            // pressing 4 gives 04, then 5 takes the 4 from 04 to give 45, and the cursor moves to
            // seconds.
            if (selectedField == HOURS) {
                if (digitEntry == AT_FIRST_DIGIT) {
                    h.setText(String.format(Locale.US, "0%d", num));
                    digitEntry = AT_SECOND_DIGIT;
                } else if (digitEntry == AT_SECOND_DIGIT) {
                    String existing = h.getText().toString();
                    h.setText(String.format(Locale.US, "%s%d", existing.charAt(1), num));
                    digitEntry = AT_FIRST_DIGIT;
                    selectedField = MINUTES;
                    highlightField(selectedField, h, m, s);
                }
            } else if (selectedField == MINUTES) {
                if (digitEntry == AT_FIRST_DIGIT) {
                    m.setText(String.format(Locale.US, "0%d", num));
                    digitEntry = AT_SECOND_DIGIT;
                } else if (digitEntry == AT_SECOND_DIGIT) {
                    String existing = m.getText().toString();
                    m.setText(String.format(Locale.US, "%s%d", existing.charAt(1), num));
                    digitEntry = AT_FIRST_DIGIT;
                    selectedField = SECONDS;
                    highlightField(selectedField, h, m, s);
                }
            } else if (selectedField == SECONDS) {
                if (digitEntry == AT_FIRST_DIGIT) {
                    s.setText(String.format(Locale.US, "0%d", num));
                    digitEntry = AT_SECOND_DIGIT;
                } else if (digitEntry == AT_SECOND_DIGIT) {
                    String existing = s.getText().toString();
                    s.setText(String.format(Locale.US, "%s%d", existing.charAt(1), num));
                    digitEntry = AT_FIRST_DIGIT;
                    selectedField = HOURS;
                    highlightField(selectedField, h, m, s);
                }
            }
        }
    }

    /**
     * Skip commands for the interval service. setupIntervalUi sends them only when the stored
     * interval state isn't idle.
     */
    private void sendIntervalForward() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.setAction("com_caltalia_interval_forward");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    private void sendIntervalBack() {
        if (getContext() != null) {
            Intent i = new Intent(getContext(), IntervalService.class);
            i.setAction("com_caltalia_interval_back");
            ContextCompat.startForegroundService(getContext(), i);
        }
    }

    /**
     * Updates the countdown display and buttons for the current state.
     */
    private void toggleCountdown() {
        // On idle, this reloads timer 1's set time, stores the idle state, redraws, and
        // unregisters before stopping the service. The stop happens only when ignoreStateChange is
        // false. Paused and running states only redraw the buttons.
        if (timerState == 0) {
            remainingTime = database.getTimerTime(1);
            database.setState(1, 0);
            showCountdownTime();
            updateCountdownButtons();
            unregisterTimerReceiver(getContext());
            if (!ignoreStateChange) {
                stopTimerService();
                ignoreStateChange = true;
            }
        } else {
            updateCountdownButtons();
        }
    }

    /**
     * Updates the interval display and buttons for the current state.
     */
    private void toggleInterval() {
        // On idle, this redraws the preview from the selected preset. Stopping the service and
        // unregistering are skipped when ignoreStateChange is already true. Other states only
        // redraw the buttons.
        if (timerState == 0) {
            showIntervalPreview();
            updateIntervalButtons();
            if (!ignoreStateChange) {
                stopIntervalService();
                unregisterIntervalReceiver(getContext());
                ignoreStateChange = true;
            }
        } else {
            updateIntervalButtons();
        }
    }

    // ==========================================================================
// ------------------------ System UI visibility ----------------------------
// ==========================================================================
    private void applyDimSystemBars() {
        // LOW_PROFILE dims the status and navigation bars, and VISIBLE clears the flags. Both
        // dialogs call this method when they are dismissed.
        if (getActivity() == null) return;
        // Dim the system bars when the preference is set
        if (AppPrefs.isDimSystemBars(getActivity())) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // timerLayoutChanged forces the layout to be rebuilt for the current mode and the views and
        // listeners to be bound again. The flag is cleared so this happens once. This uses the
        // inflater and container saved in onCreateView.
        if (AppGlobals.timerLayoutChanged) {
            // Reload the layout for the current mode
            contentHolder.removeAllViews();
            if (AppPrefs.isIntervalMode(getContext())) {
                View v = inflater.inflate(R.layout.fragment_interval, container, false);
                contentHolder.addView(v);
                // Binding has to follow addView, because the bind methods search contentHolder for
                // their views.
                setupIntervalUi();
            } else {
                View v = inflater.inflate(R.layout.fragment_timer, container, false);
                contentHolder.addView(v);
                setupCountdownUi();
            }
            AppGlobals.timerLayoutChanged = false;
        } else {
            // Timer 1's database state serves the countdown; interval mode keeps its state in
            // AppPrefs. When a run is active or paused, the fragment adopts that state, shows the
            // selected preset's title, asks the service to resume its broadcasts, listens again
            // and redraws. A stored idle state that the fragment missed while away, such as a
            // reset in the notification, is adopted and redrawn as after a reset on the tab.
            if (AppPrefs.isIntervalMode(getContext())) {
                int state = AppPrefs.getCountdownTimerState(getContext());
                if (state != 0) {
                    timerState = state;
                    itemNameView.setText(database.getInterval(AppPrefs.getSelectedIntervalId(getContext())).getTitle());
                    startIntervalBroadcast();
                    registerIntervalReceiver();
                    toggleInterval();
                } else if (timerState != 0) {
                    timerState = 0;
                    toggleInterval();
                }
            } else {
                int state = database.getTimerState(1);
                if (state != 0) {
                    timerState = state;
                    startTimerBroadcast();
                    registerTimerReceiver();
                    toggleCountdown();
                } else if (timerState != 0) {
                    timerState = 0;
                    toggleCountdown();
                }
            }
        }
    }

    /**
     * Mirrors onStart. The service's broadcasts are stopped only when a run is active or paused,
     * and the receiver is dropped in every case, so no updates arrive while the fragment is
     * paused. onStart asks for the broadcasts again.
     */
    @Override
    public void onPause() {
        if (AppPrefs.isIntervalMode(getContext())) {
            if (AppPrefs.getCountdownTimerState(getContext()) != 0) {
                stopIntervalBroadcast();
            }
            unregisterIntervalReceiver(getContext());
        } else {
            if (database.getTimerState(1) != 0) {
                stopTimerBroadcast();
            }
            unregisterTimerReceiver(getContext());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Idle and paused reload the time, the countdown's from the database, the interval's
        // state and remaining time from AppPrefs. Running (2) shows nothing here, and the next
        // broadcast supplies the text.
        if (AppPrefs.isIntervalMode(getContext())) {
            int state = AppPrefs.getCountdownTimerState(getContext());
            if (state == 0) {
                showIntervalTime();
                initDefaultInterval();
            } else if (state == 1) {
                remainingTime = AppPrefs.getCountdownSecondsRemaining(getContext());
                showIntervalTime();
            }
        } else {
            int state = database.getTimerState(1);
            if (state == 0) {
                remainingTime = database.getTimerTime(1);
                showCountdownTime();
            } else if (state == 1) {
                remainingTime = database.getTimerRemaining(1);
                showCountdownTime();
            }
        }
        // Refreshes the global alert sound on every resume.
        updateRingtone();
    }

    // ==========================================================================
// ------------------------ Mode setup (countdown/interval) -----------------
// ==========================================================================
    private void setupCountdownUi() {
        // Binds the countdown views and attaches their listeners. This runs from onViewCreated, or
        // from onStart when the layout is rebuilt.
        bindCountdownViews(contentHolder);

        countdownPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) DisplayHelper.vibrateOnTap(getContext());

                // The dialog is built when the press animation starts and shown when it ends 125
                // ms later, so presetDialog is a freshly built dialog at show time.
                countdownPreset.animate().rotation(-90).scaleY(1.1f).scaleX(1.1f).setDuration(125)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                presetDialog.show();
                                countdownPreset.animate().rotation(0).scaleY(1).scaleX(1).setDuration(150)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                showPresetDialog();
                            }
                        });
            }
        });

        countdownAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) DisplayHelper.vibrateOnTap(getContext());

                countdownAddNew.animate().rotation(90).scaleY(1.1f).scaleX(1.1f).setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                timeDialog.show();
                                countdownAddNew.animate().rotation(0).scaleY(1).scaleX(1).setDuration(200)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.removeListener(this);
                                            }
                                        });
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                showSetTimeDialog();
                            }
                        });
            }
        });

        countdownStartStop.setOnClickListener(view -> {
            if (getContext() != null) DisplayHelper.vibrateOnTap(getContext());
            // Decides from timer 1's stored state rather than timerState: anything but running
            // starts a run, so both idle and paused start. Starting reads the time, registers for
            // broadcasts, and clears ignoreStateChange so a later idle stops the service. It then
            // redraws and refreshes the tone.
            if (database.getTimerState(1) != 2) {
                timerState = 2;
                startTimerService();
                registerTimerReceiver();
                ignoreStateChange = false;
                toggleCountdown();
                updateRingtone();
            } else {
                timerState = 1;
                pauseTimerService();
                toggleCountdown();
            }
        });

        // When the countdown isn't idle, this resets and stops the service itself and sets
        // ignoreStateChange, so toggleCountdown doesn't stop it again. toggleCountdown runs before
        // animateReset, so timeText already holds the set time that the fade-in shows.
        countdownReset.setOnClickListener(view -> {
            if (getContext() != null) DisplayHelper.vibrateOnTap(getContext());
            if (timerState != 0) {
                resetTimerService();
                stopTimerService();
                ignoreStateChange = true;
            }
            timerState = 0;
            toggleCountdown();
            animateReset();
        });
    }

    /**
     * Binds the interval views and attaches their listeners. The edit button edits the preset when
     * idle and ends the run otherwise, which matches the icon swap in updateIntervalButtons.
     */
    private void setupIntervalUi() {
        bindIntervalViews(contentHolder);

        intervalListButton.setOnClickListener(view -> {
            vibrate();
            Intent i = new Intent(getContext(), IntervalTimerListsActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the activity in the task and
            // closes the activities above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });

        editButton.setOnClickListener(view -> {
            vibrate();
            if (AppPrefs.getCountdownTimerState(getContext()) == 0) {
                Intent i = new Intent(getContext(), IntervalAddEditActivity.class);
                i.putExtra("Interval_Id", intervalId);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                timerState = 0;
                resetIntervalService();
                toggleInterval();
            }
        });

        intervalStartStop.setOnClickListener(view -> {
            // Reads the state stored in AppPrefs: running pauses, and any other state starts a run
            // with intervalId.
            if (AppPrefs.getCountdownTimerState(getContext()) != 2) {
                timerState = 2;
                startIntervalService();
                registerIntervalReceiver();
                ignoreStateChange = false;
            } else if (AppPrefs.getCountdownTimerState(getContext()) == 2) {
                timerState = 1;
                pauseIntervalService();
            }
            toggleInterval();
        });

        // Skipping back or forward does nothing while the stored interval state is idle.
        goBackButton.setOnClickListener(view -> {
            if (AppPrefs.getCountdownTimerState(getContext()) != 0) {
                vibrate();
                sendIntervalBack();
            }
        });
        goForwardButton.setOnClickListener(view -> {
            if (AppPrefs.getCountdownTimerState(getContext()) != 0) {
                vibrate();
                sendIntervalForward();
            }
        });
    }

    // ==========================================================================
// ------------------------ Lifecycle / interval init -----------------------
// ==========================================================================
    private void initDefaultInterval() {
        // Makes sure a preset is selected and shown. An empty table gets a built-in preset with id
        // 1, which becomes the selection and is read back from the database. Otherwise the
        // selected id is loaded, and if that row is gone the first preset is selected instead.
        // With no preset at all, the views are left as they are.
        IntervalPreset preset;
        if (database.getIntervalCount() == 0) {
            preset = new IntervalPreset(1L, "Interval Timer", 1, "Exercise", 30L, "Desk Bell",
                    "android.resource://com.caltalia.stopwatchtimer/raw/desk_bell", 15, "Recover", 15L, "Bleep",
                    "android.resource://com.caltalia.stopwatchtimer/raw/bleep", 9, 10, 1, 60L, "Fire Pager",
                    "android.resource://com.caltalia.stopwatchtimer/raw/fire_pager", 18, 1, "Gun Cocking",
                    "android.resource://com.caltalia.stopwatchtimer/raw/gun_cocking", 23, 0L, "Magic Tone",
                    "android.resource://com.caltalia.stopwatchtimer/raw/magic_tone", 25, 0L, "Claps and Cheers",
                    "android.resource://com.caltalia.stopwatchtimer/raw/claps_and_cheers", 14);
            database.addInterval(preset);
            intervalId = 1L;
            AppPrefs.setSelectedIntervalId(1L, getContext());
            preset = database.getInterval(intervalId);
        } else {
            intervalId = AppPrefs.getSelectedIntervalId(getContext());
            preset = database.getInterval(intervalId);
            if (preset == null) {
                preset = database.getFirstIntervalPreset();
                if (preset == null) return;
                AppPrefs.setSelectedIntervalId(preset.getIntervalId(), getContext());
            }
        }
        showIntervalInfo(preset);
    }

    /**
     * Listeners are attached before database is assigned, which works because none of them reads
     * it until clicked. The default timer preset is inserted only when no timer preset exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind listeners based on current mode
        if (AppPrefs.isIntervalMode(getContext())) {
            setupIntervalUi();
        } else {
            setupCountdownUi();
        }
        database = AlarmDatabase.getInstance(getContext());
        // Create the default timer when none exists
        if (database.getTimerPresetCount() == 0) {
            TimerPreset timerPreset = new TimerPreset(
                    1,
                    "Timer",
                    0,
                    1,
                    "Alert Soft",
                    "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft",
                    0, 120L, 120L, 120L, 0, 0, 0, 0, 2, 0, 0, 100
            );
            database.insertTimerPreset(timerPreset);
        }
    }

    /**
     * Inflates the layout for the current mode and stores the inflater and container for onStart's
     * rebuild. contentHolder is the inflated root that the bind methods search.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        // Inflate the correct layout for the current mode
        contentHolder = (ViewGroup) inflater.inflate(
                AppPrefs.isIntervalMode(getContext())
                        ? R.layout.fragment_interval
                        : R.layout.fragment_timer,
                container,
                false);

        return contentHolder;
    }

    /**
     * Handles taps on the preset grid. Each button maps to a number of seconds, for example
     * btn_90_min to 5400, and the three user slots use their stored time when it is nonzero. The
     * chosen time becomes timer 1's set time, the state goes to idle, the service is reset and the
     * dialog closes. The preset button is disabled while a run is active, so this path starts from
     * idle or paused.
     */
    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            DisplayHelper.vibrateOnTap(getActivity());
        }

        long presetTime;
        switch (v.getId()) {
            case R.id.btn_15_sec:
                presetTime = 15;
                break;
            case R.id.btn_30_sec:
                presetTime = 30;
                break;
            case R.id.btn_45_sec:
                presetTime = 45;
                break;
            case R.id.btn_1_min:
                presetTime = 60;
                break;
            case R.id.btn_2_min:
                presetTime = 120;
                break;
            case R.id.btn_3_min:
                presetTime = 180;
                break;
            case R.id.btn_4_min:
                presetTime = 240;
                break;
            case R.id.btn_5_min:
                presetTime = 300;
                break;
            case R.id.btn_6_min:
                presetTime = 360;
                break;
            case R.id.btn_7_min:
                presetTime = 420;
                break;
            case R.id.btn_8_min:
                presetTime = 480;
                break;
            case R.id.btn_9_min:
                presetTime = 540;
                break;
            case R.id.btn_10_min:
                presetTime = 600;
                break;
            case R.id.btn_11_min:
                presetTime = 660;
                break;
            case R.id.btn_12_min:
                presetTime = 720;
                break;
            case R.id.btn_13_min:
                presetTime = 780;
                break;
            case R.id.btn_14_min:
                presetTime = 840;
                break;
            case R.id.btn_15_min:
                presetTime = 900;
                break;
            case R.id.btn_16_min:
                presetTime = 960;
                break;
            case R.id.btn_17_min:
                presetTime = 1020;
                break;
            case R.id.btn_18_min:
                presetTime = 1080;
                break;
            case R.id.btn_19_min:
                presetTime = 1140;
                break;
            case R.id.btn_20_min:
                presetTime = 1200;
                break;
            case R.id.btn_25_min:
                presetTime = 1500;
                break;
            case R.id.btn_30_min:
                presetTime = 1800;
                break;
            case R.id.btn_35_min:
                presetTime = 2100;
                break;
            case R.id.btn_40_min:
                presetTime = 2400;
                break;
            case R.id.btn_45_min:
                presetTime = 2700;
                break;
            case R.id.btn_50_min:
                presetTime = 3000;
                break;
            case R.id.btn_60_min:
                presetTime = 3600;
                break;
            case R.id.btn_90_min:
                presetTime = 5400;
                break;
            case R.id.btn_2_hour:
                presetTime = 7200;
                break;
            case R.id.btn_3_hour:
                presetTime = 10800;
                break;
            case R.id.btn_5_hour:
                presetTime = AppPrefs.getCountdownPresetOne(getContext()) != 0 ? AppPrefs.getCountdownPresetOne(getContext()) : 18000;
                break;
            case R.id.btn_6_hour:
                presetTime = AppPrefs.getCountdownPresetTwo(getContext()) != 0 ? AppPrefs.getCountdownPresetTwo(getContext()) : 21600;
                break;
            case R.id.btn_8_hour:
                presetTime = AppPrefs.getCountdownPresetThree(getContext()) != 0 ? AppPrefs.getCountdownPresetThree(getContext()) : 28800;
                break;
            default:
                // unknown button: keep the current time
                presetTime = remainingTime;
                break;
        }

        remainingTime = presetTime;
        timerState = 0;
        database.setTimerTime(1, remainingTime, 0);
        showCountdownTime();
        resetTimerService();
        presetDialog.dismiss();
    }


}
