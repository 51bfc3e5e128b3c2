/*
 * Shows a list of alarm records as rows, each with an on/off switch, time, AM/PM, label and repeat
 * days, plus a popup menu per row. Row taps and switch flips go out through an AlarmRowListener,
 * which each view holder captures once when it is created. The popup menu works directly against
 * AlarmDatabase and AlarmScheduler. Deleting cancels the scheduled alarm, drops the row and the
 * database entry, and reschedules the next alarm. Previewing saves a copy under id 99 and opens
 * ShowAlarmActivity on it. Skipping marks or clears a skip of the next occurrence.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.TimerRecord;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {

    // Fired when the user interacts with a row
    public interface AlarmRowListener {
        /**
         * Positions are adapter positions read at click time, and NO_POSITION is filtered out
         * before either call.
         */
        void onAlarmClicked(int position);
        void onAlarmToggled(int position, boolean enabled);
    }

    // Reference to the alarm data set
    private ArrayList<TimerRecord> alarms;

    /**
     * Used for the popup menu, database access, scheduling calls and starting the preview
     * activity.
     */
    private Context context;
    /**
     * Null until setListener runs, and only holders created afterwards receive it.
     */
    private AlarmRowListener listener;

    /**
     * Keeps the given list object itself, so the delete action below removes entries from the
     * caller's list as well.
     */
    public AlarmListAdapter(ArrayList<TimerRecord> alarms, Context context) {
        this.alarms = alarms;
        this.context = context;
    }

    // Escape single quotes by doubling them, as required by SQL
    private String escapeQuotes(String input) {
        // Null, empty and quote-free strings come back unchanged, so Gym's open becomes Gym''s
        // open and Gym stays Gym; replaceAll takes a regex, but a single quote has no special
        // meaning there, so it matches literally.
        String result = input;
        if (result != null && result.length() > 0 && result.contains("'")){
            result = result.replaceAll("'", "''");
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    // Binds the data to each row view
    @Override
    public void onBindViewHolder(final AlarmViewHolder holder, int position) {

        // Get a reference to the current record in the list
        final TimerRecord record = alarms.get(holder.getAdapterPosition());

        // Fill the views with the current record's data
        holder.enabledSwitch.setChecked(record.isEnabled());
        holder.timeText.setText(record.getTime());
        holder.amPmText.setText(record.getAmPm());
        holder.nameText.setText(record.getLabel());
        holder.daysText.setText(record.getRepeatDays());

        // The color follows the switch state just set: opaque white for enabled alarms, and white
        // with alpha 0xA1 (about 63 percent) for disabled ones.
        if (holder.enabledSwitch.isChecked()) {
            holder.timeText.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.timeText.setTextColor(Color.parseColor("#A1FFFFFF"));
        }

        // Menu click handler to display either Skip Next or Unskip Next
        holder.menuButton.setOnClickListener(v -> {

            // Database access for the menu actions
            AlarmDatabase alarmDatabase = AlarmDatabase.getInstance(context);

            // The context menu to inflate and display
            PopupMenu popupMenu = new PopupMenu(context, holder.menuButton);
            // A fresh menu is built on every click, so the skip item's title and visibility come
            // from the database state at that moment.
            popupMenu.inflate(R.menu.alarm_row_menu);

            // Offer "Undo skip next" while a skip is pending, and clear a skip that has already passed
            MenuItem item = popupMenu.getMenu().findItem(R.id.action_alarm_skip_next);
            // When the inflated menu has no skip entry, findItem returns null and all skip
            // handling is bypassed.
            if (item != null) {
                // Only active alarms can be skipped
                if (!record.isEnabled()) {
                    item.setEnabled(false);
                    item.setVisible(false);
                } else {
                    // The weekday flags are read from the database row rather than the
                    // TimerRecord, and 0 for all seven days marks a one-time alarm.
                    AlarmData alarm = alarmDatabase.getAlarm(record.getAlarmId());
                    // Only repeating alarms can be skipped
                    if (alarm.getSunday() == 0 && alarm.getMonday() == 0 && alarm.getTuesday() == 0 &&
                            alarm.getWednesday() == 0 && alarm.getThursday() == 0 &&
                            alarm.getFriday() == 0 && alarm.getSaturday() == 0) {
                        item.setEnabled(false);
                        item.setVisible(false);
                    } else {
                        // A positive skipped time later than now marks a pending skip, so the item
                        // offers undo. A positive skipped time already in the past is stale.
                        // Opening the menu then clears it and reschedules, and the item keeps its
                        // default title.
                        if (alarm.getSkippedTime() > 0 &&
                                Calendar.getInstance().getTimeInMillis() < alarm.getSkippedTime()) {
                            item.setTitle("Undo skip next");
                        } else if (alarm.getSkippedTime() > 0 &&
                                Calendar.getInstance().getTimeInMillis() > alarm.getSkippedTime()) {
                            // Zeroing the trigger times clears the stale skip, and updateNextAlarm
                            // then reschedules from the cleared state. A skipped time exactly
                            // equal to now matches neither branch and is left as it is.
                            alarmDatabase.updateTriggerTimes(record.getAlarmId(), 0, 0);
                            AlarmScheduler.updateNextAlarm(context, false);
                        }
                    }
                }
            }

            // Menu item click handler
            popupMenu.setOnMenuItemClickListener(clickedItem -> {
                // Returning true marks the click as handled, and unknown ids return false.
                switch(clickedItem.getItemId()) {
                    case R.id.action_alarm_delete:
                        // Cancel the scheduled alarm before removing it
                        long alarmId = alarms.get(holder.getAdapterPosition()).getAlarmId();
                        // The row is read here, before deleteAlarm runs further down, because
                        // cancelling needs its enabled flag, hour, minute and days. Cancelling
                        // happens only when the enabled flag is 1.
                        AlarmData alarmData = alarmDatabase.getAlarm(alarmId);
                        if (alarmData.getEnabled() == 1) {
                            // Builds today's date at the alarm's hour and minute with zero seconds
                            // and milliseconds, giving the trigger time passed to
                            // cancelStaleAlarmClock.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, alarmData.getHour());
                            calendar.set(Calendar.MINUTE, alarmData.getMinute());
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Repeating alarm
                            if (alarmData.getSunday() != 0 || alarmData.getMonday() != 0 ||
                                    alarmData.getTuesday() != 0 || alarmData.getWednesday() != 0 ||
                                    alarmData.getThursday() != 0 || alarmData.getFriday() != 0 ||
                                    alarmData.getSaturday() != 0) {
                                // Before Lollipop the alarm is cancelled by id alone. From
                                // Lollipop on, cancelStaleAlarmClock also gets the trigger time
                                // and true for a repeating alarm, or false for a one-time alarm
                                // below.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    AlarmScheduler.cancelAlarmReceiver(alarmId, context);
                                } else {
                                    AlarmScheduler.cancelStaleAlarmClock(alarmId, calendar.getTimeInMillis(), true, true, context);
                                }
                            } else { // One time alarm: a time already passed today means tomorrow
                                // Example: deleting a one-time 07:00 alarm at 09:30 moves the
                                // calendar from today 07:00 to tomorrow 07:00, the next occurrence
                                // of that time.
                                if (calendar.before(Calendar.getInstance())) {
                                    calendar.add(Calendar.DATE, 1);
                                }
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    AlarmScheduler.cancelAlarmReceiver(alarmId, context);
                                } else {
                                    AlarmScheduler.cancelStaleAlarmClock(alarmId, calendar.getTimeInMillis(), false, true, context);
                                }
                            }
                        }

                        // Update the underlying data
                        alarms.remove(holder.getAdapterPosition());

                        // Animate the removal
                        notifyItemRemoved(holder.getAdapterPosition());

                        // Delete the alarm from the database
                        alarmDatabase.deleteAlarm(record.getAlarmId());
                        // Recomputes the next alarm now that this one is gone from the database.
                        AlarmScheduler.updateNextAlarm(context, false);
                        return true;
                    case R.id.action_alarm_preview:
                        // Preview the clicked alarm by saving a copy under the preview id 99
                        AlarmData alarm = alarmDatabase.getAlarm(record.getAlarmId());
                        // The copy keeps the stored alarm's sound, snooze, dismiss, crescendo,
                        // vibrate and math settings, and its label passes through escapeQuotes.
                        // The id 99, the value 1, the current time and the zero fields are fixed,
                        // so every preview uses the same id.
                        AlarmData preview = new AlarmData(
                                99L,
                                escapeQuotes(alarm.getLabel()),
                                1,
                                Calendar.getInstance().getTimeInMillis(),
                                alarm.getHour(),
                                alarm.getMinute(),
                                alarm.getSunday(),
                                alarm.getMonday(),
                                alarm.getTuesday(),
                                alarm.getWednesday(),
                                alarm.getThursday(),
                                alarm.getFriday(),
                                alarm.getSaturday(),
                                alarm.getSoundType(),
                                alarm.getRingtone(),
                                alarm.getRingtoneUri(),
                                alarm.getSnoozeMethod(),
                                alarm.getSnoozeDuration(),
                                alarm.getAutoSnoozeDuration(),
                                alarm.getReduceSnoozesBy(),
                                alarm.getMaxSnoozes(),
                                alarm.getDismissMethod(),
                                alarm.getAutoDismissDuration(),
                                alarm.getCrescendoEnabled(),
                                alarm.getTimeToMaxVolume(),
                                alarm.getMaxVolume(),
                                alarm.getVibrateEnabled(),
                                0,
                                alarm.getSoundPosition(),
                                alarm.getSnoozeMathProblems(),
                                alarm.getSnoozeMathLevel(),
                                alarm.getDismissMathProblems(),
                                alarm.getDismissMathLevel(),
                                0L,
                                0L);
                        alarmDatabase.saveAlarm(preview);
                        // The extra carries 99, not the original alarm id, so the activity opens
                        // the copy just saved.
                        Intent previewIntent = new Intent(context, ShowAlarmActivity.class);
                        previewIntent.putExtra("Alarm_Id", 99L);
                        context.startActivity(previewIntent);
                        return true;
                    case R.id.action_alarm_skip_next:
                        // Skip the next occurrence, or undo a pending skip
                        if (clickedItem.getTitle().toString().equals("Skip next")) {
                            AlarmScheduler.skipNextOccurrence(alarmDatabase.getAlarm(record.getAlarmId()), context);
                        } else { // Reset skipped alarms
                            alarmDatabase.updateTriggerTimes(record.getAlarmId(), 0, 0);
                            AlarmScheduler.updateNextAlarm(context, false);
                        }
                        // Rebinds every row so the list reflects the changed skip state.
                        notifyDataSetChanged();
                        return true;
                    default:
                        return false;
                }
            });

            // Display the menu
            popupMenu.show();
        });
    }

    /**
     * Run this before the RecyclerView creates its view holders, because holders created earlier
     * keep the listener they were built with.
     */
    public void setListener(AlarmRowListener listener) {
        this.listener = listener;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_row_item, parent, false);
        return new AlarmViewHolder(v, listener);
    }

    // Caches references to the actual views in the list/grid row
    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        Switch enabledSwitch;
        TextView timeText;
        TextView amPmText;
        TextView nameText;
        TextView daysText;
        TextView menuButton;

        /**
         * Listeners are attached once per holder here, not on each bind, and they read the
         * holder's current position when they fire.
         */
        AlarmViewHolder(View itemView, final AlarmRowListener listener) {
            super(itemView);
            enabledSwitch = itemView.findViewById(R.id.switch_al_row);
            timeText = itemView.findViewById(R.id.txt_al_row_time);
            amPmText = itemView.findViewById(R.id.txt_al_row_am_pm);
            nameText = itemView.findViewById(R.id.txt_al_row_name);
            daysText = itemView.findViewById(R.id.txt_al_row_days);
            menuButton = itemView.findViewById(R.id.txt_al_row_menu);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int pos = getAdapterPosition();
                    // NO_POSITION means the holder no longer maps to a row, for example while it
                    // is being removed, so the tap is dropped.
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onAlarmClicked(pos);
                    }
                }
            });

            enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // isPressed is true only for a user touch, so the setChecked call in
                // onBindViewHolder does not report a toggle to the listener.
                if (buttonView.isPressed() && listener != null) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onAlarmToggled(pos, isChecked);
                    }
                }
            });
        }
    }
}
