/*
 * Works out which stored alarm should ring next, arms it with the system AlarmManager, and builds
 * the time-sorted list of upcoming occurrences. updateNextAlarm walks the database alarms and uses
 * scheduleOnWeekday and updateEarliestTrigger to fold each repeating alarm's next weekday slot
 * into the shared static pair nextTriggerTime and nextAlarmId. It then hands the winner to
 * AlarmService on API 26 and up, to setAlarmClock plus scheduleCheckAlarm on API 21 to 25, or to
 * setExactAlarm below that. cancelStaleAlarmClock, skipNextOccurrence, refreshIfNoAlarmClock and
 * cancelAlarmReceiver first inspect or clear the pending system alarm and then call
 * updateNextAlarm to rebuild the schedule. getAlarmList fills the static alarmList through
 * addToAlarmList and addRepeatingOccurrence, so addToAlarmList needs getAlarmList to have created
 * that list first.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.receiver.AlarmReceiver;
import com.caltalia.stopwatchtimer.service.AlarmService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class AlarmScheduler {

    /**
     * Upcoming occurrences built by getAlarmList. Each call replaces it with a new list, which is
     * then filled through addToAlarmList or by adding the alarm objects directly.
     */
    private static ArrayList<AlarmData> alarmList;
    /**
     * System alarm service, fetched lazily by whichever method needs it first and shared by every
     * method afterwards.
     */
    private static AlarmManager alarmManager;

    /**
     * Running result of updateNextAlarm. It starts at the current time and is raised or lowered as
     * alarms are walked, so it still equals that starting time when no alarm was picked.
     */
    private static long nextTriggerTime;
    /**
     * Not reset between calls to updateNextAlarm, so it keeps the previous winner whenever no new
     * alarm is picked.
     */
    private static long nextAlarmId; //Holds the id of the alarm that is set next

    /**
     * On API 26 and above, re-arms the alarm clock for alarmId only when the system reports no
     * next alarm clock or one at a different time, so repeated calls with the same time do not
     * register it again. Below API 26 it does nothing.
     */
    public static void updateAlarmClock(long alarmId, long triggerTime, Context context) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (alarmManager != null) {
                AlarmManager.AlarmClockInfo nextAlarmClockInfo = alarmManager.getNextAlarmClock();
                if (nextAlarmClockInfo == null || nextAlarmClockInfo.getTriggerTime() != triggerTime)
                    setAlarmClock(context, alarmId, triggerTime);
            }
        }
    }

    /**
     * Cancels the pending alarm clock when the system's next alarm clock equals alarmTime or
     * alarmTime plus 1 to 7 whole days (86,400,000 ms is one day, 604,800,000 ms is seven). That
     * covers any occurrence of a repeating alarm within the coming week. After that, a reschedule
     * follows unless skipReschedule is set. Nothing at all happens when the system reports no
     * next alarm clock.
     */
    public static void cancelStaleAlarmClock(long alarmId, long alarmTime, boolean isRepeatAlarm, boolean skipReschedule, Context context) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (alarmManager != null) {
                AlarmManager.AlarmClockInfo nextAlarmClockInfo = alarmManager.getNextAlarmClock();
                if (nextAlarmClockInfo != null) {
                    if (isRepeatAlarm) {
                        // Example: alarmTime is Monday 07:00 and the system's next alarm clock is
                        // Wednesday 07:00. That equals alarmTime + 172800000, so the alarm is
                        // cancelled.
                        if (alarmTime == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 86400000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 172800000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 259200000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 345600000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 432000000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 518400000) == nextAlarmClockInfo.getTriggerTime() ||
                                (alarmTime + 604800000) == nextAlarmClockInfo.getTriggerTime())
                            cancelAlarm(alarmId, context);
                    } else {
                        if (alarmTime == nextAlarmClockInfo.getTriggerTime())
                            cancelAlarm(alarmId, context);
                    }
                    // Runs whether or not anything matched above, as long as the system reported a
                    // next alarm clock.
                    if (!skipReschedule)
                        updateNextAlarm(context, false);
                }
            }
        }
    }

    /**
     * Rebuilds the two PendingIntents that setAlarmClock registers: the activity with request code
     * 57, and the broadcast with request code 58 and the same action and receiver. PendingIntent
     * matching ignores extras, so these find the registered ones whatever alarmId is passed. The
     * activity intent is cancelled directly and the broadcast is removed from AlarmManager. This
     * method does not reschedule anything afterwards.
     */
    public static void cancelAlarm(long alarmId, Context context) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // When the sound preference reads false, AlarmService is sent its stop action before
        // anything is cancelled.
        if (!AppPrefs.isAlarmSoundEnabled(context))
            stopAlarmSound(context);
        Intent i = new Intent(context, AddAlarmActivity.class);
        i.putExtra("Alarm_Id", alarmId);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent for code 57 is returned with its
        // extras replaced, so cancel() acts on the one given to the alarm clock.
        PendingIntent activityIntent = PendingIntent.getActivity(context.getApplicationContext(), 57, i, PendingIntent.FLAG_UPDATE_CURRENT);
        activityIntent.cancel();
        Intent j = new Intent(context, AlarmReceiver.class);
        j.putExtra("get_al_id", alarmId);
        j.setAction("com_caltalia_start_al_activity");
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 58, j, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null)
            alarmManager.cancel(pi);
    }

    /**
     * Recomputes the schedule only when the system reports no pending alarm clock at all. Below
     * API 21 it does nothing.
     */
    public static void refreshIfNoAlarmClock(Context context) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (alarmManager != null) {
                AlarmManager.AlarmClockInfo nextAlarmClockInfo = alarmManager.getNextAlarmClock();
                if (nextAlarmClockInfo == null) {
                    updateNextAlarm(context, false);
                }
            }
        }
    }

    /**
     * Registers an alarm clock at alarmTime. Its show intent opens AddAlarmActivity for alarmId,
     * and its operation broadcasts to AlarmReceiver. The request codes and the action are fixed,
     * so each call reuses the same PendingIntent, and a new alarm clock replaces the previous one
     * instead of adding a second. Below API 21 nothing is registered.
     */
    private static void setAlarmClock(Context context, long alarmId, long alarmTime) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AddAlarmActivity.class);
        intent.putExtra("Alarm_Id", alarmId);
        PendingIntent sender = PendingIntent.getActivity(context.getApplicationContext(), 57, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent i = new Intent(context, AlarmReceiver.class);
        i.putExtra("get_al_id", alarmId);
        i.setAction("com_caltalia_start_al_activity");
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 58, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // sender is what the system opens from its alarm clock display; pi is what fires
                // at alarmTime.
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(alarmTime, sender);
                alarmManager.setAlarmClock(ac, pi);
            }
        }
    }

    /**
     * Picks the enabled alarm with an id above 100 whose next occurrence is soonest, and arms it.
     * The first qualifying alarm seeds nextTriggerTime with pass 0, where only a time after now
     * counts. Every later alarm uses pass 1, which only replaces the current value with an earlier
     * future time. isFromAlarmEditor only decides whether a toast is shown.
     */
    public static void updateNextAlarm(Context context, boolean isFromAlarmEditor) {
        AlarmDatabase db = AlarmDatabase.getInstance(context);
        db.setSortMethod(0);
        Calendar currentTimeDate = Calendar.getInstance();
        int currentDayOfWeek = currentTimeDate.get(Calendar.DAY_OF_WEEK);
        // Kept apart from currentTimeDate, which is repointed at each alarm's hour and minute, so
        // all comparisons in the loop use one fixed current time.
        long now = Calendar.getInstance().getTimeInMillis();
        // Starting at now means the first candidate must lie in the future to replace it. If
        // nothing replaces it, the check after the loop sees no alarm ahead.
        nextTriggerTime = now;
        ArrayList<AlarmData> alarms = db.getAlarms();
        {
            int i = 0;
            for (AlarmData a : alarms) {
                // Alarms with ids of 100 or below take no part in scheduling.
                if (a.getId() > 100) {
                    if (a.getEnabled() == 1) {
                        // Set calendar to the alarm time by HOUR, MINUTE, SECOND & MILLISECOND
                        currentTimeDate.set(Calendar.HOUR_OF_DAY, a.getHour());
                        currentTimeDate.set(Calendar.MINUTE, a.getMinute());
                        currentTimeDate.set(Calendar.SECOND, 0);
                        currentTimeDate.set(Calendar.MILLISECOND, 0);
                        int isSundayEnabled = a.getSunday();
                        // First alarm in the list
                        if (i == 0) {
                            if (isSundayEnabled != 0 || a.getMonday() != 0 || a.getTuesday() != 0 || a.getWednesday() != 0 || a.getThursday() != 0 || a.getFriday() != 0 || a.getSaturday() != 0) {
                                // A skip counts until the occurrence after it has passed.
                                if (a.getNextAfterSkipTime() < now) {
                                    // Indexed Sunday = 0 to Saturday = 6, the same numbering as
                                    // the start index that scheduleOnWeekday passes on.
                                    int[] days = new int[]{a.getSunday(), a.getMonday(), a.getTuesday(), a.getWednesday(), a.getThursday(), a.getFriday(), a.getSaturday()};
                                    scheduleOnWeekday(currentDayOfWeek, days, currentTimeDate, 0, a);
                                } else {
                                    // A skip is still in force, so the stored time after the skip
                                    // stands in for the weekday search.
                                    if (nextTriggerTime < a.getNextAfterSkipTime()) {
                                        nextAlarmId = a.getId();
                                        nextTriggerTime = a.getNextAfterSkipTime();
                                    }
                                }
                            } else {
                                if (nextTriggerTime < a.getTriggerTime()) {
                                    nextAlarmId = a.getId();
                                    nextTriggerTime = a.getTriggerTime();
                                } else {
                                    // A passed one-time alarm leaves the first place to the next
                                    // alarm, which sets the time of day of currentTimeDate again.
                                    continue;
                                }
                            }
                            // A fresh calendar for today is taken for the next alarm. i moves past
                            // 0, so every later alarm takes the pass 1 branches below.
                            currentTimeDate = Calendar.getInstance();
                            i++;
                            continue;
                        }
                        // Later repeating alarms go through pass 1, which only lowers
                        // nextTriggerTime to an earlier future time.
                        if (isSundayEnabled != 0 || a.getMonday() != 0 || a.getTuesday() != 0 || a.getWednesday() != 0 || a.getThursday() != 0 || a.getFriday() != 0 || a.getSaturday() != 0) {
                            if (a.getNextAfterSkipTime() < now) {
                                scheduleOnWeekday(currentDayOfWeek, new int[]{a.getSunday(), a.getMonday(), a.getTuesday(), a.getWednesday(), a.getThursday(), a.getFriday(), a.getSaturday()}, currentTimeDate, 1, a);
                            } else {
                                // A skipped alarm's stored time wins only if it is earlier than
                                // the current pick.
                                if (a.getNextAfterSkipTime() < nextTriggerTime) {
                                    nextAlarmId = a.getId();
                                    nextTriggerTime = a.getNextAfterSkipTime();
                                }
                            }
                        } else {
                            // A one-time alarm counts only while its time is still ahead.
                            if (a.getTriggerTime() < nextTriggerTime && a.getTriggerTime() > now) {
                                nextAlarmId = a.getId();
                                nextTriggerTime = a.getTriggerTime();
                            }
                        }
                        currentTimeDate = Calendar.getInstance();
                    }
                }
            }
            currentTimeDate = Calendar.getInstance();
            // When no alarm was picked, nextTriggerTime still equals the time read before the
            // loop, so this comparison with a fresh clock reading fails and the else branch runs.
            if (nextTriggerTime > currentTimeDate.getTimeInMillis()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Proceeds only if no wake time was stored within the last 1200 ms, so calls
                    // close together do not start the service twice; a stored 0 counts as none.
                    // Example: with a wake time stored at T, a call at T + 800 is skipped and one
                    // at T + 1500 proceeds.
                    if (!(AppPrefs.getAlarmWakeTime(context) + 1200L >= Calendar.getInstance().getTimeInMillis() && AppPrefs.getAlarmWakeTime(context) != 0)) {
                        AppPrefs.setAlarmWakeTime(Calendar.getInstance().getTimeInMillis(), context);
                        if (!AppPrefs.isAlarmSoundEnabled(context))
                            stopAlarmSound(context);
                        // From API 26, the service receives the chosen id and time instead of an
                        // alarm clock being set here.
                        startAlarmService(context, nextAlarmId, nextTriggerTime);
                        if (isFromAlarmEditor) {
                            if (!AppPrefs.isAlarmSoundEnabled(context))
                                Toast.makeText(context, "Alarm set!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // API 21 to 25 arm a system alarm clock plus a check alarm; below 21 only an
                    // exact RTC_WAKEUP broadcast is set.
                    if (alarmManager == null)
                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (alarmManager != null) {
                            AlarmManager.AlarmClockInfo nextAlarmClockInfo = alarmManager.getNextAlarmClock();
                            if (nextAlarmClockInfo != null) {
                                // getNextAlarmClock reflects the system's next alarm clock, which
                                // need not be one set here, so an earlier one does not keep this
                                // app's next alarm from being set.
                                if (nextAlarmId > 100) {
                                    setAlarmClock(context, nextAlarmId, nextTriggerTime);
                                    // schedule check alarm
                                    scheduleCheckAlarm(context, nextAlarmId, nextTriggerTime);
                                }
                            } else {
                                // Same action as when a next alarm clock exists, so the outcome
                                // does not depend on what getNextAlarmClock returned.
                                if (nextAlarmId > 100) {
                                    setAlarmClock(context, nextAlarmId, nextTriggerTime);
                                    // schedule check alarm
                                    scheduleCheckAlarm(context, nextAlarmId, nextTriggerTime);
                                }
                            }
                        }
                    } else
                        // set exact alarms for API <= 20
                        setExactAlarm(context, nextAlarmId, nextTriggerTime);
                }
            } else {
                // No alarm lies ahead, so nothing is armed and the service is only told to stop.
                if (!AppPrefs.isAlarmSoundEnabled(context))
                    stopAlarmSound(context);
            }
        }
    }

    /**
     * Appends a copy of a with triggerTime in place of its stored trigger time. Every other field
     * is passed through unchanged, so the order of these getters must match the AlarmData
     * constructor's parameter order.
     */
    private static void addToAlarmList(AlarmData a, long triggerTime) {
        alarmList.add(new AlarmData(
                a.getId(),
                a.getLabel(),
                a.getEnabled(),
                triggerTime,
                a.getHour(),
                a.getMinute(),
                a.getSunday(),
                a.getMonday(),
                a.getTuesday(),
                a.getWednesday(),
                a.getThursday(),
                a.getFriday(),
                a.getSaturday(),
                a.getSoundType(),
                a.getRingtone(),
                a.getRingtoneUri(),
                a.getSnoozeMethod(),
                a.getSnoozeDuration(),
                a.getAutoSnoozeDuration(),
                a.getReduceSnoozesBy(),
                a.getMaxSnoozes(),
                a.getDismissMethod(),
                a.getAutoDismissDuration(),
                a.getCrescendoEnabled(),
                a.getTimeToMaxVolume(),
                a.getMaxVolume(),
                a.getVibrateEnabled(),
                a.getRingCount(),
                a.getSoundPosition(),
                a.getSnoozeMathProblems(),
                a.getSnoozeMathLevel(),
                a.getDismissMathProblems(),
                a.getDismissMathLevel(),
                a.getSkippedTime(),
                a.getNextAfterSkipTime()
        ));
    }

    /**
     * Stores two times for the alarm. nextOccurrence is the next occurrence from now and
     * followingOccurrence is the one after it. If the system's next alarm clock is nextOccurrence,
     * that alarm is cancelled, and then everything is rescheduled.
     */
    public static void skipNextOccurrence(AlarmData a, Context context) {
        // Sunday-first array, indexes 0 to 6, matching the start indexes that the switches below
        // pass.
        int[] days = new int[]{a.getSunday(), a.getMonday(), a.getTuesday(), a.getWednesday(), a.getThursday(), a.getFriday(), a.getSaturday()};
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, a.getHour());
        c.set(Calendar.MINUTE, a.getMinute());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // Both initial values are always overwritten, because DAY_OF_WEEK always matches one of
        // the seven cases.
        long followingOccurrence = Calendar.getInstance().getTimeInMillis();
        long nextOccurrence = c.getTimeInMillis();
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                followingOccurrence = computeFollowingOccurrence(0, days, c.getTimeInMillis());
                break;
            case Calendar.MONDAY:
                followingOccurrence = computeFollowingOccurrence(1, days, c.getTimeInMillis());
                break;
            case Calendar.TUESDAY:
                followingOccurrence = computeFollowingOccurrence(2, days, c.getTimeInMillis());
                break;
            case Calendar.WEDNESDAY:
                followingOccurrence = computeFollowingOccurrence(3, days, c.getTimeInMillis());
                break;
            case Calendar.THURSDAY:
                followingOccurrence = computeFollowingOccurrence(4, days, c.getTimeInMillis());
                break;
            case Calendar.FRIDAY:
                followingOccurrence = computeFollowingOccurrence(5, days, c.getTimeInMillis());
                break;
            case Calendar.SATURDAY:
                followingOccurrence = computeFollowingOccurrence(6, days, c.getTimeInMillis());
                break;
        }
        // Example: today is Monday 08:00, with the alarm at 07:00 on Monday and Thursday.
        // nextOccurrence: Monday's slot has passed, so Thursday 07:00 (+3 days).
        // followingOccurrence: week 0 counts Thursday as the first, and week 1 counts next Monday
        // as the second, giving +7 days.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                nextOccurrence = computeNextOccurrence(0, days, c.getTimeInMillis());
                break;
            case Calendar.MONDAY:
                nextOccurrence = computeNextOccurrence(1, days, c.getTimeInMillis());
                break;
            case Calendar.TUESDAY:
                nextOccurrence = computeNextOccurrence(2, days, c.getTimeInMillis());
                break;
            case Calendar.WEDNESDAY:
                nextOccurrence = computeNextOccurrence(3, days, c.getTimeInMillis());
                break;
            case Calendar.THURSDAY:
                nextOccurrence = computeNextOccurrence(4, days, c.getTimeInMillis());
                break;
            case Calendar.FRIDAY:
                nextOccurrence = computeNextOccurrence(5, days, c.getTimeInMillis());
                break;
            case Calendar.SATURDAY:
                nextOccurrence = computeNextOccurrence(6, days, c.getTimeInMillis());
                break;
        }
        // Both times are written before any cancel or reschedule, so the updateNextAlarm call
        // below reads the new values.
        AlarmDatabase.getInstance(context).updateTriggerTimes(a.getId(), nextOccurrence, followingOccurrence);

        // Looks up AlarmManager locally instead of using the cached field.
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (am != null) {
                AlarmManager.AlarmClockInfo nextAlarmClockInfo = am.getNextAlarmClock();
                if (nextAlarmClockInfo != null) {
                    // Only an alarm clock armed exactly at the skipped occurrence is cancelled;
                    // any other pending clock is left as it is before the reschedule.
                    if (nextOccurrence == nextAlarmClockInfo.getTriggerTime())
                        cancelAlarm(a.getId(), context);
                }
            }
        }
        updateNextAlarm(context, false);
    }

    /**
     * Finds alarmId's next enabled weekday, starting from today (startIndex, Sunday = 0), and
     * folds it into nextTriggerTime and nextAlarmId. tentative is today's date at the alarm's hour
     * and minute. Each branch returns, so each offset is added once to that original value.
     * Example: today is Wednesday (3), alarm on Monday and Friday. order is {3,4,5,6,0,1,2};
     * days[3] and days[4] are 0 and days[5] is 1, so Friday's slot at +2 days is used.
     */
    private static void updateEarliestTrigger(int[] days, int startIndex, long tentative, int pass, long alarmId) {
        int[] order = null;
        if (startIndex == 0) {
            order = new int[]{0, 1, 2, 3, 4, 5, 6};
        } else if (startIndex == 1) {
            order = new int[]{1, 2, 3, 4, 5, 6, 0};
        } else if (startIndex == 2) {
            order = new int[]{2, 3, 4, 5, 6, 0, 1};
        } else if (startIndex == 3) {
            order = new int[]{3, 4, 5, 6, 0, 1, 2};
        } else if (startIndex == 4) {
            order = new int[]{4, 5, 6, 0, 1, 2, 3};
        } else if (startIndex == 5) {
            order = new int[]{5, 6, 0, 1, 2, 3, 4};
        } else if (startIndex == 6) {
            order = new int[]{6, 0, 1, 2, 3, 4, 5};
        }
        // Reached only for a startIndex outside 0 to 6, which scheduleOnWeekday never passes.
        if (order == null) return;
        // 0 (offset 0)
        if (days[order[0]] == 1) {
            // If today's slot is rejected in either pass, the search moves on to the following
            // weekdays, so a passed slot today falls through to the next enabled day or to next
            // week.
            if (pass == 0) {
                // first alarm: accept if later than the current value
                if (nextTriggerTime < tentative) {
                    nextTriggerTime = tentative;
                    nextAlarmId = alarmId;
                    return;
                }
            } else {
                // only accept if tentative is in the future and earlier than current earliest
                long now = Calendar.getInstance().getTimeInMillis();
                if (tentative > now && tentative < nextTriggerTime) {
                    nextTriggerTime = tentative;
                    nextAlarmId = alarmId;
                    return;
                }
            }
        }
// 1 (offset 1 day)
        if (days[order[1]] == 1) {
            // A slot one or more days past today's falls on a later day, so it is after now. Pass
            // 1 only needs to compare it with the current earliest, and pass 0 takes it outright.
            tentative += 24 * 60 * 60 * 1000; // +1 day
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// 2 (offset 2 days)
        if (days[order[2]] == 1) {
            tentative += 2 * 24 * 60 * 60 * 1000; // +2 days
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// 3 (offset 3 days)
        if (days[order[3]] == 1) {
            tentative += 3 * 24 * 60 * 60 * 1000; // +3 days
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// 4 (offset 4 days)
        if (days[order[4]] == 1) {
            tentative += 4 * 24 * 60 * 60 * 1000; // +4 days
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// 5 (offset 5 days)
        if (days[order[5]] == 1) {
            tentative += 5 * 24 * 60 * 60 * 1000; // +5 days
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// 6 (offset 6 days)
        if (days[order[6]] == 1) {
            tentative += 6 * 24 * 60 * 60 * 1000; // +6 days
            if (pass != 0 && tentative >= nextTriggerTime) return;
            nextTriggerTime = tentative;
            nextAlarmId = alarmId;
            return;
        }

// same weekday next week (offset 7 days)
        tentative += 7 * 24 * 60 * 60 * 1000; // +7 days
        if (pass != 0 && tentative >= nextTriggerTime) return;
        nextTriggerTime = tentative;
        nextAlarmId = alarmId;
    }

    /**
     * Returns the second upcoming enabled occurrence after now, counted from today's slot; the
     * first is what computeNextOccurrence gives. triggerTime must be today's date at the
     * alarm's hour and minute. Returns 0 when fewer than two enabled days are counted, and returns
     * triggerTime unchanged for a startIndex outside 0..6.
     */
    private static long computeFollowingOccurrence(int startIndex, int[] days, long triggerTime) {
        int[] order = null;
        if (startIndex == 0) {
            order = new int[]{0, 1, 2, 3, 4, 5, 6};
        } else if (startIndex == 1) {
            order = new int[]{1, 2, 3, 4, 5, 6, 0};
        } else if (startIndex == 2) {
            order = new int[]{2, 3, 4, 5, 6, 0, 1};
        } else if (startIndex == 3) {
            order = new int[]{3, 4, 5, 6, 0, 1, 2};
        } else if (startIndex == 4) {
            order = new int[]{4, 5, 6, 0, 1, 2, 3};
        } else if (startIndex == 5) {
            order = new int[]{5, 6, 0, 1, 2, 3, 4};
        } else if (startIndex == 6) {
            order = new int[]{6, 0, 1, 2, 3, 4, 5};
        }
        if (order == null) return triggerTime;

        long now = Calendar.getInstance().getTimeInMillis();
        // Counts enabled days in order (today only while its time is still ahead);
        // the second one counted gives the returned time
        int found = 0;
        // The body runs for weeks 0, 1 and 2. Each enabled day met
        // in order increments found, and the second one counted decides the return value. Example:
        // today is Monday (startIndex 1), Monday and Wednesday are enabled and today's time is
        // still ahead. Today counts as one and Wednesday as two, so triggerTime plus 2 days is
        // returned.
        for (int week = 0; week < 3; week++) {
            // Week 0 counts today only while its slot is ahead; weeks 1 and 2 count today's
            // weekday unconditionally, at +7 and +14 days. Example: only Monday is enabled and
            // today is Monday after the alarm time. Week 0 counts nothing, week 1 counts one, and
            // week 2 returns triggerTime plus 14 days.
            if (week == 0) {
                if (days[order[0]] == 1 && now < triggerTime) found++;
            } else if (week == 1) {
                if (days[order[0]] == 1 && ++found >= 2) return triggerTime + 7 * 24 * 60 * 60 * 1000;
            } else if (days[order[0]] == 1 && ++found >= 2) {
                return triggerTime + 14 * 24 * 60 * 60 * 1000;
            }

            // +1 day (later week: +8 days)
            if (days[order[1]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 1 : 8) * 24 * 60 * 60 * 1000L;

            // +2 days (later week: +9 days)
            if (days[order[2]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 2 : 9) * 24 * 60 * 60 * 1000L;

            // +3 days (later week: +10 days)
            if (days[order[3]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 3 : 10) * 24 * 60 * 60 * 1000L;

            // +4 days (later week: +11 days)
            if (days[order[4]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 4 : 11) * 24 * 60 * 60 * 1000L;

            // +5 days (later week: +12 days)
            if (days[order[5]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 5 : 12) * 24 * 60 * 60 * 1000L;

            // +6 days (later week: +13 days)
            if (days[order[6]] == 1 && ++found >= 2) return triggerTime + (week == 0 ? 6 : 13) * 24 * 60 * 60 * 1000L;
        }
        // Any enabled day is counted at least twice across the three weeks, so this is reached
        // only when no entry in days equals 1.
        return 0; // fallback: no second enabled day counted
    }

    /**
     * Translates Calendar.DAY_OF_WEEK (Sunday first) into the 0-based index used by days, and
     * passes today's slot from c together with pass. Any other value leaves the shared fields
     * untouched.
     */
    private static void scheduleOnWeekday(int currentDayOfWeek, int[] days, Calendar c, int pass, AlarmData a) {
        switch (currentDayOfWeek) {
            case Calendar.SUNDAY:
                updateEarliestTrigger(days, 0, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.MONDAY:
                updateEarliestTrigger(days, 1, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.TUESDAY:
                updateEarliestTrigger(days, 2, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.WEDNESDAY:
                updateEarliestTrigger(days, 3, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.THURSDAY:
                updateEarliestTrigger(days, 4, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.FRIDAY:
                updateEarliestTrigger(days, 5, c.getTimeInMillis(), pass, a.getId());
                break;

            case Calendar.SATURDAY:
                updateEarliestTrigger(days, 6, c.getTimeInMillis(), pass, a.getId());
                break;
        }
    }

    /**
     * Adds a to alarmList at its first enabled weekday after today, adding 1 to 7 days to nextDay.
     * order[0] is tomorrow, so an offset of 7 is today's weekday next week. Example: today is
     * Tuesday 08:00, alarm 07:30 on Tuesday and Thursday. order is {3,4,5,6,0,1,2}; Wednesday (3)
     * is off and Thursday (4) is on, so nextDay plus 2 days is added.
     */
    private static void addRepeatingOccurrence(int[] days, int currentDayOfWeek, long nextDay, AlarmData a) {
        int[] order = null;
        if (currentDayOfWeek == Calendar.SUNDAY) {
            order = new int[]{1, 2, 3, 4, 5, 6, 0};
        } else if (currentDayOfWeek == Calendar.MONDAY) {
            order = new int[]{2, 3, 4, 5, 6, 0, 1};
        } else if (currentDayOfWeek == Calendar.TUESDAY) {
            order = new int[]{3, 4, 5, 6, 0, 1, 2};
        } else if (currentDayOfWeek == Calendar.WEDNESDAY) {
            order = new int[]{4, 5, 6, 0, 1, 2, 3};
        } else if (currentDayOfWeek == Calendar.THURSDAY) {
            order = new int[]{5, 6, 0, 1, 2, 3, 4};
        } else if (currentDayOfWeek == Calendar.FRIDAY) {
            order = new int[]{6, 0, 1, 2, 3, 4, 5};
        } else if (currentDayOfWeek == Calendar.SATURDAY) {
            order = new int[]{0, 1, 2, 3, 4, 5, 6};
        }
        // DAY_OF_WEEK always matches one case, so this return only guards other values.
        if (order == null) return;
        // 0 (offset 1 day)
        if (days[order[0]] == 1) {
            nextDay += 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 1 (offset 2 days)
        if (days[order[1]] == 1) {
            nextDay += 2 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 2 (offset 3 days)
        if (days[order[2]] == 1) {
            nextDay += 3 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 3 (offset 4 days)
        if (days[order[3]] == 1) {
            nextDay += 4 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 4 (offset 5 days)
        if (days[order[4]] == 1) {
            nextDay += 5 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 5 (offset 6 days)
        if (days[order[5]] == 1) {
            nextDay += 6 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // 6 (offset 7 days)
        if (days[order[6]] == 1) {
            nextDay += 7 * 24 * 60 * 60 * 1000;
            addToAlarmList(a, nextDay);
            return;
        }
        // no enabled day found: added without a trigger time
        addToAlarmList(a, 0);
    }

    /**
     * Returns the next time on an enabled weekday, starting from today's slot nextDay (today's
     * date at the alarm's hour and minute) and today's index startIndex. Today's slot is kept
     * while still ahead; otherwise the result is the first enabled day 1 to 6 days later, or 7
     * days later when none is. Example: today is Friday (5) at 09:00, alarm 07:00 on Friday and
     * Sunday. Friday's slot has passed, order[1] is Saturday (off) and order[2] is Sunday (on),
     * giving +2 days.
     */
    private static long computeNextOccurrence(int startIndex, int[] days, long nextDay) {
        int[] order = null;
        if (startIndex == 0) {
            order = new int[]{0, 1, 2, 3, 4, 5, 6};
        } else if (startIndex == 1) {
            order = new int[]{1, 2, 3, 4, 5, 6, 0};
        } else if (startIndex == 2) {
            order = new int[]{2, 3, 4, 5, 6, 0, 1};
        } else if (startIndex == 3) {
            order = new int[]{3, 4, 5, 6, 0, 1, 2};
        } else if (startIndex == 4) {
            order = new int[]{4, 5, 6, 0, 1, 2, 3};
        } else if (startIndex == 5) {
            order = new int[]{5, 6, 0, 1, 2, 3, 4};
        } else if (startIndex == 6) {
            order = new int[]{6, 0, 1, 2, 3, 4, 5};
        }
        if (order == null) return nextDay;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // startIndex = index of "today". order[0] is "today".
        // 0 (offset 0)
        if (days[order[0]] == 1) {
            // A slot exactly at the current time counts as passed and moves on to a later day.
            if (currentTime >= nextDay) {
                if (days[order[1]] == 1) {
                    nextDay += 24 * 60 * 60 * 1000;
                } else if (days[order[2]] == 1) {
                    nextDay += 2 * 24 * 60 * 60 * 1000;
                } else if (days[order[3]] == 1) {
                    nextDay += 3 * 24 * 60 * 60 * 1000;
                } else if (days[order[4]] == 1) {
                    nextDay += 4 * 24 * 60 * 60 * 1000;
                } else if (days[order[5]] == 1) {
                    nextDay += 5 * 24 * 60 * 60 * 1000;
                } else if (days[order[6]] == 1) {
                    nextDay += 6 * 24 * 60 * 60 * 1000;
                } else {
                    // no other enabled day in the week -> next occurrence is same weekday next week
                    nextDay += 7 * 24 * 60 * 60 * 1000;
                }
                return nextDay;
            } else {
                // today time is still upcoming => keep today's trigger
                return nextDay;
            }
        }
        // Today disabled: find the soonest enabled day ahead
        // 1 (offset 1 day)
        if (days[order[1]] == 1) {
            nextDay += 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // 2 (offset 2 days)
        if (days[order[2]] == 1) {
            nextDay += 2 * 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // 3 (offset 3 days)
        if (days[order[3]] == 1) {
            nextDay += 3 * 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // 4 (offset 4 days)
        if (days[order[4]] == 1) {
            nextDay += 4 * 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // 5 (offset 5 days)
        if (days[order[5]] == 1) {
            nextDay += 5 * 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // 6 (offset 6 days)
        if (days[order[6]] == 1) {
            nextDay += 6 * 24 * 60 * 60 * 1000;
            return nextDay;
        }
        // fallback: if no enabled found, just add a week (same weekday next week)
        nextDay += 7 * 24 * 60 * 60 * 1000;
        return nextDay;
    }

    /**
     * Cancels the broadcast registered with request code 59 and the start action, the one
     * setExactAlarm sets, then recomputes the schedule. Exceptions from cancel are printed and
     * swallowed so the reschedule still runs.
     */
    public static void cancelAlarmReceiver(long alarmId, Context context) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (AppPrefs.isAlarmSoundEnabled(context) != true) stopAlarmSound(context);
        Intent i = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        i.putExtra("get_al_id", alarmId);
        i.setAction("com_caltalia_start_al_activity");
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 59, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            try {
                alarmManager.cancel(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateNextAlarm(context, false);
    }

    /**
     * Stops AlarmService outright and sets the sound preference back to true. scheduleCheckAlarm
     * calls it when the alarm is more than 20 minutes off.
     */
    private static void stopAlarmService(Context context) {
        Intent j = new Intent(context.getApplicationContext(), AlarmService.class);
        context.getApplicationContext().stopService(j);
        AppPrefs.setAlarmSoundEnabled(true, context);
    }

    /**
     * Used below API 21: sets one exact RTC_WAKEUP broadcast to AlarmReceiver at alarmTime. The
     * fixed request code and action mean a later call replaces this alarm.
     */
    private static void setExactAlarm(Context context, long alarmId, long alarmTime) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent j = new Intent(context, AlarmReceiver.class);
        j.putExtra("get_al_id", alarmId);
        j.setAction("com_caltalia_start_al_activity");
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 59, j, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }

    /**
     * Rebuilds alarmList from every stored alarm and sorts it by trigger time; each repeating
     * alarm gets its next occurrence as that time. One-time alarms from getAllAlarms are included
     * only while their time is still ahead, and are added as the same objects, not copies. The
     * database's one-time alarms are then appended after sorting.
     */
    public static ArrayList<AlarmData> getAlarmList(Context context) {
        AlarmDatabase db = AlarmDatabase.getInstance(context);
        alarmList = new ArrayList<>();
        Calendar currentTimeDate = Calendar.getInstance();
        // A second calendar, so that setting each alarm's hour and minute never moves
        // currentTimeDate, which stays the reference for the current time.
        Calendar currentTimeCal = Calendar.getInstance();
        int currentDayOfWeek = currentTimeDate.get(Calendar.DAY_OF_WEEK);
        ArrayList<AlarmData> alarms = db.getAllAlarms();
        for (AlarmData a : alarms) {
            if (a.getSunday() != 0 || a.getMonday() != 0 || a.getTuesday() != 0 || a.getWednesday() != 0 || a.getThursday() != 0 || a.getFriday() != 0 || a.getSaturday() != 0) {
                long triggerTime;
                // A next-after-skip time still ahead takes the place of today's hour and minute.
                if (a.getNextAfterSkipTime() > currentTimeDate.getTimeInMillis()) {
                    triggerTime = a.getNextAfterSkipTime();
                } else {
                    currentTimeCal.set(Calendar.HOUR_OF_DAY, a.getHour());
                    currentTimeCal.set(Calendar.MINUTE, a.getMinute());
                    currentTimeCal.set(Calendar.SECOND, 0);
                    currentTimeCal.set(Calendar.MILLISECOND, 0);
                    triggerTime = currentTimeCal.getTimeInMillis();
                }
                int[] days = new int[]{a.getSunday(), a.getMonday(), a.getTuesday(), a.getWednesday(), a.getThursday(), a.getFriday(), a.getSaturday()};
                // The stored base time is used as is only when today's weekday is enabled and that
                // time is still ahead. Every other case goes to addRepeatingOccurrence, which adds
                // 1 to 7 days to the same base.
                if (currentDayOfWeek == Calendar.SUNDAY && a.getSunday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.MONDAY && a.getMonday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.TUESDAY && a.getTuesday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.WEDNESDAY && a.getWednesday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.THURSDAY && a.getThursday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.FRIDAY && a.getFriday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else if (currentDayOfWeek == Calendar.SATURDAY && a.getSaturday() == 1 && currentTimeDate.getTimeInMillis() < triggerTime) {
                    addToAlarmList(a, triggerTime);
                } else {
                    addRepeatingOccurrence(days, currentDayOfWeek, triggerTime, a);
                }
            } else {
                if (currentTimeDate.getTimeInMillis() < a.getTriggerTime()) {
                    alarmList.add(a);
                }
            }
        }
        // Sort list by alarm trigger time
        Collections.sort(alarmList, (a1, a2) -> {
            // Long.compare avoids the overflow that subtracting the two times could cause.
            return Long.compare(a1.getTriggerTime(), a2.getTriggerTime());
        });
        // Appended after sorting, so these entries keep the order that getOneTimeAlarms returns
        // and sit after all the sorted ones.
        alarmList.addAll(db.getOneTimeAlarms());
        return alarmList;
    }

    /**
     * On API 23 and above, chooses between starting AlarmService now and arming a check. If the
     * alarm is 1,200,000 ms (20 minutes) or less away, including past times, the service starts
     * now. Otherwise an exact, idle-allowed broadcast fires 600,000 ms (10 minutes) before
     * alarmTime, and the service is stopped until then. Example: for an alarm 60 minutes ahead,
     * the check fires in 50 minutes. Below API 23 nothing happens.
     */
    private static void scheduleCheckAlarm(Context context, long alarmId, long alarmTime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (alarmManager == null)
                alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmReceiver.class);
            i.putExtra("get_al_id", alarmId);
            i.putExtra("get_al_time", alarmTime);
            i.setAction("com_caltalia_check_alarm_service");
            // Request code 61 and the check action keep this broadcast from matching the alarm
            // broadcasts set with codes 58 and 59.
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 61, i, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null) {
                if (alarmTime - currentTime <= 1200000)
                    startAlarmService(context.getApplicationContext(), alarmId, alarmTime);
                else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime - 600000, pi);
                    stopAlarmService(context);
                }
            }
        }
    }

    /**
     * Sends the stop action to AlarmService through ContextCompat.startForegroundService, which
     * calls startForegroundService on API 26 and up and startService before that.
     */
    private static void stopAlarmSound(Context context) {
        Intent j = new Intent(context.getApplicationContext(), AlarmService.class);
        j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        j.setAction("com_caltalia_stop_alarm_service");
        ContextCompat.startForegroundService(context.getApplicationContext(), j);
    }

    /**
     * Starts AlarmService in the foreground with the start action, passing the alarm's id and time
     * under the extras Alarm_Id_Service and Alarm_Time.
     */
    public static void startAlarmService(Context context, long alarmId, long alarmTime) {
        Intent j = new Intent(context.getApplicationContext(), AlarmService.class);
        j.putExtra("Alarm_Id_Service", alarmId);
        j.putExtra("Alarm_Time", alarmTime);
        j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        j.setAction("com_caltalia_start_alarm_service");
        ContextCompat.startForegroundService(context.getApplicationContext(), j);
    }
}
