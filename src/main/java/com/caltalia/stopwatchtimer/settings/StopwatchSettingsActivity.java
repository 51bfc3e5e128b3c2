/*
 * Shows the stopwatch settings: one volume-control switch and a back arrow. onCreate marks screen
 * state 2 and loads the stored switch value before attaching its listener, so restoring it writes
 * nothing back; after that, each toggle stores the new value through AppPrefs. onResume stores app
 * position 2, and onStop may store 20 depending on AppGlobals.screenState and whether the screen
 * is on.
 */
package com.caltalia.stopwatchtimer.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.AppGlobals;

public class StopwatchSettingsActivity extends AppCompatActivity {
    private ImageView leftArrow;
    private Switch volumeControlSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopwatch_settings);
        AppGlobals.screenState = 2;
        bindViews();
        loadSettings();
        updateSystemUi();

        volumeControlSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(StopwatchSettingsActivity.this);
            AppPrefs.setStopwatchVolumeControl(isChecked, getApplicationContext());
        });
        leftArrow.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(StopwatchSettingsActivity.this);
            finish();
        });
    }

    private void bindViews() {
        leftArrow = findViewById(R.id.img_SW_left_arrow);
        volumeControlSwitch = findViewById(R.id.switch_SW_volume_control);
    }

    /**
     * Applies low-profile only when the stored flag is on and never resets the bars to visible;
     * this screen has no control that changes that flag.
     */
    private void updateSystemUi() {
        if (AppPrefs.isDimSystemBars(getApplicationContext()))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void loadSettings() {
        volumeControlSwitch.setChecked(AppPrefs.isStopwatchVolumeControl(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores 2 on each resume, replacing a 20 that onStop may have stored; with screenState 2
        // and the screen on, stop writes 20 and the next resume writes 2 again.
        AppPrefs.setAppPosition(2, this);
    }

    @Override
    protected void onStop() {
        // With the screen on, position 20 is stored unless the screen state is 1, 3 or 4;
        // otherwise only for screen state 4.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isScreenOn()) {
            int state = AppGlobals.screenState;
            if (state != 1 && state != 3 && state != 4) {
                AppPrefs.setAppPosition(20, this);
            }
        } else if (AppGlobals.screenState == 4) {
            AppPrefs.setAppPosition(20, this);
        }
        super.onStop();
    }
}
