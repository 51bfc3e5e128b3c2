package com.caltalia.stopwatchtimer.interval_timer;

/**
 * Holds one interval preset as flat values. It has work, rest, finish, start, extra and tail
 * groups, each with an alarm name, sound and volume.
 */
public class IntervalPreset {

    private long intervalId;
    private String title;
    /**
     * Stored as an int; the list screen treats only 1 as the selected preset.
     */
    private int repeat;

    private String workTitle;
    /**
     * The list screen formats workTime and restTime as seconds.
     */
    private long workTime;
    private String workAlarm;
    private String workAlarmUri;
    private int workVolume;

    private String restTitle;
    private long restTime;
    private String restAlarm;
    private String restAlarmUri;
    private int restVolume;

    private int cycles;
    private int sets;

    private long totalTime;
    /**
     * The finish group has no separate URI field. The seeded preset puts its sound name in
     * finishTitle and its resource URI in finishAlarm.
     */
    private String finishTitle;
    private String finishAlarm;
    private int finishVolume;

    private int priority;
    private String startAlarm;
    private String startAlarmUri;
    private int startVolume;
    private long startTime;

    private String extraAlarm;
    private String extraAlarmUri;
    private int extraVolume;
    private long tailTime;

    private String tailAlarm;
    private String tailAlarmUri;
    private int tailVolume;

    /**
     * Takes thirty-one positional arguments in field order. Swapping neighbours of the same type,
     * such as cycles and sets or any two volume ints, still compiles, so callers must keep this
     * order exactly.
     */
    public IntervalPreset(long intervalId, String title, int repeat, String workTitle, long workTime, String workAlarm,
                          String workAlarmUri, int workVolume, String restTitle, long restTime, String restAlarm,
                          String restAlarmUri, int restVolume, int cycles, int sets, long totalTime, String finishTitle,
                          String finishAlarm, int finishVolume, int priority, String startAlarm, String startAlarmUri,
                          int startVolume, long startTime, String extraAlarm, String extraAlarmUri, int extraVolume,
                          long tailTime, String tailAlarm, String tailAlarmUri, int tailVolume) {
        this.intervalId = intervalId;
        this.title = title;
        this.repeat = repeat;
        this.workTitle = workTitle;
        this.workTime = workTime;
        this.workAlarm = workAlarm;
        this.workAlarmUri = workAlarmUri;
        this.workVolume = workVolume;
        this.restTitle = restTitle;
        this.restTime = restTime;
        this.restAlarm = restAlarm;
        this.restAlarmUri = restAlarmUri;
        this.restVolume = restVolume;
        this.cycles = cycles;
        this.sets = sets;
        this.totalTime = totalTime;
        this.finishTitle = finishTitle;
        this.finishAlarm = finishAlarm;
        this.finishVolume = finishVolume;
        this.priority = priority;
        this.startAlarm = startAlarm;
        this.startAlarmUri = startAlarmUri;
        this.startVolume = startVolume;
        this.startTime = startTime;
        this.extraAlarm = extraAlarm;
        this.extraAlarmUri = extraAlarmUri;
        this.extraVolume = extraVolume;
        this.tailTime = tailTime;
        this.tailAlarm = tailAlarm;
        this.tailAlarmUri = tailAlarmUri;
        this.tailVolume = tailVolume;
    }

    public String getRestAlarmUri() {
        return restAlarmUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getExtraVolume() {
        return extraVolume;
    }

    public String getExtraAlarm() {
        return extraAlarm;
    }

    public String getExtraAlarmUri() {
        return extraAlarmUri;
    }

    public int getPriority() {
        return priority;
    }

    public int getStartVolume() {
        return startVolume;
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

    public int getTailVolume() {
        return tailVolume;
    }

    public String getTailAlarm() {
        return tailAlarm;
    }

    public String getTailAlarmUri() {
        return tailAlarmUri;
    }

    public int getFinishVolume() {
        return finishVolume;
    }

    public long getTotalTime() {
        return totalTime;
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

    public int getWorkVolume() {
        return workVolume;
    }

    public String getWorkAlarm() {
        return workAlarm;
    }

    public String getWorkAlarmUri() {
        return workAlarmUri;
    }

    public int getSets() {
        return sets;
    }

    /**
     * The list screen hides presets whose id is 0 or less.
     */
    public long getIntervalId() {
        return intervalId;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getTitle() {
        return title;
    }

    public int getCycles() {
        return cycles;
    }

    public long getRestTime() {
        return restTime;
    }

    public String getRestTitle() {
        return restTitle;
    }

    public int getRestVolume() {
        return restVolume;
    }

    public String getRestAlarm() {
        return restAlarm;
    }
}
