/*
 * Shows and edits the countdown timer settings kept in database row 1. On create it reads that
 * row, fills the views, and writes each later change back as soon as the user makes it. A sound
 * choice goes through a list dialog, then a storage-permission request for music or ringtone, then
 * a picker activity whose result onActivityResult stores. The soundType, soundTitle, soundUri and
 * alarmPosition fields carry the current choice between those steps. The three repeat settings
 * share one list dialog, and pendingRepeatKey, set by the tapped row, tells its Save handler which
 * setting to write. onCreate must bind views, then load settings, then attach listeners, because
 * each step relies on the one before it.
 */
package com.caltalia.stopwatchtimer.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.PickSongsFromPhoneActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.adapter.ChoiceAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;
import com.caltalia.stopwatchtimer.interval_timer.IntervalTimerListsActivity;
import com.caltalia.stopwatchtimer.service.IntervalService;
import com.caltalia.stopwatchtimer.service.TimerService;

import java.util.Locale;

public class TimerSettingsActivity extends AppCompatActivity {
    /**
     * Found by bindViews in onCreate; loadSettings and every handler assume these are already set.
     */
    private TextView soundTypeText, selectSoundText, defaultRingRepeatText, loopRepeatText, loopRingRepeatText;
    private Switch loopTimerSwitch, vibrateSwitch, intervalTimerSwitch;
    private ImageView backArrow;
    private Button presetButton1, presetButton2, presetButton3;
    private Dialog addTimeDialog;
    /**
     * Instance from AlarmDatabase.getInstance, assigned in onCreate before loadSettings runs;
     * every update here targets the row with id 1.
     */
    private AlarmDatabase timerDatabase;
    private Button setIntervalTimerButton;
    /**
     * For the default ring and loop counts, 0 means Unlimited and the count equals its row in the
     * matching list. The loop ring count starts at 1 and is one more than its row. These defaults
     * stay in place until loadSettings reads stored values.
     */
    private int defaultRingRepeatCount = 0, loopRepeatCount = 0, loopRingRepeatCount = 2;

    /**
     * Sound type code, which is also the index into soundTypes: 0 Silent, 1 Alarm, 2 Music, 3
     * Ringtone.
     */
    private int soundType = 1;
    /**
     * Sent to the alarm picker as the "position" extra and replaced from the "alarm_position"
     * result extra.
     */
    private int alarmPosition = 0;
    /**
     * Title and URI of the current sound; loadSettings and the picker results replace them, and
     * the Alarm branch of the sound type dialog stores them as they stand.
     */
    private String soundTitle = "";
    private String soundUri = "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft";
    private String soundName = "Alert Soft";
    private final String[] soundTypes = new String[]{"Silent", "Alarm", "Music", "Ringtone"};

    /**
     * Row index equals the stored count, with row 0 meaning unlimited; the 11 rows cover unlimited
     * and 1 to 10.
     */
    private final String[] defaultRingRepeatOptions = new String[]{
            "Unlimited", "1  time",
            "2  times",
            "3  times",
            "4  times",
            "5  times",
            "6  times",
            "7  times",
            "8  times",
            "9  times",
            "10  times"};

    /**
     * Same layout as the default ring list, where index equals count, but with 51 rows for
     * unlimited and 1 to 50.
     */
    private final String[] loopRepeatOptions = new String[]{
            "Unlimited",
            "1  time",
            "2  times",
            "3  times",
            "4  times",
            "5  times",
            "6  times",
            "7  times",
            "8  times",
            "9  times",
            "10  times",
            "11  times",
            "12  times",
            "13  times",
            "14  times",
            "15  times",
            "16  times",
            "17  times",
            "18  times",
            "19  times",
            "20  times",
            "21  times",
            "22  times",
            "23  times",
            "24  times",
            "25  times",
            "26  times",
            "27  times",
            "28  times",
            "29  times",
            "30  times",
            "31  times",
            "32  times",
            "33  times",
            "34  times",
            "35  times",
            "36  times",
            "37  times",
            "38  times",
            "39  times",
            "40  times",
            "41  times",
            "42  times",
            "43  times",
            "44  times",
            "45  times",
            "46  times",
            "47  times",
            "48  times",
            "49  times",
            "50  times"
    };
    /**
     * Has no unlimited row, so row i stands for i + 1 rings; the 10 rows cover 1 to 10.
     */
    private final String[] loopRingRepeatOptions = new String[]{
            "1  time",
            "2  times",
            "3  times",
            "4  times",
            "5  times",
            "6  times",
            "7  times",
            "8  times",
            "9  times",
            "10  times"
    };

    // Which repeat setting the shared repeat dialog is currently editing
    private String pendingRepeatKey = "";


    /**
     * Opens a single-choice list of the four sound types with the current type checked, and Save
     * acts on the adapter's checkedIndex. Silent and Alarm are written at once. Music and Ringtone
     * only start the permission path, so their type is stored later in onActivityResult, once a
     * sound has actually been picked.
     */
    private void showSoundTypeDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_listview);
        // getWindow can return null, so the animation and transparent background are set only when
        // a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView title = dialog.findViewById(R.id.dialog_listview_title);
        title.setText("Sound type");

        ChoiceAdapter adapter = new ChoiceAdapter(this, soundTypes, soundType);
        TextView saveBtn = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelBtn = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);
        listView.setAdapter(adapter);

        cancelBtn.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            // Runs after the dialog closes so the low-profile flag is applied again to the
            // activity's decor view when dimming is enabled.
            updateSystemUi();
        });

        saveBtn.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            int index = adapter.checkedIndex;
            // Only the type is written for Silent; the title and URI fields keep their values.
            if (index == 0) {
                soundType = index;
                timerDatabase.updateSoundType(1, soundType);
                soundTypeText.setText(soundTypes[soundType]);
                selectSoundText.setText("None");

            } else if (index == 1) {
                soundType = index;
                soundTypeText.setText(soundTypes[soundType]);
                selectSoundText.setText(soundTitle);
                timerDatabase.updateAlarmSound(1, soundType, alarmPosition, soundTitle, soundUri);
                pickAlarmSound();
            } else if (index == 2) {
                // soundType is not changed here for Music or Ringtone; it changes only when the
                // picker returns RESULT_OK.
                requestMusicPermission();
            } else if (index == 3) {
                requestRingtonePermission();
            }
            dialog.dismiss();
            updateSystemUi();
        });

        dialog.show();
    }

    /**
     * Sets the type label from the current soundType, which is how a cancelled pick brings the
     * label back in line with the stored type. Only Silent also changes the sound line, to None; a
     * value outside 0 to 3 leaves both labels untouched.
     */
    private void updateSoundTypeLabel() {
        if (soundType == 0) {
            soundTypeText.setText("Silent");
            selectSoundText.setText("None");
        } else if (soundType == 1) {
            soundTypeText.setText("Alarm");
        } else if (soundType == 2) {
            soundTypeText.setText("Music");
        } else if (soundType == 3) {
            soundTypeText.setText("Ringtone");
        }
    }

    /**
     * Shared list dialog for the three repeat settings. The caller must set pendingRepeatKey first
     * and pass the row to pre-check. Save switches on that key to decide which count to update,
     * store and display; if the key matches no case, Save only closes the dialog.
     */
    private void showRepeatDialog(String titleText, String[] options, int selectedIndex) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_listview_large);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView title = dialog.findViewById(R.id.dialog_listview_title);
        title.setText(titleText);

        ChoiceAdapter adapter = new ChoiceAdapter(this, options, selectedIndex);
        TextView saveBtn = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelBtn = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);
        listView.setAdapter(adapter);
        // Scrolls the list to the pre-checked row so it is visible, which matters in the 51-row
        // loop list.
        listView.setSelection(selectedIndex);

        cancelBtn.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            updateSystemUi();
        });

        saveBtn.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            switch (pendingRepeatKey) {
                case "DefaultRingRepeat":
                    // In this list the checked row is the count itself: row 3 stores 3 and shows
                    // "3 times", while row 0 stores 0 and shows Unlimited.
                    defaultRingRepeatCount = adapter.checkedIndex;
                    timerDatabase.updateDefaultRingRepeat(1, defaultRingRepeatCount);
                    if (defaultRingRepeatCount != 0) {
                        if (defaultRingRepeatCount == 1) {
                            defaultRingRepeatText.setText("1 time");
                        } else {
                            defaultRingRepeatText.setText(String.format(Locale.US, "%d times", defaultRingRepeatCount));
                        }
                    } else {
                        defaultRingRepeatText.setText("Unlimited");
                    }
                    break;
                case "LoopRepeat":
                    // Same index-equals-count rule as the default ring repeat, over rows 0 to 50.
                    loopRepeatCount = adapter.checkedIndex;
                    timerDatabase.updateLoopRepeat(1, loopRepeatCount);
                    if (loopRepeatCount != 0) {
                        if (loopRepeatCount == 1) {
                            loopRepeatText.setText("1 time");
                        } else {
                            loopRepeatText.setText(String.format(Locale.US, "%d times", loopRepeatCount));
                        }
                    } else {
                        loopRepeatText.setText("Unlimited");
                    }
                    break;
                case "RingRepeat":
                    // The ring repeat list starts at "1 time", so the count is the index plus one
                    loopRingRepeatCount = adapter.checkedIndex + 1;
                    // For example, checked row 4 gives a count of 5, which is stored and shown as
                    // "5 times".
                    timerDatabase.updateLoopRingRepeat(1, loopRingRepeatCount);
                    if (loopRingRepeatCount == 1) {
                        loopRingRepeatText.setText("1 time");
                    } else {
                        loopRingRepeatText.setText(String.format(Locale.US, "%d times", loopRingRepeatCount));
                    }
                    break;
            }
            dialog.dismiss();
            updateSystemUi();
        });

        dialog.show();
    }

    /**
     * Builds but does not show a time-picker dialog for preset button 1, 2 or 3; each caller calls
     * show on addTimeDialog right after. Each call replaces the dialog held in the field.
     */
    private void showAddTimeDialog(int timerPresetIndex) {
        View view = getLayoutInflater().inflate(R.layout.dialog_countdown_add_new_time, null);
        addTimeDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        if (addTimeDialog.getWindow() != null) {
            addTimeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            addTimeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        addTimeDialog.setContentView(view);

        NumberPicker hourNumberPicker = view.findViewById(R.id.np_hours);
        // Hours run 0 to 99 and minutes and seconds 0 to 59, so the longest preset is 99:59:59, or
        // 359999 seconds.
        hourNumberPicker.setMaxValue(99);
        hourNumberPicker.setMinValue(0);

        NumberPicker minuteNumberPicker = view.findViewById(R.id.np_minutes);
        minuteNumberPicker.setMaxValue(59);
        minuteNumberPicker.setMinValue(0);

        NumberPicker secondNumberPicker = view.findViewById(R.id.np_seconds);
        secondNumberPicker.setMaxValue(59);
        secondNumberPicker.setMinValue(0);

        TextView cancel = view.findViewById(R.id.dialog_new_timer_cancel);
        cancel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            addTimeDialog.dismiss();
        });

        TextView save = view.findViewById(R.id.dialog_new_timer_save);
        save.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            // An all-zero time is rejected with a toast and the dialog stays open.
            if (hourNumberPicker.getValue() != 0 || minuteNumberPicker.getValue() != 0 || secondNumberPicker.getValue() != 0) {
                DisplayHelper.showTimeOnButtons(hourNumberPicker.getValue(), minuteNumberPicker.getValue(), secondNumberPicker.getValue(), presetButton1, presetButton2, presetButton3, timerPresetIndex);
                // Total in seconds; for example, 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
                int totalSec = hourNumberPicker.getValue() * 3600 + minuteNumberPicker.getValue() * 60 + secondNumberPicker.getValue();
                // An index outside 1 to 3 stores nothing, though the dialog still closes.
                if (timerPresetIndex == 1) {
                    AppPrefs.setCountdownPresetOne(totalSec, this);
                } else if (timerPresetIndex == 2) {
                    AppPrefs.setCountdownPresetTwo(totalSec, this);
                } else if (timerPresetIndex == 3) {
                    AppPrefs.setCountdownPresetThree(totalSec, this);
                }
                addTimeDialog.dismiss();
            } else {
                Toast toast = Toast.makeText(this, "Please select a valid value for the timer!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -144);
                toast.show();
            }
        });

        // Any dismissal, whether by Save, Cancel or otherwise, applies the system UI flag again.
        addTimeDialog.setOnDismissListener(dialog -> updateSystemUi());
    }

    /**
     * On API 23 and up, when storage read permission is not yet granted, this requests it with
     * code 73 and the song picker then opens from onRequestPermissionsResult. If permission is
     * already granted, or on older versions where permissions are granted at install time, the
     * picker opens directly.
     */
    private void requestMusicPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            73);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            73);
                }
            } else {
                pickSong();
            }
        } else {
            pickSong();
        }
    }

    /**
     * Same flow as requestMusicPermission, but with request code 74, and it ends in the ringtone
     * picker.
     */
    private void requestRingtonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            74);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            74);
                }
            } else {
                pickRingtone();
            }
        } else {
            pickRingtone();
        }
    }

    /**
     * Must run after setContentView and before loadSettings and setListeners, which both use these
     * fields.
     */
    private void bindViews() {
        soundTypeText = findViewById(R.id.txt_CT_set_sound_type);
        selectSoundText = findViewById(R.id.txt_CT_set_select_sound);
        defaultRingRepeatText = findViewById(R.id.txt_CT_set_default_ring_repeat);
        loopRepeatText = findViewById(R.id.txt_CT_set_loop_repeat);
        loopRingRepeatText = findViewById(R.id.txt_CT_set_loop_ring_repeat);
        loopTimerSwitch = findViewById(R.id.switch_CT_loop_timer);
        vibrateSwitch = findViewById(R.id.switch_CT_vibrate);
        intervalTimerSwitch = findViewById(R.id.switch_interval_timer);
        backArrow = findViewById(R.id.img_CT_left_arrow);
        presetButton1 = findViewById(R.id.btn_custom_1);
        presetButton2 = findViewById(R.id.btn_custom_2);
        presetButton3 = findViewById(R.id.btn_custom_3);
        setIntervalTimerButton = findViewById(R.id.btn_set_interval_timer);
    }

    private void showDefaultRingRepeatDialog() {
        // Passes the stored count as the row to check, because in this list the row index equals
        // the count.
        showRepeatDialog("Default ring repeat", defaultRingRepeatOptions, defaultRingRepeatCount);
    }

    /**
     * When dimming is off this does nothing, so it never clears a flag that was set earlier.
     */
    private void updateSystemUi() {
        if (AppPrefs.isDimSystemBars(getApplicationContext())) {
            View decorView = getWindow().getDecorView();

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private void showLoopRepeatDialog() {
        // The loop count is also its own row index, with 0 for Unlimited.
        showRepeatDialog("Loop repeat", loopRepeatOptions, loopRepeatCount);
    }

    /**
     * Subtracts one because this list starts at "1 time"; the default count of 2 checks row 1.
     */
    private void showLoopRingRepeatDialog() {
        showRepeatDialog("Loop ring repeat", loopRingRepeatOptions, loopRingRepeatCount - 1);
    }

    /**
     * Runs last in onCreate, after loadSettings. Because of that order, the setChecked calls in
     * loadSettings do not reach the switch listeners that write to the database or start and stop
     * services.
     */
    private void setListeners(){
        backArrow.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            finish();
        });

        soundTypeText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showSoundTypeDialog();
        });


        // Tapping the sound line reopens the picker for the current type without going through the
        // type dialog; for Silent it only shows None.
        selectSoundText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            if (soundType == 0) {
                selectSoundText.setText("None");
            } else if (soundType == 1) {
                pickAlarmSound();
            } else if (soundType == 2) {
                requestMusicPermission();
            } else if (soundType == 3) {
                requestRingtonePermission();
            }
        });

        defaultRingRepeatText.setOnClickListener(v -> {
            // Set before the dialog opens so that its Save handler knows which setting it is
            // editing.
            pendingRepeatKey = "DefaultRingRepeat";
            DisplayHelper.vibrateOnTap(this);
            showDefaultRingRepeatDialog();
        });


        loopTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(this);
            // Each toggle writes 1 or 0 to the loop flag of row 1 at once.
            timerDatabase.updateLoopTimer(1, isChecked ? 1 : 0);
        });
        loopRepeatText.setOnClickListener(v -> {
            pendingRepeatKey = "LoopRepeat";
            DisplayHelper.vibrateOnTap(this);
            showLoopRepeatDialog();
        });


        loopRingRepeatText.setOnClickListener(v -> {
            pendingRepeatKey = "RingRepeat";
            DisplayHelper.vibrateOnTap(this);
            showLoopRingRepeatDialog();
        });


        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(this);
            timerDatabase.updateVibrate(1, isChecked ? 1 : 0);
        });

        // Switching on stores interval mode, stops TimerService and makes sure an interval preset
        // is selected; switching off stops IntervalService. Both paths set
        // AppGlobals.timerLayoutChanged.
        intervalTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(this);
            AppPrefs.setIntervalMode(isChecked, getApplicationContext());
            if(isChecked){
                Intent timerServiceIntent = new Intent(this, TimerService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopService(timerServiceIntent);
                } else {
                    stopService(timerServiceIntent);
                }
                startIntervalTimer();
            }else {
                Intent intervalServiceIntent = new Intent(this, IntervalService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopService(intervalServiceIntent);
                } else {
                    stopService(intervalServiceIntent);
                }
            }
            AppGlobals.timerLayoutChanged = true;
        });

        presetButton1.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            // The dialog is built for the tapped preset index and then shown; the same pattern
            // follows for buttons 2 and 3.
            showAddTimeDialog(1);
            addTimeDialog.show();
        });

        presetButton2.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showAddTimeDialog(2);
            addTimeDialog.show();
        });

        presetButton3.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            showAddTimeDialog(3);
            addTimeDialog.show();
        });
        setIntervalTimerButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            Intent intent = new Intent(this, IntervalTimerListsActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if IntervalTimerListsActivity is already in the task,
            // the activities above it are closed rather than a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

    }

    /**
     * Opens the picker with id "ONE" and the current alarm position as a string; the result comes
     * back to onActivityResult under request code 101.
     */
    private void pickAlarmSound() {
        Intent pickAlarmIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        pickAlarmIntent.putExtra("id", "ONE");
        pickAlarmIntent.putExtra("position", String.valueOf(alarmPosition));
        startActivityForResult(pickAlarmIntent, 101);
    }

    /**
     * Opens the picker with id "THREE"; the result returns under request code 112 with
     * ringtone_title and ringtone_uri extras.
     */
    private void pickRingtone() {
        Intent pickRingtoneIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        pickRingtoneIntent.putExtra("id", "THREE");
        startActivityForResult(pickRingtoneIntent, 112);
    }

    /**
     * Opens the picker with id "TWO"; the result returns under request code 111 with song_title
     * and song_uri extras.
     */
    private void pickSong() {
        Intent pickSongIntent = new Intent(this, PickSongsFromPhoneActivity.class);
        pickSongIntent.putExtra("id", "TWO");
        startActivityForResult(pickSongIntent, 111);
    }

    /**
     * Makes sure a selected interval preset id is stored in AppPrefs. With an empty interval table
     * it inserts a default preset and selects id 1. Otherwise it prefers a preset flagged as
     * selected, then falls back to the first preset, and changes nothing if neither exists.
     */
    private void startIntervalTimer(){
        long intervalId;

        if(timerDatabase.getIntervalCount() == 0){
            IntervalPreset preset = new IntervalPreset(1L, "Interval Timer", 1, "Exercise",30L, "Desk Bell",
                    "android.resource://com.caltalia.stopwatchtimer/raw/desk_bell",15, "Recover", 15L, "Bleep",
                    "android.resource://com.caltalia.stopwatchtimer/raw/bleep",9, 10, 1, 60L, "Fire Pager",
                    "android.resource://com.caltalia.stopwatchtimer/raw/fire_pager", 18, 1, "Gun Cocking",
                    "android.resource://com.caltalia.stopwatchtimer/raw/gun_cocking",23, 0L, "Magic Tone",
                    "android.resource://com.caltalia.stopwatchtimer/raw/magic_tone",25, 0L, "Claps and Cheers",
                    "android.resource://com.caltalia.stopwatchtimer/raw/claps_and_cheers",14);
            timerDatabase.addInterval(preset);

            intervalId = 1L;
        }else {
            // The first preset whose getSelectedFlag() is 1 wins, and the method returns early.
            for (IntervalPreset preset : timerDatabase.getAllIntervals()) {
                if (preset.getSelectedFlag() == 1) {
                    AppPrefs.setSelectedIntervalId(preset.getIntervalId(), this);
                    return;
                }
            }

            IntervalPreset firstAvailablePreset = timerDatabase.getFirstIntervalPreset();
            // A null first preset ends the method without changing the stored selection.
            if (firstAvailablePreset == null) {
                return;
            }

            intervalId = firstAvailablePreset.getIntervalId();
        }
        AppPrefs.setSelectedIntervalId(intervalId, this);
    }

    private void loadSettings(){
        // On first run with no timer preset, this inserts a default preset and leaves the field
        // defaults and layout texts on screen. Otherwise each stored value is copied into its
        // field and view.
        if(timerDatabase.getTimerPresetCount() == 0){
            TimerPreset preset = new TimerPreset(1, "Timer", 0, 1, "Alert Soft",
                    "android.resource://com.caltalia.stopwatchtimer/raw/alert_soft",
                    0, 120L, 120L, 120L,0, 0, 0, 0, 2, 0, 0, 100);
            timerDatabase.insertTimerPreset(preset);

        }else {
            TimerPreset ctSettings = timerDatabase.getTimerPreset(1);
            soundType = ctSettings.getSoundType();
            // Sets the type label from the stored type; the sound line is set just below from the
            // stored title, which also replaces the None that Silent writes.
            updateSoundTypeLabel();

            alarmPosition = ctSettings.getAlarmPosition();
            soundTitle = ctSettings.getSoundName();
            soundUri = ctSettings.getSoundUri();
            selectSoundText.setText(soundTitle);
            // A stored 0 shows Unlimited and leaves defaultRingRepeatCount at its initial 0, so
            // the repeat dialog pre-checks the Unlimited row.
            if (ctSettings.getDefaultRingRepeat() == 0) {
                defaultRingRepeatText.setText("Unlimited");
            } else {
                defaultRingRepeatCount = ctSettings.getDefaultRingRepeat();
                defaultRingRepeatText.setText(String.format(Locale.US, "%d%s", ctSettings.getDefaultRingRepeat(), ctSettings.getDefaultRingRepeat() == 1 ? " time" : " times"));
            }
            if (ctSettings.getLoopTimer() == 1) {
                loopTimerSwitch.setChecked(true);
            } else {
                loopTimerSwitch.setChecked(false);
            }
            if (ctSettings.getLoopRepeat() == 0) {
                loopRepeatText.setText("Unlimited");
            } else {
                loopRepeatCount = ctSettings.getLoopRepeat();
                loopRepeatText.setText(String.format(Locale.US, "%d%s", loopRepeatCount, loopRepeatCount == 1 ? " time" : " times"));
            }
            loopRingRepeatCount = ctSettings.getLoopRingRepeat();
            // A stored value below 1 leaves the label as the layout set it.
            if (loopRingRepeatCount == 1) {
                loopRingRepeatText.setText(String.format(Locale.US, "%d%s", loopRingRepeatCount, " time"));
            } else if(loopRingRepeatCount>1) {
                loopRingRepeatText.setText(String.format(Locale.US, "%d%s", loopRingRepeatCount, " times"));
            }
            if (ctSettings.getVibrate() == 0) {
                vibrateSwitch.setChecked(false);
            } else {
                vibrateSwitch.setChecked(true);
            }
            // Runs before setListeners, so setting the switch here does not stop or start any
            // service.
            intervalTimerSwitch.setChecked(AppPrefs.isIntervalMode(getApplicationContext()));
            // A stored 0 leaves this button unchanged; any other value is split back into hours,
            // minutes and seconds.
            if (AppPrefs.getCountdownPresetOne(this) != 0) {
                int totalSeconds = AppPrefs.getCountdownPresetOne(this);
                // For 3723 seconds: 3723 / 60 = 62, then 62 / 60 = 1 and 1 % 101 = 1 hour; minutes
                // are 62 % 60 = 2; seconds are 3723 % 60 = 3.
                int hours = (totalSeconds / 60) / 60 % 101;
                int minutes = (totalSeconds / 60) % 60;
                int seconds = totalSeconds % 60;
                DisplayHelper.showTimeOnButtons(hours, minutes, seconds, presetButton1, presetButton2, presetButton3, 1);
            }
            // Same split as preset one, shown for index 2.
            if (AppPrefs.getCountdownPresetTwo(this) != 0) {
                int totalSeconds = AppPrefs.getCountdownPresetTwo(this);
                int hours = (totalSeconds / 60) / 60 % 101;
                int minutes = (totalSeconds / 60) % 60;
                int seconds = totalSeconds % 60;
                DisplayHelper.showTimeOnButtons(hours, minutes, seconds, presetButton1, presetButton2, presetButton3, 2);
            }
            // Same split again, shown for index 3.
            if (AppPrefs.getCountdownPresetThree(this) != 0) {
                int totalSeconds = AppPrefs.getCountdownPresetThree(this);
                int hours = (totalSeconds / 60) / 60 % 101;
                int minutes = (totalSeconds / 60) % 60;
                int seconds = totalSeconds % 60;
                DisplayHelper.showTimeOnButtons(hours, minutes, seconds, presetButton1, presetButton2, presetButton3, 3);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateSystemUi();
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                soundType = 3;
                soundTitle = data.getStringExtra("ringtone_title");
                soundUri = data.getStringExtra("ringtone_uri");
                soundTypeText.setText("Ringtone");
                selectSoundText.setText(soundTitle);
                timerDatabase.updateSound(1, soundType, soundTitle, soundUri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSoundTypeLabel();
            }
        } else if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                soundType = 2;
                soundTitle = data.getStringExtra("song_title");
                soundUri = data.getStringExtra("song_uri");
                soundTypeText.setText("Music");
                selectSoundText.setText(soundTitle);
                timerDatabase.updateSound(1, soundType, soundTitle, soundUri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSoundTypeLabel();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                soundType = 1;
                soundTitle = data.getStringExtra("alarm_title");
                soundUri = data.getStringExtra("alarm_uri");
                String alarmPositionExtra = data.getStringExtra("alarm_position");
                // A missing position extra keeps the previous alarmPosition.
                if (alarmPositionExtra != null) {
                    alarmPosition = Integer.parseInt(alarmPositionExtra);
                }
                soundTypeText.setText("Alarm");
                selectSoundText.setText(soundTitle);
                timerDatabase.updateAlarmSound(1, soundType, alarmPosition, soundTitle, soundUri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateSoundTypeLabel();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_settings);
        // onStop reads this value to decide whether to write the app position.
        AppGlobals.screenState = 2;
        // Must be set before loadSettings, which reads and inserts through it.
        timerDatabase = AlarmDatabase.getInstance(this);
        bindViews();
        loadSettings();
        updateSystemUi();
        setListeners();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 73: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        pickSong();
                    }
                } else {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set music from music library", Toast.LENGTH_LONG).show();
                    soundTypeText.setText(soundTypes[soundType]);
                }
                break;
            }
            case 74: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                        pickRingtone();
                    }
                } else {
                    Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, "Storage permission is needed to select and set ringtone", Toast.LENGTH_LONG).show();
                    soundTypeText.setText(soundTypes[soundType]);
                }
                break;
            }
            default:
                soundTypeText.setText(soundTypes[soundType]);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records position 2 each time this screen comes to the front.
        AppPrefs.setAppPosition(2, this);
    }

    @Override
    protected void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager != null && powerManager.isScreenOn();
        if (isScreenOn) {
            if (AppGlobals.screenState != 1 && AppGlobals.screenState != 3 && AppGlobals.screenState != 4) {
                AppPrefs.setAppPosition(20, this);
            }
        } else if (AppGlobals.screenState == 4) {
            AppPrefs.setAppPosition(20, this);
        }
        // The base class onStop runs after the position has been written.
        super.onStop();
    }
}
