/*
 * Carries one interval-timer preset as plain values between the database and the screens. Every
 * field is set once by the constructor and read back through getters; the class has no setters and
 * does no checks, so any range or null rule rests with the callers. Durations are longs, while
 * counts, flags and sound positions are ints. The list screen reads the id, flag, title, work and
 * rest times and the two counts. The other groups travel through unchanged.
 */
package com.caltalia.stopwatchtimer.interval_timer;

/**
 * Holds one interval preset as flat values. It has work, rest, finish, start, extra and tail
 * groups, each with an alarm name, sound and sound-list position.
 */
public class IntervalPreset {

    /**
     * Row identity in the database. The list screen shows only presets whose id is above 0, and it
     * passes this id to the editor as the Interval_Id extra.
     */
    private long intervalId;
    private String title;
    /**
     * Stored as an int; the list screen treats only 1 as the selected preset.
     */
    private int selectedFlag;

    private String workTitle;
    /**
     * The list screen reads this as whole seconds and shows it as hours:minutes:seconds with hours
     * wrapped at 24. For example, 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5,
     * shown as 01:02:05.
     */
    private long workTime;
    private String workAlarm;
    private String workAlarmUri;
    private int workSoundPosition;

    private String restTitle;
    /**
     * Same unit and formatting as workTime. The default preset uses 15, shown as 00:00:15.
     */
    private long restTime;
    private String restAlarm;
    private String restAlarmUri;
    private int restSoundPosition;

    /**
     * The list screen shows both counts as plain strings. The default preset passes 10 sets per
     * cycle and 1 cycle.
     */
    private int setsPerCycle;
    private int cycleCount;

    private long cycleRecoveryTime;
    /**
     * The finish group has no separate URI field. The default preset passes a display name as
     * finishTitle and a raw-resource URI as finishAlarm.
     */
    private String finishTitle;
    private String finishAlarm;
    private int finishSoundPosition;

    private int countdownAlert;
    private String startAlarm;
    private String startAlarmUri;
    private int startSoundPosition;
    /**
     * The default preset passes 0 for both startTime and tailTime.
     */
    private long startTime;

    private String extraAlarm;
    private String extraAlarmUri;
    private int extraSoundPosition;
    private long tailTime;

    private String tailAlarm;
    private String tailAlarmUri;
    private int tailSoundPosition;

    /**
     * Takes thirty-one positional arguments in field order. Swapping neighbours of the same type,
     * such as setsPerCycle and cycleCount or any two sound positions, still compiles, so callers
     * must keep this order exactly.
     */
    public IntervalPreset(long intervalId, String title, int selectedFlag, String workTitle, long workTime,
                          String workAlarm, String workAlarmUri, int workSoundPosition, String restTitle,
                          long restTime, String restAlarm, String restAlarmUri, int restSoundPosition,
                          int setsPerCycle, int cycleCount, long cycleRecoveryTime, String finishTitle,
                          String finishAlarm, int finishSoundPosition, int countdownAlert, String startAlarm,
                          String startAlarmUri, int startSoundPosition, long startTime, String extraAlarm,
                          String extraAlarmUri, int extraSoundPosition, long tailTime, String tailAlarm,
                          String tailAlarmUri, int tailSoundPosition) {
        this.intervalId = intervalId;
        this.title = title;
        this.selectedFlag = selectedFlag;
        this.workTitle = workTitle;
        this.workTime = workTime;
        this.workAlarm = workAlarm;
        this.workAlarmUri = workAlarmUri;
        this.workSoundPosition = workSoundPosition;
        this.restTitle = restTitle;
        this.restTime = restTime;
        this.restAlarm = restAlarm;
        this.restAlarmUri = restAlarmUri;
        this.restSoundPosition = restSoundPosition;
        this.setsPerCycle = setsPerCycle;
        this.cycleCount = cycleCount;
        this.cycleRecoveryTime = cycleRecoveryTime;
        this.finishTitle = finishTitle;
        this.finishAlarm = finishAlarm;
        this.finishSoundPosition = finishSoundPosition;
        this.countdownAlert = countdownAlert;
        this.startAlarm = startAlarm;
        this.startAlarmUri = startAlarmUri;
        this.startSoundPosition = startSoundPosition;
        this.startTime = startTime;
        this.extraAlarm = extraAlarm;
        this.extraAlarmUri = extraAlarmUri;
        this.extraSoundPosition = extraSoundPosition;
        this.tailTime = tailTime;
        this.tailAlarm = tailAlarm;
        this.tailAlarmUri = tailAlarmUri;
        this.tailSoundPosition = tailSoundPosition;
    }

    public String getRestAlarmUri() {
        return restAlarmUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getExtraSoundPosition() {
        return extraSoundPosition;
    }

    public String getExtraAlarm() {
        return extraAlarm;
    }

    public String getExtraAlarmUri() {
        return extraAlarmUri;
    }

    public int getCountdownAlert() {
        return countdownAlert;
    }

    public int getStartSoundPosition() {
        return startSoundPosition;
    }

    public String getStartAlarm() {
        return startAlarm;
    }

    public String getStartAlarmUri() {
        return startAlarmUri;
    }

    public long getTailTime() {
        return tailTime;
    }

    public int getTailSoundPosition() {
        return tailSoundPosition;
    }

    public String getTailAlarm() {
        return tailAlarm;
    }

    public String getTailAlarmUri() {
        return tailAlarmUri;
    }

    public int getFinishSoundPosition() {
        return finishSoundPosition;
    }

    public long getCycleRecoveryTime() {
        return cycleRecoveryTime;
    }

    public String getFinishTitle() {
        return finishTitle;
    }

    public String getFinishAlarm() {
        return finishAlarm;
    }

    public long getWorkTime() {
        return workTime;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public int getWorkSoundPosition() {
        return workSoundPosition;
    }

    public String getWorkAlarm() {
        return workAlarm;
    }

    public String getWorkAlarmUri() {
        return workAlarmUri;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public long getIntervalId() {
        return intervalId;
    }

    public int getSelectedFlag() {
        return selectedFlag;
    }

    public String getTitle() {
        return title;
    }

    public int getSetsPerCycle() {
        return setsPerCycle;
    }

    public long getRestTime() {
        return restTime;
    }

    public String getRestTitle() {
        return restTitle;
    }

    public int getRestSoundPosition() {
        return restSoundPosition;
    }

    public String getRestAlarm() {
        return restAlarm;
    }
}
