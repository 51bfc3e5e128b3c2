/*
 * Carries one timer row between AlarmDatabase and its callers. insertTimerPreset copies each
 * getter into a column, and getTimerPreset builds an instance back from a query. The fields,
 * getters and constructor arguments must therefore stay in step with the timer table's columns.
 * Only the constructor sets fields, so a running timer is changed through AlarmDatabase's
 * per-column update methods, not through this object. The run state is spread over timerState,
 * remainingTime and lastUpdateTime, which are meant to be read together.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

/**
 * The countdown timer's stored settings and run state, one row of the timer table. Times are in
 * seconds, except lastUpdateTime, which is a SystemClock.elapsedRealtime() value.
 */
public class TimerPreset {

    /**
     * Key of the timer row; every AlarmDatabase timer method reads or writes the row by this id.
     */
    private long id;

    /**
     * 0 idle, 1 paused, 2 running.
     */
    private int timerState;

    /**
     * 0 Silent, 1 Alarm, 2 Music, 3 Ringtone.
     */
    private int soundType;
    private String soundName;
    private String soundUri;
    /**
     * Position of the chosen built-in alarm sound in the picker.
     */
    private int alarmPosition;

    /**
     * The set length, and what is left of it when paused or running.
     */
    private long timerTime;
    /**
     * Seconds left. saveRemainingTimeAndTimestamp writes it together with lastUpdateTime in one
     * update, so the two values describe the same moment.
     */
    private long remainingTime;
    private long lastUpdateTime;

    /**
     * Counts of 0 mean unlimited, except loopRingRepeat, which is at least 1. loopTimer and vibrate
     * are 0/1 flags.
     */
    private int defaultRingRepeat;
    private int loopTimer;
    private int loopRepeat;
    /**
     * Changed in the row by setCurrentLoop and updateTimerState, separately from the configured
     * loopRepeat.
     */
    private int currentLoop;
    private int loopRingRepeat;
    private int vibrate;

    /**
     * The name and the last two values (0 and 100 in both seeds) are read by no code, so they are
     * not kept.
     */
    public TimerPreset(long id, String name, int timerState, int soundType, String soundName, String soundUri,
                       int alarmPosition, long timerTime, long remainingTime, long lastUpdateTime,
                       int defaultRingRepeat, int loopTimer, int loopRepeat, int currentLoop, int loopRingRepeat,
                       int vibrate, int unreadFlag, int unreadLevel) {
        // Three of the eighteen arguments are dropped here, so a value passed for them cannot be
        // read back.
        this.id = id;
        this.timerState = timerState;
        this.soundType = soundType;
        this.soundName = soundName;
        this.soundUri = soundUri;
        this.alarmPosition = alarmPosition;
        this.timerTime = timerTime;
        this.remainingTime = remainingTime;
        this.lastUpdateTime = lastUpdateTime;
        this.defaultRingRepeat = defaultRingRepeat;
        this.loopTimer = loopTimer;
        this.loopRepeat = loopRepeat;
        this.currentLoop = currentLoop;
        this.loopRingRepeat = loopRingRepeat;
        this.vibrate = vibrate;
    }

    public long getId() {
        return id;
    }

    public int getTimerState() {
        return timerState;
    }

    public int getSoundType() {
        return soundType;
    }

    public String getSoundName() {
        return soundName;
    }

    public String getSoundUri() {
        return soundUri;
    }

    public int getAlarmPosition() {
        return alarmPosition;
    }

    public long getTimerTime() {
        return timerTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getDefaultRingRepeat() {
        return defaultRingRepeat;
    }

    public int getLoopTimer() {
        return loopTimer;
    }

    public int getLoopRepeat() {
        return loopRepeat;
    }

    public int getCurrentLoop() {
        return currentLoop;
    }

    public int getLoopRingRepeat() {
        return loopRingRepeat;
    }

    public int getVibrate() {
        return vibrate;
    }
}
