/*
 * Handles alarm broadcasts that carry an alarm id and time. The start action may switch off a
 * non-repeating alarm and then opens ShowAlarmActivity with the id. The check action passes the id
 * and time on to AlarmScheduler.startAlarmService. Broadcasts that lack a context, an action or a
 * nonzero id are ignored.
 */
package com.caltalia.stopwatchtimer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

/**
 * AlarmService sends the start action with only get_al_id, so alarmTime reads 0 on that path.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent.getAction() == null) return;

        long alarmId = intent.getLongExtra("get_al_id", 0);
        long alarmTime = intent.getLongExtra("get_al_time", 0);

        // A missing extra reads as 0, so such broadcasts are dropped.
        if (alarmId == 0) return;

        switch (intent.getAction()) {
            case "com_caltalia_start_al_activity":
                AlarmDatabase db = AlarmDatabase.getInstance(context);

                // A one-time alarm (no weekday set) is switched off once it fires
                if (alarmId > 100) {
                    AlarmData alarmData = db.getAlarm(alarmId);
                    if (alarmData.getSunday() == 0 && alarmData.getMonday() == 0 && alarmData.getTuesday() == 0 &&
                            alarmData.getWednesday() == 0 && alarmData.getThursday() == 0 && alarmData.getFriday() == 0 &&
                            alarmData.getSaturday() == 0) {
                        db.setAlarmEnabled(alarmId, 0);
                    }
                }

                Intent startIntent = new Intent(context, ShowAlarmActivity.class);
                startIntent.putExtra("Alarm_Id", alarmId);
                // NEW_TASK lets the activity start from a receiver context, and CLEAR_TASK clears
                // any existing task for it. From Lollipop on, NEW_DOCUMENT is added as well.
                startIntent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(startIntent);
                break;
            case "com_caltalia_check_alarm_service":
                AlarmScheduler.startAlarmService(context, alarmId, alarmTime);
                break;
            default:
                break;
        }
    }
}
