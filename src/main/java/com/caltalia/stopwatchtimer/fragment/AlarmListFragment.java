/*
 * Shows the stored alarms as a list whose order comes from a saved sort preference: 0 asks the
 * scheduler for its list, 1 and 2 ask the alarm database for active or time-ordered alarms.
 * onViewCreated binds the views, onActivityCreated sets up the context, store, list and buttons,
 * and onResume posts refreshTask, which calls loadAlarms. loadAlarms turns each alarm into a
 * display row, builds a fresh adapter over the shared list and wires row taps to the editor and
 * switch toggles to the store and scheduler. The list is only ever appended to by loadAlarms, so
 * onPause, the sort animation and the toggle handler clear it first. The sort button cycles the
 * preference 0, 1, 2, 0 and reloads after a two-step animation.
 */
package com.caltalia.stopwatchtimer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.adapter.AlarmListAdapter;
import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerRecord;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlarmListFragment extends Fragment {

    private Context context;
    /**
     * Shared with the adapter; loadAlarms appends to it, so it must be emptied before each reload
     * or every row would appear twice.
     */
    private ArrayList<TimerRecord> alarms;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AlarmListAdapter adapter;
    private ImageView addButton, sortButton;
    /**
     * Created lazily in onResume with the no-argument constructor, so it posts to the looper of
     * the thread that called onResume.
     */
    private Handler handler = null;
    /**
     * Cleared on the first row tap so quick repeated taps start only one editor; onResume sets it
     * again once the fragment is shown anew.
     */
    private boolean canOpenEditor = true;
    private AlarmDatabase alarmStore;

    /**
     * Runs the load on a later turn of the handler's loop rather than inside onResume;
     * removeCallbacks then drops any further pending post of this same runnable, so two posts lead
     * to one load.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadAlarms();
            handler.removeCallbacks(this);
        }
    };

    /**
     * Picks the repeat label from the seven flags: Monday to Friday only gives Weekdays, all seven
     * gives Every day, Saturday and Sunday only gives Weekends, and none gives Today or Tomorrow.
     * Any other mix lists the chosen days in order, each followed by two spaces, so Monday and
     * Wednesday give "Mon  Wed  " with trailing spaces.
     */
    private String formatRepeatDays(AlarmData alarmData) {
        StringBuilder sb = new StringBuilder();
        Calendar calendar;
        if (alarmData.getSunday() == 0 && alarmData.getSaturday() == 0 &&
                alarmData.getMonday() == 1 && alarmData.getTuesday() == 1 &&
                alarmData.getWednesday() == 1 && alarmData.getThursday() == 1 &&
                alarmData.getFriday() == 1) {
            sb.append("Weekdays");
        } else if (alarmData.getSunday() == 1 && alarmData.getSaturday() == 1 &&
                alarmData.getMonday() == 1 && alarmData.getTuesday() == 1 &&
                alarmData.getWednesday() == 1 && alarmData.getThursday() == 1 &&
                alarmData.getFriday() == 1) {
            sb.append("Every day");
        } else if (alarmData.getSunday() == 1 && alarmData.getSaturday() == 1 &&
                alarmData.getMonday() == 0 && alarmData.getTuesday() == 0 &&
                alarmData.getWednesday() == 0 && alarmData.getThursday() == 0 &&
                alarmData.getFriday() == 0) {
            sb.append("Weekends");
        } else if (alarmData.getSunday() == 0 && alarmData.getSaturday() == 0 &&
                alarmData.getMonday() == 0 && alarmData.getTuesday() == 0 &&
                alarmData.getWednesday() == 0 && alarmData.getThursday() == 0 &&
                alarmData.getFriday() == 0) {
            // Today's date at the alarm's hour and minute; for an 07:30 alarm checked at 09:00
            // this lies before now, so the text is Tomorrow.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarmData.getHour());
            calendar.set(Calendar.MINUTE, alarmData.getMinute());
            calendar.set(Calendar.SECOND, 0);
            if (alarmData.getSunday() == 0 && alarmData.getSaturday() == 0 &&
                    alarmData.getMonday() == 0 && alarmData.getTuesday() == 0 &&
                    alarmData.getWednesday() == 0 && alarmData.getThursday() == 0 &&
                    alarmData.getFriday() == 0) {
                if (calendar.before(Calendar.getInstance())) {
                    sb.append("Tomorrow");
                } else {
                    sb.append("Today");
                }
            }
        } else {
            if (alarmData.getSunday() == 1) sb.append("Sun  ");
            if (alarmData.getMonday() == 1) sb.append("Mon  ");
            if (alarmData.getTuesday() == 1) sb.append("Tue  ");
            if (alarmData.getWednesday() == 1) sb.append("Wed  ");
            if (alarmData.getThursday() == 1) sb.append("Thu  ");
            if (alarmData.getFriday() == 1) sb.append("Fri  ");
            if (alarmData.getSaturday() == 1) sb.append("Sat  ");
        }
        return String.valueOf(sb);
    }

    /**
     * Replaces one row in place and redraws only that position. Times are shown on a 12-hour clock
     * with two-digit minutes, and Locale.US keeps the digits the same on every device; for example
     * hour 0, minute 5 gives 12:05 AM, and hour 13, minute 5 gives 1:05 PM.
     */
    private void updateAlarmItem(int adapterPosition, AlarmData alarmData, boolean switchState, String repeatOn) {
        alarms.set(adapterPosition, new TimerRecord(alarmData.getId(), switchState,
                alarmData.getHour() == 0 ?
                        String.format(Locale.US, "%d:%02d", 12, alarmData.getMinute()) :
                        String.format(Locale.US, "%d:%02d", alarmData.getHour() > 12 ? alarmData.getHour() % 12 : alarmData.getHour(), alarmData.getMinute()),
                alarmData.getHour() >= 12 ? "PM" : "AM",
                alarmData.getLabel(),
                repeatOn));
        adapter.notifyItemChanged(adapterPosition);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.al_recycler_view);
        // Declares that the recycler's own size does not change with its content, so adapter
        // updates skip a relayout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        addButton = view.findViewById(R.id.add_new_alarm);
        sortButton = view.findViewById(R.id.sort_alarms);
        // The icon matches the saved sort method; any value other than 0, 1 or 2 leaves the
        // layout's default image.
        if (AppPrefs.getAlarmSortMethod(getContext()) == 0) {
            sortButton.setImageResource(R.drawable.sort_date);
        } else if (AppPrefs.getAlarmSortMethod(getContext()) == 1) {
            sortButton.setImageResource(R.drawable.sort_active);
        } else if (AppPrefs.getAlarmSortMethod(getContext()) == 2) {
            sortButton.setImageResource(R.drawable.sort_time);
        } else {
            return;
        }
    }

    private void loadAlarms() {
        // Null guards let a load run even when onActivityCreated has not yet set the list or
        // store.
        if (alarms == null) {
            alarms = new ArrayList<>();
        }
        if (alarmStore == null) {
            alarmStore = AlarmDatabase.getInstance(context);
        }
        ArrayList<AlarmData> alarmDataList = new ArrayList<>();
        // Method 0 reads from the scheduler only while the fragment is attached; otherwise, and
        // for an unknown method, the list stays empty and no rows are added.
        if (AppPrefs.getAlarmSortMethod(context) == 0) {
            if (getContext() != null) {
                alarmDataList = AlarmScheduler.getAlarmList(context);
            }
        } else if (AppPrefs.getAlarmSortMethod(context) == 1) {
            alarmDataList = alarmStore.getActiveAlarms();
        } else if (AppPrefs.getAlarmSortMethod(context) == 2) {
            alarmDataList = alarmStore.getAlarmsByTime();
        }
        for (AlarmData alarmData : alarmDataList) {
            // Only alarms with an id above 100 are shown in the list
            if (alarmData.getId() > 100) {
                String repeatOn = formatRepeatDays(alarmData);
                alarms.add(
                        new TimerRecord(alarmData.getId(), alarmData.getEnabled() == 1,
                        alarmData.getHour() == 0 ?
                                String.format(Locale.US, "%d:%02d", 12, alarmData.getMinute()) :
                                String.format(Locale.US, "%d:%02d", alarmData.getHour() > 12 ? alarmData.getHour() % 12 : alarmData.getHour(), alarmData.getMinute()),
                        alarmData.getHour() >= 12 ? "PM" : "AM",
                        alarmData.getLabel(),
                        repeatOn));
            }
        }
        // A new adapter is built on every load, so the row listener has to be attached again right
        // after it.
        setupRecyclerView();
        adapter.setListener(new AlarmListAdapter.AlarmRowListener() {
            @Override
            public void onAlarmClicked(int adapterPosition) {
                if (getContext() != null) {
                    DisplayHelper.vibrateOnTap(context);
                }
                // The gate is not reopened here; only onResume does that, so a second tap before
                // the editor appears is ignored.
                if (canOpenEditor) {
                    canOpenEditor = false;
                    // The value passed as the first TimerRecord argument, the alarm id, is read
                    // back through getAlarmId and sent to the editor under "Alarm_Id".
                    long id = alarms.get(adapterPosition).getAlarmId();
                    Intent intent = new Intent(context, AddAlarmActivity.class);
                    intent.putExtra("Alarm_Id", id);
                    startActivity(intent);
                }
            }

            @Override
            public void onAlarmToggled(int adapterPosition, boolean isChecked) {
                if (getContext() != null) {
                    DisplayHelper.vibrateOnTap(context);
                }
                long alarmId = alarms.get(adapterPosition).getAlarmId();
                alarmStore.setAlarmEnabled(alarmId, isChecked ? 1 : 0);
                AlarmData alarmData = alarmStore.getAlarm(alarmId);

                // Today at the alarm's hour and minute, with seconds and milliseconds zeroed so
                // the stored trigger falls exactly on the minute.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, alarmData.getHour());
                calendar.set(Calendar.MINUTE, alarmData.getMinute());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                String repeatOn;
                if (alarmData.getSunday() == 0 && alarmData.getSaturday() == 0 &&
                        alarmData.getMonday() == 0 && alarmData.getTuesday() == 0 &&
                        alarmData.getWednesday() == 0 && alarmData.getThursday() == 0 &&
                        alarmData.getFriday() == 0) {
                    // A one-shot alarm whose time has passed today moves to the next day; toggling
                    // at 10:00 an alarm set for 08:00 gives 08:00 tomorrow.
                    if (calendar.before(Calendar.getInstance())) {
                        repeatOn = "Tomorrow";
                        calendar.add(Calendar.DATE, 1);
                    } else {
                        repeatOn = "Today";
                    }
                    // Stored before the schedule is worked out below, which reads this trigger.
                    alarmStore.updateTrigger(alarmId, calendar.getTimeInMillis(), isChecked ? 1 : 0);
                    if (!isChecked) {
                        // Turning off uses a different scheduler call per platform level: from O
                        // the alarm is cancelled and the next alarm recomputed, from Lollipop the
                        // clock alarm is cancelled with its trigger time, and below that its
                        // receiver is cancelled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AlarmScheduler.cancelAlarm(alarmId, context);
                            AlarmScheduler.updateNextAlarm(context, false);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AlarmScheduler.cancelStaleAlarmClock(alarmId, calendar.getTimeInMillis(), false, false, context);
                        } else {
                            AlarmScheduler.cancelAlarmReceiver(alarmId, context);
                        }
                    } else {
                        AlarmScheduler.updateNextAlarm(context, true);
                    }
                } else {
                    repeatOn = formatRepeatDays(alarmData);
                    // For a repeating alarm the trigger is stored at today's hour and minute even
                    // if that time has passed; it is not moved to a later day here.
                    alarmStore.updateTrigger(alarmId, calendar.getTimeInMillis(), isChecked ? 1 : 0);
                    if (!isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AlarmScheduler.cancelAlarm(alarmId, context);
                            AlarmScheduler.updateNextAlarm(context, false);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Same cancel call as the one-shot branch, but the third argument is
                            // true here and false there, matching the repeating case.
                            AlarmScheduler.cancelStaleAlarmClock(alarmId, calendar.getTimeInMillis(), true, false, context);
                        } else {
                            AlarmScheduler.cancelAlarmReceiver(alarmId, context);
                        }
                    } else {
                        AlarmScheduler.updateNextAlarm(context, true);
                    }
                }
                updateAlarmItem(adapterPosition, alarmData, isChecked, repeatOn);
                // The full reload that follows rebuilds every row and a new adapter from the
                // store, so under sort method 1 the toggled alarm moves to its new place.
                alarms.clear();
                loadAlarms();
            }
        });
    }

    private void toggleSortOrder() {
        // First stage turns the icon to -60 degrees and shrinks it over 125 ms; the second stage
        // turns it back over 150 ms, and only when that ends does the preference change and the
        // list reload.
        sortButton.animate().rotation(-60).scaleY(0.9f).scaleX(0.9f).setDuration(125).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                sortButton.animate().rotation(0).scaleY(1f).scaleX(1f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation1) {
                        super.onAnimationEnd(animation1);
                        // Advances 0 to 1, 1 to 2 and 2 to 0; a value outside those three changes
                        // nothing, but the list still reloads under it.
                        if (AppPrefs.getAlarmSortMethod(getContext()) == 0) {
                            sortButton.setImageResource(R.drawable.sort_active);
                            AppPrefs.setAlarmSortMethod(1, getContext());
                            Toast.makeText(getContext(), "Sort by active alarms", Toast.LENGTH_SHORT).show();
                        } else if (AppPrefs.getAlarmSortMethod(getContext()) == 1) {
                            sortButton.setImageResource(R.drawable.sort_time);
                            AppPrefs.setAlarmSortMethod(2, getContext());
                            Toast.makeText(getContext(), "Sort alarms by time", Toast.LENGTH_SHORT).show();
                        } else if (AppPrefs.getAlarmSortMethod(getContext()) == 2) {
                            sortButton.setImageResource(R.drawable.sort_date);
                            AppPrefs.setAlarmSortMethod(0, getContext());
                            Toast.makeText(getContext(), "Sort alarms chronologically", Toast.LENGTH_SHORT).show();
                        }
                        // Restores the full opacity that onAnimationStart dimmed to 0.25 while the
                        // list was empty.
                        sortButton.setAlpha(1f);
                        loadAlarms();
                        animation1.removeListener(this);
                    }
                });
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                alarms.clear();
                // The rows on screen go with the list, so a tap meanwhile finds no stale position.
                adapter.notifyDataSetChanged();
                sortButton.setAlpha(0.25f);
            }
        });
    }

    private void setupRecyclerView() {
        // The adapter is built over the list already filled by loadAlarms, so its rows appear
        // without a separate change notice.
        adapter = new AlarmListAdapter(alarms, context);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Empties the list so the load posted by the next onResume starts from nothing and adds no
        // duplicates.
        alarms.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        handler.post(refreshTask);
        // Reopens the editor gate when the user comes back, for example after closing the editor
        // opened by a row tap.
        canOpenEditor = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context is kept only while the fragment is attached; loadAlarms and the listeners
        // read this field, not getContext.
        if (getContext() != null) {
            context = getContext();
        }
        // Runs after onViewCreated, so bindViews has already found both buttons before their
        // listeners are set below.
        alarmStore = AlarmDatabase.getInstance(context);
        alarms = new ArrayList<>();
        // Opens the editor with no Alarm_Id extra, unlike a row tap, which passes the id of the
        // tapped alarm.
        addButton.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(context);
            startActivity(new Intent(context, AddAlarmActivity.class));
        });
        sortButton.setOnClickListener(view -> {
            if (context != null) {
                DisplayHelper.vibrateOnTap(context);
            }
            toggleSortOrder();
        });
    }


}
