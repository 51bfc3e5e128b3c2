package com.caltalia.stopwatchtimer.alarmscheduler;

/**
 * Holds one timer's elapsed time, running flag and four text fields. Every setter is private, so
 * the values are fixed once the constructor runs and can only be read afterwards.
 */
public class TimerRecord {
    private long elapsedMillis;
    private boolean running;
    private String title;
    private String subtitle;
    private String detail;
    private String note;

    /**
     * Stores each argument as given, with no checks; null strings stay null and any long,
     * including a negative one, is kept as elapsed time.
     */
    public TimerRecord(long elapsedMillis, boolean running, String title, String subtitle, String detail, String note) {
        setElapsedMillis(elapsedMillis);
        setRunning(running);
        setTitle(title);
        setSubtitle(subtitle);
        setDetail(detail);
        setNote(note);
    }

    private void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    private void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    private void setNote(String note) {
        this.note = note;
    }

    private void setDetail(String detail) {
        this.detail = detail;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRunning() {
        return running;
    }
}
