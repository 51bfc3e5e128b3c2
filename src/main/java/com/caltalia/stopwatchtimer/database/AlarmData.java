package com.caltalia.stopwatchtimer.database;

/**
 * One stored alarm. Every flag is an int; the fragment reads 1 as set and 0 as unset. Only
 * setActive is public, so every other field is fixed once the constructor has run.
 */
public class AlarmData {

    /**
     * The alarm list only shows rows whose id is above 100.
     */
    private long id;

    private String label;

    private int enabled;

    /**
     * The alarm list writes this as the epoch milliseconds of a Calendar, through updateTrigger.
     */
    private long triggerTime;

    /**
     * 24-hour value. The alarm list shows 0 as 12 AM and treats 12 and above as PM.
     */
    private int hour;

    private int minute;

    /**
     * Day flags from Sunday to Saturday. The alarm list only recognises the exact values 0 and 1,
     * so any other value matches none of its named day patterns.
     */
    private int sunday;
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;

    private int snoozeMinutes;

    private int volume;

    private String ringtone;

    private String ringtoneUri;

    private int ringDuration;

    private int vibrationPattern;

    private int reminder;

    private int autoDismiss;

    private int sampleRate;

    private int dismissDelay;

    private int repeatMode;

    private int active;

    private int ringCount;

    private int snoozeCount;

    private int snoozeDelay;

    private int ringTimeout;

    private int volumeLevel;

    private int snoozeEnabled;

    private int vibrate;

    private int fadeIn;

    private long createdTime;

    private long updatedTime;

    /**
     * The parameter order differs from the field order: ringtone and ringtoneUri come before
     * volume, and snoozeEnabled and vibrate come before active. Most parameters are ints, so
     * swapping two arguments still compiles and silently stores values in the wrong fields.
     */
    public AlarmData(long id, String label, int enabled, long triggerTime, int hour, int minute,
                     int sunday, int monday, int tuesday, int wednesday, int thursday,
                     int friday, int saturday, int snoozeMinutes, String ringtone,
                     String ringtoneUri, int volume, int ringDuration, int vibrationPattern,
                     int reminder, int autoDismiss, int sampleRate, int dismissDelay,
                     int repeatMode, int snoozeEnabled, int vibrate, int active, int ringCount,
                     int snoozeCount, int snoozeDelay, int ringTimeout, int volumeLevel, int fadeIn,
                     long createdTime, long updatedTime) {
        setId(id);
        setLabel(label);
        setEnabled(enabled);
        setTriggerTime(triggerTime);
        setHour(hour);
        setMinute(minute);
        setSunday(sunday);
        setMonday(monday);
        setTuesday(tuesday);
        setWednesday(wednesday);
        setThursday(thursday);
        setFriday(friday);
        setSaturday(saturday);
        setSnoozeMinutes(snoozeMinutes);
        setRingtone(ringtone);
        setRingtoneUri(ringtoneUri);
        setVolume(volume);
        setRingDuration(ringDuration);
        setVibrationPattern(vibrationPattern);
        setReminder(reminder);
        setAutoDismiss(autoDismiss);
        setSampleRate(sampleRate);
        setDismissDelay(dismissDelay);
        setRepeatMode(repeatMode);
        setSnoozeEnabled(snoozeEnabled);
        setVibrate(vibrate);
        setActive(active);
        setRingCount(ringCount);
        setSnoozeCount(snoozeCount);
        setSnoozeDelay(snoozeDelay);
        setRingTimeout(ringTimeout);
        setVolumeLevel(volumeLevel);
        setFadeIn(fadeIn);
        setCreatedTime(createdTime);
        setUpdatedTime(updatedTime);
    }

    /**
     * The setters are private so that only the constructor writes these fields.
     */
    private void setId(long id) {
        this.id = id;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    private void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    private void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    private void setHour(int hour) {
        this.hour = hour;
    }

    private void setMinute(int minute) {
        this.minute = minute;
    }

    private void setSunday(int sunday) {
        this.sunday = sunday;
    }

    private void setMonday(int monday) {
        this.monday = monday;
    }

    private void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    private void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    private void setThursday(int thursday) {
        this.thursday = thursday;
    }

    private void setFriday(int friday) {
        this.friday = friday;
    }

    private void setSaturday(int saturday) {
        this.saturday = saturday;
    }

    private void setSnoozeMinutes(int snoozeMinutes) {
        this.snoozeMinutes = snoozeMinutes;
    }

    private void setVolume(int volume) {
        this.volume = volume;
    }

    private void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    private void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    private void setRingDuration(int ringDuration) {
        this.ringDuration = ringDuration;
    }

    private void setVibrationPattern(int vibrationPattern) {
        this.vibrationPattern = vibrationPattern;
    }

    private void setReminder(int reminder) {
        this.reminder = reminder;
    }

    private void setAutoDismiss(int autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    private void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    private void setDismissDelay(int dismissDelay) {
        this.dismissDelay = dismissDelay;
    }

    private void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    private void setSnoozeEnabled(int snoozeEnabled) {
        this.snoozeEnabled = snoozeEnabled;
    }

    private void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }

    private void setSnoozeCount(int snoozeCount) {
        this.snoozeCount = snoozeCount;
    }

    private void setSnoozeDelay(int snoozeDelay) {
        this.snoozeDelay = snoozeDelay;
    }

    private void setRingTimeout(int ringTimeout) {
        this.ringTimeout = ringTimeout;
    }

    private void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    private void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

    private void setFadeIn(int fadeIn) {
        this.fadeIn = fadeIn;
    }

    private void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    private void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getRingDuration() { return ringDuration; }

    public int getRingCount() { return ringCount; }

    public int getSnoozeCount() { return snoozeCount; }

    public String getRingtone() { return ringtone; }

    public int getSnoozeMinutes() { return snoozeMinutes; }

    public String getRingtoneUri() { return ringtoneUri; }

    public int getSnoozeEnabled() { return snoozeEnabled; }

    public int getActive() { return active; }

    public int getRepeatMode() { return repeatMode; }

    public int getEnabled() { return enabled; }

    public int getHour() { return hour; }

    public long getId() { return id; }

    public int getMinute() { return minute; }

    public String getLabel() { return label; }

    public long getTriggerTime() { return triggerTime; }

    public int getDismissDelay() { return dismissDelay; }

    public int getVibrationPattern() { return vibrationPattern; }

    /**
     * This is the only field that can change after construction.
     */
    public void setActive(int active) {
        this.active = active;
    }

    public int getFriday() {
        return friday;
    }

    public int getMonday() {
        return monday;
    }

    public int getSaturday() {
        return saturday;
    }

    public int getSunday() {
        return sunday;
    }

    public int getThursday() {
        return thursday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getRingTimeout() {
        return ringTimeout;
    }

    public int getVibrate() {
        return vibrate;
    }

    public int getAutoDismiss() {
        return autoDismiss;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public int getSnoozeDelay() {
        return snoozeDelay;
    }

    public int getReminder() {
        return reminder;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getVolume() {
        return volume;
    }
}
