/*
 * Value holder for one workout step, set once in the constructor and read through getters. It
 * holds no timing logic, so whatever runs the workout must count down the duration and play the
 * sound itself.
 */
package com.caltalia.stopwatchtimer.interval_timer;

/**
 * One step of a running interval workout, such as "Warm Up" or one high or low interval.
 */
public class IntervalStep {

    /**
     * Length of the step in seconds.
     */
    private long duration;
    /**
     * Sound played when the step starts, as a Uri string.
     */
    private String soundUri;
    /**
     * Set and cycle numbers count from 1.
     */
    private int set;
    private int cycle;
    private String label;

    /**
     * Arguments are stored unchecked, so a zero duration or a null sound passes straight through
     * to whoever runs the step.
     */
    public IntervalStep(long duration, String soundUri, int set, int cycle, String label) {
        this.duration = duration;
        this.soundUri = soundUri;
        this.set = set;
        this.cycle = cycle;
        this.label = label;
    }

    public long getDuration() {
        return duration;
    }

    public String getSoundUri() {
        return soundUri;
    }

    public int getSet() {
        return set;
    }

    public int getCycle() {
        return cycle;
    }

    public String getLabel() {
        return label;
    }
}
