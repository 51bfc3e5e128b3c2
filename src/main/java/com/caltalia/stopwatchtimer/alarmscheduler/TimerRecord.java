package com.caltalia.stopwatchtimer.alarmscheduler;

/**
 * Holds one alarm list row: the alarm id, its on/off flag and four text fields. Every setter is
 * private, so the values are fixed once the constructor runs and can only be read afterwards.
 */
public class TimerRecord {
    private long alarmId;
    private boolean enabled;
    private String time;
    private String amPm;
    private String label;
    private String repeatDays;

    /**
     * Stores each argument as given, with no checks; null strings stay null and any long,
     * including a negative one, is kept as the alarm id.
     */
    public TimerRecord(long alarmId, boolean enabled, String time, String amPm, String label, String repeatDays) {
        setAlarmId(alarmId);
        setEnabled(enabled);
        setTime(time);
        setAmPm(amPm);
        setLabel(label);
        setRepeatDays(repeatDays);
    }

    private void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    private void setAmPm(String amPm) {
        this.amPm = amPm;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    private void setTime(String time) {
        this.time = time;
    }

    public String getAmPm() {
        return amPm;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public String getLabel() {
        return label;
    }

    public String getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
