/*
 * Edits the alarm record with id 1. onCreate binds the views and attaches the listeners, then
 * loadAlarm copies the record into plain fields and refreshes every label. Settings are held as
 * option indices: the list dialogs overwrite them and the update*Label methods turn them back into
 * text. Sound and math-problem choices are made in other screens and come back through
 * onActivityResult by request code; music and ringtones ask for storage permission first. The back
 * arrow and back key write the fields back with updateAlarm, while Preview saves a separate record
 * with id 99 and opens the alarm screen on it.
 */
package com.caltalia.stopwatchtimer.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.SetMathProblemValuesActivity;
import com.caltalia.stopwatchtimer.adapter.ChoiceAdapter;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.Calendar;
import java.util.Locale;

/**
 * The fields below are this screen's working copy of the record. Control changes reach the
 * database only through saveAlarmSettings or previewAlarm.
 */
public class AlarmSettingsActivity extends AppCompatActivity {

    /**
     * clockPicker is assigned only when showClockPicker inflates its dialog. timePicker is shown
     * only when bindViews picks spinner mode.
     */
    private TimePicker timePicker, clockPicker;
    private ImageView leftArrowImage, snoozeMathImage, dismissMathImage;
    /**
     * clockTimeText and clockAmPmText are bound only in clock mode by bindViews and stay null
     * otherwise, so code that touches them must check useClockDialog first, as loadAlarm does.
     */
    private TextView soundTypeText, alarmSoundText, snoozeByText, snoozeDurationText, autoSnoozeDurationText, reduceSnoozesText,
            maxSnoozesText, dismissByText, autoDismissText, timeToMaxVolumeText, maxVolumeValueText, clockTimeText, clockAmPmText;
    private SeekBar maxVolumeSeekBar;
    private CheckBox sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox,
            fridayCheckBox, saturdayCheckBox;
    private Switch crescendoSwitch, vibrateSwitch;
    private Button previewButton;
    private EditText nameEdit;
    private LinearLayout clockLayout;
    /**
     * Assigned in onCreate after setListeners and before loadAlarm; the listeners that reach it
     * only run on later taps.
     */
    private AlarmDatabase alarmDatabase;

    /**
     * Most of these ints are list indices, not units: the dialogs store the checked row, and the
     * update*Label methods decode it. For example, snoozeDuration 8 shows "9 minutes",
     * timeToMaxVolume 5 shows 5 * 5 + 5 = 30 seconds, and autoDismissDuration 20 shows "1 minute".
     * The starting values match the default record that loadAlarm writes when none exists.
     */
    private int alarmPosition = 0, timeToMaxVolume = 5, maxVolume = 100, soundType = 1, autoDismissDuration = 0, dismissMode = 0,
            snoozeDuration = 8, autoSnoozeDuration = 0, reduceSnoozesBy = 0, maxSnoozes = 0, snoozeMode = 1, alarmHour = 8,
            alarmMinute = 0, crescendoOn = 0, vibrateOn = 0;

    /**
     * Count and level of math problems. They are set back to 1 whenever a non-math snooze or
     * dismiss mode is labelled, and replaced by the values returned from the math settings screen.
     */
    private int snoozeMathCount = 1, snoozeMathLevel = 1, dismissMathCount = 1, dismissMathLevel = 1;

    /**
     * One flag per weekday, 1 when its checkbox is ticked and 0 otherwise, passed unchanged to the
     * database.
     */
    private int sundayOn = 0, mondayOn = 0, tuesdayOn = 0, wednesdayOn = 0, thursdayOn = 0, fridayOn = 0, saturdayOn = 0;
    /**
     * Taken from the stored record and passed back unchanged by saveAlarmSettings; nothing on this
     * screen edits it.
     */
    private long timestampMillis = 28800000L;
    /**
     * Default sound, used for the fields and for the record created when none exists; picker
     * results replace it.
     */
    private String alarmName = "Alarm", soundTitle = "Alert Soft",
            soundUri = "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft";

    /**
     * It stays false while loadAlarm calls setProgress, so the seek bar callback only shows the
     * loaded volume instead of storing progress + 1. Without it, a stored 50 could come back as 51
     * after a load.
     */
    private boolean settingsLoaded = false; //---use this flag to keep track of settings loading
    /**
     * True when the stored preference asks for the clock dialog instead of the spinner. It decides
     * which time view is shown, whether the clock labels are bound, and where the hour and minute
     * are read from on save.
     */
    private boolean useClockDialog = false;

    /**
     * Builds a separate record under id 99 from the current field values, with the current time as
     * trigger time. It saves that record and opens ShowAlarmActivity on it, so the user sees the
     * alarm as set up. The name is trimmed and defaulted the same way as in saveAlarmSettings.
     */
    private void previewAlarm() {

        String al_name = nameEdit.getText().toString().trim();
        if (al_name.isEmpty()) {
            al_name = "Alarm";
        }
        alarmName = al_name;

        // The id 99 here is the same one put in the Alarm_Id extra below; change both together.
        final AlarmData alarm = new AlarmData(99L, escapeQuotes(al_name), 1,
                Calendar.getInstance().getTimeInMillis(), alarmHour, alarmMinute,
                sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn, soundType, soundTitle,
                soundUri, snoozeMode, snoozeDuration, autoSnoozeDuration, reduceSnoozesBy, maxSnoozes, dismissMode,
                autoDismissDuration, crescendoOn, timeToMaxVolume, maxVolume, vibrateOn, 0,
                alarmPosition, snoozeMathCount, snoozeMathLevel, dismissMathCount, dismissMathLevel, 0L, 0L);

        //--save settings to db---//
        alarmDatabase.saveAlarm(alarm);

        final Intent intent = new Intent(this, ShowAlarmActivity.class);
        intent.putExtra("Alarm_Id", 99L);
        startActivity(intent);

    }

    /**
     * Decodes the 41-row auto-dismiss index (0 to 40) in the row order of its dialog. 0 is Never,
     * 1 to 10 are that many seconds, 11 to 19 go up in 5-second steps, 20 is one minute, 21 to 29
     * are 2 to 10 minutes, 30 to 39 go up in 5-minute steps and 40 is 90 minutes. Any other value
     * leaves the label as it was.
     */
    private void updateAutoDismissLabel() {

        if (autoDismissDuration == 0)
            autoDismissText.setText("Never");
        else if (autoDismissDuration == 1)
            autoDismissText.setText(String.format(Locale.US, "%d second", autoDismissDuration));
        else if (autoDismissDuration >= 2 && autoDismissDuration <= 10)
            autoDismissText.setText(String.format(Locale.US, "%d seconds", autoDismissDuration));
        else if (autoDismissDuration >= 11 && autoDismissDuration <= 20) {
            // (n - 10) * 4 + n equals 5n - 40: index 11 gives 15 seconds, 12 gives 20 and 19 gives
            // 55. At index 20 the value would be 60, and it is shown as one minute instead.
            final int interval = (autoDismissDuration - 10) * 4 + autoDismissDuration;
            if (autoDismissDuration == 20)
                autoDismissText.setText(String.format(Locale.US, "%d minute", 1));
            else
                autoDismissText.setText(String.format(Locale.US, "%d seconds", interval));
        } else if (autoDismissDuration >= 21 && autoDismissDuration <= 29) {
            // Index 21 gives 2 minutes and 29 gives 10.
            final int interval = autoDismissDuration - 20 + 1;
            autoDismissText.setText(String.format(Locale.US, "%d minutes", interval));
        } else if (autoDismissDuration >= 30 && autoDismissDuration <= 39) {
            final int multiplier = 5;
            // Index 30 gives (30 - 27) * 5 = 15 minutes and 39 gives 60.
            final int interval = (autoDismissDuration - 27) * multiplier;
            autoDismissText.setText(String.format(Locale.US, "%d minutes", interval));
        } else if (autoDismissDuration == 40) {
            // The last row, index 40, is fixed at 90 minutes instead of continuing the 5-minute
            // steps.
            autoDismissText.setText(String.format(Locale.US, "%d minutes", 90));
        }
    }

    /**
     * Same decoding as updateAutoDismissLabel, applied to the auto-snooze index. Its dialog offers
     * the same 41 rows, so the two methods and both row lists must change together.
     */
    private void updateAutoSnoozeLabel() {

        if (autoSnoozeDuration == 0)
            autoSnoozeDurationText.setText("Never");
        else if (autoSnoozeDuration == 1)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d second", autoSnoozeDuration));
        else if (autoSnoozeDuration >= 2 && autoSnoozeDuration <= 10)
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", autoSnoozeDuration));
        else if (autoSnoozeDuration >= 11 && autoSnoozeDuration <= 20) {
            // Example: index 14 gives (14 - 10) * 4 + 14 = 30 seconds.
            final int interval = (autoSnoozeDuration - 10) * 4 + autoSnoozeDuration;
            if (autoSnoozeDuration == 20)
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d minute", 1));
            else
                autoSnoozeDurationText.setText(String.format(Locale.US, "%d seconds", interval));
        } else if (autoSnoozeDuration >= 21 && autoSnoozeDuration <= 29) {
            final int interval = autoSnoozeDuration - 20 + 1;
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", interval));
        } else if (autoSnoozeDuration >= 30 && autoSnoozeDuration <= 39) {
            final int multiplier = 5;
            // Example: index 35 gives (35 - 27) * 5 = 40 minutes.
            final int interval = (autoSnoozeDuration - 27) * multiplier;
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", interval));
        } else if (autoSnoozeDuration == 40) {
            autoSnoozeDurationText.setText(String.format(Locale.US, "%d minutes", 90));
        }
    }

    /**
     * Shows dismiss mode 0 to 2 in the row order of the Dismiss alarm by dialog. Only mode 2 shows
     * the math icon and keeps the math count and level. The other modes set both back to 1, so a
     * non-math mode is saved with count and level 1.
     */
    private void updateDismissModeLabel() {

        if (dismissMode == 0) {
            dismissByText.setText("On-Screen button");
            // INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when
            // the icon appears.
            dismissMathImage.setVisibility(View.INVISIBLE);
            dismissMathCount = 1;
            dismissMathLevel = 1;
        } else if (dismissMode == 1) {
            dismissByText.setText("Volume buttons");
            dismissMathImage.setVisibility(View.INVISIBLE);
            dismissMathCount = 1; //---reset back to default
            dismissMathLevel = 1; //---reset back to default
        } else if (dismissMode == 2) {
            dismissByText.setText("Solve Math Problem");
            dismissMathImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Index 0 means unlimited; otherwise the index is the snooze count itself, so 3 shows "3
     * times". A negative value leaves the label unchanged.
     */
    private void updateMaxSnoozesLabel() {

        if (maxSnoozes == 0)
            maxSnoozesText.setText("Unlimited");
        else if (maxSnoozes == 1)
            maxSnoozesText.setText(String.format(Locale.US, "%d time", maxSnoozes));
        else if (maxSnoozes > 1)
            maxSnoozesText.setText(String.format(Locale.US, "%d times", maxSnoozes));

    }

    /**
     * The index is the number of minutes taken off each snooze, with 0 meaning never. Both
     * non-zero branches print the same pattern: 2 gives "2 min. each time".
     */
    private void updateReduceSnoozesLabel() {

        if (reduceSnoozesBy == 0)
            reduceSnoozesText.setText("Never");
        else if (reduceSnoozesBy == 1)
            reduceSnoozesText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesBy, "each time"));
        else if (reduceSnoozesBy > 1)
            reduceSnoozesText.setText(String.format(Locale.US, "%d min. %s", reduceSnoozesBy, "each time"));

    }

    /**
     * Shows snooze mode 0 to 3 in the row order of the Snooze alarm by dialog. Mode 3 is the only
     * one with the math icon and the only one that keeps the math count and level; every other
     * mode sets them back to 1.
     */
    private void updateSnoozeModeLabel() {

        if (snoozeMode == 0) {
            snoozeByText.setText("No snooze");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathCount = 1;
            snoozeMathLevel = 1;
        } else if (snoozeMode == 1) {
            snoozeByText.setText("On-Screen button");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathCount = 1; //---reset back to default
            snoozeMathLevel = 1; //---reset back to default
        } else if (snoozeMode == 2) {
            snoozeByText.setText("Volume buttons");
            snoozeMathImage.setVisibility(View.INVISIBLE);
            snoozeMathCount = 1;
            snoozeMathLevel = 1;
        } else if (snoozeMode == 3) {
            snoozeByText.setText("Solve Math Problem");
            snoozeMathImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored index is one less than the minutes shown: index 0 prints "1 minute", and index
     * 59, the last dialog row, prints "60 minutes".
     */
    private void updateSnoozeDurationLabel() {

        if (snoozeDuration == 0) {
            snoozeDurationText.setText(String.format(Locale.US, "%d minute", snoozeDuration + 1));
        } else if (snoozeDuration >= 1) {
            snoozeDurationText.setText(String.format(Locale.US, "%d minutes", snoozeDuration + 1));
        }
    }

    /**
     * Decodes the 26-row time-to-max-volume index. 0 to 11 are 5 to 60 seconds in 5-second steps,
     * 12 is 90 seconds, 13 to 21 are 2 to 10 minutes, and 22 to 25 are 15 to 30 minutes. Values
     * outside 0 to 25 leave the label untouched.
     */
    private void updateTimeToMaxVolumeLabel() {

        if (timeToMaxVolume >= 0 && timeToMaxVolume <= 11) {
            final int multiplier = 5;
            // Index 0 gives 0 * 5 + 5 = 5 seconds and 11 gives 60.
            final int interval = timeToMaxVolume * multiplier + multiplier;
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", interval));
        } else if (timeToMaxVolume == 12) {
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d seconds", 90));
        } else if (timeToMaxVolume >= 13 && timeToMaxVolume <= 21) {
            // Index 13 gives 2 minutes and 21 gives 10.
            final int interval = timeToMaxVolume - 11;
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", interval));
        } else if (timeToMaxVolume >= 22 && timeToMaxVolume <= 25) {
            final int multiplier = 5;
            // Index 22 gives (22 - 21) * 5 + 10 = 15 minutes and 25 gives 30.
            final int interval = (timeToMaxVolume - 21) * multiplier + 10;
            timeToMaxVolumeText.setText(String.format(Locale.US, "%d minutes", interval));
        }
    }

    /**
     * Sets the type label and the sound-name label from soundType, whose values 0 to 3 are
     * positions in soundTypes. Silent shows "None" and ignores soundTitle. The picker-cancel paths
     * use this to put both labels back.
     */
    private void updateSoundLabel() {
        if (soundType == 0) {
            soundTypeText.setText("Silent");
            alarmSoundText.setText("None");
        } else if (soundType == 1) {
            soundTypeText.setText("Alarm");
            alarmSoundText.setText(soundTitle);
        } else if (soundType == 2) {
            soundTypeText.setText("Music");
            alarmSoundText.setText(soundTitle);
        } else if (soundType == 3) {
            soundTypeText.setText("Ringtone");
            alarmSoundText.setText(soundTitle);
        }
    }

    /**
     * Writes every field back to record 1. The back arrow and onBackPressed call it before the
     * screen closes. An empty or blank name is stored as "Alarm", and loadAlarm shows that name as
     * an empty field, so the default round-trips.
     */
    private void saveAlarmSettings() {

        String al_name = nameEdit.getText().toString().trim();
        if (al_name.isEmpty()) {
            al_name = "Alarm";
        }
        alarmName = al_name;

        //---get the new time from the time picker---//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!useClockDialog) {
                alarmHour = timePicker.getHour();
                alarmMinute = timePicker.getMinute();
            }
        } else {
            if (!useClockDialog) {
                alarmHour = timePicker.getCurrentHour();
                alarmMinute = timePicker.getCurrentMinute();
            }
        }

        //---save settings to db---//
        alarmDatabase.updateAlarm(1L, escapeQuotes(alarmName), 0, timestampMillis, alarmHour,
                alarmMinute, sundayOn, mondayOn, tuesdayOn, wednesdayOn, thursdayOn, fridayOn, saturdayOn,
                soundType, soundTitle, soundUri, snoozeMode, snoozeDuration, autoSnoozeDuration, reduceSnoozesBy, maxSnoozes,
                dismissMode, autoDismissDuration, crescendoOn, timeToMaxVolume, maxVolume, vibrateOn,
                0, alarmPosition, snoozeMathCount, snoozeMathLevel, dismissMathCount,
                dismissMathLevel, 0L, 0L);

    }

    //---this checks for apostropes in certain string and replaces them with escape character---//
    private String escapeQuotes(String value) {
        //---if the string is not null, not empty, and contains the string "'", escape it---//
        if (value != null && value.length() > 0 && value.contains("'")) {
            //---replace "'" with "''"---//
            value = value.replaceAll("'", "''");
        }

        //---return new value either as is or escaped---//
        return value;
    }

    /**
     * Shared single-choice dialog for every list setting except sound type. dialogid is both the
     * title and the key of the save handler's switch, so a caller's title must match a case
     * exactly or the choice is dropped. options must be in the index order of the field being
     * edited, because the checked row index is stored as it is. whichOneChecked preselects that
     * row and scrolls to it.
     */
    private void showOptionDialog(String dialogid, final String[] options, final int whichOneChecked) {

        // A new Dialog is built on every call, so each listener captures this call's adapter and
        // dialogid.
        final Dialog dAlert = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The two short method lists use the smaller layout; the long duration and count lists use
        // the large one.
        if (dialogid.equals("Snooze alarm by") || dialogid.equals("Dismiss alarm by"))
            dAlert.setContentView(R.layout.dialog_listview);
        else
            dAlert.setContentView(R.layout.dialog_listview_large);

        // getWindow can return null, so the animation and the transparent background are set only
        // when a window exists.
        if (dAlert.getWindow() != null) {
            dAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        final TextView title = dAlert.findViewById(R.id.dialog_listview_title);
        title.setText(dialogid);

        // The adapter starts with the current index checked; on save its checkedIndex field is
        // read as the user's choice.
        final ChoiceAdapter adapter = new ChoiceAdapter(this, options, whichOneChecked);
        final TextView save = dAlert.findViewById(R.id.dialog_listview_save);
        final TextView cancel = dAlert.findViewById(R.id.dialog_listview_cancel);
        final ListView list = dAlert.findViewById(R.id.dialog_listview_list);
        list.setAdapter(adapter);
        list.setSelection(whichOneChecked);

        // Cancel discards the checked row, so the field and its label keep their earlier values.
        cancel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dAlert.dismiss();
            applyDimSystemBars();
        });

        save.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);

            switch (dialogid) {
                case "Snooze alarm by":
                    // Volume buttons cannot both snooze and dismiss. Choosing snooze row 2 while
                    // dismiss mode is 1 shows a toast and returns early; that skips the dismiss
                    // below and leaves the dialog open for another choice.
                    if (adapter.checkedIndex == 2 && dismissMode == 1) {
                        final Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Dismiss alarm by' option.\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                        toast.show();
                        return;
                    } else if (adapter.checkedIndex == 3) {
                        launchSnoozeMathSettings();
                    } else {
                        snoozeMode = adapter.checkedIndex;
                        updateSnoozeModeLabel();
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
                case "Reduce snoozes by":
                    reduceSnoozesBy = adapter.checkedIndex;
                    updateReduceSnoozesLabel();
                    break;
                case "Max snoozes":
                    maxSnoozes = adapter.checkedIndex;
                    updateMaxSnoozesLabel();
                    break;
                case "Dismiss alarm by":
                    // Mirror of the snooze check: dismiss row 1 is refused while snooze mode is 2,
                    // and the dialog stays open.
                    if (adapter.checkedIndex == 1 && snoozeMode == 2) {
                        final Toast toast = Toast.makeText(this, "You have already selected 'Volume buttons' for 'Snooze alarm by' option.\n\nPlease select another method!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, -78);
                        toast.show();
                        return;
                    } else if (adapter.checkedIndex == 2) {
                        launchDismissMathSettings();
                    } else {
                        dismissMode = adapter.checkedIndex;
                        updateDismissModeLabel();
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

            // Every accepted choice ends here, including the math rows, so this dialog closes
            // while the math screen opens over it.
            dAlert.dismiss();
            applyDimSystemBars();

        });

        dAlert.show();

    }

    //---runtime permission for accessing device's storage for music library---//
    private void requestMusicPermission() {
        // Below API 23 storage permission is granted at install, so the music picker opens at
        // once. From API 23 a missing permission is requested with code 73; both branches send the
        // same request. The picker then opens from onRequestPermissionsResult if the user grants
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE}, 73);

                } else {
                    //---No explanation needed; request the permission---//
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE}, 73);

                    //---The callback method gets the result of the request.---//
                }
            } else {
                //---permission previously granted, proceed to launch music picker---//
                launchMusicPicker();
            }
        } else {
            //---on older versions of Android, the permission was granted during installation---//
            launchMusicPicker();
        }
    }

    //---runtime permission for accessing device's storage for ringtones library---//
    private void requestRingtonePermission() {
        // Same flow as requestMusicPermission, with code 74 and the ringtone picker. The two codes
        // must stay distinct, because onRequestPermissionsResult tells the cases apart by code
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE}, 74);

                } else {
                    //---No explanation needed; request the permission---//
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE}, 74);

                    //---The callback method gets the result of the request.---//
                }
            } else {
                //---permission previously granted, proceed to launch ringtone picker---//
                launchRingtonePicker();
            }
        } else {
            //---for older Android versions, storage permission is granted by default---//
            launchRingtonePicker();
        }
    }

    /**
     * Must run before setListeners and loadAlarm, which both use these views. The clock preference
     * is read first because it decides which time view is visible and whether the clock labels are
     * bound at all.
     */
    private void bindViews() {
        //---load user choice (clock picker or spinner picker)---//
        //---show timepickers according to user choice loaded from settings---//
        useClockDialog = AppPrefs.isAlarmClockTime(this.getApplicationContext());

        leftArrowImage = findViewById(R.id.img_left_arrow_alarm);
        snoozeMathImage = findViewById(R.id.img_set_snz_math_values);
        dismissMathImage = findViewById(R.id.img_set_dis_math_values);

        nameEdit = findViewById(R.id.edt_alarm_name);

        timePicker = findViewById(R.id.timePicker_spinner);

        clockLayout = findViewById(R.id.linear_al_clock);

        if (!useClockDialog) {
            //---show timepicker spinner---//
            timePicker.setVisibility(View.VISIBLE);
            //---hide clock dialog---//
            clockLayout.setVisibility(View.GONE);
        } else {
            //---hide timepicker spinner---//
            timePicker.setVisibility(View.GONE);
            //---show clock dialog---//
            clockLayout.setVisibility(View.VISIBLE);
            //---bind the clock layout's views---//
            clockTimeText = findViewById(R.id.txt_al_time);
            clockAmPmText = findViewById(R.id.txt_al_time_am_pm);

            // Tapping the clock row opens a fresh clock dialog seeded with the current alarmHour
            // and alarmMinute.
            clockLayout.setOnClickListener(v -> {
                DisplayHelper.vibrateOnTap(this);
                showClockPicker();
            });
        }

        sundayCheckBox = findViewById(R.id.al_chkbox_su);
        mondayCheckBox = findViewById(R.id.al_chkbox_mo);
        tuesdayCheckBox = findViewById(R.id.al_chkbox_tu);
        wednesdayCheckBox = findViewById(R.id.al_chkbox_we);
        thursdayCheckBox = findViewById(R.id.al_chkbox_th);
        fridayCheckBox = findViewById(R.id.al_chkbox_fr);
        saturdayCheckBox = findViewById(R.id.al_chkbox_sa);

        soundTypeText = findViewById(R.id.txt_set_sound_type);
        alarmSoundText = findViewById(R.id.txt_set_alarm_sound);
        snoozeByText = findViewById(R.id.txt_set_snooze_alarm_by);
        snoozeDurationText = findViewById(R.id.txt_set_snooze_duration);
        autoSnoozeDurationText = findViewById(R.id.txt_set_auto_snooze_duration);
        reduceSnoozesText = findViewById(R.id.txt_set_reduce_snoozes_by);
        maxSnoozesText = findViewById(R.id.txt_set_max_snoozes);
        dismissByText = findViewById(R.id.txt_set_dismiss_alarm_by);
        autoDismissText = findViewById(R.id.txt_set_auto_dismiss_duration);
        crescendoSwitch = findViewById(R.id.switch_volume_crescendo);
        timeToMaxVolumeText = findViewById(R.id.txt_set_time_to_max_volume);
        maxVolumeValueText = findViewById(R.id.txt_max_alarm_volume_value);
        maxVolumeSeekBar = findViewById(R.id.seekBar_max_alarm_volume);
        vibrateSwitch = findViewById(R.id.switch_vibrate_on_off);
        previewButton = findViewById(R.id.btn_preview_alarm);
    }

    /**
     * Shows a clock-face TimePicker in a dialog seeded from alarmHour and alarmMinute. Save copies
     * the picked time into those fields at once and redraws the 12-hour label, which is why
     * saveAlarmSettings skips the spinner in clock mode. Cancel leaves the fields unchanged.
     */
    private void showClockPicker() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_clock_time_picker, null);
        final Dialog dAlert = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        if (dAlert.getWindow() != null) {
            dAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dAlert.setContentView(view);

        clockPicker = view.findViewById(R.id.timePicker_clock);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            clockPicker.setHour(alarmHour);
            clockPicker.setMinute(alarmMinute);
        } else {
            clockPicker.setCurrentHour(alarmHour);
            clockPicker.setCurrentMinute(alarmMinute);
        }

        final TextView save = view.findViewById(R.id.dialog_clock_save);
        final TextView cancel = view.findViewById(R.id.dialog_clock_cancel);

        cancel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dAlert.dismiss();
            applyDimSystemBars();
        });

        save.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmHour = clockPicker.getHour();
                alarmMinute = clockPicker.getMinute();
                // 12-hour display: hour 0 shows 12 AM, hour 12 shows 12 PM, and hour 13 with
                // minute 5 shows 1:05 PM. %02d pads the minute to two digits.
                clockTimeText.setText(String.format(Locale.US, "%d:%02d",
                        (alarmHour % 12 == 0) ? 12 : alarmHour % 12, alarmMinute));
                clockAmPmText.setText((alarmHour >= 12) ? "PM" : "AM");
            } else {
                alarmHour = clockPicker.getCurrentHour();
                alarmMinute = clockPicker.getCurrentMinute();
                clockTimeText.setText(String.format(Locale.US, "%d:%02d",
                        (alarmHour % 12 == 0) ? 12 : alarmHour % 12, alarmMinute));
                clockAmPmText.setText((alarmHour >= 12) ? "PM" : "AM");
            }
            dAlert.dismiss();
        });

        dAlert.show();

    }

    /**
     * Re-applies the low-profile system bar flag when the dim preference is on. It runs after a
     * dialog closes and when a started screen returns, so the dimmed bars are put back after those
     * windows.
     */
    private void applyDimSystemBars() {
        //---dim the system bars---//
        if (AppPrefs.isDimSystemBars(this.getApplicationContext()))
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Opens the math problem settings for dismissing with request code 124 and passes the current
     * count and level as strings. onActivityResult reads the reply and parses the strings back to
     * ints.
     */
    private void launchDismissMathSettings() {
        final Intent intent = new Intent(this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "DEFAULT_DISMISS");
        intent.putExtra("num", String.valueOf(dismissMathCount));
        intent.putExtra("level", String.valueOf(dismissMathLevel));
        startActivityForResult(intent, 124);
    }

    /**
     * Snooze counterpart, with request code 123. The snooze dialog's row 3 and the snooze math
     * icon both call it.
     */
    private void launchSnoozeMathSettings() {
        final Intent intent = new Intent(this, SetMathProblemValuesActivity.class);
        intent.putExtra("id", "DEFAULT_SNOOZE");
        intent.putExtra("num", String.valueOf(snoozeMathCount));
        intent.putExtra("level", String.valueOf(snoozeMathLevel));
        startActivityForResult(intent, 123);
    }

    /**
     * Wires every control to its field. This runs before loadAlarm, so the setChecked calls made
     * while loading also fire these listeners, storing the same values and running the tap
     * feedback. For the same reason the seek bar listener checks settingsLoaded.
     */
    private void setListeners() {

        // The back arrow saves before finish, the same order as onBackPressed, so leaving by
        // either route keeps the edits.
        leftArrowImage.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            saveAlarmSettings();
            finish();
        });

        // The math icons skip the mode dialog and open the settings directly. The label methods
        // and loadAlarm make them visible only for the math modes.
        snoozeMathImage.setOnClickListener(v -> launchSnoozeMathSettings());

        dismissMathImage.setOnClickListener(v -> launchDismissMathSettings());

        nameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field's whole length counts, so typing up to 40 one key at a time warns too.
                if (s.length() >= 40) {
                    Toast.makeText(AlarmSettingsActivity.this, "You have reached maximum character limit of 40!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each day box stores 1 when checked and 0 when not.
        sundayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            sundayOn = isChecked ? 1 : 0;
        });

        mondayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            mondayOn = isChecked ? 1 : 0;
        });

        tuesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            tuesdayOn = isChecked ? 1 : 0;
        });

        wednesdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            wednesdayOn = isChecked ? 1 : 0;
        });

        thursdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            thursdayOn = isChecked ? 1 : 0;
        });

        fridayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            fridayOn = isChecked ? 1 : 0;
        });

        saturdayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            saturdayOn = isChecked ? 1 : 0;
        });

        // Tapping the type label opens the sound type dialog, which may also start a picker.
        soundTypeText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            showSoundTypeDialog();
        });

        // Tapping the sound name reopens the picker for the current type. Alarm sounds open
        // directly, music and ringtones pass the storage permission check first, and Silent has no
        // picker and just shows "None".
        alarmSoundText.setOnClickListener(v -> {

            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);

            //---based on the selected sound type, launch the appropriate song picker---//
            if (soundType == 0) {
                alarmSoundText.setText("None");
            } else if (soundType == 1) {
                launchAlarmSongPicker();
            } else if (soundType == 2) {
                requestMusicPermission();
            } else if (soundType == 3) {
                requestRingtonePermission();
            }

        });

        // Row order must match the snoozeMode values decoded by updateSnoozeModeLabel: 0 no
        // snooze, 1 on-screen, 2 volume buttons, 3 math.
        snoozeByText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Snooze alarm by", new String[]{"No snooze", "On-Screen button", "Volume buttons", "Solve Math Problem"}, snoozeMode);
        });

        snoozeDurationText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            // Sixty rows, index 0 to 59; each stored index is one less than the minutes shown.
            showOptionDialog("Snooze duration", new String[]{"1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes",
                "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes", "11  minutes", "12  minutes", "13  minutes",
                "14  minutes", "15  minutes", "16  minutes", "17  minutes", "18  minutes", "19  minutes", "20  minutes", "21  minutes",
                "22  minutes", "23  minutes", "24  minutes", "25  minutes", "26  minutes", "27  minutes", "28  minutes", "29  minutes",
                "30  minutes", "31  minutes", "32  minutes", "33  minutes", "34  minutes", "35  minutes", "36  minutes", "37  minutes",
                "38  minutes", "39  minutes", "40  minutes", "41  minutes", "42  minutes", "43  minutes", "44  minutes", "45  minutes",
                "46  minutes", "47  minutes", "48  minutes", "49  minutes", "50  minutes", "51  minutes", "52  minutes", "53  minutes",
                "54  minutes", "55  minutes", "56  minutes", "57  minutes", "58  minutes", "59  minutes", "60  minutes"}, snoozeDuration);
        });

        // 41 rows, index 0 to 40, decoded by updateAutoSnoozeLabel; this list and that decoder
        // must change together.
        autoSnoozeDurationText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Auto-snooze duration", new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds",
                "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds",
                "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute",
                "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes",
                "15  minutes", "20  minutes", "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes",
                "55  minutes", "60  minutes", "90  minutes"}, autoSnoozeDuration);
        });

        // Eleven rows where the index equals the minutes, with 0 meaning never.
        reduceSnoozesText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Reduce snoozes by", new String[]{"Never", "1  minute", "2  minutes", "3  minutes", "4  minutes", "5  minutes",
                "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes"}, reduceSnoozesBy);
        });

        // 31 rows where the index equals the count, with 0 meaning unlimited.
        maxSnoozesText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Max snoozes", new String[]{"Unlimited", "1  time", "2  times", "3  times", "4  times", "5  times",
                "6  times", "7  times", "8  times", "9  times", "10  times", "11  times", "12  times", "13  times", "14  times", "15  times",
                "16  times", "17  times", "18  times", "19  times", "20  times", "21  times", "22  times", "23  times", "24  times",
                "25  times", "26  times", "27  times", "28  times", "29  times", "30  times"}, maxSnoozes);
        });

        // Three rows whose indices are the dismissMode values: 0 on-screen, 1 volume buttons, 2
        // math.
        dismissByText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Dismiss alarm by", new String[]{"On-Screen button", "Volume buttons", "Solve Math Problem"}, dismissMode);
        });

        // Same 41 rows as the auto-snooze list, decoded by updateAutoDismissLabel.
        autoDismissText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showOptionDialog("Auto-dismiss duration", new String[]{"Never", "1  second", "2  seconds", "3  seconds", "4  seconds",
                "5  seconds", "6  seconds", "7  seconds", "8  seconds", "9  seconds", "10  seconds", "15  seconds", "20  seconds",
                "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "1  minute",
                "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes", "10  minutes",
                "15  minutes", "20  minutes", "25  minutes", "30  minutes", "35  minutes", "40  minutes", "45  minutes", "50  minutes",
                "55  minutes", "60  minutes", "90  minutes"}, autoDismissDuration);
        });

        timeToMaxVolumeText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            // 26 rows, indices 0-25, decoded by updateTimeToMaxVolumeLabel.
            showOptionDialog("Time to max volume", new String[]{"5  seconds", "10  seconds", "15  seconds", "20  seconds",
                "25  seconds", "30  seconds", "35  seconds", "40  seconds", "45  seconds", "50  seconds", "55  seconds", "60  seconds",
                "90  seconds", "2  minutes", "3  minutes", "4  minutes", "5  minutes", "6  minutes", "7  minutes", "8  minutes", "9  minutes",
                "10  minutes", "15  minutes", "20  minutes", "25  minutes", "30  minutes"}, timeToMaxVolume);
        });

        maxVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Once loading is done, each move stores progress + 1, capped at 100: progress 0 gives
            // 1, 49 gives 50, and 100 would give 101 and is capped. The text is set from maxVolume
            // in every case, so during loading it echoes the stored value untouched.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //---if settings hasn't been loaded yet, disregard this callback---//
                if (settingsLoaded) {
                    maxVolume = progress + 1; //---to accommodate zero, add 1 to progress
                    if (maxVolume > 100)
                        maxVolume = 100;
                }
                //---use this seekBar preference to display the value---//
                maxVolumeValueText.setText(String.format(Locale.US, "%d", maxVolume));
            }
        });

        // Reads the switch itself rather than the isChecked argument; inside this callback both
        // hold the same state, stored as 1 or 0.
        crescendoSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            crescendoOn = crescendoSwitch.isChecked() ? 1 : 0;
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            vibrateOn = vibrateSwitch.isChecked() ? 1 : 0;
        });

        // Preview saves the id 99 record and opens the alarm screen; it does not write record 1.
        previewButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AlarmSettingsActivity.this);
            previewAlarm();
        });

    }

    /**
     * Opens the alarm sound list with request code 102 and id extra UNO, passing the current
     * alarmPosition as a string. onActivityResult reads the chosen title, uri and position.
     */
    private void launchAlarmSongPicker() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "UNO");
        intent.putExtra("position", String.valueOf(alarmPosition));
        startActivityForResult(intent, 102);
    }

    /**
     * Ringtone list with id extra TRES and request code 111. It is reached from
     * requestRingtonePermission, either when permission is already held or below API 23, or after
     * code 74 is granted.
     */
    private void launchRingtonePicker() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "TRES");
        startActivityForResult(intent, 111);
    }

    /**
     * Music list with id extra DOS and request code 112. It opens from requestMusicPermission or
     * after code 73 is granted.
     */
    private void launchMusicPicker() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "DOS");
        startActivityForResult(intent, 112);
    }

    /**
     * Reads record 1 into the fields and pushes them into the views. The fields are assigned first
     * and the labels refreshed after, because the update*Label methods read the fields. If no
     * record exists, a default one built from the field starting values is saved, and the views
     * keep their layout state. In both cases settingsLoaded is set last.
     */
    private void loadAlarm() {
        //---retrieve the alarm data from the database---//
        final AlarmData alarm = alarmDatabase.getAlarm(1L);

        //---set the controls to their respective values---//

        //---set the alarm name---//
        if (alarm != null) {
            // A name equal to the default "Alarm" leaves the field empty; saveAlarmSettings turns
            // an empty field back into "Alarm".
            if (!alarm.getLabel().equals("Alarm"))
                nameEdit.setText(alarm.getLabel());

            timestampMillis = alarm.getTriggerTime();
            alarmHour = alarm.getHour();
            alarmMinute = alarm.getMinute();
            sundayOn = alarm.getSunday();
            mondayOn = alarm.getMonday();
            tuesdayOn = alarm.getTuesday();
            wednesdayOn = alarm.getWednesday();
            thursdayOn = alarm.getThursday();
            fridayOn = alarm.getFriday();
            saturdayOn = alarm.getSaturday();
            soundType = alarm.getSoundType();
            soundTitle = alarm.getRingtone();
            soundUri = alarm.getRingtoneUri();

            snoozeMode = alarm.getSnoozeMethod();
            // The icon is shown here and again by updateSnoozeModeLabel below. That later call
            // also resets the math count and level loaded just after this when the mode is not 3.
            if (snoozeMode == 3)
                snoozeMathImage.setVisibility(View.VISIBLE);

            snoozeMathCount = alarm.getSnoozeMathProblems();
            snoozeMathLevel = alarm.getSnoozeMathLevel();
            snoozeDuration = alarm.getSnoozeDuration();
            autoSnoozeDuration = alarm.getAutoSnoozeDuration();
            reduceSnoozesBy = alarm.getReduceSnoozesBy();
            maxSnoozes = alarm.getMaxSnoozes();

            dismissMode = alarm.getDismissMethod();
            if (dismissMode == 2)
                dismissMathImage.setVisibility(View.VISIBLE);
            dismissMathCount = alarm.getDismissMathProblems();
            dismissMathLevel = alarm.getDismissMathLevel();
            autoDismissDuration = alarm.getAutoDismissDuration();

            crescendoOn = alarm.getCrescendoEnabled();
            timeToMaxVolume = alarm.getTimeToMaxVolume();
            maxVolume = alarm.getMaxVolume();

            vibrateOn = alarm.getVibrateEnabled();

            //---show the current time according to which time picker user opted for---//
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!useClockDialog) {
                    timePicker.setHour(alarmHour);
                    timePicker.setMinute(alarmMinute);
                } else {
                    //---use the already bound view to display on load---//
                    clockTimeText.setText(String.format(Locale.US, "%d:%02d",
                            (alarmHour % 12 == 0) ? 12 : alarmHour % 12, alarmMinute));
                    clockAmPmText.setText((alarmHour >= 12) ? "PM" : "AM");
                }
            } else {
                if (!useClockDialog) {
                    timePicker.setCurrentHour(alarmHour);
                    timePicker.setCurrentMinute(alarmMinute);
                } else {
                    clockTimeText.setText(String.format(Locale.US, "%d:%02d",
                            (alarmHour % 12 == 0) ? 12 : alarmHour % 12, alarmMinute));
                    clockAmPmText.setText((alarmHour >= 12) ? "PM" : "AM");
                }
            }

            //---set the labels to reflect the values in the db field---//
            updateSoundLabel();
            updateSnoozeModeLabel();
            updateAutoSnoozeLabel();
            updateReduceSnoozesLabel();
            updateSnoozeDurationLabel();
            updateMaxSnoozesLabel();
            updateDismissModeLabel();
            updateAutoDismissLabel();
            updateTimeToMaxVolumeLabel();

            // Only checked days are pushed to the boxes; a 0 flag leaves a box as it is. Listeners
            // are already attached, so each setChecked(true) that changes a box also stores 1
            // again and runs the tap vibration.
            if (sundayOn == 1)
                sundayCheckBox.setChecked(true);

            if (mondayOn == 1)
                mondayCheckBox.setChecked(true);

            if (tuesdayOn == 1)
                tuesdayCheckBox.setChecked(true);

            if (wednesdayOn == 1)
                wednesdayCheckBox.setChecked(true);

            if (thursdayOn == 1)
                thursdayCheckBox.setChecked(true);

            if (fridayOn == 1)
                fridayCheckBox.setChecked(true);

            if (saturdayOn == 1)
                saturdayCheckBox.setChecked(true);

            if (crescendoOn == 1)
                crescendoSwitch.setChecked(true);

            //---check the seek bar with saved value---//
            maxVolumeSeekBar.setProgress(maxVolume);
            maxVolumeValueText.setText(String.valueOf(maxVolume));

            if (vibrateOn == 1)
                vibrateSwitch.setChecked(true);

            // Used by launchAlarmSongPicker and saved back unchanged unless the alarm picker
            // returns a new position.
            alarmPosition = alarm.getSoundPosition();

        } else {
            //---create a new default alarm record---//
            final AlarmData defaultAlarm = new AlarmData(1L, "Alarm",
                    0, 28800000L, 8, 0,
                    0, 0, 0, 0, 0, 0, 0, 1, soundTitle, soundUri,
                    1, 8, 0, 0, 0, 0, 0, 0, 5, 100, 0, 0, 0,
                    1, 1, 1, 1, 0L, 0L);
            // Saves record 1 with values matching the field defaults, so the stored record and the
            // unchanged fields agree.
            alarmDatabase.saveAlarm(defaultAlarm);
        }

        // Also set after the default record is created, which lets the seek bar store the user's
        // later moves.
        settingsLoaded = true; //---settings now loaded
    }

    /**
     * Names indexed by soundType, from 0 silent to 3 ringtone. The type label is also put back
     * from this array after a refused permission.
     */
    private final String[] soundTypes = {"Silent", "Alarm", "Music", "Ringtone"};

    /**
     * Picks the sound type. Only Silent and Alarm change soundType here; Music and Ringtone go
     * through the permission request, and soundType becomes 2 or 3 only when their picker returns
     * RESULT_OK. The dialog closes in every case, before any picker result arrives.
     */
    private void showSoundTypeDialog() {
        final String dialogid = "Sound type";
        final Dialog dAlert = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dAlert.setContentView(R.layout.dialog_listview);
        if (dAlert.getWindow() != null) {
            dAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        final TextView title = dAlert.findViewById(R.id.dialog_listview_title);
        title.setText(dialogid);

        // The checked row starts at the current soundType.
        final ChoiceAdapter adapter = new ChoiceAdapter(this, soundTypes, soundType);
        final TextView save = dAlert.findViewById(R.id.dialog_listview_save);
        final TextView cancel = dAlert.findViewById(R.id.dialog_listview_cancel);
        final ListView list = dAlert.findViewById(R.id.dialog_listview_list);
        list.setAdapter(adapter);

        cancel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dAlert.dismiss();
            applyDimSystemBars();
        });

        save.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);

            //---based on the selected sound type, launch the appropriate song picker---//
            if (adapter.checkedIndex == 0) {
                // Silent also writes the chosen index through AppPrefs.setCountdownSoundType; the
                // other rows do not.
                soundType = adapter.checkedIndex;
                //---save the chosen sound type---//
                AppPrefs.setCountdownSoundType(adapter.checkedIndex, this.getApplicationContext());
                soundTypeText.setText(soundTypes[soundType]);
                alarmSoundText.setText("None");
            } else if (adapter.checkedIndex == 1) {
                // Alarm is applied at once and the alarm picker opens on top. If that picker is
                // cancelled, updateSoundLabel shows type Alarm with the current soundTitle.
                soundType = adapter.checkedIndex;
                soundTypeText.setText(soundTypes[adapter.checkedIndex]);
                alarmSoundText.setText(soundTitle);
                launchAlarmSongPicker();
            } else if (adapter.checkedIndex == 2) {
                requestMusicPermission();
            } else if (adapter.checkedIndex == 3) {
                requestRingtonePermission();
            }

            dAlert.dismiss();
            applyDimSystemBars();
        });

        dAlert.show();
    }

    /**
     * Handles the results of the five screens started here. The dim bars are re-applied first
     * because another activity was in front.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        applyDimSystemBars();

        switch (requestCode) {
            case 102:
                // Each request code here must match the one used to start that screen: 102 alarm,
                // 111 ringtone, 112 music, 123 snooze math, 124 dismiss math.
                if (resultCode == Activity.RESULT_OK) {
                    // A chosen alarm sound sets type 1 whatever type showed before. The previous
                    // alarmPosition is kept if the reply has no position.
                    soundType = 1; //---set back to alarm after reset
                    //---retrieve alarm title passed from pick alarm activity---//
                    soundTitle = data.getStringExtra("al_alarm_title");
                    //---retrieve alarm uri passed from pick alarm activity---//
                    soundUri = data.getStringExtra("al_alarm_uri");
                    //---retrieve alarm position passed from pick alarm activity---//
                    String currentAlarmPosition = data.getStringExtra("alarm_position");
                    if (currentAlarmPosition != null)
                        alarmPosition = Integer.parseInt(currentAlarmPosition);

                    soundTypeText.setText("Alarm");
                    alarmSoundText.setText(soundTitle);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancel redraws both labels from the unchanged soundType and soundTitle.
                    updateSoundLabel();
                }
                break;

            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    soundType = 3; //---set back to ringtone after reset
                    //---retrieve ringtone title passed from pick ringtone activity---//
                    soundTitle = data.getStringExtra("al_ringtone_title");
                    //---retrieve ringtone uri passed from pick ringtone activity---//
                    soundUri = data.getStringExtra("al_ringtone_uri");
                    soundTypeText.setText("Ringtone");
                    alarmSoundText.setText(soundTitle);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the ringtone list keeps the earlier type and sound: if the type
                    // was Alarm, the labels still show Alarm and its title.
                    updateSoundLabel();
                }
                break;

            case 112:
                if (resultCode == Activity.RESULT_OK) {
                    soundType = 2; //---set back to music after reset
                    //---retrieve music title passed from pick music activity---//
                    soundTitle = data.getStringExtra("al_song_title");
                    //---retrieve song uri passed from pick music activity---//
                    soundUri = data.getStringExtra("al_song_uri");
                    soundTypeText.setText("Music");
                    alarmSoundText.setText(soundTitle);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    updateSoundLabel();
                }
                break;

            // On RESULT_OK the math mode is set and any count or level the reply carries is kept;
            // the label update then keeps them because the mode is 3. On cancel the old mode
            // stays, and if it is not 3 the label update sets the count and level back to 1.
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    snoozeMode = 3; //---reset back to snooze math problem mode in the event user back from snooze math settings
                    //---retrieve math problem count passed from math values activity---//
                    String mathCountExtra = data.getStringExtra("num");
                    if (mathCountExtra != null)
                        snoozeMathCount = Integer.parseInt(mathCountExtra);
                    //---retrieve math problem level passed from math values activity---//
                    String mathLevelExtra = data.getStringExtra("level");
                    if (mathLevelExtra != null)
                        snoozeMathLevel = Integer.parseInt(mathLevelExtra);
                    updateSnoozeModeLabel();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    updateSnoozeModeLabel();
                }
                break;

            // Dismiss counterpart of case 123: mode 2 is set only on RESULT_OK.
            case 124:
                if (resultCode == Activity.RESULT_OK) {
                    dismissMode = 2; //---reset back to dismiss math problem mode in the event user backs from dismiss math settings
                    //---retrieve math problem count passed from math values activity---//
                    String mathCountExtra = data.getStringExtra("num");
                    if (mathCountExtra != null)
                        dismissMathCount = Integer.parseInt(mathCountExtra);
                    //---retrieve math problem level passed from math values activity---//
                    String mathLevelExtra = data.getStringExtra("level");
                    if (mathLevelExtra != null)
                        dismissMathLevel = Integer.parseInt(mathLevelExtra);
                    updateDismissModeLabel();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    updateDismissModeLabel();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves before super.onBackPressed finishes the activity, in the same order as the back arrow.
     */
    @Override
    public void onBackPressed() {
        saveAlarmSettings();
        super.onBackPressed();
    }

    /**
     * Order matters here. Views are bound before the listeners are attached, and the database is
     * obtained before loadAlarm reads record 1. screenState is set to 2 in the shared global that
     * onStop reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);

        AppGlobals.screenState = 2;

        bindViews();

        applyDimSystemBars();

        setListeners();

        //---create instance to access database---//
        alarmDatabase = AlarmDatabase.getInstance(this);

        loadAlarm();
    }

    /**
     * Finishes the two storage requests by code: 73 opens the music picker and 74 the ringtone
     * picker, after the permission is checked once more. A refusal, or the empty result of a
     * cancelled request, shows two toasts and puts the type label back to the current soundType.
     * The type dialog does not change soundType for these rows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 73: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        //---call method to launch song picker---//
                        launchMusicPicker();
                    }
                } else {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();
                    soundTypeText.setText(soundTypes[soundType]); //---reset back to previously set sound type
                }
                break;
            }
            case 74: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        //---call method to launch ringtone picker---//
                        launchRingtonePicker();
                    }
                } else {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set ringtone", Toast.LENGTH_LONG).show();
                    soundTypeText.setText(soundTypes[soundType]); //---reset back to previously set sound type
                }
                break;
            }
            // Other codes also put the type label back before passing the result to the
            // superclass.
            default:
                soundTypeText.setText(soundTypes[soundType]);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Records app position 2 each time this screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppPrefs.setAppPosition(2, this);
    }

    /**
     * Records app position 20 on stop in two cases: the screen is on and screenState is none of 1,
     * 3 or 4, or the screen is off and screenState is 4. For example, with screenState still 2 as
     * set in onCreate, leaving while the screen is on records 20, while turning the screen off
     * records nothing.
     */
    @Override
    protected void onStop() {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isScreenOn()) {
            //---screen is on (dimmed or bright)---//
            if (AppGlobals.screenState != 1 && AppGlobals.screenState != 3
                    && AppGlobals.screenState != 4) {
                AppPrefs.setAppPosition(20, this);
            }
        } else {
            //---screen is off---//
            if (AppGlobals.screenState == 4) {
                AppPrefs.setAppPosition(20, this);
            }
        }
        super.onStop();
    }

}
