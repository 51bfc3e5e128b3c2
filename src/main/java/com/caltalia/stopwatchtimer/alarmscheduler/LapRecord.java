/*
 * Holds one lap as three values set once in the constructor and read through getters, with no
 * setters.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

/**
 * One stopwatch lap. AppPrefs saves the lap list as JSON through Gson, which reads and writes
 * these fields by name, so renaming a field drops the laps saved under the old name.
 */
public class LapRecord {

    private int lapNumber;
    /**
     * Milliseconds of this lap alone; on lap 1 it equals the total.
     */
    private long lapTime;
    /**
     * Time from the start up to the end of this lap. Laps of 5000 and 3000 ms give 8000 on lap 2.
     */
    private long totalTime;

    public LapRecord(int lapNumber, long lapTime, long totalTime) {
        this.lapNumber = lapNumber;
        this.lapTime = lapTime;
        this.totalTime = totalTime;
    }

    public int getLapNumber() {
        return lapNumber;
    }

    public long getLapTime() {
        return lapTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
