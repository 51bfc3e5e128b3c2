/*
 * Lets the user fill in a form for one alarm, then writes it to the alarm database and has
 * AlarmScheduler reschedule. onCreate binds the views, reads the "Alarm_Id" extra (0 means a new
 * alarm) and posts initRunnable. That runnable opens the database, fills the fields and widgets
 * from a stored record, and only then attaches the listeners. Each setting lives in an int field
 * holding a 0/1 flag or the chosen index of an option list, and dialogs, picker activities and
 * permission callbacks change those fields and redraw their labels. The FAB ends in saveAndClose,
 * which computes the trigger time, cancels the old schedule when editing, saves or updates the
 * record, calls AlarmScheduler.updateNextAlarm and finishes.
 */
package com.caltalia.stopwatchtimer.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.SetMathProblemValuesActivity;
import com.caltalia.stopwatchtimer.adapter.ChoiceAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Form state is kept in fields rather than read back from widgets at save time. The exceptions are
 * the name text and, in spinner mode, the spinner time, which saveAndClose reads at the moment it
 * runs.
 */
public class AddAlarmActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread and null until then, so initRunnable can only be
     * posted from there.
     */
    private Handler handler = null;

    private ImageView backArrow, snoozeMathButton, dismissMathButton;
    private EditText nameInput;
    /**
     * timePicker is the inline spinner shown when the clock preference is off. clockPicker is the
     * picker inside the dialog from showClockDialog, and it is reassigned each time that dialog
     * opens.
     */
    private TimePicker timePicker, clockPicker;

    private TextView autoSnoozeLabel, snoozeDurationLabel, reduceSnoozesLabel, maxSnoozesLabel, dismissMethodLabel, autoDismissLabel, timeToMaxVolumeLabel, maxVolumeValueLabel;
    private TextView snoozeMethodLabel, soundTypeLabel, soundNameLabel, clockTimeLabel, clockAmPmLabel;
    private SeekBar maxVolumeSeekBar;
    private CheckBox sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox, saturdayCheckBox;
    private Switch vibrateSwitch, crescendoSwitch;
    private LinearLayout clockContainer;
    private Button previewButton;
    private ScrollView scrollView;
    private FloatingActionButton addFab;
    /**
     * Deferred setup that onCreate posts. It is built in the constructor so it exists before the
     * handler does.
     */
    private Runnable initRunnable;

    /**
     * Indexed by soundType, 0 to 3. It supplies the sound type dialog's entries and the text used
     * to restore the type label after a permission result.
     */
    private final String[] soundTypeNames = {"Silent", "Alarm", "Music", "Ringtone"};

    /**
     * 0 when the activity was opened without an "Alarm_Id" extra. Any other value makes loadAlarm
     * show that record and makes saveAndClose update it instead of creating a new one.
     */
    private long alarmId;
    /**
     * Copied from the edited record in loadAlarm and written back only by updateAlarm. New records
     * and the preview record get 0L for both this and nextAfterSkipTime.
     */
    private long skippedTime;
    private long nextAfterSkipTime;

    private String alarmName, soundTitle, soundUri;

    /**
     * Position of the chosen built-in alarm sound. It is sent to the picker as "position" and read
     * back from the "alarm_position" result extra.
     */
    private int selectedSoundIndex;
    /**
     * hour runs 0 to 23. Apart from hour, minute and soundType, these fields hold the chosen index
     * of an option list rather than a time. The update...Label methods turn each index into
     * display text.
     */
    private int hour, minute, soundType, snoozeMethod, snoozeDuration, autoSnoozeDuration, reduceSnoozesBy, maxSnoozes;
    /**
     * crescendoEnabled and vibrateEnabled are 1 or 0. maxVolume runs 1 to 100 when the seek bar
     * sets it and defaults to 100.
     */
    private int dismissMethod, autoDismissDuration, timeToMaxVolume, maxVolume, crescendoEnabled, vibrateEnabled;
    private int snoozeMathProblems, snoozeMathLevel, dismissMathProblems, dismissMathLevel;
    /**
     * 1 for a checked day, 0 otherwise. saveAndClose treats the alarm as one-time only when all
     * seven are 0.
     */
    private int sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn;

    private AlarmDatabase alarmRepository;
    /**
     * Stays false until loadAlarm finishes, so seek bar changes before then do not overwrite
     * maxVolume.
     */
    private boolean seekBarReady;
    /**
     * Read from preferences in bindViews. When true, a tappable clock label with a dialog replaces
     * the inline spinner, and hour and minute then change only through that dialog.
     */
    private boolean useTextClock;

    public AddAlarmActivity() {
        initRunnable = new Runnable() {
            @Override
            public void run() {
                // The database is opened here rather than in onCreate, so it runs in the posted
                // task after onCreate has returned.
                alarmRepository = AlarmDatabase.getInstance(AddAlarmActivity.this);

                // loadAlarm sets checkboxes, switches and seek bar progress before setupListeners
                // attaches any listener. Restoring a saved alarm therefore fires no tap vibrations
                // and no listener overwrites the loaded fields.
                loadAlarm();
                setupListeners();
                updateSystemUiVisibility();

                // View.setOnScrollChangeListener exists only from API 23, so on older devices the
                // FAB keeps its layout size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                        ViewPropertyAnimator animator;
                        // There are three scroll bands. Below 100 px the FAB animates to 1.28x and
                        // fully opaque over 200 ms. From 100 to 399 it goes to 1.15x at 0.95
                        // alpha, and above 700 to 1.09x at 0.9. From 400 to 700 nothing starts, so
                        // the FAB keeps its last state; scrolling down to 550, for example, leaves
                        // it at 1.15x.
                        if (scrollY < 100) {
                            animator = addFab.animate()
                                    .scaleX(1.28f).scaleY(1.28f)
                                    .alpha(1.0f)
                                    .setDuration(200);
                        } else if (scrollY < 400) {
                            animator = addFab.animate()
                                    .scaleX(1.15f).scaleY(1.15f)
                                    .alpha(0.95f)
                                    .setDuration(100);
                        } else if (scrollY > 700) {
                            animator = addFab.animate()
                                    .scaleX(1.09f).scaleY(1.09f)
                                    .alpha(0.9f)
                                    .setDuration(100);
                        } else {
                            return;
                        }

                        animator.start();
                    });
                }

                // Inside the anonymous class, this is the runnable itself, so any further queued
                // posts of it are dropped.
                handler.removeCallbacks(this);
            }
        };

        // These defaults describe a new alarm until loadAlarm replaces them from a stored record.
        // When no record 1 exists they remain in force for the whole session.
        handler = null;
        selectedSoundIndex = 0;
        alarmId = 0L;
        skippedTime = 0L;
        nextAfterSkipTime = 0L;
        alarmName = "Alarm";
        soundTitle = "Alert Soft";
        // Paired with soundTitle as the default alarm sound. Both are also passed into the default
        // record that loadAlarm creates.
        soundUri = "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft";
        hour = 8;
        minute = 0;
        soundType = 1;
        snoozeMethod = 1;
        snoozeDuration = 8;
        autoSnoozeDuration = 0;
        reduceSnoozesBy = 0;
        maxSnoozes = 0;
        dismissMethod = 0;
        autoDismissDuration = 0;
        timeToMaxVolume = 5;
        maxVolume = 100;
        crescendoEnabled = 0;
        vibrateEnabled = 0;
        snoozeMathProblems = 1;
        snoozeMathLevel = 1;
        dismissMathProblems = 1;
        dismissMathLevel = 1;
        sundayOn = 0;
        mondayOn = 0;
        tuesdayOn = 0;
        wednesdayOn = 0;
        thursdayOn = 0;
        fridayOn = 0;
        saturdayOn = 0;
        seekBarReady = false;
        useTextClock = false;
    }

    private long generateRandomId() {
        Random random = new Random();
        // Each part runs from 100 to 999 and always has three digits, so the joined id has nine
        // digits. For example, 123, 407 and 999 give 123407999. The id ranges from 100100100 to
        // 999999999, which fits an int and is never 0, the new-alarm marker.
        int first = 100 + random.nextInt(900);
        int second = 100 + random.nextInt(900);
        int third = 100 + random.nextInt(900);
        // Locale.US keeps the formatted digits ASCII, so Long.valueOf can parse them.
        return Long.valueOf(String.format(Locale.US, "%d%d%d", first, second, third));
    }

    private void previewAlarm() {
        // A blank name falls back to "Alarm" as in saveAndClose. hour and minute are the current
        // field values; in spinner mode the spinner is copied into them only by saveAndClose.
        String name = nameInput.getText().toString().trim();

        if (name.isEmpty()) {
            name = "Alarm";
        }

        alarmName = name;

        // Uses the fixed id 99 and the current time as the trigger time, so every preview writes
        // under the same id. The last two arguments, the skip times, are 0L.
        AlarmData alarm = new AlarmData(
                99L,
                escapeQuotes(name),
                1,
                Calendar.getInstance().getTimeInMillis(),
                hour,
                minute,
                sundayOn, mondayOn, tuesdayOn, wednesdayOn,
                thursdayOn, fridayOn, saturdayOn,
                soundType,
                soundTitle,
                soundUri,
                snoozeMethod,
                snoozeDuration, autoSnoozeDuration,
                reduceSnoozesBy, maxSnoozes,
                dismissMethod, autoDismissDuration,
                crescendoEnabled, timeToMaxVolume,
                maxVolume,
                vibrateEnabled,
                0,
                selectedSoundIndex,
                snoozeMathProblems, snoozeMathLevel,
                dismissMathProblems, dismissMathLevel,
                0L,
                0L
        );

        alarmRepository.saveAlarm(alarm);

        // The record is saved before the activity starts, and the activity receives only id 99 to
        // find it.
        Intent intent = new Intent(this, ShowAlarmActivity.class);
        intent.putExtra("Alarm_Id", 99L);

        startActivity(intent);
    }

    // Maps the selected list index of the duration options to its label
    private void updateAutoDismissLabel() {
        // Index 15 falls in 11 to 20 and gives 15 + (5 × 4) = 35 seconds. Index 25 gives 25 − 19 =
        // 6 minutes, and index 33 gives (33 − 27) × 5 = 30 minutes. These rules reproduce the 41
        // entries, 0 to 40, of the auto-dismiss list built in setupListeners.
        int duration = autoDismissDuration;

        if (duration == 0) {
            autoDismissLabel.setText("Never");
        } else {
            if (duration == 1){
                autoDismissLabel.setText(String.format(Locale.US, "%d second", duration));
            } else if (duration >= 2 && duration <= 10) {
                autoDismissLabel.setText(String.format(Locale.US, "%d seconds", duration));
            } else if (duration >= 11 && duration <= 20) {
                // Index 20 gives 20 + 40 = 60 seconds here, but it is shown as "1 minute" to match
                // the list entry.
                int seconds = duration + ((duration-10) * 4);
                if (duration == 20) {
                    autoDismissLabel.setText(String.format(Locale.US, "%d minute", 1));
                } else {
                    autoDismissLabel.setText(String.format(Locale.US, "%d seconds", seconds));
                }
            } else if (duration >= 21 && duration <= 29) {
                duration -= 19;
                autoDismissLabel.setText(String.format(Locale.US, "%d minutes", duration));
            } else if (duration >= 30 && duration <= 39) {
                // Indices 30 to 39 step by five minutes: 30 gives (30 − 27) × 5 = 15, and 39 gives
                // 60.
                duration -= 27;
                duration *= 5;
                autoDismissLabel.setText(String.format(Locale.US, "%d minutes", duration));
            } else if (duration == 40) {
                // Index 40 is the last list entry, 90 minutes, which breaks the five-minute step.
                // Indices above 40 leave the label unchanged.
                duration = 90;
                autoDismissLabel.setText(String.format(Locale.US, "%d minutes", duration));
            }
        }

    }

    private void updateAutoSnoozeLabel() {
        // Uses the same index-to-label rules as updateAutoDismissLabel for the auto-snooze list of
        // 41 entries. For example, index 12 gives 12 + 8 = 20 seconds and index 40 gives 90
        // minutes.
        int duration = autoSnoozeDuration;

        if (duration == 0) {
            autoSnoozeLabel.setText("Never");
        } else {
            if (duration == 1) {
                autoSnoozeLabel.setText(String.format(Locale.US, "%d second", duration));
            } else if (duration >= 2 && duration <= 10) {
                autoSnoozeLabel.setText(String.format(Locale.US, "%d seconds", duration));
            } else if (duration >= 11 && duration <= 20) {
                int seconds = duration + ((duration-10) * 4);

                if (duration == 20) {
                    autoSnoozeLabel.setText(String.format(Locale.US, "%d minute", 1));
                } else {
                    autoSnoozeLabel.setText(String.format(Locale.US, "%d seconds", seconds));
                }
            } else if (duration >= 21 && duration <= 29) {
                duration -= 19;
                autoSnoozeLabel.setText(String.format(Locale.US, "%d minutes", duration));
            } else if (duration >= 30 && duration <= 39) {
                duration -= 27;
                duration *= 5;
                autoSnoozeLabel.setText(String.format(Locale.US, "%d minutes", duration));
            } else if (duration == 40) {
                duration = 90;
                autoSnoozeLabel.setText(String.format(Locale.US, "%d minutes", duration));
            }
        }

    }

    private void updateDismissMethodLabel() {
        // Dismiss indices are 0 on-screen button, 1 volume buttons and 2 math problem. Each is one
        // lower than the matching snooze index, because the snooze list reserves 0 for no snooze.
        int method = dismissMethod;

        if (method == 0) {
            dismissMethodLabel.setText("On-Screen button");
            // INVISIBLE keeps the icon's layout space, so the row does not shift when the math
            // icon toggles.
            dismissMathButton.setVisibility(View.INVISIBLE);
            // A non-math method resets the math problem count and level to 1. Switching back to
            // math later therefore starts from those values.
            dismissMathProblems = 1;
            dismissMathLevel = 1;
        } else if (method == 1) {
            dismissMethodLabel.setText("Volume buttons");
            dismissMathButton.setVisibility(View.INVISIBLE);
            dismissMathProblems = 1;
            dismissMathLevel = 1;
        } else if (method == 2) {
            dismissMethodLabel.setText("Solve Math Problem");
            dismissMathButton.setVisibility(View.VISIBLE);
        }

    }

    private void updateMaxSnoozesLabel() {
        // The index equals the count: 0 is unlimited and 1 to 30 are times.
        int snoozes = maxSnoozes;

        if (snoozes == 0) {
            maxSnoozesLabel.setText("Unlimited");
        } else if (snoozes == 1) {
            maxSnoozesLabel.setText(String.format(Locale.US, "%d time", snoozes));
        } else if (snoozes > 1) {
            maxSnoozesLabel.setText(String.format(Locale.US, "%d times", snoozes));
        }

    }

    private void updateReduceSnoozesLabel() {
        // The index equals the minutes subtracted, 0 to 10, and 0 shows as Never.
        int minutes = reduceSnoozesBy;

        if (minutes == 0) {
            reduceSnoozesLabel.setText("Never");
        } else if (minutes == 1) {
            reduceSnoozesLabel.setText(String.format(Locale.US, "%d min. %s", minutes, "each time"));
        } else if (minutes > 1) {
            reduceSnoozesLabel.setText(String.format(Locale.US, "%d min. %s", minutes, "each time"));
        }

    }

    private void updateSnoozeMethodLabel() {
        // Index 3, math, is the only one that shows the math settings icon and keeps the stored
        // problem count and level.
        int method = snoozeMethod;

        if (method == 0) {
            snoozeMethodLabel.setText("No snooze");
            snoozeMathButton.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        } else if (method == 1) {
            snoozeMethodLabel.setText("On-Screen button");
            snoozeMathButton.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        } else if (method == 2) {
            snoozeMethodLabel.setText("Volume buttons");
            snoozeMathButton.setVisibility(View.INVISIBLE);
            snoozeMathProblems = 1;
            snoozeMathLevel = 1;
        } else if (method == 3) {
            snoozeMethodLabel.setText("Solve Math Problem");
            snoozeMathButton.setVisibility(View.VISIBLE);
        }

    }

    private void updateSnoozeDurationLabel() {
        // Index 0 means 1 minute, so the label adds one; the default index 8 shows "9 minutes".
        int duration = snoozeDuration;

        if (duration == 0) {
            snoozeDurationLabel.setText(String.format(Locale.US, "%d minute", duration+1));
        } else if (duration >= 1) {
            snoozeDurationLabel.setText(String.format(Locale.US, "%d minutes", duration+1));
        }

    }

    private void saveAndClose() {
        // A blank or whitespace-only name is stored as "Alarm", which loadAlarm later leaves out
        // of the text field.
        DisplayHelper.vibrateOnTap(AddAlarmActivity.this);

        String name = nameInput.getText().toString().trim();

        alarmName = name.isEmpty() ? "Alarm" : name;

        // In spinner mode the time is read from the widget now, because no listener tracks spinner
        // changes. In clock mode, hour and minute were already set by the clock dialog's save
        // button. getHour and getMinute need API 23; below that the older getters are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!useTextClock) {
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
            }
        } else if (!useTextClock) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        // Today's date at the chosen time with seconds and milliseconds cleared, so the trigger
        // falls exactly on the minute.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Fetched before branching because both edit paths need the old schedule. For a new alarm,
        // where alarmId is 0, the result is not used.
        AlarmData repositoryAlarm = alarmRepository.getAlarm(alarmId);
        if (sundayOn == 0 && mondayOn == 0 && tuesdayOn == 0 &&
                wednesdayOn == 0 && thursdayOn == 0 && fridayOn == 0 && saturdayOn == 0) {

            // A one-time alarm whose time today has already passed moves to tomorrow. At 22:30,
            // choosing 07:00 gives tomorrow at 07:00, while choosing 23:00 keeps today.
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DATE, 1);
            }

            if (alarmId != 0L) {// Editing an existing alarm: cancel its previous schedule first
                // Cancels using the trigger time stored with the old record, before updateAlarm
                // overwrites it. The third argument is false here and true on the weekly path.
                AlarmScheduler.cancelStaleAlarmClock(alarmId, repositoryAlarm.getTriggerTime(),
                        false,
                        true, AddAlarmActivity.this);

                updateAlarm(alarmId, calendar.getTimeInMillis());
            } else {// New alarm
                saveAlarmWithId(generateRandomId(), calendar.getTimeInMillis());
            }

        } else {// weekly alarm
            // A weekly alarm keeps today's date at the chosen time even if that time has passed.
            // The value is stored as it is, and updateNextAlarm runs afterwards.
            if (alarmId != 0L) {// Editing an existing alarm: cancel its previous schedule first
                // The old schedule is identified by today's date at the old record's hour and
                // minute, not by its stored trigger time.
                Calendar previousCal = Calendar.getInstance();

                previousCal.set(Calendar.HOUR_OF_DAY, repositoryAlarm.getHour());
                previousCal.set(Calendar.MINUTE, repositoryAlarm.getMinute());
                previousCal.set(Calendar.SECOND, 0);
                previousCal.set(Calendar.MILLISECOND, 0);

                AlarmScheduler.cancelStaleAlarmClock(alarmId, previousCal.getTimeInMillis(),
                        true,
                        true, AddAlarmActivity.this);

                updateAlarm(alarmId, calendar.getTimeInMillis());
            } else {// New alarm
                saveAlarmWithId(generateRandomId(), calendar.getTimeInMillis());
            }
        }

        // Runs after the record is written on every path, then finish closes the form.
        AlarmScheduler.updateNextAlarm(AddAlarmActivity.this, true);

        finish();
    }

    private void updateTimeToMaxVolumeLabel() {
        // Indices 0 to 11 give 5 to 60 seconds in steps of 5, so index 3 is 20 seconds. Index 12
        // is 90 seconds. Indices 13 to 21 give 2 to 10 minutes, so index 16 is 5 minutes. Indices
        // 22 to 25 give 15 to 30 minutes: (24 − 21) × 5 + 10 = 25. These match the 26 entries of
        // the "Time to max volume" list.
        int val = timeToMaxVolume;

        if (val >= 0 && val <= 11) { // seconds
            timeToMaxVolumeLabel.setText(String.format(Locale.US, "%d seconds", (val*5) + 5));
        } else if (val == 12) {
            timeToMaxVolumeLabel.setText(String.format(Locale.US, "%d seconds", 90));
        } else if (val >= 13 && val <= 21) {// minutes
            val -= 11;
            timeToMaxVolumeLabel.setText(String.format(Locale.US, "%d minutes", val));
        } else if (val >= 22 && val <= 25) {// minutes
            val = ((val-21) * 5) + 10;
            timeToMaxVolumeLabel.setText(String.format(Locale.US, "%d minutes", val));
        }

    }

    private void updateSoundLabels() {
        // Silent shows "None" but leaves soundTitle untouched, so the last chosen sound's title is
        // still there when the type changes back.
        int type = soundType;

        if (type == 0) {
            soundTypeLabel.setText("Silent");
            soundNameLabel.setText("None");
        } else if (type == 1) {
            soundTypeLabel.setText("Alarm");
            soundNameLabel.setText(soundTitle);
        } else if (type == 2) {
            soundTypeLabel.setText("Music");
            soundNameLabel.setText(soundTitle);
        } else if (type == 3) {
            soundTypeLabel.setText("Ringtone");
            soundNameLabel.setText(soundTitle);
        }

    }

    private String escapeQuotes(String str) {
        // Doubles every single quote, so "Tom's" becomes "Tom''s". Null, empty and quote-free
        // strings come back unchanged. Every name this class writes to the database passes through
        // here.
        return (str == null || str.length() <= 0 || !str.contains("'")) ? str : str.replaceAll("'", "''");
    }

    private void saveAlarmWithId(long id, long  triggerTimeMillis) {

        // The argument order must match the AlarmData constructor and the getters read in
        // loadAlarm. A new record starts with both skip times at 0L.
        AlarmData alarm = new AlarmData(
                id,
                escapeQuotes(alarmName),
                1,
                triggerTimeMillis,
                hour, minute,
                sundayOn, mondayOn, tuesdayOn,
                wednesdayOn, thursdayOn, fridayOn, saturdayOn,
                soundType,
                soundTitle, soundUri,
                snoozeMethod,
                snoozeDuration, autoSnoozeDuration,
                reduceSnoozesBy, maxSnoozes,
                dismissMethod, autoDismissDuration,
                crescendoEnabled, timeToMaxVolume,
                maxVolume,
                vibrateEnabled,
                0,
                selectedSoundIndex,
                snoozeMathProblems, snoozeMathLevel,
                dismissMathProblems, dismissMathLevel,
                0L,
                0L
        );

        alarmRepository.saveAlarm(alarm);

    }

    private void showOptionDialog(String title, String[] items, int checkedItem) {
        // Shows a single-choice list. The title string both picks the layout and selects the case
        // in the save handler, so each title passed from setupListeners must match a case label
        // exactly. Otherwise, save just closes the dialog.
        Dialog dialog = new Dialog(AddAlarmActivity.this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The two method lists have three or four entries and use the smaller layout; the longer
        // duration and count lists use the large one.
        if (title.equals("Snooze alarm by") || title.equals("Dismiss alarm by")) {
            dialog.setContentView(R.layout.dialog_listview);
        } else {
            dialog.setContentView(R.layout.dialog_listview_large);
        }

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogTitle = dialog.findViewById(R.id.dialog_listview_title);
        dialogTitle.setText(title);

        // checkedItem is the field's current value. This works because every list here is indexed
        // from 0, just as its field is. The adapter's checkedIndex holds the user's pick when save
        // is tapped.
        ChoiceAdapter adapter = new ChoiceAdapter(AddAlarmActivity.this, items,  checkedItem);

        TextView saveButton = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);

        listView.setAdapter(adapter);
        // Scrolls so the current choice is visible, for example index 30 in the 60-entry snooze
        // duration list.
        listView.setSelection(checkedItem);

        // Cancel leaves every field as it was.
        cancelButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            dialog.dismiss();
            updateSystemUiVisibility();
        });

        saveButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            Toast toast;

            // A switch on a String compares with equals, so renaming a title in setupListeners
            // needs the same change here.
            switch (title) {
                case "Max snoozes":
                    maxSnoozes = adapter.checkedIndex;
                    updateMaxSnoozesLabel();
                    break;
                case "Reduce snoozes by":
                    reduceSnoozesBy = adapter.checkedIndex;
                    updateReduceSnoozesLabel();
                    break;
                case "Snooze alarm by":
                    // Volume buttons can't be used for both snoozing and dismissing
                    if ((adapter.checkedIndex == 2) &&
                            (dismissMethod == 1)) {
                        toast = Toast.makeText(AddAlarmActivity.this, "You have already selected 'Volume buttons' for 'Dismiss alarm by' option.\n\nPlease select another method!",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                        toast.show();
                        return;// Return to keep the dialog open...
                    }

                    // Math is not stored yet. snoozeMethod becomes 3 only when
                    // SetMathProblemValuesActivity returns RESULT_OK for request 133. If the user
                    // cancels that activity, the previous method stays.
                    if (adapter.checkedIndex == 3) {
                        launchSnoozeMathSetup();
                    } else {
                        snoozeMethod = adapter.checkedIndex;
                        updateSnoozeMethodLabel();
                    }
                    break;
                case "Snooze duration":
                    snoozeDuration = adapter.checkedIndex;
                    updateSnoozeDurationLabel();
                    break;
                case "Auto-snooze duration":
                    autoSnoozeDuration = adapter.checkedIndex;
                    updateAutoSnoozeLabel();
                    break;
                case "Dismiss alarm by":
                    // Volume buttons can't be used for both snoozing and dismissing
                    if ((adapter.checkedIndex == 1) &&
                            (snoozeMethod == 2)) {
                        toast = Toast.makeText(AddAlarmActivity.this, "You have already selected 'Volume buttons' for 'Snooze alarm by' option.\n\nPlease select another method!",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -78);
                        toast.show();
                        // Returns before dismiss, so the dialog stays open for another choice.
                        return;
                    }

                    // Follows the same deferred pattern as snooze: dismissMethod becomes 2 only
                    // through the result for request 134.
                    if (adapter.checkedIndex == 2) {
                        launchDismissMathSetup();
                    } else {
                        dismissMethod = adapter.checkedIndex;
                        updateDismissMethodLabel();
                    }
                    break;
                case "Auto-dismiss duration":
                    autoDismissDuration = adapter.checkedIndex;
                    updateAutoDismissLabel();
                    break;
                case "Time to max volume":
                    timeToMaxVolume = adapter.checkedIndex;
                    updateTimeToMaxVolumeLabel();
                    break;
            }

            // Reached by every case that does not return early, and by titles with no matching
            // case.
            dialog.dismiss();
            updateSystemUiVisibility();
        });

        dialog.show();
    }

    private void updateAlarm(long id, long triggerTimeMillis) {

        // Rewrites record id in place from the current fields. The skip times loaded by loadAlarm
        // go back unchanged, so editing keeps them.
        alarmRepository.updateAlarm(id,
                escapeQuotes(alarmName),
                1,
                triggerTimeMillis,
                hour, minute,
                sundayOn, mondayOn, tuesdayOn, wednesdayOn,
                thursdayOn, fridayOn, saturdayOn,
                soundType, soundTitle, soundUri,
                snoozeMethod,
                snoozeDuration, autoSnoozeDuration,
                reduceSnoozesBy, maxSnoozes,
                dismissMethod, autoDismissDuration,
                crescendoEnabled, timeToMaxVolume,
                maxVolume,
                vibrateEnabled,
                0,
                selectedSoundIndex,
                snoozeMathProblems, snoozeMathLevel,
                dismissMathProblems, dismissMathLevel,
                skippedTime, nextAfterSkipTime);

    }

    private void requestMusicPermission() {
        // On API 23 and above without READ_EXTERNAL_STORAGE, this asks for it with request code 75
        // and returns. onRequestPermissionsResult opens the music picker if the grant comes back.
        // Below API 23, or when the permission is already held, the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            75);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            75);
                }
                // Returning here leaves soundType unchanged until a picker result arrives.
                return;
            }
        }

        pickMusic();
    }

    private void requestRingtonePermission() {
        // Same flow as requestMusicPermission, but with request code 76 and ending in
        // pickRingtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            76);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            76);
                }
                return;
            }
        }

        pickRingtone();
    }

    private void bindViews() {
        // Read first because it decides which time widget is visible and whether the clock labels
        // are bound. clockTimeLabel and clockAmPmLabel stay null in spinner mode, and every later
        // use of them is on the clock-mode path.
        useTextClock = AppPrefs.isAlarmClockTime(getApplicationContext());

        backArrow = findViewById(R.id.img_left_arrow_alarm);

        snoozeMathButton = findViewById(R.id.img_set_snz_math_values);
        dismissMathButton = findViewById(R.id.img_set_dis_math_values);

        nameInput = findViewById(R.id.edt_alarm_name);
        timePicker = findViewById(R.id.timePicker_spinner_2);
        clockContainer = findViewById(R.id.linear_al_clock_2);

        if (useTextClock) {
            timePicker.setVisibility(View.GONE);
            clockContainer.setVisibility(View.VISIBLE);
            clockTimeLabel = findViewById(R.id.txt_al_time_2);
            clockAmPmLabel = findViewById(R.id.txt_al_time_am_pm_2);

            // Only clock mode gets this click handler, because only then is the container visible.
            clockContainer.setOnClickListener((v) -> {
                DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
                showClockDialog();
            });

        } else {
            timePicker.setVisibility(View.VISIBLE);
            clockContainer.setVisibility(View.GONE);
        }

        sundayCheckBox = findViewById(R.id.al_chkbox_su);
        mondayCheckBox = findViewById(R.id.al_chkbox_mo);
        tuesdayCheckBox = findViewById(R.id.al_chkbox_tu);
        wednesdayCheckBox = findViewById(R.id.al_chkbox_we);
        thursdayCheckBox = findViewById(R.id.al_chkbox_th);
        fridayCheckBox = findViewById(R.id.al_chkbox_fr);
        saturdayCheckBox = findViewById(R.id.al_chkbox_sa);

        soundTypeLabel = findViewById(R.id.txt_set_sound_type);
        soundNameLabel = findViewById(R.id.txt_set_alarm_sound);

        snoozeMethodLabel = findViewById(R.id.txt_set_snooze_alarm_by);
        snoozeDurationLabel = findViewById(R.id.txt_set_snooze_duration);
        autoSnoozeLabel = findViewById(R.id.txt_set_auto_snooze_duration);
        reduceSnoozesLabel = findViewById(R.id.txt_set_reduce_snoozes_by);
        maxSnoozesLabel = findViewById(R.id.txt_set_max_snoozes);

        dismissMethodLabel = findViewById(R.id.txt_set_dismiss_alarm_by);
        autoDismissLabel = findViewById(R.id.txt_set_auto_dismiss_duration);

        crescendoSwitch = findViewById(R.id.switch_volume_crescendo);
        timeToMaxVolumeLabel = findViewById(R.id.txt_set_time_to_max_volume);

        maxVolumeValueLabel = findViewById(R.id.txt_max_alarm_volume_value);
        maxVolumeSeekBar = findViewById(R.id.seekBar_max_alarm_volume);
        vibrateSwitch = findViewById(R.id.switch_vibrate_on_off);

        previewButton = findViewById(R.id.btn_al_preview_alarm);

        addFab = findViewById(R.id.al_fab);
        scrollView = findViewById(R.id.al_scroll);
    }

    private void showClockDialog() {
        // Inflates a new picker each time and seeds it from hour and minute, so reopening the
        // dialog shows the last saved choice.
        View clockView = getLayoutInflater().inflate(R.layout.dialog_clock_time_picker, null);

        Dialog dialog = new Dialog(AddAlarmActivity.this,
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.setContentView(clockView);

        clockPicker = clockView.findViewById(R.id.timePicker_clock);

        // setHour and setMinute need API 23; older devices use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            clockPicker.setHour(hour);
            clockPicker.setMinute(minute);
        } else {
            clockPicker.setCurrentHour(hour);
            clockPicker.setCurrentMinute(minute);
        }

        TextView saveButton = clockView.findViewById(R.id.dialog_clock_save);
        TextView cancelButton = clockView.findViewById(R.id.dialog_clock_cancel);

        cancelButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            dialog.dismiss();
            updateSystemUiVisibility();
        });

        // Only save copies the picker into hour and minute and redraws the 12-hour label. For
        // example, 0:05 shows "12:05" AM and 13:07 shows "1:07" PM.
        saveButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = clockPicker.getHour();
                minute = clockPicker.getMinute();

                clockTimeLabel.setText(String.format(Locale.US, "%d:%02d", hour%12 == 0 ? 12
                                : hour%12,
                        minute));
                clockAmPmLabel.setText(hour>=12 ? "PM" : "AM");
            } else {
                hour = clockPicker.getCurrentHour();
                minute = clockPicker.getCurrentMinute();

                clockTimeLabel.setText(String.format(Locale.US, "%d:%02d", hour%12 == 0 ? 12 : hour%12,
                        minute));
                clockAmPmLabel.setText(hour>=12 ? "PM" : "AM");
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    private void updateSystemUiVisibility() {
        // Reapplied after each dialog closes and after each activity result, following the
        // dim-bars preference. LOW_PROFILE dims the system bars; VISIBLE clears that flag.
        if (AppPrefs.isDimSystemBars(AddAlarmActivity.this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void launchDismissMathSetup() {
        // Sends the current count and level as strings under "num" and "level". onActivityResult
        // parses the same keys back for request code 134.
        Intent intent = new Intent(AddAlarmActivity.this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "ADD_AL_DISMISS");
        intent.putExtra("num", String.valueOf(dismissMathProblems));
        intent.putExtra("level", String.valueOf(dismissMathLevel));
        startActivityForResult(intent, 134);
    }

    private void launchSnoozeMathSetup() {
        // Mirrors launchDismissMathSetup for snoozing, with "ADD_AL_SNOOZE" and request code 133.
        Intent intent = new Intent(AddAlarmActivity.this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "ADD_AL_SNOOZE");
        intent.putExtra("num", String.valueOf(snoozeMathProblems));
        intent.putExtra("level", String.valueOf(snoozeMathLevel));
        startActivityForResult(intent, 133);
    }

    private void setupListeners() {
        // Called once from initRunnable after loadAlarm. These handlers only change fields and
        // labels; nothing is written for this alarm until the FAB reaches saveAndClose.
        backArrow.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            finish();
        });
        snoozeMathButton.setOnClickListener(v -> launchSnoozeMathSetup());

        dismissMathButton.setOnClickListener(v -> launchDismissMathSetup());

        addFab.setOnClickListener(v -> {
            // From API 29 the FAB first needs the draw-over-other-apps permission. Without it,
            // nothing is saved and the user is offered the settings screen with request code 901.
            // onActivityResult has no case for 901, so after returning the user taps the FAB again
            // to save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(AddAlarmActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddAlarmActivity.this);
                    builder.setTitle("Required App Permission!");
                    builder.setMessage("In order for the alarm to function properly on Android 10 and above, the app will need ACTION_MANAGE_OVERLAY_PERMISSION. Would you like to proceed?");
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        try {
                            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            // The package: URI points the settings screen at this app's own entry.
                            overlayIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(overlayIntent, 901);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(AddAlarmActivity.this, "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                } else {
                    saveAndClose();
                }
            } else {
                saveAndClose();
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The field's whole length counts, so the toast appears once the name reaches 40
            // characters, typed one key at a time or pasted.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 40) {
                    Toast.makeText(AddAlarmActivity.this,
                            "You have reached maximum character limit of 40!", Toast.LENGTH_LONG).show();
                }
            }
        });

        sundayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // Each day listener stores 1 or 0. Because listeners attach after loadAlarm, restoring
            // checked days does not pass through them.
            sundayOn = isChecked ? 1 : 0;
        });

        mondayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            mondayOn = isChecked ? 1 : 0;
        });

        tuesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            tuesdayOn = isChecked ? 1 : 0;
        });

        wednesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            wednesdayOn = isChecked ? 1 : 0;
        });

        thursdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            thursdayOn = isChecked ? 1 : 0;
        });

        fridayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            fridayOn = isChecked ? 1 : 0;
        });

        saturdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            saturdayOn = isChecked ? 1 : 0;
        });

        soundTypeLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            showSoundTypeDialog();
        });

        soundNameLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);

            // Tapping the name reopens the picker for the current type. For silent there is
            // nothing to pick, so only the text is reset.
            if (soundType == 0) {
                soundNameLabel.setText("None");
            } else if (soundType == 1) {
                pickAlarmSound();
            } else if (soundType == 2) {
                requestMusicPermission();
            } else if (soundType == 3) {
                requestRingtonePermission();
            }
        });

        snoozeMethodLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // Indices 0 no snooze, 1 on-screen button, 2 volume buttons and 3 math problem match
            // updateSnoozeMethodLabel.
            showOptionDialog("Snooze alarm by",
                    new String[]{"No snooze", "On-Screen button", "Volume buttons", "Solve Math Problem"},
                snoozeMethod);
        });

        snoozeDurationLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // Index i stands for i + 1 minutes across 60 entries.
            showOptionDialog("Snooze duration", new String[]{"1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes",
                    "8  minutes", "9  minutes", "10  minutes", "11  minutes", "12  minutes", "13  minutes", "14  minutes", "15  minutes", "16  minutes", "17  minutes",
                    "18  minutes", "19  minutes", "20  minutes", "21  minutes", "22  minutes", "23  minutes", "24  minutes", "25  minutes", "26  minutes", "27  minutes",
                    "28  minutes", "29  minutes", "30  minutes", "31  minutes", "32  minutes", "33  minutes", "34  minutes", "35  minutes", "36  minutes",
                    "37  minutes", "38  minutes", "39  minutes", "40  minutes", "41  minutes", "42  minutes", "43  minutes", "44  minutes", "45  minutes",
                    "46  minutes", "47  minutes", "48  minutes", "49  minutes", "50  minutes", "51  minutes", "52  minutes", "53  minutes", "54  minutes",
                    "55  minutes", "56  minutes", "57  minutes", "58  minutes", "59  minutes", "60  minutes"}, snoozeDuration);
        });

        autoSnoozeLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // These 41 entries are decoded by updateAutoSnoozeLabel.
            showOptionDialog("Auto-snooze duration",
                    new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds",
                    "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute", "2  minutes",
                    "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes",
                    "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes", "60  minutes", "90  minutes"}, autoSnoozeDuration);
        });

        reduceSnoozesLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // The index equals the minutes, 0 to 10.
            showOptionDialog("Reduce snoozes by",
                    new String[]{"Never", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes"},
                reduceSnoozesBy);
        });

        maxSnoozesLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // The index equals the count, with 0 meaning unlimited.
            showOptionDialog("Max snoozes",
                    new String[]{"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times", "6  times", "7  times", "8  times",
                    "9  times", "10  times", "11  times", "12  times", "13  times", "14  times", "15  times", "16  times",
                    "17  times", "18  times", "19  times", "20  times", "21  times", "22  times", "23  times", "24  times",
                    "25  times", "26  times", "27  times", "28  times", "29  times", "30  times"}, maxSnoozes);
        });

        dismissMethodLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // Indices here run 0 to 2, one lower than the matching snooze methods.
            showOptionDialog("Dismiss alarm by",
                    new String[]{"On-Screen button", "Volume buttons", "Solve Math Problem"},
                    dismissMethod);
        });

        autoDismissLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            showOptionDialog("Auto-dismiss duration",
                    new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds", "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds",
                    "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute", "2  minutes",
                    "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes",
                    "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes", "55  minutes", "60  minutes", "90  minutes"}, autoDismissDuration);
        });

        timeToMaxVolumeLabel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            // These 26 entries are decoded by updateTimeToMaxVolumeLabel.
            showOptionDialog("Time to max volume",
                    new String[]{"5  seconds", "10  seconds", "15  seconds", "20  seconds", "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds",
                    "50  seconds", "55  seconds", "60  seconds", "90  seconds", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes",
                    "8  minutes", "9  minutes", "10  minutes", "15  minutes", "20  minutes", "25  minutes", "30  minutes"},
                timeToMaxVolume);
        });

        maxVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBarReady) {
                    // Progress p gives volume p + 1, so progress 0 is 1 and progress 49 is 50. Any
                    // result past 100 is capped at 100.
                    maxVolume = progress + 1;
                    if (maxVolume > 100) {
                        maxVolume = 100;
                    }
                }

                // Runs whether or not seekBarReady is set, so the label always shows the current
                // maxVolume.
                maxVolumeValueLabel.setText(String.format(Locale.US, "%d", maxVolume));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        crescendoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);

            // crescendoSwitch.isChecked() here equals the isChecked argument.
            crescendoEnabled = crescendoSwitch.isChecked() ? 1 : 0;
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);

            vibrateEnabled = vibrateSwitch.isChecked() ? 1 : 0;
        });

        previewButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            previewAlarm();
        });
    }

    private void pickAlarmSound() {
        // Opens the shared picker with id "UNO" and the current built-in sound position. The
        // result comes back under request code 103.
        Intent intent = new Intent(AddAlarmActivity.this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "UNO");
        intent.putExtra("position", String.valueOf(selectedSoundIndex));
        startActivityForResult(intent, 103);
    }

    private void pickRingtone() {
        // Opens the picker with id "TRES"; the result arrives as request code 114.
        Intent intent = new Intent(AddAlarmActivity.this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "TRES");
        startActivityForResult(intent, 114);
    }

    private void pickMusic() {
        // Opens the picker with id "DOS"; the result arrives as request code 113.
        Intent intent = new Intent(AddAlarmActivity.this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "DOS");
        startActivityForResult(intent, 113);
    }

    private void loadAlarm() {
        // Record 1 is read first. If none exists, a default record with id 1 is saved and the form
        // keeps its constructor defaults. If it exists and alarmId is 0, the form is filled from
        // record 1. If alarmId is set, the form is filled from that record instead, and the FAB
        // shows the edit icon.
        AlarmData alarm = alarmRepository.getAlarm(1L);

        if (alarm == null) {
            // Its values match the constructor defaults: 8:00, sound type 1, snooze method 1,
            // snooze index 8, volume ramp index 5, volume 100, and math count and level 1.
            alarm = new AlarmData(
                    1L,
                    "Alarm",
                    0,
                    28800000L,
                    8, 0,
                    0, 0, 0,
                    0, 0, 0, 0,
                    1,
                    soundTitle, soundUri,
                    1,
                    8, 0,
                    0, 0,
                    0, 0,
                    0, 5,
                    100,
                    0,
                    0,
                    0,
                    1, 1, 1, 1, 0L, 0L
            );

            alarmRepository.saveAlarm(alarm);
        } else {
            if (alarmId != 0L) {
                alarm = alarmRepository.getAlarm(alarmId);
                addFab.setImageResource(R.drawable.edit_alarm_48_2);
            }

            // The placeholder name is not copied into the field, so the field stays empty, and
            // saveAndClose turns an empty name back into "Alarm".
            if (!alarm.getLabel().equals("Alarm")) {
                nameInput.setText(alarm.getLabel());
            }

            hour = alarm.getHour();
            minute = alarm.getMinute();

            sundayOn = alarm.getSunday();
            mondayOn = alarm.getMonday();
            tuesdayOn = alarm.getTuesday();
            wednesdayOn = alarm.getWednesday();
            thursdayOn = alarm.getThursday();
            fridayOn = alarm.getFriday();
            saturdayOn = alarm.getSaturday();

            // Keep every pairing in this block in step with the argument order used in
            // saveAlarmWithId and updateAlarm, or a saved setting reads back into the wrong field.
            soundType = alarm.getSoundType();
            soundTitle = alarm.getRingtone();
            soundUri = alarm.getRingtoneUri();

            snoozeMethod = alarm.getSnoozeMethod();

            if (snoozeMethod == 3) {
                snoozeMathButton.setVisibility(View.VISIBLE);
            }

            snoozeMathProblems = alarm.getSnoozeMathProblems();
            snoozeMathLevel = alarm.getSnoozeMathLevel();

            snoozeDuration = alarm.getSnoozeDuration();
            autoSnoozeDuration = alarm.getAutoSnoozeDuration();
            reduceSnoozesBy = alarm.getReduceSnoozesBy();
            maxSnoozes = alarm.getMaxSnoozes();

            dismissMethod = alarm.getDismissMethod();

            if (dismissMethod == 2) {
                dismissMathButton.setVisibility(View.VISIBLE);
            }

            dismissMathProblems = alarm.getDismissMathProblems();
            dismissMathLevel = alarm.getDismissMathLevel();

            autoDismissDuration = alarm.getAutoDismissDuration();

            crescendoEnabled = alarm.getCrescendoEnabled();
            timeToMaxVolume = alarm.getTimeToMaxVolume();
            maxVolume = alarm.getMaxVolume();

            vibrateEnabled = alarm.getVibrateEnabled();

            // The time goes back into whichever widget the current mode shows. In clock mode the
            // label is formatted the same way as in showClockDialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!useTextClock) {
                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                } else {
                    clockTimeLabel.setText(String.format(Locale.US, "%d:%02d", hour%12 == 0 ? 12 : hour%12, minute));
                    clockAmPmLabel.setText(hour>=12 ? "PM" : "AM");
                }
            } else {
                if (!useTextClock) {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                } else {
                    clockTimeLabel.setText(String.format(Locale.US, "%d:%02d", hour%12 == 0 ? 12 : hour%12, minute));
                    clockAmPmLabel.setText(hour>=12 ? "PM" : "AM");
                }
            }

            // These calls run after every field is set. updateSnoozeMethodLabel and
            // updateDismissMethodLabel reset the loaded math count and level to 1 whenever the
            // stored method is not math.
            updateSoundLabels();
            updateSnoozeMethodLabel();
            updateAutoSnoozeLabel();
            updateReduceSnoozesLabel();
            updateSnoozeDurationLabel();
            updateMaxSnoozesLabel();
            updateDismissMethodLabel();
            updateAutoDismissLabel();
            updateTimeToMaxVolumeLabel();

            // Only checked days are set here; unchecked boxes keep their layout state.
            if (sundayOn == 1) {
                sundayCheckBox.setChecked(true);
            }

            if (mondayOn == 1) {
                mondayCheckBox.setChecked(true);
            }

            if (tuesdayOn == 1) {
                tuesdayCheckBox.setChecked(true);
            }

            if (wednesdayOn == 1) {
                wednesdayCheckBox.setChecked(true);
            }

            if (thursdayOn == 1) {
                thursdayCheckBox.setChecked(true);
            }

            if (fridayOn == 1) {
                fridayCheckBox.setChecked(true);
            }

            if (saturdayOn == 1) {
                saturdayCheckBox.setChecked(true);
            }

            if (crescendoEnabled == 1) {
                crescendoSwitch.setChecked(true);
            }

            // setProgress runs before the seek bar listener exists, so it skips the p + 1 mapping,
            // and the label is written directly.
            maxVolumeSeekBar.setProgress(maxVolume);
            maxVolumeValueLabel.setText(String.valueOf(maxVolume));

            if (vibrateEnabled == 1) {
                vibrateSwitch.setChecked(true);
            }

            selectedSoundIndex = alarm.getSoundPosition();
            // updateAlarm passes these two back in this order as its last two arguments.
            skippedTime = alarm.getSkippedTime();
            nextAfterSkipTime = alarm.getNextAfterSkipTime();
        }

        // Set on both branches after all restoring, so from now on seek bar moves update
        // maxVolume.
        seekBarReady = true;
    }

    private void showSoundTypeDialog() {
        // Lists soundTypeNames with the current type checked. Only silent and alarm change
        // soundType here. Music and ringtone change it only when their picker returns RESULT_OK,
        // after any permission request.
        Dialog dialog = new Dialog(AddAlarmActivity.this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_listview);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogTitle = dialog.findViewById(R.id.dialog_listview_title);
        dialogTitle.setText("Sound type");

        ChoiceAdapter adapter = new ChoiceAdapter(AddAlarmActivity.this, soundTypeNames, soundType);

        TextView saveButton = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);

        listView.setAdapter(adapter);

        cancelButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);
            dialog.dismiss();
            updateSystemUiVisibility();
        });

        saveButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AddAlarmActivity.this);

            if (adapter.checkedIndex == 0) {
                soundType = adapter.checkedIndex;
                // Silent also stores its type through AppPrefs.setCountdownSoundType. The other
                // branches do not.
                AppPrefs.setCountdownSoundType(soundType, getApplicationContext());
                soundTypeLabel.setText(soundTypeNames[soundType]);
                soundNameLabel.setText("None");
            } else if (adapter.checkedIndex == 1) {
                soundType = adapter.checkedIndex;
                soundTypeLabel.setText(soundTypeNames[adapter.checkedIndex]);
                soundNameLabel.setText(soundTitle);
                // The alarm picker opens straight away, and its result comes back as request 103.
                pickAlarmSound();
            } else if (adapter.checkedIndex == 2) {
                requestMusicPermission();
            } else if (adapter.checkedIndex == 3) {
                requestRingtonePermission();
            }

            // The dialog closes in every branch, even while a permission prompt or picker is still
            // pending.
            dialog.dismiss();
            updateSystemUiVisibility();
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes map to their launchers: 103 pickAlarmSound, 113 pickMusic, 114
        // pickRingtone, 133 snooze math and 134 dismiss math. A cancelled result only redraws
        // labels from the unchanged fields.
        updateSystemUiVisibility();
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                soundType = 1;
                soundTitle = data.getStringExtra("al_alarm_title");
                soundUri = data.getStringExtra("al_alarm_uri");

                // The position comes back as a decimal string; a missing extra keeps the previous
                // index.
                String position = data.getStringExtra("alarm_position");

                if (position != null) {
                    selectedSoundIndex = Integer.parseInt(position);
                }

                soundTypeLabel.setText("Alarm");
                soundNameLabel.setText(soundTitle);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Redraws labels that showSoundTypeDialog may have changed before the picker
                // opened.
                updateSoundLabels();
            }
        } else if (requestCode == 113) {
            if (resultCode == Activity.RESULT_OK) {
                soundType = 2;
                soundTitle = data.getStringExtra("al_song_title");
                soundUri = data.getStringExtra("al_song_uri");

                soundTypeLabel.setText("Music");
                soundNameLabel.setText(soundTitle);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSoundLabels();
            }
        } else if (requestCode == 114) {
            if (resultCode == Activity.RESULT_OK) {
                soundType = 3;
                soundTitle = data.getStringExtra("al_ringtone_title");
                soundUri = data.getStringExtra("al_ringtone_uri");

                soundTypeLabel.setText("Ringtone");
                soundNameLabel.setText(soundTitle);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSoundLabels();
            }
        } else if (requestCode == 133) {
            if (resultCode == Activity.RESULT_OK) {
                // Math becomes the snooze method only here. num and level are parsed as decimal
                // strings, and a missing one keeps the old value.
                snoozeMethod = 3;

                String num = data.getStringExtra("num");
                if (num != null) {
                    snoozeMathProblems = Integer.parseInt(num);
                }

                String level = data.getStringExtra("level");
                if (level != null) {
                    snoozeMathLevel = Integer.parseInt(level);
                }
                updateSnoozeMethodLabel();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSnoozeMethodLabel();
            }
        } else if (requestCode == 134) {
            if (resultCode == Activity.RESULT_OK) {
                // Mirrors the snooze math case for dismissing, with method index 2.
                dismissMethod = 2;

                String num = data.getStringExtra("num");
                if (num != null) {
                    dismissMathProblems = Integer.parseInt(num);
                }

                String level = data.getStringExtra("level");
                if (level != null) {
                    dismissMathLevel = Integer.parseInt(level);
                }
                updateDismissMethodLabel();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateDismissMethodLabel();
            }
        }

        // Codes with no branch here, 901 among them, go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_alarm);

        // Sets the shared screen state that onStop reads again.
        AppGlobals.screenState = 2;

        bindViews();

        // Read before initRunnable is posted, so loadAlarm sees the id.
        alarmId = getIntent().getLongExtra("Alarm_Id", 0L);

        handler = new Handler();
        // The posted runnable runs on the main thread after onCreate returns and performs the
        // database reads and form filling.
        handler.post(initRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 75) {
            // Checks both the returned grant and the current permission state before opening the
            // music picker. On denial it shows two toasts and redraws the type label from the
            // unchanged soundType.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    pickMusic();
                }
            } else {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();

                soundTypeLabel.setText(soundTypeNames[soundType]);
            }
        } else if (requestCode == 76) {
            // Same handling for request 76, ending in pickRingtone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,  "Permission granted!", Toast.LENGTH_LONG).show();
                    pickRingtone();
                }
            } else {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set ringtone",  Toast.LENGTH_LONG).show();

                soundTypeLabel.setText(soundTypeNames[soundType]);
            }
        } else {
            // Any other code also redraws the type label before passing the result on to the
            // superclass.
            soundTypeLabel.setText(soundTypeNames[soundType]);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores position 2 with AppPrefs each time the activity resumes; onStop may replace it
        // with 20.
        AppPrefs.setAppPosition(2, AddAlarmActivity.this);
    }

    @Override
    protected void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen on, position 20 is stored unless screenState is 1, 3 or 4. With the
        // screen off, or with no PowerManager, it is stored only when screenState is 4.
        if (powerManager != null && powerManager.isScreenOn()) {
            int screenState = AppGlobals.screenState;
            if (screenState != 1 && screenState != 3 && screenState != 4) {
                AppPrefs.setAppPosition(20, AddAlarmActivity.this);
            }
        } else if (AppGlobals.screenState == 4) {
            AppPrefs.setAppPosition(20, AddAlarmActivity.this);
        }
        // The superclass stop runs after the position is written.
        super.onStop();
    }
}
