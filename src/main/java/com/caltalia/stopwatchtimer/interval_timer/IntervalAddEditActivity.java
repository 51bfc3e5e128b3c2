/*
 * Provides the screen for creating a new interval-timer preset or editing a saved one, and writes
 * it to AlarmDatabase on save. onCreate reads the "Interval_Id" extra: 0 fills the working fields
 * with defaults, and a positive id loads that row. The working values live in fields, and each one
 * is changed in two places: the dialogs for durations, sets, cycles and countdown alert, and
 * onActivityResult, which receives sounds from PickSongsFromPhoneActivity. Each show*Dialog method
 * builds a new Dialog into the shared dialog field, and the click listener calls dialog.show()
 * right after it. Save passes every field to addInterval or updateInterval and then finishes the
 * activity.
 */
package com.caltalia.stopwatchtimer.interval_timer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.adapter.ChoiceAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.Locale;
import java.util.Random;

/**
 * Holds the editable state of one preset in plain fields, so the dialogs, the picker results and
 * the save handler all read and write the same values.
 */
public class IntervalAddEditActivity extends AppCompatActivity {

    private TextView cancelText;
    private TextView saveText;
    private EditText nameEdit;

    /**
     * Each text view below shows one setting, and tapping it opens that setting's dialog or sound
     * picker. The two EditTexts are read only when the user saves.
     */
    private EditText highNameEdit;
    private TextView highDurationText;
    private TextView highSoundText;
    private EditText lowNameEdit;
    private TextView lowDurationText;
    private TextView lowSoundText;
    private TextView setsText;
    private TextView cyclesText;
    private TextView cycleRecoveryText;
    private TextView cycleSoundText;
    private TextView timeRemainingText;
    private TextView countdownAlertText;
    private TextView warmUpText;
    private TextView warmUpSoundText;
    private TextView coolDownText;
    private TextView coolDownSoundText;

    /**
     * intervalId 0 marks a new preset. All durations are whole seconds, the same unit the time
     * dialog writes and toTimeParts splits into hours, minutes and seconds.
     */
    private long intervalId = 0L, highDurationSec = 30L, lowDurationSec = 15L, cycleRecoverySec = 60L,
            warmUpSec = 0L, coolDownSec = 0L;
    /**
     * Holds the selected flag of a loaded row so an update writes the same flag back. It stays 0
     * for a new preset.
     */
    private int savedSelectedFlag = 0;
    private int setsCount = 10, cyclesCount = 1;
    /**
     * countdownAlertPos is an index into countdownAlertOptions. Each *SoundPos is sent to the
     * picker as its "position" extra and is replaced by the position the picker returns.
     * pickedCount holds the sets/cycles dialog's current choice until Save copies it into
     * setsCount or cyclesCount.
     */
    private int countdownAlertPos = 1, highSoundPos = 0, lowSoundPos = 0, alertSoundPos = 0, cycleSoundPos = 0,
            warmSoundPos = 0, coolSoundPos = 0, pickedCount;
    /**
     * Each sound is stored as a display title plus a URI string, and both are passed unchanged to
     * the database on save. selectedLabel is the singular or plural word last shown in the
     * sets/cycles dialog.
     */
    private String highSoundTitle, highSoundUri, lowSoundTitle, lowSoundUri, alertSoundTitle, alertSoundUri,
            cycleSoundTitle, cycleSoundUri, warmSoundTitle, warmSoundUri, coolSoundTitle, coolSoundUri, selectedLabel;


    /**
     * Index 0 means no alert, and each index i from 1 to 13 stands for i + 2 seconds; for example
     * index 1 is "3  seconds" and index 13 is "15  seconds". loadInterval uses the same rule when
     * it builds its own label.
     */
    private final String[] countdownAlertOptions = new String[]{"None", "3  seconds", "4  seconds", "5  seconds",
            "6  seconds", "7  seconds", "8  seconds", "9  seconds",
            "10  seconds", "11  seconds", "12  seconds", "13  seconds", "14  seconds", "15  seconds"};

    /**
     * Obtained once in onCreate. It serves loading, inserting and updating.
     */
    private AlarmDatabase intervalStore;
    /**
     * Shared by all three dialog builders, and each call replaces the previous dialog. The dismiss
     * calls inside the listeners read this field, so they act on whichever dialog was built last.
     */
    private Dialog dialog;

    /**
     * Shows a count from 1 to 99 as two digit pickers, tens and units. The label "Sets" edits
     * setsCount; any other label starts from cyclesCount, and the save button handles only
     * "Cycles" besides "Sets".
     */
    private void showSetsCyclesDialog(String label) {

        final View view = getLayoutInflater().inflate(R.layout.dialog_interval_sets_cycles, null);
        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.setContentView(view);

        final NumberPicker npDigit1 = view.findViewById(R.id.np_digit_1);
        npDigit1.setMaxValue(9);
        npDigit1.setMinValue(0);

        final NumberPicker npDigit2 = view.findViewById(R.id.np_digit_2);
        npDigit2.setMaxValue(9);
        npDigit2.setMinValue(0);

        TextView txtSetsCycles = view.findViewById(R.id.txt_sets_cycles);
        String str_count_label;

        switch (label) {
            case "Sets":
                // Loads the current count into the digit pickers; for example 25 becomes the
                // strings "2" and "5", so tens = 2 and units = 5. Counts of 0 or 100 and above
                // match neither branch, and the pickers keep their starting values.
                if (setsCount < 10 && setsCount > 0) {
                    npDigit2.setValue(setsCount);
                } else if (setsCount >= 10 && setsCount < 100) {
                    String temp = String.valueOf(setsCount);

                    npDigit1.setValue(Integer.parseInt(temp.substring(0, 1)));
                    npDigit2.setValue(Integer.parseInt(temp.substring(1)));
                }

                // Starting pickedCount at the current value means pressing Save without moving
                // either picker keeps the count as it is.
                pickedCount = setsCount;
                str_count_label = String.format(Locale.US, "%d %s", pickedCount, (setsCount == 1) ? " set" : " sets");
                break;
            default:
                if (cyclesCount < 10 && cyclesCount > 0) {
                    npDigit2.setValue(cyclesCount);
                } else if (cyclesCount >= 10 && cyclesCount < 100) {
                    String temp = String.valueOf(cyclesCount);

                    npDigit1.setValue(Integer.parseInt(temp.substring(0, 1)));
                    npDigit2.setValue(Integer.parseInt(temp.substring(1)));
                }

                pickedCount = cyclesCount;
                str_count_label = String.format(Locale.US, "%d %s", pickedCount,
                        (pickedCount == 1) ? " cycle" : " cycles");
                break;
        }

        txtSetsCycles.setText(str_count_label);

        npDigit1.setOnValueChangedListener((numberPicker, i, i2) -> {

            // Joins the two digits as text and parses the result: tens 0 and units 7 give "07",
            // which is 7, and tens 1 and units 2 give 12. The result "00" becomes 1, so the count
            // can never drop below one.
            final int sets_cycles_val = Integer.parseInt(String.format(Locale.US, "%d%d", npDigit1.getValue(),
                    npDigit2.getValue()));

            pickedCount = (sets_cycles_val == 0) ? 1 : sets_cycles_val;
            // The word is singular only when the count is exactly 1; for example 1 gives "Set" or
            // "Cycle", and 2 gives "Sets" or "Cycles".
            selectedLabel = label.equals("Sets") ? (pickedCount == 1) ? "Set" : "Sets" :
                    (pickedCount == 1) ? "Cycle" : "Cycles";

            txtSetsCycles.setText(String.format(Locale.US, "%d  %s", pickedCount, selectedLabel));
        });

        // Same calculation as the tens listener, so changing either digit updates pickedCount and
        // the preview text.
        npDigit2.setOnValueChangedListener((numberPicker, i, i2) -> {

            final int sets_cycles_val = Integer.parseInt(String.format(Locale.US, "%d%d", npDigit1.getValue(),
                    npDigit2.getValue()));

            pickedCount = (sets_cycles_val == 0) ? 1 : sets_cycles_val;
            selectedLabel = label.equals("Sets") ? (pickedCount == 1) ? "Set" : "Sets" :
                    (pickedCount == 1) ? "Cycle" : "Cycles";

            txtSetsCycles.setText(String.format(Locale.US, "%d  %s", pickedCount, selectedLabel));
        });

        final TextView txtDialogSetsCyclesCancel = view.findViewById(R.id.dialog_sets_cycles_cancel);
        txtDialogSetsCyclesCancel.setOnClickListener(view1 -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });

        final TextView txtDialogSetsCyclesSave = view.findViewById(R.id.dialog_sets_cycles_save);
        // Copies the picked count into the matching field and rewrites that row's text. The label
        // passed to the builder chooses the field.
        txtDialogSetsCyclesSave.setOnClickListener(view2 -> {
            DisplayHelper.vibrateOnTap(this);

            switch (label) {
                case "Sets":
                    setsCount = pickedCount;
                    setsText.setText(String.format(Locale.US, "%d %s", setsCount,
                            (setsCount == 1) ? " set" : " sets"));
                    break;
                case "Cycles":
                    cyclesCount = pickedCount;
                    cyclesText.setText(String.format(Locale.US, "%d %s", cyclesCount,
                            (pickedCount == 1) ? " cycle" : " cycles"));
                    break;
            }

            // Dismissing the dialog brings back the system bars, so the dimming is applied again.
            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });
    }

    /**
     * Shows the countdown alert choices as a single-choice list through ChoiceAdapter. The row at
     * selectedIndex starts checked and is scrolled into view.
     */
    private void showCountdownAlertDialog(String[] array, int selectedIndex) {

        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_listview_large);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView txtDialogTitle = dialog.findViewById(R.id.dialog_listview_title);
        txtDialogTitle.setText("Countdown alert");

        ChoiceAdapter choiceAdapter = new ChoiceAdapter(this, array, selectedIndex);
        final TextView txtDialogSave = dialog.findViewById(R.id.dialog_listview_save);
        final TextView txtDialogCancel = dialog.findViewById(R.id.dialog_listview_cancel);

        final ListView dialogListView = dialog.findViewById(R.id.dialog_listview_list);
        dialogListView.setAdapter(choiceAdapter);
        // Scrolls the list so the currently chosen row is visible when the dialog opens, even for
        // later entries such as index 13.
        dialogListView.setSelection(selectedIndex);

        txtDialogCancel.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });

        txtDialogSave.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            // The adapter's checkedIndex becomes the stored position, and the label comes from
            // countdownAlertOptions at that same index, so the text and the saved value stay in
            // step.
            countdownAlertPos = choiceAdapter.checkedIndex;
            timeRemainingText.setText(countdownAlertOptions[countdownAlertPos]);
            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });
    }

    /**
     * Edits one duration as hours, minutes and seconds. The label ("High", "Low", "Cycle", "Warm"
     * or "Cool") selects the starting value and also the field that Save writes.
     */
    private void showTimeDialog(String label) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_countdown_add_new_time, null);
        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.setContentView(view);


        final NumberPicker npTimerHours = view.findViewById(R.id.np_hours);
        // The hour picker allows 0 to 5, so the longest duration this dialog can produce is
        // 5:59:59, which is 21599 seconds.
        npTimerHours.setMaxValue(5);
        npTimerHours.setMinValue(0);

        final NumberPicker npTimerMinutes = view.findViewById(R.id.np_minutes);
        npTimerMinutes.setMaxValue(59);
        npTimerMinutes.setMinValue(0);

        final NumberPicker npTimerSeconds = view.findViewById(R.id.np_seconds);
        npTimerSeconds.setMaxValue(59);
        npTimerSeconds.setMinValue(0);

        // toTimeParts builds a new array on each call, so it runs three times here. The three
        // values come from the same field for the same label.
        npTimerHours.setValue(toTimeParts(label)[0]);
        npTimerMinutes.setValue(toTimeParts(label)[1]);
        npTimerSeconds.setValue(toTimeParts(label)[2]);

        final TextView txtDialogNewTimerCancel = view.findViewById(R.id.dialog_new_timer_cancel);
        txtDialogNewTimerCancel.setOnClickListener(view1 -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });

        final TextView txtDialogNewTimerSave = view.findViewById(R.id.dialog_new_timer_save);
        txtDialogNewTimerSave.setOnClickListener(view2 -> {
            DisplayHelper.vibrateOnTap(this);

            // For example, 1 hour, 2 minutes and 3 seconds give 3600 + 120 + 3 = 3723 seconds and
            // the label "01:02:03".
            final int total_sec = npTimerHours.getValue() * 3600 + npTimerMinutes.getValue() * 60 + npTimerSeconds.getValue();
            final String label_hr_min_sec = String.format(Locale.US, "%02d:%02d:%02d", npTimerHours.getValue(),
                    npTimerMinutes.getValue(), npTimerSeconds.getValue());

            // The same label that chose the starting value chooses the destination field here. A
            // label outside these five changes nothing, but the dialog still closes.
            switch (label) {
                case "High":
                    highDurationText.setText(label_hr_min_sec);
                    highDurationSec = total_sec;
                    break;
                case "Low":
                    lowDurationText.setText(label_hr_min_sec);
                    lowDurationSec = total_sec;
                    break;
                case "Cycle":
                    cycleRecoveryText.setText(label_hr_min_sec);
                    cycleRecoverySec = total_sec;
                    break;
                case "Warm":
                    warmUpText.setText(label_hr_min_sec);
                    warmUpSec = total_sec;
                    break;
                case "Cool":
                    coolDownText.setText(label_hr_min_sec);
                    coolDownSec = total_sec;
                    break;
            }

            dialog.dismiss();
            DisplayHelper.applyDimSystemBars(this);
        });
    }

    /**
     * Splits a stored duration in seconds into {hours, minutes, seconds}; for example 3723 gives
     * {1, 2, 3} and 90 gives {0, 1, 30}. Hours are taken modulo 24. An unknown label returns the
     * fixed array {0, 1, 2}.
     */
    private int[] toTimeParts(String label) {
        switch (label) {
            case "Low":
                return new int[]{(int) (lowDurationSec / 3600) % 24,
                        (int) (lowDurationSec / 60) % 60, (int) lowDurationSec % 60};
            case "Cycle":
                // The cast applies to the long before the division, so the value is divided as an
                // int. For durations within int range the result is the same as in the other
                // branches.
                return new int[]{(int) cycleRecoverySec / 3600 % 24,
                        (int) cycleRecoverySec / 60 % 60, (int) cycleRecoverySec % 60};
            case "Warm":
                return new int[]{(int) (warmUpSec / 3600) % 24,
                        (int) (warmUpSec / 60) % 60, (int) warmUpSec % 60};
            case "Cool":
                return new int[]{(int) (coolDownSec / 3600) % 24,
                        (int) (coolDownSec / 60) % 60, (int) coolDownSec % 60};
            case "High":
                return new int[]{(int) highDurationSec / 3600 % 24,
                        (int) highDurationSec / 60 % 60, (int) highDurationSec % 60};
            default:
                return new int[]{0, 1, 2};
        }
    }

    // init all views
    private void bindViews() {

        // Must run after setContentView and before loadInterval and setClickListeners, because
        // both of those use these fields.
        cancelText = findViewById(R.id.txt_interval_cancel);
        saveText = findViewById(R.id.txt_interval_save);
        nameEdit = findViewById(R.id.edt_interval_timer_name);
        highNameEdit = findViewById(R.id.edt_high_name);
        highDurationText = findViewById(R.id.txt_set_high_duration);
        highSoundText = findViewById(R.id.txt_set_high_sound);
        lowNameEdit = findViewById(R.id.edt_low_name);
        lowDurationText = findViewById(R.id.txt_set_low_duration);
        lowSoundText = findViewById(R.id.txt_set_low_sound);
        setsText = findViewById(R.id.txt_set_interval_sets);
        cyclesText = findViewById(R.id.txt_set_interval_cycles);
        cycleRecoveryText = findViewById(R.id.txt_set_cycle_recovery);
        cycleSoundText = findViewById(R.id.txt_set_cycle_sound);
        timeRemainingText = findViewById(R.id.txt_set_time_remaining);
        countdownAlertText = findViewById(R.id.txt_set_countdown_alert);
        warmUpText = findViewById(R.id.txt_set_warm_up);
        warmUpSoundText = findViewById(R.id.txt_set_warm_up_sound);
        coolDownText = findViewById(R.id.txt_set_cool_down);
        coolDownSoundText = findViewById(R.id.txt_set_cool_down_sound);
    }

    // apply dim system bars if needed
    private void applyUiVisibility() {
        // SYSTEM_UI_FLAG_LOW_PROFILE dims the status and navigation bars. The flag is set only
        // when the app preference asks for it, and nothing here clears it.
        if (AppPrefs.isDimSystemBars(getApplicationContext()))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    // set onClick listeners
    private void setClickListeners() {

        // Leaves without writing anything. Changes made in dialogs exist only in this activity's
        // fields, so they are lost.
        cancelText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            finish();
        });

        saveText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            // An id of 0 means this is a new preset. It is inserted with a freshly generated id
            // and selected flag 0. Any other id updates that row and keeps the selected flag it
            // was loaded with.
            if (intervalId == 0)
                intervalStore.addInterval(new IntervalPreset(generateNewId(),
                        nameEdit.getText().toString(), 0, highNameEdit.getText().toString(), highDurationSec,
                        highSoundTitle, highSoundUri, highSoundPos, lowNameEdit.getText().toString(), lowDurationSec,
                        lowSoundTitle, lowSoundUri, lowSoundPos, setsCount, cyclesCount, cycleRecoverySec,
                        cycleSoundTitle, cycleSoundUri, cycleSoundPos, countdownAlertPos, alertSoundTitle, alertSoundUri,
                        alertSoundPos, warmUpSec, warmSoundTitle, warmSoundUri, warmSoundPos, coolDownSec,
                        coolSoundTitle, coolSoundUri, coolSoundPos));
            else
                intervalStore.updateInterval(intervalId, nameEdit.getText().toString(), savedSelectedFlag, highNameEdit.getText().toString(),
                        highDurationSec, highSoundTitle, highSoundUri, highSoundPos, lowNameEdit.getText().toString(),
                        lowDurationSec, lowSoundTitle, lowSoundUri, lowSoundPos, setsCount, cyclesCount,
                        cycleRecoverySec, cycleSoundTitle, cycleSoundUri, cycleSoundPos, countdownAlertPos,
                        alertSoundTitle, alertSoundUri, alertSoundPos, warmUpSec, warmSoundTitle, warmSoundUri,
                        warmSoundPos, coolDownSec, coolSoundTitle, coolSoundUri, coolSoundPos);

            // The activity finishes right after the write and returns no result to its caller.
            finish();
        });

        // The show*Dialog builders only build the dialog. The listener must call dialog.show()
        // itself, straight after the build, so the field holds the dialog that was just made.
        highDurationText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showTimeDialog("High");
            dialog.show();
        });

        // Sound rows open the picker activity instead of a dialog. The choice comes back through
        // onActivityResult.
        highSoundText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickHighSound();
        });

        lowDurationText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showTimeDialog("Low");
            dialog.show();
        });

        lowSoundText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickLowSound();
        });

        setsText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showSetsCyclesDialog("Sets");
            dialog.show();
        });

        cyclesText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showSetsCyclesDialog("Cycles");
            dialog.show();
        });

        cycleRecoveryText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showTimeDialog("Cycle");
            dialog.show();
        });

        cycleSoundText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickCycleSound();
        });

        // In this layout, timeRemainingText holds the countdown-alert length and opens the list
        // dialog. countdownAlertText below holds the alert sound and opens the picker.
        timeRemainingText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showCountdownAlertDialog(countdownAlertOptions, countdownAlertPos);
            dialog.show();
        });

        countdownAlertText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickAlertSound();
        });

        warmUpText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showTimeDialog("Warm");
            dialog.show();
        });

        warmUpSoundText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickWarmSound();
        });

        coolDownText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            showTimeDialog("Cool");
            dialog.show();
        });

        coolDownSoundText.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(this);
            pickCoolSound();
        });
    }

    /**
     * Each pick method sends the picker a tag in "id" and the current position as a string in
     * "position", together with its own request code: 401 high, 402 low, 403 cycle, 404 alert, 405
     * warm, 406 cool. onActivityResult uses the code to send the reply back to the matching
     * fields.
     */
    private void pickAlertSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "ALERT");
        intent.putExtra("position", String.valueOf(alertSoundPos));

        startActivityForResult(intent, 404);
    }

    private void pickCoolSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "COOL");
        intent.putExtra("position", String.valueOf(coolSoundPos));

        startActivityForResult(intent, 406);
    }

    private void pickCycleSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "CYCLE");
        intent.putExtra("position", String.valueOf(cycleSoundPos));

        startActivityForResult(intent, 403);
    }

    private void pickHighSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "HIGH");
        intent.putExtra("position", String.valueOf(highSoundPos));

        startActivityForResult(intent, 401);
    }

    private void pickLowSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "LOW");
        intent.putExtra("position", String.valueOf(lowSoundPos));

        startActivityForResult(intent, 402);
    }

    private void pickWarmSound() {
        final Intent intent = new Intent(this, PickSongsFromPhoneActivity.class);
        intent.putExtra("id", "WARM");
        intent.putExtra("position", String.valueOf(warmSoundPos));

        startActivityForResult(intent, 405);
    }

    // set default values on new interval timer
    private void setDefaultValues() {
        // Resets every working value for a new preset, and each sound gets a title, a bundled
        // raw-resource URI and a picker position. Only the fields change here; the text views keep
        // what the layout shows.
        highDurationSec = 30L;
        highSoundTitle = "Desk Bell";
        highSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/desk_bell";
        highSoundPos = 15;
        lowDurationSec = 15L;
        lowSoundTitle = "Bleep";
        lowSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/bleep";
        lowSoundPos = 9;
        setsCount = 10;
        cyclesCount = 1;
        cycleRecoverySec = 60L;
        cycleSoundTitle = "Fire Pager";
        cycleSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/fire_pager";
        cycleSoundPos = 18;
        countdownAlertPos = 1;
        alertSoundTitle = "Gun Cocking";
        alertSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/gun_cocking";
        alertSoundPos = 23;
        warmUpSec = 0L;
        warmSoundTitle = "Magic Tone";
        warmSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/magic_tone";
        warmSoundPos = 25;
        coolDownSec = 0L;
        coolSoundTitle = "Claps and Cheers";
        coolSoundUri = "android.resource://com.caltalia.stopwatchtimer/raw/claps_and_cheers";
        coolSoundPos = 14;
    }

    // load saved interval
    private void loadInterval() {
        // Copies one stored row into both the fields and the text views. A null result leaves
        // every field at its initializer value, so a later save would write those values.
        final IntervalPreset entry = intervalStore.getInterval(intervalId);
        if (entry != null) {
            nameEdit.setText(entry.getTitle());
            // The loaded selected flag is kept so that saving an edit passes the same flag back
            // to updateInterval.
            savedSelectedFlag = entry.getSelectedFlag();

            highNameEdit.setText(entry.getWorkTitle());
            highDurationSec = entry.getWorkTime();
            // Shows seconds as HH:MM:SS with the same split as toTimeParts; for example 90 seconds
            // becomes "00:01:30".
            highDurationText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    entry.getWorkTime() / 3600 % 24,
                    entry.getWorkTime() / 60 % 60,
                    entry.getWorkTime() % 60));
            highSoundTitle = entry.getWorkAlarm();
            highSoundText.setText(entry.getWorkAlarm());
            highSoundUri = entry.getWorkAlarmUri();
            highSoundPos = entry.getWorkSoundPosition();

            lowNameEdit.setText(entry.getRestTitle());
            lowDurationSec = entry.getRestTime();
            // The low phase is stored under the rest getters, and the high phase above under the
            // work getters.
            lowDurationText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    entry.getRestTime() / 3600 % 24,
                    entry.getRestTime() / 60 % 60,
                    entry.getRestTime() % 60));
            lowSoundTitle = entry.getRestAlarm();
            lowSoundText.setText(entry.getRestAlarm());
            lowSoundUri = entry.getRestAlarmUri();
            lowSoundPos = entry.getRestSoundPosition();

            // The text views show only the bare number here, not the "sets" or "cycles" wording
            // used after picking.
            setsCount = entry.getSetsPerCycle();
            // The text views show only the bare number here, while the fields receive the same
            // counts that the dialogs would edit.
            setsText.setText(String.valueOf(entry.getSetsPerCycle()));
            cyclesCount = entry.getCycleCount();
            cyclesText.setText(String.valueOf(entry.getCycleCount()));
            // The cycle recovery time is written back as cycleRecoverySec on save.
            cycleRecoverySec = entry.getCycleRecoveryTime();
            cycleRecoveryText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    entry.getCycleRecoveryTime() / 3600 % 24,
                    entry.getCycleRecoveryTime() / 60 % 60,
                    entry.getCycleRecoveryTime() % 60));
            // The cycle sound title comes from getFinishTitle, and its URI comes from
            // getFinishAlarm.
            cycleSoundTitle = entry.getFinishTitle();
            cycleSoundText.setText(entry.getFinishTitle());
            cycleSoundUri = entry.getFinishAlarm();
            cycleSoundPos = entry.getFinishSoundPosition();

            countdownAlertPos = entry.getCountdownAlert();
            // Uses the index-to-seconds rule of countdownAlertOptions: a stored 3 shows "5
            // Seconds", and 0 shows "None".
            final String alert = entry.getCountdownAlert() >= 1 ? (entry.getCountdownAlert() + 2) + " Seconds" : "None";
            timeRemainingText.setText(alert);
            // The alert sound is stored under the start getters, the warm-up under the extra
            // getters and start time, and the cool-down under the tail getters.
            alertSoundTitle = entry.getStartAlarm();
            countdownAlertText.setText(entry.getStartAlarm());
            alertSoundUri = entry.getStartAlarmUri();
            alertSoundPos = entry.getStartSoundPosition();

            warmUpSec = entry.getStartTime();
            warmUpText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    entry.getStartTime() / 3600 % 24,
                    entry.getStartTime() / 60 % 60,
                    entry.getStartTime() % 60));
            warmSoundTitle = entry.getExtraAlarm();
            warmUpSoundText.setText(entry.getExtraAlarm());
            warmSoundUri = entry.getExtraAlarmUri();
            warmSoundPos = entry.getExtraSoundPosition();
            coolDownSec = entry.getTailTime();
            coolDownText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    entry.getTailTime() / 3600 % 24,
                    entry.getTailTime() / 60 % 60,
                    entry.getTailTime() % 60));
            coolSoundTitle = entry.getTailAlarm();
            coolDownSoundText.setText(entry.getTailAlarm());
            coolSoundUri = entry.getTailAlarmUri();
            coolSoundPos = entry.getTailSoundPosition();
        }
    }

    /**
     * Builds a nine-digit id from three random numbers in the range 100 to 999; for example 123,
     * 456 and 789 become 123456789. Every part has three digits, so the result lies between
     * 100100100 and 999999999 and is never 0, which the save handler treats as "new".
     */
    private long generateNewId() {
        Random random = new Random();
        int firstPart = random.nextInt(900) + 100;
        int secondPart = random.nextInt(900) + 100;
        int thirdPart = random.nextInt(900) + 100;

        return Long.valueOf(String.format(Locale.US, "%d%d%d", firstPart, secondPart, thirdPart));
    }

    // set sounds returned from PickSongsFromPhoneActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system-bar dimming is applied again first, because the picker activity has been in
        // front.
        DisplayHelper.applyDimSystemBars(this);

        // Only RESULT_OK replies with one of the six request codes change state. A cancelled pick
        // or an unknown code leaves the fields as they were.
        switch (requestCode) {
            case 401:
                if (resultCode == RESULT_OK) {
                    highSoundTitle = data.getStringExtra("high_sound_title");
                    highSoundUri = data.getStringExtra("high_sound_uri");
                    // The position comes back as a string. If it is missing, the previous position
                    // is kept, while the title and URI are still replaced.
                    String temp = data.getStringExtra("high_sound_pos");
                    if (temp != null)
                        highSoundPos = Integer.parseInt(temp);
                    highSoundText.setText(highSoundTitle);
                }
                break;
            case 402:
                if (resultCode == RESULT_OK) {
                    lowSoundTitle = data.getStringExtra("low_sound_title");
                    lowSoundUri = data.getStringExtra("low_sound_uri");
                    String temp = data.getStringExtra("low_sound_pos");
                    if (temp != null)
                        lowSoundPos = Integer.parseInt(temp);
                    lowSoundText.setText(lowSoundTitle);
                }
                break;
            case 403:
                if (resultCode == RESULT_OK) {
                    cycleSoundTitle = data.getStringExtra("cycle_sound_title");
                    cycleSoundUri = data.getStringExtra("cycle_sound_uri");
                    String temp = data.getStringExtra("cycle_sound_pos");
                    if (temp != null)
                        cycleSoundPos = Integer.parseInt(temp);
                    cycleSoundText.setText(cycleSoundTitle);
                }
                break;
            case 404:
                if (resultCode == RESULT_OK) {
                    alertSoundTitle = data.getStringExtra("alert_sound_title");
                    alertSoundUri = data.getStringExtra("alert_sound_uri");
                    String temp = data.getStringExtra("alert_sound_pos");
                    if (temp != null)
                        alertSoundPos = Integer.parseInt(temp);
                    countdownAlertText.setText(alertSoundTitle);
                }
                break;
            case 405:
                if (resultCode == RESULT_OK) {
                    warmSoundTitle = data.getStringExtra("warm_sound_title");
                    warmSoundUri = data.getStringExtra("warm_sound_uri");
                    String temp = data.getStringExtra("warm_sound_pos");
                    if (temp != null)
                        warmSoundPos = Integer.parseInt(temp);
                    warmUpSoundText.setText(warmSoundTitle);
                }
                break;
            case 406:
                if (resultCode == RESULT_OK) {
                    coolSoundTitle = data.getStringExtra("cool_sound_title");
                    coolSoundUri = data.getStringExtra("cool_sound_uri");
                    String temp = data.getStringExtra("cool_sound_pos");
                    if (temp != null)
                        coolSoundPos = Integer.parseInt(temp);
                    coolDownSoundText.setText(coolSoundTitle);
                }
                break;
        }
        // The superclass is called after the local handling, so any other result paths still see
        // the reply.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters here: the layout, the database instance, the id, the view binding, then
     * defaults or loading, then the listeners and the bar dimming. Loading writes into views, so
     * bindViews has to come before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before bindViews, because findViewById can only find views once this layout
        // is set.
        setContentView(R.layout.activity_interval_add_edit);

        // get an instance of database store
        intervalStore = AlarmDatabase.getInstance(IntervalAddEditActivity.this);

        // get interval id from passed intent, 0 for a new interval
        intervalId = getIntent().getLongExtra("Interval_Id", 0);

        // init all views
        bindViews();

        // set default values on new interval timer
        if (intervalId == 0)
            setDefaultValues();

            // load saved interval
        else if (intervalId >= 0)
            loadInterval();

        // set click action listeners
        setClickListeners();

        // apply dim system bars if needed
        applyUiVisibility();
    }
}
