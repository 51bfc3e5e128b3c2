/*
 * Applies stored display preferences from AppPrefs to the current screen, formats durations for
 * preset buttons, and gives a short tap vibration. The methods that touch the window cast the
 * Context to Activity, so they must be given one or a ClassCastException follows.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class DisplayHelper {

    /**
     * Picks the shortest label the values allow: for example 0,0,45 gives "45 sec", 0,5,0 gives "5
     * min", 2,0,0 gives "2 hour" and 1,0,30 gives "01:00:30". A position other than 1, 2 or 3
     * leaves every button unchanged.
     */
    public static void showTimeOnButtons(int hours, int minutes, int seconds, Button countdown_btn, Button preset_custom_one, Button preset_custom_two, int position) {

        // This branch is checked first, so all zeros produce "0 sec". Values are not normalised,
        // so 0,90,0 gives "90 min".
        if (hours == 0 && minutes == 0) {

            if (position == 1) {
                countdown_btn.setText(String.format("%s sec", seconds));
            } else if (position == 2) {
                preset_custom_one.setText(String.format("%s sec", seconds));
            } else if (position == 3) {
                preset_custom_two.setText(String.format("%s sec", seconds));
            }

        } else if (hours == 0 && seconds == 0) {

            if (position == 1) {
                countdown_btn.setText(String.format("%s min", minutes));
            } else if (position == 2) {
                preset_custom_one.setText(String.format("%s min", minutes));
            } else if (position == 3) {
                preset_custom_two.setText(String.format("%s min", minutes));
            }

        } else if (minutes == 0 && seconds == 0) {

            if (position == 1) {
                countdown_btn.setText(String.format("%s hour", hours));
            } else if (position == 2) {
                preset_custom_one.setText(String.format("%s hour", hours));
            } else if (position == 3) {
                preset_custom_two.setText(String.format("%s hour", hours));
            }

        } else {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            String time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            if (position == 1) {
                countdown_btn.setText(time);
            } else if (position == 2) {
                preset_custom_one.setText(time);
            } else if (position == 3) {
                preset_custom_two.setText(time);
            }
        }
    }

    public static void applyDimSystemBars(Context context) {
        boolean dimNavAndStatusBars = AppPrefs.isDimSystemBars(context);
        // LOW_PROFILE dims the status and navigation bars; SYSTEM_UI_FLAG_VISIBLE is 0 and clears
        // any earlier flags.
        int systemBars = dimNavAndStatusBars ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE;
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(systemBars);
    }

	public static void applyScreenSizeScale(Context context) {
		/* Photo Scaling Based On Screen Size */

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The width is in pixels for the current orientation. Below 1040 nothing is written, so
        // the stored value stays as before, or at the default of 1. For example, 1080 stores 2,
        // 1440 stores 3 and 720 stores nothing.
        int width = displaymetrics.widthPixels;

        // Medium Resolution
        if (width >= 1040 && width < 1400) {
            int med_res = 2;
            AppPrefs.setPhotoScaleResolution(med_res, context);
        }

        // High Resolution
        else if (width >= 1400) {
            int high_res = 3;
            AppPrefs.setPhotoScaleResolution(high_res, context);
        }

        // Scaling is switched on whatever the width turned out to be.
        AppPrefs.setPhotoScaleEnabled(true, context);
    }

    /**
     * Provides haptic feedback for touch based on user preference
     *
     * @param context context to use for the Vibrator
     */
    public static void vibrateOnTap(Context context) {
        // A null context returns before any preference is read.
        if (context == null || !AppPrefs.isHapticFeedback(context)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // From API 26 the VibrationEffect form is used; older devices use the plain 50 ms
            // duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }
    }
}
