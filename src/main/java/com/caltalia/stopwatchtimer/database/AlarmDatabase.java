/*
 * Persists alarms, interval presets and timer settings in three tables and converts each row to
 * and from its model object. Alarms and presets are written through a ContentValues builder and
 * read back by a reader that takes cursor columns by index. Each column array, its builder and its
 * reader therefore form a set that must change together. The timer table is read whole through
 * getTimerPreset or column by column, and written by small update methods that touch only the
 * columns they name. All work runs on the calling thread; getReadableDatabase and
 * getWritableDatabase open the file and run onCreate on first use.
 */
package com.caltalia.stopwatchtimer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltalia.stopwatchtimer.alarmscheduler.TimerPreset;
import com.caltalia.stopwatchtimer.interval_timer.IntervalPreset;

import java.util.ArrayList;

/**
 * The app's one SQLite database: alarms, interval presets and the countdown timer. Every value is
 * bound as a parameter, never written into the SQL text. There is a single instance, kept on the
 * application context.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    /**
     * The file name is fixed; renaming it makes the helper open a fresh, empty database.
     */
    private static final String DATABASE_NAME = "stopwatch_timer.db";
    /**
     * Raising this makes existing installs go through onUpgrade on their next open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Table names are concatenated into the CREATE statements and passed to query, update and
     * delete, so each must stay a plain SQL identifier.
     */
    private static final String TABLE_ALARMS = "alarms";
    private static final String TABLE_INTERVALS = "intervals";
    private static final String TABLE_TIMER = "timer";

    /**
     * In AlarmData constructor order, so a row reads back by column index.
     */
    private static final String[] ALARM_COLUMNS = {
            "id", "label", "enabled", "trigger_time", "hour", "minute",
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
            "snooze_minutes", "ringtone", "ringtone_uri", "volume", "ring_duration", "vibration_pattern",
            "reminder", "auto_dismiss", "sample_rate", "dismiss_delay", "repeat_mode", "snooze_enabled",
            "vibrate", "active", "ring_count", "snooze_count", "snooze_delay", "ring_timeout",
            "volume_level", "fade_in", "created_time", "updated_time"};

    /**
     * In IntervalPreset constructor order.
     */
    private static final String[] INTERVAL_COLUMNS = {
            "interval_id", "title", "repeat",
            "work_title", "work_time", "work_alarm", "work_alarm_uri", "work_volume",
            "rest_title", "rest_time", "rest_alarm", "rest_alarm_uri", "rest_volume",
            "cycles", "sets", "total_time", "finish_title", "finish_alarm", "finish_volume",
            "priority", "start_alarm", "start_alarm_uri", "start_volume", "start_time",
            "extra_alarm", "extra_alarm_uri", "extra_volume", "tail_time",
            "tail_alarm", "tail_alarm_uri", "tail_volume"};

    /**
     * The TimerPreset values that are read back, in its constructor order.
     */
    private static final String[] TIMER_COLUMNS = {
            "id", "state", "sound_type", "sound_name", "sound_uri", "alarm_position",
            "timer_time", "remaining_time", "last_update_time",
            "default_ring_repeat", "loop_timer", "loop_repeat", "current_loop", "loop_ring_repeat",
            "vibrate"};

    /**
     * getSoundSettings returns these in this order: state, sound type, default ring repeat, loop
     * timer, loop repeat, current loop, loop ring repeat, vibrate.
     */
    private static final String[] SOUND_SETTING_COLUMNS = {
            "state", "sound_type", "default_ring_repeat", "loop_timer", "loop_repeat", "current_loop",
            "loop_ring_repeat", "vibrate"};

    // Alarm orders for the sort methods: 0 by trigger time, 1 enabled first, 2 by hour and minute
    private static final String ORDER_BY_TRIGGER = "trigger_time, id";
    /**
     * enabled DESC puts rows with enabled 1 before 0. Ties fall back to hour, then minute, then
     * id, so the order is fixed between calls.
     */
    private static final String ORDER_ACTIVE_FIRST = "enabled DESC, hour, minute, id";
    /**
     * Ignores both trigger_time and enabled. A disabled 07:00 alarm and an enabled one therefore
     * sit side by side, ordered by id.
     */
    private static final String ORDER_BY_TIME = "hour, minute, id";

    // Interval presets are listed in the order they were added
    private static final String ORDER_INTERVALS = "rowid";

    /**
     * Created lazily by getInstance; being static, it lives as long as the process.
     */
    private static AlarmDatabase instance;

    /**
     * Chooses the order of getAlarms. It lives only in this instance, apart from the list sort the
     * user picks, which AppPrefs keeps.
     */
    private int sortMethod = 0;

    /**
     * synchronized, so two threads calling at once cannot build two helpers over the same file.
     * Only the application context is stored, so the singleton keeps no passed-in activity alive.
     */
    public static synchronized AlarmDatabase getInstance(Context context) {
        // The first call creates the helper; later calls return the same object whatever context
        // they pass.
        if (instance == null) {
            instance = new AlarmDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way in. The helper's constructor opens nothing; the file
     * is opened on the first get*Database call.
     */
    private AlarmDatabase(Context context) {
        // A null factory means the default cursor factory. The version tells the helper whether
        // onCreate or onUpgrade is due.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file does not exist yet, inside its own
     * transaction, so a failure leaves no half-built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so it is the rowid itself and alarms are keyed by the ids
        // callers supply. The column order here matches ALARM_COLUMNS and the indexes readAlarm
        // uses.
        db.execSQL("CREATE TABLE " + TABLE_ALARMS + " ("
                + "id INTEGER PRIMARY KEY, label TEXT, enabled INTEGER, trigger_time INTEGER, "
                + "hour INTEGER, minute INTEGER, sunday INTEGER, monday INTEGER, tuesday INTEGER, "
                + "wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER, "
                + "snooze_minutes INTEGER, ringtone TEXT, ringtone_uri TEXT, volume INTEGER, "
                + "ring_duration INTEGER, vibration_pattern INTEGER, reminder INTEGER, auto_dismiss INTEGER, "
                + "sample_rate INTEGER, dismiss_delay INTEGER, repeat_mode INTEGER, snooze_enabled INTEGER, "
                + "vibrate INTEGER, active INTEGER, ring_count INTEGER, snooze_count INTEGER, "
                + "snooze_delay INTEGER, ring_timeout INTEGER, volume_level INTEGER, fade_in INTEGER, "
                + "created_time INTEGER, updated_time INTEGER)");
        // interval_id is not the rowid, so the rowid keeps the order the presets were added in
        db.execSQL("CREATE TABLE " + TABLE_INTERVALS + " ("
                + "interval_id INTEGER NOT NULL UNIQUE, title TEXT, repeat INTEGER, "
                + "work_title TEXT, work_time INTEGER, work_alarm TEXT, work_alarm_uri TEXT, work_volume INTEGER, "
                + "rest_title TEXT, rest_time INTEGER, rest_alarm TEXT, rest_alarm_uri TEXT, rest_volume INTEGER, "
                + "cycles INTEGER, sets INTEGER, total_time INTEGER, "
                + "finish_title TEXT, finish_alarm TEXT, finish_volume INTEGER, priority INTEGER, "
                + "start_alarm TEXT, start_alarm_uri TEXT, start_volume INTEGER, start_time INTEGER, "
                + "extra_alarm TEXT, extra_alarm_uri TEXT, extra_volume INTEGER, tail_time INTEGER, "
                + "tail_alarm TEXT, tail_alarm_uri TEXT, tail_volume INTEGER)");
        // One row per timer id, and rows are only added by insertTimerPreset. Every timer update
        // method silently changes nothing while the row is missing.
        db.execSQL("CREATE TABLE " + TABLE_TIMER + " ("
                + "id INTEGER PRIMARY KEY, state INTEGER, sound_type INTEGER, sound_name TEXT, "
                + "sound_uri TEXT, alarm_position INTEGER, timer_time INTEGER, remaining_time INTEGER, "
                + "last_update_time INTEGER, default_ring_repeat INTEGER, loop_timer INTEGER, "
                + "loop_repeat INTEGER, current_loop INTEGER, loop_ring_repeat INTEGER, vibrate INTEGER)");
    }

    /**
     * Raising DATABASE_VERSION makes existing installs call this. Because it changes nothing,
     * their tables keep the version 1 columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far, so there is nothing to migrate.
    }

    /**
     * Ids are bound as text. SQLite applies the INTEGER column's affinity to "5" before comparing,
     * so it matches the row whose id is 5.
     */
    private static String[] idArg(long id) {
        return new String[]{String.valueOf(id)};
    }

    // ------------------------------------------------------------------ alarms

    /**
     * Every screen doubles apostrophes in a label before saving (Bob's becomes Bob''s), as SQL
     * text needs. The label is bound as a value here, so the doubling is undone and the label is
     * stored, and read back, as it was typed.
     */
    private static String unescapeQuotes(String label) {
        // null passes through and is stored as SQL NULL. replace covers every occurrence, so It''s
        // Joe''s becomes It's Joe's.
        return label == null ? null : label.replace("''", "'");
    }

    /**
     * Column names are positional slots, not meanings: each value goes to the column at its
     * constructor position. For example, the sound type lands in snooze_minutes and the snooze
     * method in volume, and readAlarm hands them back as the same constructor arguments. Change a
     * column only together with ALARM_COLUMNS, the CREATE statement and readAlarm.
     */
    private static ContentValues alarmValues(AlarmData alarm) {
        ContentValues values = new ContentValues();
        // The alarm's own id is written, so the row is keyed by it rather than by a rowid SQLite
        // would pick.
        values.put("id", alarm.getId());
        values.put("label", unescapeQuotes(alarm.getLabel()));
        values.put("enabled", alarm.getEnabled());
        values.put("trigger_time", alarm.getTriggerTime());
        values.put("hour", alarm.getHour());
        values.put("minute", alarm.getMinute());
        values.put("sunday", alarm.getSunday());
        values.put("monday", alarm.getMonday());
        values.put("tuesday", alarm.getTuesday());
        values.put("wednesday", alarm.getWednesday());
        values.put("thursday", alarm.getThursday());
        values.put("friday", alarm.getFriday());
        values.put("saturday", alarm.getSaturday());
        values.put("snooze_minutes", alarm.getSoundType());
        values.put("ringtone", alarm.getRingtone());
        // A null uri is stored as SQL NULL and reads back as null from getString.
        values.put("ringtone_uri", alarm.getRingtoneUri());
        values.put("volume", alarm.getSnoozeMethod());
        values.put("ring_duration", alarm.getSnoozeDuration());
        values.put("vibration_pattern", alarm.getAutoSnoozeDuration());
        values.put("reminder", alarm.getReduceSnoozesBy());
        values.put("auto_dismiss", alarm.getMaxSnoozes());
        values.put("sample_rate", alarm.getDismissMethod());
        values.put("dismiss_delay", alarm.getAutoDismissDuration());
        values.put("repeat_mode", alarm.getCrescendoEnabled());
        values.put("snooze_enabled", alarm.getTimeToMaxVolume());
        values.put("vibrate", alarm.getMaxVolume());
        values.put("active", alarm.getVibrateEnabled());
        values.put("ring_count", alarm.getRingCount());
        values.put("snooze_count", alarm.getSoundPosition());
        values.put("snooze_delay", alarm.getSnoozeMathProblems());
        values.put("ring_timeout", alarm.getSnoozeMathLevel());
        values.put("volume_level", alarm.getDismissMathProblems());
        values.put("fade_in", alarm.getDismissMathLevel());
        // The skip pair is kept in created_time and updated_time, the same two columns
        // updateTriggerTimes writes.
        values.put("created_time", alarm.getSkippedTime());
        values.put("updated_time", alarm.getNextAfterSkipTime());
        return values;
    }

    /**
     * Reads by index in ALARM_COLUMNS order. Indexes 0, 3, 33 and 34 are longs; 1, 14 and 15 are
     * strings; the rest are ints.
     */
    private static AlarmData readAlarm(Cursor c) {
        return new AlarmData(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getInt(5),
                c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11), c.getInt(12),
                c.getInt(13), c.getString(14), c.getString(15), c.getInt(16), c.getInt(17), c.getInt(18),
                c.getInt(19), c.getInt(20), c.getInt(21), c.getInt(22), c.getInt(23), c.getInt(24),
                c.getInt(25), c.getInt(26), c.getInt(27), c.getInt(28), c.getInt(29), c.getInt(30),
                c.getInt(31), c.getInt(32), c.getLong(33), c.getLong(34));
    }

    /**
     * The list is filled inside try-with-resources, so the cursor closes before returning even if
     * a read throws. No rows gives an empty list, never null.
     */
    private ArrayList<AlarmData> queryAlarms(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<AlarmData> alarms = new ArrayList<>();
        // groupBy and having are unused. A null orderBy leaves the order to SQLite, which only
        // getAlarm relies on, where at most one row matches.
        try (Cursor c = getReadableDatabase().query(TABLE_ALARMS, ALARM_COLUMNS, selection, selectionArgs,
                null, null, orderBy)) {
            while (c.moveToNext()) {
                alarms.add(readAlarm(c));
            }
        }
        return alarms;
    }

    /**
     * Inserts the alarm, or replaces the row that has its id (the preview row 99 is saved again
     * for every preview).
     */
    public void saveAlarm(AlarmData alarm) {
        // REPLACE deletes any row with the same id and inserts the new one, so every column is
        // overwritten and nothing of the old row survives.
        getWritableDatabase().insertWithOnConflict(TABLE_ALARMS, null, alarmValues(alarm),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row has this id.
     */
    public AlarmData getAlarm(long id) {
        // id is the primary key, so at most one row can match.
        ArrayList<AlarmData> alarms = queryAlarms("id = ?", idArg(id), null);
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /**
     * Overwrites every column of the row with this id. The arguments follow the AlarmData
     * constructor.
     */
    public void updateAlarm(long id, String label, int enabled, long triggerTime, int hour, int minute,
                            int sunday, int monday, int tuesday, int wednesday, int thursday,
                            int friday, int saturday, int soundType, String ringtone,
                            String ringtoneUri, int snoozeMethod, int snoozeDuration,
                            int autoSnoozeDuration, int reduceSnoozesBy, int maxSnoozes,
                            int dismissMethod, int autoDismissDuration, int crescendoEnabled,
                            int timeToMaxVolume, int maxVolume, int vibrateEnabled, int ringCount,
                            int soundPosition, int snoozeMathProblems, int snoozeMathLevel,
                            int dismissMathProblems, int dismissMathLevel,
                            long skippedTime, long nextAfterSkipTime) {
        // Building an AlarmData lets alarmValues do the column mapping, so this method and
        // saveAlarm write identical columns. When no row has this id nothing changes; only
        // saveAlarm also inserts.
        AlarmData alarm = new AlarmData(id, label, enabled, triggerTime, hour, minute,
                sunday, monday, tuesday, wednesday, thursday, friday, saturday, soundType, ringtone,
                ringtoneUri, snoozeMethod, snoozeDuration, autoSnoozeDuration, reduceSnoozesBy,
                maxSnoozes, dismissMethod, autoDismissDuration, crescendoEnabled, timeToMaxVolume,
                maxVolume, vibrateEnabled, ringCount, soundPosition, snoozeMathProblems,
                snoozeMathLevel, dismissMathProblems, dismissMathLevel, skippedTime, nextAfterSkipTime);
        getWritableDatabase().update(TABLE_ALARMS, alarmValues(alarm), "id = ?", idArg(id));
    }

    public void deleteAlarm(long id) {
        // Deleting an id that has no row is a no-op.
        getWritableDatabase().delete(TABLE_ALARMS, "id = ?", idArg(id));
    }

    /**
     * Changes only enabled, leaving trigger_time as it was.
     */
    public void setAlarmEnabled(long id, int enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        getWritableDatabase().update(TABLE_ALARMS, values, "id = ?", idArg(id));
    }

    /**
     * Both columns change in a single UPDATE, so no reader sees the new trigger time with the old
     * flag.
     */
    public void updateTrigger(long id, long triggerTime, int enabled) {
        ContentValues values = new ContentValues();
        values.put("trigger_time", triggerTime);
        values.put("enabled", enabled);
        getWritableDatabase().update(TABLE_ALARMS, values, "id = ?", idArg(id));
    }

    /**
     * skippedTime holds the skipped occurrence (a skip is pending while it lies ahead) and
     * nextAfterSkipTime the next trigger of a repeating alarm; 0 and 0 clear a skip.
     */
    public void updateTriggerTimes(long id, long skippedTime, long nextAfterSkipTime) {
        // Only the two skip columns change; the rest of the alarm row stays as it was.
        ContentValues values = new ContentValues();
        values.put("created_time", skippedTime);
        values.put("updated_time", nextAfterSkipTime);
        getWritableDatabase().update(TABLE_ALARMS, values, "id = ?", idArg(id));
    }

    /**
     * There is no range check; values other than 1 and 2 give trigger-time order, as alarmOrder
     * shows.
     */
    public void setSortMethod(int sortMethod) {
        this.sortMethod = sortMethod;
    }

    /**
     * 1 gives enabled first and 2 gives hour and minute. 0, or any other value such as 5, falls
     * through to trigger time.
     */
    private static String alarmOrder(int sortMethod) {
        if (sortMethod == 1) {
            return ORDER_ACTIVE_FIRST;
        } else if (sortMethod == 2) {
            return ORDER_BY_TIME;
        }
        return ORDER_BY_TRIGGER;
    }

    /**
     * Every alarm, in the order set by setSortMethod.
     */
    public ArrayList<AlarmData> getAlarms() {
        // Every order ends on id, so rows with equal keys keep a fixed order.
        return queryAlarms(null, null, alarmOrder(sortMethod));
    }

    /**
     * Every alarm, enabled ones first, each group by hour and minute.
     */
    public ArrayList<AlarmData> getActiveAlarms() {
        // Always uses the enabled-first order, whatever sortMethod holds.
        return queryAlarms(null, null, ORDER_ACTIVE_FIRST);
    }

    public ArrayList<AlarmData> getAlarmsByTime() {
        return queryAlarms(null, null, ORDER_BY_TIME);
    }

    /**
     * Ordered by id, which is the rowid, ignoring sortMethod.
     */
    public ArrayList<AlarmData> getAllAlarms() {
        return queryAlarms(null, null, "id");
    }

    /**
     * One-time alarms (no weekday set) whose trigger time has passed. AlarmScheduler.getAlarmList
     * adds them after the upcoming alarms, which hold every one-time alarm still ahead.
     */
    public ArrayList<AlarmData> getOneTimeAlarms() {
        // Compares wall-clock milliseconds from System.currentTimeMillis with trigger_time, so
        // trigger times must be stored in that unit. Because of <=, an alarm due exactly now
        // counts as passed. With now at 1000, triggers of 999 and 1000 are returned and 1001 is
        // not.
        return queryAlarms("sunday = 0 AND monday = 0 AND tuesday = 0 AND wednesday = 0 AND thursday = 0"
                        + " AND friday = 0 AND saturday = 0 AND trigger_time <= ?",
                new String[]{String.valueOf(System.currentTimeMillis())}, ORDER_BY_TRIGGER);
    }

    // ---------------------------------------------------------- interval presets

    private static ContentValues intervalValues(IntervalPreset preset) {
        // As with alarms, columns are slots matched to IntervalPreset constructor positions.
        // repeat holds the selected flag, cycles the sets per cycle, sets the cycle count and
        // total_time the cycle recovery time. priority holds the countdown alert, and each
        // *_volume column a sound position.
        ContentValues values = new ContentValues();
        // interval_id is UNIQUE, so this value must differ from every stored preset's.
        values.put("interval_id", preset.getIntervalId());
        values.put("title", preset.getTitle());
        // This is the column setSelectedInterval sets to 1 for one preset and 0 for all others.
        values.put("repeat", preset.getSelectedFlag());
        values.put("work_title", preset.getWorkTitle());
        values.put("work_time", preset.getWorkTime());
        values.put("work_alarm", preset.getWorkAlarm());
        values.put("work_alarm_uri", preset.getWorkAlarmUri());
        values.put("work_volume", preset.getWorkSoundPosition());
        values.put("rest_title", preset.getRestTitle());
        values.put("rest_time", preset.getRestTime());
        values.put("rest_alarm", preset.getRestAlarm());
        values.put("rest_alarm_uri", preset.getRestAlarmUri());
        values.put("rest_volume", preset.getRestSoundPosition());
        values.put("cycles", preset.getSetsPerCycle());
        values.put("sets", preset.getCycleCount());
        values.put("total_time", preset.getCycleRecoveryTime());
        values.put("finish_title", preset.getFinishTitle());
        values.put("finish_alarm", preset.getFinishAlarm());
        values.put("finish_volume", preset.getFinishSoundPosition());
        values.put("priority", preset.getCountdownAlert());
        values.put("start_alarm", preset.getStartAlarm());
        values.put("start_alarm_uri", preset.getStartAlarmUri());
        values.put("start_volume", preset.getStartSoundPosition());
        values.put("start_time", preset.getStartTime());
        values.put("extra_alarm", preset.getExtraAlarm());
        values.put("extra_alarm_uri", preset.getExtraAlarmUri());
        values.put("extra_volume", preset.getExtraSoundPosition());
        values.put("tail_time", preset.getTailTime());
        values.put("tail_alarm", preset.getTailAlarm());
        values.put("tail_alarm_uri", preset.getTailAlarmUri());
        values.put("tail_volume", preset.getTailSoundPosition());
        return values;
    }

    /**
     * Index order follows INTERVAL_COLUMNS. The id and the times at 4, 9, 15, 23 and 27 are longs;
     * titles, alarms and uris are strings; the rest are ints.
     */
    private static IntervalPreset readInterval(Cursor c) {
        return new IntervalPreset(c.getLong(0), c.getString(1), c.getInt(2),
                c.getString(3), c.getLong(4), c.getString(5), c.getString(6), c.getInt(7),
                c.getString(8), c.getLong(9), c.getString(10), c.getString(11), c.getInt(12),
                c.getInt(13), c.getInt(14), c.getLong(15), c.getString(16), c.getString(17), c.getInt(18),
                c.getInt(19), c.getString(20), c.getString(21), c.getInt(22), c.getLong(23),
                c.getString(24), c.getString(25), c.getInt(26), c.getLong(27),
                c.getString(28), c.getString(29), c.getInt(30));
    }

    /**
     * limit is the SQL LIMIT text, or null for none. Rows always come in rowid order, so callers
     * get presets in the order they were inserted.
     */
    private ArrayList<IntervalPreset> queryIntervals(String selection, String[] selectionArgs, String limit) {
        ArrayList<IntervalPreset> presets = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_INTERVALS, INTERVAL_COLUMNS, selection, selectionArgs,
                null, null, ORDER_INTERVALS, limit)) {
            while (c.moveToNext()) {
                presets.add(readInterval(c));
            }
        }
        return presets;
    }

    /**
     * Counts rows with a COUNT query without loading any preset.
     */
    public int getIntervalCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_INTERVALS);
    }

    /**
     * The preset's own id is its key.
     */
    public void addInterval(IntervalPreset preset) {
        // insert returns -1 instead of throwing on a constraint failure. A preset whose
        // interval_id already exists is therefore not added, the stored one stays unchanged, and
        // nothing reports it.
        getWritableDatabase().insert(TABLE_INTERVALS, null, intervalValues(preset));
    }

    /**
     * Returns null when no preset has this id.
     */
    public IntervalPreset getInterval(long intervalId) {
        // interval_id is UNIQUE, so at most one row can match.
        ArrayList<IntervalPreset> presets = queryIntervals("interval_id = ?", idArg(intervalId), null);
        return presets.isEmpty() ? null : presets.get(0);
    }

    /**
     * Gives an empty list, not null, when there are no presets.
     */
    public ArrayList<IntervalPreset> getAllIntervals() {
        return queryIntervals(null, null, null);
    }

    /**
     * The earliest added preset, or null when there is none.
     */
    public IntervalPreset getFirstIntervalPreset() {
        // A LIMIT of "1" with rowid order returns only the first-inserted row.
        ArrayList<IntervalPreset> presets = queryIntervals(null, null, "1");
        return presets.isEmpty() ? null : presets.get(0);
    }

    /**
     * Overwrites the preset with this id. The arguments follow the IntervalPreset constructor.
     */
    public void updateInterval(long intervalId, String title, int selectedFlag, String workTitle, long workTime,
                               String workAlarm, String workAlarmUri, int workSoundPosition, String restTitle,
                               long restTime, String restAlarm, String restAlarmUri, int restSoundPosition,
                               int setsPerCycle, int cycleCount, long cycleRecoveryTime, String finishTitle,
                               String finishAlarm, int finishSoundPosition, int countdownAlert, String startAlarm,
                               String startAlarmUri, int startSoundPosition, long startTime, String extraAlarm,
                               String extraAlarmUri, int extraSoundPosition, long tailTime, String tailAlarm,
                               String tailAlarmUri, int tailSoundPosition) {
        IntervalPreset preset = new IntervalPreset(intervalId, title, selectedFlag, workTitle, workTime, workAlarm,
                workAlarmUri, workSoundPosition, restTitle, restTime, restAlarm, restAlarmUri, restSoundPosition,
                setsPerCycle, cycleCount, cycleRecoveryTime, finishTitle, finishAlarm, finishSoundPosition,
                countdownAlert, startAlarm, startAlarmUri, startSoundPosition, startTime, extraAlarm, extraAlarmUri,
                extraSoundPosition, tailTime, tailAlarm, tailAlarmUri, tailSoundPosition);
        // Matches by interval_id and leaves the rowid alone, so the preset keeps its place in the
        // list. If no row has that id, nothing changes.
        getWritableDatabase().update(TABLE_INTERVALS, intervalValues(preset), "interval_id = ?",
                idArg(intervalId));
    }

    public void deleteInterval(long intervalId) {
        getWritableDatabase().delete(TABLE_INTERVALS, "interval_id = ?", idArg(intervalId));
    }

    /**
     * Marks this preset as the selected one (repeat 1) and clears the mark on all others.
     */
    public void setSelectedInterval(long intervalId) {
        // Both updates share one transaction, so readers never see zero or two selected presets
        // mid-change. If intervalId matches no row, the commit still clears every mark.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cleared = new ContentValues();
            cleared.put("repeat", 0);
            // A null where clause updates every row, including the one about to be selected.
            db.update(TABLE_INTERVALS, cleared, null, null);
            ContentValues selected = new ContentValues();
            selected.put("repeat", 1);
            db.update(TABLE_INTERVALS, selected, "interval_id = ?", idArg(intervalId));
            // Without this mark, endTransaction rolls both updates back.
            db.setTransactionSuccessful();
        } finally {
            // Runs even when an update throws, and commits only if the transaction was marked
            // successful.
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ timer

    private Cursor queryTimer(long id, String... columns) {
        // columns is varargs, so one name or a whole array works. The caller must close the
        // returned cursor.
        return getReadableDatabase().query(TABLE_TIMER, columns, "id = ?", idArg(id), null, null, null);
    }

    /**
     * 0 when the timer row is missing.
     */
    private long readTimerLong(long id, String column) {
        // Only the first row is read; id is the primary key, so there is no second.
        try (Cursor c = queryTimer(id, column)) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /**
     * Updating a missing id changes nothing and raises nothing, so setter calls made before
     * insertTimerPreset are lost.
     */
    private void updateTimer(long id, ContentValues values) {
        getWritableDatabase().update(TABLE_TIMER, values, "id = ?", idArg(id));
    }

    private void updateTimerInt(long id, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateTimer(id, values);
    }

    /**
     * Number of timer rows; it stays 0 until insertTimerPreset has run.
     */
    public int getTimerPresetCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_TIMER);
    }

    /**
     * id is INTEGER PRIMARY KEY, so inserting an id that already exists fails. insert then returns
     * -1 and the stored row stays as it was.
     */
    public void insertTimerPreset(TimerPreset preset) {
        ContentValues values = new ContentValues();
        values.put("id", preset.getId());
        values.put("state", preset.getTimerState());
        values.put("sound_type", preset.getSoundType());
        values.put("sound_name", preset.getSoundName());
        values.put("sound_uri", preset.getSoundUri());
        values.put("alarm_position", preset.getAlarmPosition());
        values.put("timer_time", preset.getTimerTime());
        values.put("remaining_time", preset.getRemainingTime());
        values.put("last_update_time", preset.getLastUpdateTime());
        values.put("default_ring_repeat", preset.getDefaultRingRepeat());
        values.put("loop_timer", preset.getLoopTimer());
        values.put("loop_repeat", preset.getLoopRepeat());
        values.put("current_loop", preset.getCurrentLoop());
        values.put("loop_ring_repeat", preset.getLoopRingRepeat());
        values.put("vibrate", preset.getVibrate());
        getWritableDatabase().insert(TABLE_TIMER, null, values);
    }

    /**
     * Returns null when the timer row is missing.
     */
    public TimerPreset getTimerPreset(long id) {
        // Cursor index i is TIMER_COLUMNS[i], from 0 for id through 14 for vibrate. Lengths and
        // times are read as longs.
        try (Cursor c = queryTimer(id, TIMER_COLUMNS)) {
            if (!c.moveToFirst()) {
                // Returning null lets callers tell a missing row from one that holds zeros.
                return null;
            }
            // The name and the last two constructor values are not stored
            return new TimerPreset(c.getLong(0), null, c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                    c.getInt(5), c.getLong(6), c.getLong(7), c.getLong(8), c.getInt(9), c.getInt(10),
                    c.getInt(11), c.getInt(12), c.getInt(13), c.getInt(14), 0, 0);
        }
    }

    /**
     * 0 idle, 1 paused, 2 running; 0 when the timer row is missing.
     */
    public int getTimerState(long id) {
        // The stored states 0, 1 and 2 fit in an int, so the cast loses nothing.
        return (int) readTimerLong(id, "state");
    }

    /**
     * Changes state only; remaining_time keeps its stored value.
     */
    public void setState(long id, int state) {
        updateTimerInt(id, "state", state);
    }

    /**
     * The set length in seconds.
     */
    public long getTimerTime(long id) {
        // Returns 0 when the row is missing, the same as a zero-length timer.
        return readTimerLong(id, "timer_time");
    }

    /**
     * Seconds left as last saved, not recomputed from last_update_time.
     */
    public long getTimerRemaining(long id) {
        return readTimerLong(id, "remaining_time");
    }

    /**
     * Stores a new length in seconds with the given state.
     */
    public void setTimerTime(long id, long seconds, int state) {
        // One update, so the new length and the state change together.
        ContentValues values = new ContentValues();
        values.put("timer_time", seconds);
        values.put("state", state);
        updateTimer(id, values);
    }

    /**
     * Writes state, remaining seconds and the loop count in one update, for moments when all three
     * change together.
     */
    public void updateTimerState(long id, int state, long remainingTime, int currentLoop) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("remaining_time", remainingTime);
        values.put("current_loop", currentLoop);
        updateTimer(id, values);
    }

    /**
     * Touches only remaining_time; state and timestamp keep their stored values.
     */
    public void saveRemainingTime(long id, long remainingTime) {
        ContentValues values = new ContentValues();
        values.put("remaining_time", remainingTime);
        updateTimer(id, values);
    }

    public void saveRemainingTimeAndState(long id, long remainingTime, int state) {
        ContentValues values = new ContentValues();
        values.put("remaining_time", remainingTime);
        values.put("state", state);
        updateTimer(id, values);
    }

    /**
     * lastUpdateTime is a SystemClock.elapsedRealtime() value.
     */
    public void saveRemainingTimeAndTimestamp(long id, long remainingTime, long lastUpdateTime) {
        // Both columns are written in one UPDATE, so the elapsed time since lastUpdateTime always
        // applies to this exact remaining value.
        ContentValues values = new ContentValues();
        values.put("remaining_time", remainingTime);
        values.put("last_update_time", lastUpdateTime);
        updateTimer(id, values);
    }

    /**
     * The alert sound as a Uri string; empty, never null, when none is stored.
     */
    public String getTimerToneUri(long id) {
        // isNull is checked first because getString returns null for a NULL cell.
        try (Cursor c = queryTimer(id, "sound_uri")) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        }
        return "";
    }

    /**
     * [0] state, [1] sound type, [2] default ring repeat, [3] loop timer, [4] loop repeat,
     * [5] current loop, [6] loop ring repeat, [7] vibrate. All 0 when the timer row is missing.
     */
    public int[] getSoundSettings(long id) {
        // New Java arrays are zero-filled, so skipping the loop when no row exists yields the
        // all-zero result.
        int[] settings = new int[SOUND_SETTING_COLUMNS.length];
        try (Cursor c = queryTimer(id, SOUND_SETTING_COLUMNS)) {
            if (c.moveToFirst()) {
                // Index i matches SOUND_SETTING_COLUMNS[i], so the array order follows that
                // constant.
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = c.getInt(i);
                }
            }
        }
        return settings;
    }

    /**
     * The loop timer flag: 0 rings when the countdown ends, 1 loops.
     */
    public int getLoopTimer(long id) {
        // Uses the same missing-row 0 and int cast as getTimerState.
        return (int) readTimerLong(id, "loop_timer");
    }

    public void setCurrentLoop(long id, int currentLoop) {
        updateTimerInt(id, "current_loop", currentLoop);
    }

    /**
     * Changes only sound_type; the sound name and uri stay as stored.
     */
    public void updateSoundType(long id, int soundType) {
        updateTimerInt(id, "sound_type", soundType);
    }

    /**
     * Leaves alarm_position as stored; updateAlarmSound also sets it.
     */
    public void updateSound(long id, int soundType, String soundName, String soundUri) {
        ContentValues values = new ContentValues();
        values.put("sound_type", soundType);
        values.put("sound_name", soundName);
        values.put("sound_uri", soundUri);
        updateTimer(id, values);
    }

    public void updateAlarmSound(long id, int soundType, int alarmPosition, String soundName, String soundUri) {
        ContentValues values = new ContentValues();
        values.put("sound_type", soundType);
        values.put("alarm_position", alarmPosition);
        values.put("sound_name", soundName);
        values.put("sound_uri", soundUri);
        updateTimer(id, values);
    }

    /**
     * Stores the count as given, with no range check.
     */
    public void updateDefaultRingRepeat(long id, int count) {
        updateTimerInt(id, "default_ring_repeat", count);
    }

    public void updateLoopRepeat(long id, int count) {
        updateTimerInt(id, "loop_repeat", count);
    }

    public void updateLoopRingRepeat(long id, int count) {
        updateTimerInt(id, "loop_ring_repeat", count);
    }

    public void updateLoopTimer(long id, int loopTimer) {
        updateTimerInt(id, "loop_timer", loopTimer);
    }

    /**
     * A 0/1 flag, like loop_timer.
     */
    public void updateVibrate(long id, int vibrate) {
        updateTimerInt(id, "vibrate", vibrate);
    }
}
