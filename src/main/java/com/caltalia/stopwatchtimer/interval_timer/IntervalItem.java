/*
 * Plain value holder for one preset row: the constructor fixes every value, and the getters only
 * read them back, since the class has no setters.
 */
package com.caltalia.stopwatchtimer.interval_timer;

/**
 * One row of the interval preset list. Every value is already formatted for display, except the
 * id and the selected flag.
 */
public class IntervalItem {

    private long intervalId;
    private boolean selected;
    private String name;
    /**
     * High and low durations as HH:MM:SS.
     */
    private String high;
    private String low;
    private String sets;
    private String cycles;

    /**
     * Values are stored as given, with no parsing or null checks, so callers pass sets and cycles
     * already as display strings, not as numbers.
     */
    public IntervalItem(long intervalId, boolean selected, String name, String high, String low, String sets,
                        String cycles) {
        this.intervalId = intervalId;
        this.selected = selected;
        this.name = name;
        this.high = high;
        this.low = low;
        this.sets = sets;
        this.cycles = cycles;
    }

    public long getIntervalId() {
        return intervalId;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getSets() {
        return sets;
    }

    public String getCycles() {
        return cycles;
    }
}
