/*
 * Holds the full settings of one alarm, taking every value at once in the constructor and passing
 * each through a private setter, with a public getter for each field. The list fragment reads
 * these values to build its rows: hour as a 24-hour value, the seven day flags as the repeat
 * pattern, and id as the key for editing, toggling and scheduling. No value is checked on the way
 * in, so strings may be null and ints may hold any number a caller supplies.
 */
package com.caltalia.stopwatchtimer.database;

/**
 * One stored alarm. Every flag is an int; the fragment reads 1 as set and 0 as unset. Only
 * setVibrateEnabled is public, so every other field is fixed once the constructor has run.
 */
public class AlarmData {

    /**
     * Key of the alarm; the fragment hides rows whose id is 100 or lower and passes this value to
     * the editor, the store and the scheduler.
     */
    private long id;

    /**
     * May be null, since it is stored exactly as passed and the fragment copies it into a row
     * unchanged.
     */
    private String label;

    private int enabled;

    /**
     * Kept as a long beside hour and minute; when an alarm is toggled, the fragment does not read
     * this value but works out a new trigger from hour and minute and writes it to the store as
     * Calendar milliseconds.
     */
    private long triggerTime;

    /**
     * Hour on a 24-hour clock as the fragment reads it: 0 shows as 12 AM, 12 as 12 PM and 15 as 3
     * PM.
     */
    private int hour;

    private int minute;

    /**
     * Repeat flags, one per weekday; when all seven are 0 the fragment treats the alarm as
     * one-shot and labels it Today or Tomorrow from the current clock.
     */
    private int sunday;
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;

    private int soundType;

    private int snoozeMethod;

    private String ringtone;

    private String ringtoneUri;

    private int snoozeDuration;

    private int autoSnoozeDuration;

    private int reduceSnoozesBy;

    private int maxSnoozes;

    private int dismissMethod;

    private int autoDismissDuration;

    private int crescendoEnabled;

    private int vibrateEnabled;

    private int ringCount;

    private int soundPosition;

    private int snoozeMathProblems;

    private int snoozeMathLevel;

    private int dismissMathProblems;

    private int timeToMaxVolume;

    private int maxVolume;

    private int dismissMathLevel;

    private long skippedTime;

    private long nextAfterSkipTime;

    /**
     * The parameter order differs from the field order: ringtone and ringtoneUri come before
     * snoozeMethod, and timeToMaxVolume and maxVolume come before vibrateEnabled. Most parameters
     * are ints, so swapping two arguments still compiles and silently stores values in the wrong
     * fields.
     */
    public AlarmData(long id, String label, int enabled, long triggerTime, int hour, int minute,
                     int sunday, int monday, int tuesday, int wednesday, int thursday,
                     int friday, int saturday, int soundType, String ringtone,
                     String ringtoneUri, int snoozeMethod, int snoozeDuration,
                     int autoSnoozeDuration, int reduceSnoozesBy, int maxSnoozes, int dismissMethod,
                     int autoDismissDuration, int crescendoEnabled, int timeToMaxVolume, int maxVolume,
                     int vibrateEnabled, int ringCount, int soundPosition, int snoozeMathProblems,
                     int snoozeMathLevel, int dismissMathProblems, int dismissMathLevel,
                     long skippedTime, long nextAfterSkipTime) {
        // Each setter only assigns its own field, so the order of these calls has no effect on the
        // result.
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
        setSoundType(soundType);
        setRingtone(ringtone);
        setRingtoneUri(ringtoneUri);
        setSnoozeMethod(snoozeMethod);
        setSnoozeDuration(snoozeDuration);
        setAutoSnoozeDuration(autoSnoozeDuration);
        setReduceSnoozesBy(reduceSnoozesBy);
        setMaxSnoozes(maxSnoozes);
        setDismissMethod(dismissMethod);
        setAutoDismissDuration(autoDismissDuration);
        setCrescendoEnabled(crescendoEnabled);
        setTimeToMaxVolume(timeToMaxVolume);
        setMaxVolume(maxVolume);
        setVibrateEnabled(vibrateEnabled);
        setRingCount(ringCount);
        setSoundPosition(soundPosition);
        setSnoozeMathProblems(snoozeMathProblems);
        setSnoozeMathLevel(snoozeMathLevel);
        setDismissMathProblems(dismissMathProblems);
        setDismissMathLevel(dismissMathLevel);
        setSkippedTime(skippedTime);
        setNextAfterSkipTime(nextAfterSkipTime);
    }

    /**
     * Each private setter below is called only from the constructor and does a plain assignment
     * with no range or null check.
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

    private void setSoundType(int soundType) {
        this.soundType = soundType;
    }

    private void setSnoozeMethod(int snoozeMethod) {
        this.snoozeMethod = snoozeMethod;
    }

    private void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    private void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    private void setSnoozeDuration(int snoozeDuration) {
        this.snoozeDuration = snoozeDuration;
    }

    private void setAutoSnoozeDuration(int autoSnoozeDuration) {
        this.autoSnoozeDuration = autoSnoozeDuration;
    }

    private void setReduceSnoozesBy(int reduceSnoozesBy) {
        this.reduceSnoozesBy = reduceSnoozesBy;
    }

    private void setMaxSnoozes(int maxSnoozes) {
        this.maxSnoozes = maxSnoozes;
    }

    private void setDismissMethod(int dismissMethod) {
        this.dismissMethod = dismissMethod;
    }

    private void setAutoDismissDuration(int autoDismissDuration) {
        this.autoDismissDuration = autoDismissDuration;
    }

    private void setCrescendoEnabled(int crescendoEnabled) {
        this.crescendoEnabled = crescendoEnabled;
    }

    private void setTimeToMaxVolume(int timeToMaxVolume) {
        this.timeToMaxVolume = timeToMaxVolume;
    }

    private void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }

    private void setSoundPosition(int soundPosition) {
        this.soundPosition = soundPosition;
    }

    private void setSnoozeMathProblems(int snoozeMathProblems) {
        this.snoozeMathProblems = snoozeMathProblems;
    }

    private void setSnoozeMathLevel(int snoozeMathLevel) {
        this.snoozeMathLevel = snoozeMathLevel;
    }

    private void setDismissMathProblems(int dismissMathProblems) {
        this.dismissMathProblems = dismissMathProblems;
    }

    private void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    private void setDismissMathLevel(int dismissMathLevel) {
        this.dismissMathLevel = dismissMathLevel;
    }

    private void setSkippedTime(long skippedTime) {
        this.skippedTime = skippedTime;
    }

    private void setNextAfterSkipTime(long nextAfterSkipTime) {
        this.nextAfterSkipTime = nextAfterSkipTime;
    }

    /**
     * All getters return the stored field unchanged; none derives or validates a value, so any
     * checks have to happen before construction.
     */
    public int getSnoozeDuration() { return snoozeDuration; }

    public int getRingCount() { return ringCount; }

    public int getSoundPosition() { return soundPosition; }

    public String getRingtone() { return ringtone; }

    public int getSoundType() { return soundType; }

    public String getRingtoneUri() { return ringtoneUri; }

    public int getTimeToMaxVolume() { return timeToMaxVolume; }

    public int getVibrateEnabled() { return vibrateEnabled; }

    public int getCrescendoEnabled() { return crescendoEnabled; }

    /**
     * The fragment shows a row's switch as on only when this returns exactly 1.
     */
    public int getEnabled() { return enabled; }

    public int getHour() { return hour; }

    public long getId() { return id; }

    public int getMinute() { return minute; }

    public String getLabel() { return label; }

    public long getTriggerTime() { return triggerTime; }

    public int getAutoDismissDuration() { return autoDismissDuration; }

    public int getAutoSnoozeDuration() { return autoSnoozeDuration; }

    /**
     * The only public mutator; it changes this object alone and writes nothing back to any store.
     */
    public void setVibrateEnabled(int vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * The day getters feed the fragment's repeat text, where only exact 0 and 1 values match
     * patterns such as Weekdays; any other mix becomes a list of the day names whose flag is 1.
     */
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

    public int getDismissMethod() {
        return dismissMethod;
    }

    public int getDismissMathLevel() {
        return dismissMathLevel;
    }

    public int getSnoozeMathLevel() {
        return snoozeMathLevel;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMaxSnoozes() {
        return maxSnoozes;
    }

    public int getDismissMathProblems() {
        return dismissMathProblems;
    }

    public int getSnoozeMathProblems() {
        return snoozeMathProblems;
    }

    public int getReduceSnoozesBy() {
        return reduceSnoozesBy;
    }

    public long getNextAfterSkipTime() {
        return nextAfterSkipTime;
    }

    public long getSkippedTime() {
        return skippedTime;
    }

    public int getSnoozeMethod() {
        return snoozeMethod;
    }
}
