/*
 * Stores and reads the app's settings and saved timer state as key-value pairs in the default
 * SharedPreferences. Each value has its own static getter or setter, and the class holds no
 * instance state. Every method opens the same default preferences for the given Context, so a
 * value written by one caller is seen by any other. Setters use apply(), which updates the
 * in-memory copy at once and writes to disk in the background. Methods that put several keys into
 * one editor make them visible together. The lap list is kept as a single JSON string through
 * Gson; every other value is a primitive or a string.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AppPrefs {
    /**
     * Each key string is the name the value is stored under, so renaming one leaves the old value
     * unreachable and its getter falls back to the default. A key must also be read with the same
     * type it was written with, because SharedPreferences throws ClassCastException on a mismatch.
     */
    private static final String PREF_KEY_SCREEN_TIMEOUT = "gl_screen_timeout";
    private static final String PREF_KEY_HAPTIC_FEEDBACK = "com_sv_hap";
    private static final String PREF_KEY_LAST_PAGE = "gl_la_page";
    private static final String PREF_KEY_APP_POSITION = "com_sv_app_pos";
    private static final String PREF_IS_BACKGROUND_BUILT_IN = "is_bg_built_in";
    private static final String PREF_BUILT_IN_IMAGE_INDEX = "built_in_image_index";
    private static final String PREF_BUILT_IN_IMAGE_NAME = "built_in_image_name";

	/* Stopwatch */

    private static final String PREF_KEY_STOPWATCH_LAP_LIST = "com_sv_sw_lap_list";
    /**
     * The stopwatch is saved as a start time plus an accumulated total, once for the whole run and
     * once for the current split. setStopwatchTimes writes all four values in one edit, while
     * setTotalStartTime and setSplitStartTime each change one start time on its own.
     */
    private static final String PREF_KEY_STOPWATCH_TOTAL_START_TIME = "sw_total_start_time";
    private static final String PREF_KEY_STOPWATCH_TOTAL_ACCUMULATED_TIME = "sw_total_accumulated_time";
    private static final String PREF_KEY_STOPWATCH_SPLIT_START_TIME = "sw_split_start_time";
    private static final String PREF_KEY_STOPWATCH_SPLIT_ACCUMULATED_TIME = "sw_split_accumulated_time";
    private static final String PREF_KEY_STOPWATCH_LAP_COUNT = "sw_lap_count";
    private static final String PREF_KEY_STOPWATCH_STATE = "stopwatch_state";

	/* Countdown Timer */

    private static final String PREF_KEY_CURRENT_SECONDS_REMAINING = "ct_seconds_remaining";
    private static final String PREF_KEY_COUNTDOWN_TIMER_STATE = "countdown_timer_state";
    /**
     * Holds the savedAt value that setCountdownRemainingAndSavedAt writes beside the remaining
     * seconds; getCountdownSavedAt reads it back.
     */
    private static final String PREF_KEY_COUNTDOWN_PRESET_TIME = "ct_preset_time";

    /**
     * Boolean flag whose getter defaults to true when nothing has been saved.
     */
    private static final String PREF_KEY_COUNTDOWN_TIME_STYLE = "ct_time_style";
    // Custom Time #1
    private static final String PREF_KEY_COUNTDOWN_TIME_CUSTOM_ONE = "ct_preset_custom_uno";
    // Custom Time #2
    private static final String PREF_KEY_COUNTDOWN_TIME_CUSTOM_TWO = "ct_preset_custom_dos";
    // Custom Time #3
    private static final String PREF_KEY_COUNTDOWN_TIME_CUSTOM_THREE = "ct_preset_custom_tres";

	/* Alarm Sort Method */
    private static final String PREF_KEY_ALARM_SORT_METHOD = "al_sort_method";

    // Countdown sound type
    private static final String PREF_KEY_COUNTDOWN_SELECTIVE_SOUND = "ct_sound_type";
    // Countdown vibrate
    private static final String PREF_KEY_COUNTDOWN_VIBRATE = "ct_vibrate";
    // Interval mode
    private static final String PREF_KEY_INTERVAL_MODE = "it_is_interval";
    /**
     * Written only together with the countdown state, in setCountdownStateAndIntervalPos; the
     * getter defaults to 0.
     */
    private static final String PREF_KEY_INTERVAL_SECONDS_ARRAY_POS = "it_times_array_pos";
    /**
     * Holds the selected interval id as a long, so it must be read with getLong, as
     * getSelectedIntervalId does.
     */
    private static final String PREF_KEY_INTERVAL_COUNTER = "it_index";

	/* Stopwatch Photo Background Scale */
    private static final String PREF_KEY_GL_MEDIUM_SCALE_SCREEN_CHECKBOX = "ph_sc_chk";
    /**
     * The getter defaults to 1; DisplayHelper.applyScreenSizeScale writes 2 or 3 depending on the
     * screen width.
     */
    private static final String PREF_KEY_GL_MEDIUM_SCALE_SCREEN_RESOLUTION = "ph_sc_res";
    // DIM the NAV & STATUS bars
    private static final String PREF_KEY_DIM_STATUS_NAV_BARS = "gl_dim_system_bars";
    /**
     * Boolean flag; both the getter and the setter use this key, and the getter defaults to false.
     */
    private static final String PREF_KEY_ENABLE_SETTINGS_VOLUME_CONTROL = "sw_volume_control";

	/* Stopwatch Service Life Cycle*/
    private static final String PREF_KEY_STOPWATCH_SERVICE_IS_RUNNING = "sw_service_running";

    /* Alarms */
    private static final String PREF_KEY_ALARM_SOUND_ENABLED = "com_sv_al_se_is_ki";
    /**
     * Read and written only through package-private methods. It defaults to 0 when unset.
     */
    private static final String PREF_KEY_AL_WAKEUP_TIME = "al_wo_se_ti";
    // Alarm background - set built in background images
    private static final String PREF_IS_ALARM_BACKGROUND_BUILT_IN = "is_al_bg_built_in";
    /**
     * The name and index are written together with the built-in flag by setAlarmBackgroundBuiltIn;
     * setAlarmBackgroundBuiltInFlag changes the flag alone and leaves them as they were.
     */
    private static final String PREF_ALARM_BUILT_IN_IMAGE_NAME = "al_built_in_image_name";
    private static final String PREF_ALARM_BUILT_IN_IMAGE_INDEX = "al_built_in_image_index";

    /**
     * Boolean flag whose getter defaults to true.
     */
    private static final String PREF_AL_CLOCK_TIME = "al_clock_time";

    /**
     * Returns 0 when no remaining time has been saved.
     */
    public static long getCountdownSecondsRemaining(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_CURRENT_SECONDS_REMAINING, 0);
    }

    public static long getSplitAccumulatedTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_STOPWATCH_SPLIT_ACCUMULATED_TIME, 0);
    }

    /**
     * getLong returns a primitive that is boxed here, so the result is never null; 0 means no
     * split start has been saved.
     */
    public static Long getSplitStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_STOPWATCH_SPLIT_START_TIME, 0L);
    }

    /**
     * Returns 0 when no state has been saved; the meaning of each int is defined by the code that
     * writes it.
     */
    public static int getStopwatchState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_STOPWATCH_STATE, 0);
    }

    /**
     * Returns 0 when unset. setCountdownTimerState, setCountdownRemainingAndState and
     * setCountdownStateAndIntervalPos all write this same key.
     */
    public static int getCountdownTimerState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_COUNTDOWN_TIMER_STATE, 0);
    }

    public static long getTotalAccumulatedTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_STOPWATCH_TOTAL_ACCUMULATED_TIME, 0);
    }

    /**
     * Never null, for the same reason as getSplitStartTime; it is 0 until a start time is stored.
     */
    public static Long getTotalStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_STOPWATCH_TOTAL_START_TIME, 0L);
    }

    public static boolean isCountdownVibrateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_COUNTDOWN_VIBRATE, false);
    }

    public static boolean isStopwatchVolumeControl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_ENABLE_SETTINGS_VOLUME_CONTROL, false);
    }

    /**
     * Both ints go into one editor, so a reader never sees the new state with the old interval
     * position.
     */
    public static void setCountdownStateAndIntervalPos(int timerState, int intervalPos, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_COUNTDOWN_TIMER_STATE, timerState)
                .putInt(PREF_KEY_INTERVAL_SECONDS_ARRAY_POS, intervalPos)
                .apply();
    }

    public static void setAlarmSortMethod(int method, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_ALARM_SORT_METHOD, method).apply();
    }

    /**
     * The remaining seconds and the state are applied together, so they change as a pair.
     */
    public static void setCountdownRemainingAndState(long secondsRemaining, int timerState, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_CURRENT_SECONDS_REMAINING, secondsRemaining)
                .putInt(PREF_KEY_COUNTDOWN_TIMER_STATE, timerState)
                .apply();
    }

    /**
     * Writing all four values in one edit keeps the total and split figures consistent with each
     * other for any reader.
     */
    public static void setStopwatchTimes(long splitAccumulatedTime, long totalAccumulatedTime,
                                         long startTimeMS, long splitStartTimeMS, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_STOPWATCH_SPLIT_ACCUMULATED_TIME, splitAccumulatedTime)
                .putLong(PREF_KEY_STOPWATCH_TOTAL_ACCUMULATED_TIME, totalAccumulatedTime)
                .putLong(PREF_KEY_STOPWATCH_TOTAL_START_TIME, startTimeMS)
                .putLong(PREF_KEY_STOPWATCH_SPLIT_START_TIME, splitStartTimeMS)
                .apply();
    }

    /**
     * Remaining time and the time of the save are written together in one edit.
     */
    public static void setCountdownRemainingAndSavedAt(long countdownSecondsRemaining, long savedAt, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_CURRENT_SECONDS_REMAINING, countdownSecondsRemaining)
                .putLong(PREF_KEY_COUNTDOWN_PRESET_TIME, savedAt)
                .apply();
    }

    /**
     * Package-private. The value is a long, and getAlarmWakeTime returns 0 until one is set.
     */
    static void setAlarmWakeTime(long msTime, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_AL_WAKEUP_TIME, msTime)
                .apply();
    }

    /**
     * Once the key is removed, getString returns null and loadLapList adds nothing.
     */
    public static void clearLapList(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(PREF_KEY_STOPWATCH_LAP_LIST)
                .apply();
    }

	/**
	 * Appends the saved laps to the list it is given rather than replacing its contents, so a
	 * caller that wants only the saved laps must pass an empty list.
	 */
	public static void loadLapList(ArrayList<LapRecord> list, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no lap list has been saved or it was cleared.
        String json = prefs.getString(PREF_KEY_STOPWATCH_LAP_LIST, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LapRecord objects instead of generic maps. Gson returns null for null input and throws
        // JsonSyntaxException for malformed JSON.
        ArrayList<LapRecord> lapList = new Gson().fromJson(json, new TypeToken<ArrayList<LapRecord>>() {
                }.getType());
        // Null here covers both a missing key and a stored JSON "null"; in either case the
        // caller's list is left unchanged.
        if (lapList != null) {
            list.addAll(lapList);
        }
    }

    /**
     * Uses the application context, which resolves to the same default preferences file as the
     * other methods.
     */
    public static void setAlarmSoundEnabled(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean(PREF_KEY_ALARM_SOUND_ENABLED, enabled)
                .apply();
    }

    /**
     * Writes the flag, the asset name and the index in one edit, so the three always change
     * together.
     */
    public static void setAlarmBackgroundBuiltIn(boolean builtIn, String imageName, int imageIndex, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_IS_ALARM_BACKGROUND_BUILT_IN, builtIn)
                .putString(PREF_ALARM_BUILT_IN_IMAGE_NAME, imageName)
                .putInt(PREF_ALARM_BUILT_IN_IMAGE_INDEX, imageIndex)
                .apply();
    }

    /**
     * Returns 17 when no index has been saved.
     */
    public static int getAlarmBuiltInImageIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_ALARM_BUILT_IN_IMAGE_INDEX, 17);
    }

	public static void setAppPosition(int position, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_APP_POSITION, position)
                .apply();
    }

	/**
	 * Stored as a long under the interval counter key, which getSelectedIntervalId reads back.
	 */
	public static void setSelectedIntervalId(long intervalId, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_INTERVAL_COUNTER, intervalId)
                .apply();
    }

    /**
     * Gson serialises each LapRecord's fields into one JSON array string. A null list is stored as
     * the text "null", which loadLapList reads back as null and so adds nothing.
     */
    public static void saveLapList(ArrayList<LapRecord> laps, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_STOPWATCH_LAP_LIST, new Gson().toJson(laps))
                .apply();
    }

	public static void setDimSystemBars(boolean dim, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_DIM_STATUS_NAV_BARS, dim)
                .apply();
    }

    /**
     * Uses the same pattern as setAlarmBackgroundBuiltIn, but with separate keys, so the two
     * backgrounds are set independently.
     */
    public static void setBackgroundBuiltIn(boolean builtIn, String builtInImageName, int imageIndex, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_IS_BACKGROUND_BUILT_IN, builtIn)
                .putString(PREF_BUILT_IN_IMAGE_NAME, builtInImageName)
                .putInt(PREF_BUILT_IN_IMAGE_INDEX, imageIndex)
                .apply();
    }

    /**
     * The default is an asset path that includes the wallpapers folder, which suits
     * WallpaperUtils, because it opens built-in names relative to the asset root.
     */
    public static String getAlarmBuiltInImageName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ALARM_BUILT_IN_IMAGE_NAME, "wallpapers/_venice_coast.jpg");
    }

    /**
     * Presets are stored as ints; each preset getter returns 0 when its preset is unset.
     */
    public static void setCountdownPresetOne(int presetSeconds, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_ONE, presetSeconds).apply();
    }

    /**
     * Changes only the remaining seconds and leaves the stored state untouched.
     */
    public static void setCountdownRemaining(long secondsRemaining, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_KEY_CURRENT_SECONDS_REMAINING, secondsRemaining).apply();
    }

	public static void setHapticFeedback(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_HAPTIC_FEEDBACK, enabled)
                .apply();
    }

    public static void setCountdownPresetTwo(int presetSeconds, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_TWO, presetSeconds).apply();
    }

	/**
	 * Changes only the split start time; the accumulated totals keep their stored values.
	 */
	public static void setSplitStartTime(long splitStartTimeMS, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_STOPWATCH_SPLIT_START_TIME, splitStartTimeMS)
                .apply();
    }

    /**
     * Sets only the flag, so the saved name and index are kept for the next time built-in mode is
     * used.
     */
    public static void setAlarmBackgroundBuiltInFlag(boolean builtIn, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_IS_ALARM_BACKGROUND_BUILT_IN, builtIn)
                .apply();
    }

    /**
     * Defaults to true, so sound counts as enabled until it is turned off.
     */
    static boolean isAlarmSoundEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(PREF_KEY_ALARM_SOUND_ENABLED, true);
    }

    /**
     * Returns 0 when no sort method has been saved.
     */
    public static int getAlarmSortMethod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_ALARM_SORT_METHOD, 0);
    }

    public static void setCountdownPresetThree(int presetSeconds, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_THREE, presetSeconds).apply();
    }

	/**
	 * Changes only the total start time, leaving the other three stopwatch times as they are.
	 */
	public static void setTotalStartTime(long startTimeMS, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_STOPWATCH_TOTAL_START_TIME, startTimeMS)
                .apply();
    }

    /**
     * Stores a boolean; isAlarmClockTime defaults to true.
     */
    public static void setAlarmClockTime(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_AL_CLOCK_TIME, enabled)
                .apply();
    }

    static long getAlarmWakeTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_AL_WAKEUP_TIME, 0);
    }

	public static void setLastPage(int lastPageIndex, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_LAST_PAGE, lastPageIndex)
                .apply();
    }

	/**
	 * Sets only the flag; the saved name and index stay as they were.
	 */
	public static void setBackgroundBuiltInFlag(boolean builtIn, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_IS_BACKGROUND_BUILT_IN, builtIn)
                .apply();
    }

    /**
     * Returns 17 when no index has been saved.
     */
    public static int getBackgroundBuiltInImageIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_BUILT_IN_IMAGE_INDEX, 17);
    }

	/**
	 * The getter returns 1, not 0, when no count has been saved.
	 */
	public static void setStopwatchLapCount(int lapCount, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_STOPWATCH_LAP_COUNT, lapCount)
                .apply();
    }

	public static void setIntervalMode(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_INTERVAL_MODE, enabled)
                .apply();
    }

    /**
     * Returns the same default asset path as getAlarmBuiltInImageName when no name has been saved.
     */
    public static String getBackgroundBuiltInImageName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BUILT_IN_IMAGE_NAME, "wallpapers/_venice_coast.jpg");
    }

    /**
     * Package-private; called by DisplayHelper.applyScreenSizeScale.
     */
    static void setPhotoScaleResolution(int resolution, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_GL_MEDIUM_SCALE_SCREEN_RESOLUTION, resolution)
                .apply();
    }

    public static void setCountdownTimeStyle(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_COUNTDOWN_TIME_STYLE, enabled)
                .apply();
    }

    public static int getCountdownPresetOne(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_ONE, 0);
    }

    public static void setCountdownSoundType(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNTDOWN_SELECTIVE_SOUND, value).apply();
    }

    /**
     * Package-private; DisplayHelper.applyScreenSizeScale sets this to true every time it runs.
     */
    static void setPhotoScaleEnabled(boolean scaleEnabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_GL_MEDIUM_SCALE_SCREEN_CHECKBOX, scaleEnabled)
                .apply();
    }

    public static int getCountdownPresetTwo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_TWO, 0);
    }

    public static void setStopwatchState(int state, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_STOPWATCH_STATE, state).apply();
    }

	/**
	 * The flag is stored under the screen timeout key, which isKeepScreenOn reads.
	 */
	public static void setKeepScreenOn(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_SCREEN_TIMEOUT, enabled)
                .apply();
    }

    public static int getCountdownPresetThree(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_COUNTDOWN_TIME_CUSTOM_THREE, 0);
    }

    public static void setCountdownTimerState(int state, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNTDOWN_TIMER_STATE, state).apply();
    }

	/**
	 * The flag is persisted, so it keeps its last written value across process restarts.
	 */
	public static void setStopwatchServiceRunning(boolean running, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_STOPWATCH_SERVICE_IS_RUNNING, running)
                .apply();
    }

    public static boolean isStopwatchServiceRunning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_STOPWATCH_SERVICE_IS_RUNNING, false);
    }

    public static void setStopwatchVolumeControl(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_ENABLE_SETTINGS_VOLUME_CONTROL, enabled)
                .apply();
    }

    public static boolean isDimSystemBars(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_DIM_STATUS_NAV_BARS, false);
    }

	public static boolean isHapticFeedback(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_HAPTIC_FEEDBACK, false);
    }

    /**
     * Defaults to true, so the alarm screen uses a built-in image until a photo is chosen.
     */
    public static boolean isAlarmBackgroundBuiltIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_ALARM_BACKGROUND_BUILT_IN, true);
    }

    public static boolean isAlarmClockTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AL_CLOCK_TIME, true);
    }

    /**
     * Defaults to true, like isAlarmBackgroundBuiltIn, but reads its own key.
     */
    public static boolean isBackgroundBuiltIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_BACKGROUND_BUILT_IN, true);
    }

	public static boolean isIntervalMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_INTERVAL_MODE, false);
    }

    public static boolean isCountdownTimeStyle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_COUNTDOWN_TIME_STYLE, true);
    }

    public static int getIntervalTimesArrayPos(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_INTERVAL_SECONDS_ARRAY_POS, 0);
    }

    public static long getSelectedIntervalId(Context context) {
        // Starts at 1, not 0, when no id was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_INTERVAL_COUNTER, 1L);
    }

    public static int getLastPage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_LAST_PAGE, 0);
    }

    /**
     * Returns 1 when nothing has been saved, matching the default the stopwatch counts from.
     */
    public static int getStopwatchLapCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_STOPWATCH_LAP_COUNT, 1);
    }

    /**
     * Returns 0 when no save time has been written.
     */
    public static long getCountdownSavedAt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_COUNTDOWN_PRESET_TIME, 0);
    }

    public static boolean isPhotoScaleEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_GL_MEDIUM_SCALE_SCREEN_CHECKBOX, false);
    }

    /**
     * Returns 1 until applyScreenSizeScale has written a value for a wider screen.
     */
    public static int getPhotoScaleResolution(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_GL_MEDIUM_SCALE_SCREEN_RESOLUTION, 1);
    }

    /**
     * Reads the same key that setKeepScreenOn writes; defaults to false.
     */
    public static boolean isKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_SCREEN_TIMEOUT, false);
    }
}
