/*
 * Runs one fired one-time alarm from start to finish under Robolectric. Two alarms are saved, and
 * the scheduler and AlarmService set the next alarm clock. The shadow alarm manager then fires it.
 * The test checks that the fired alarm is switched off, that ShowAlarmActivity opens with the
 * current time and the alarm's name, and that the daily alarm becomes the next alarm clock. It
 * also checks that the sound vibrates, grows louder, pauses and plays again. The clock moves only
 * when the main looper is idled, so every timing check depends on the idle calls that come before
 * it.
 */
package com.caltalia.stopwatchtimer.receiver;

import static com.caltalia.stopwatchtimer.AlarmTestKit.at;
import static com.caltalia.stopwatchtimer.AlarmTestKit.forgetLastStart;
import static com.caltalia.stopwatchtimer.alarm.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener set in setUp, so the last entry is the player of
     * the most recent sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        reset(app);
        // The listener is set on ShadowMediaPlayer itself, not on an instance, so it is installed
        // again before each test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void firedAlarmTurnsOneTimeAlarmOffAndRingsIt() {
        // The settings array is indexed by the test kit's constants and starts from its defaults.
        int[] s = defaults();
        s[VIBRATE] = 1;
        s[CRESCENDO] = 1;
        s[TIME_TO_MAX] = 1; // 10 seconds
        save(app, 101000001L, "Wake up", inMinutes(30), ONCE, s);
        long daily = inMinutes(120);
        // The hour and minute are taken from the epoch millis by plain arithmetic. For example,
        // 36,300,000 ms into a day gives 36300000/3600000 % 24 = 10 and 36300000/60000 % 60 = 5,
        // which is 10:05. The assertion further down expects the alarm clock at exactly this daily
        // value.
        save(app, 101000002L, "Daily", at((int) (daily / 3600000 % 24), (int) (daily / 60000 % 60), 0), EVERY_DAY, defaults());
        AlarmScheduler.updateNextAlarm(app, false);
        // The service started with the kit's start intent is what sets the alarm clock that is
        // fired below.
        Robolectric.buildService(AlarmService.class, alarmServiceStart(app)).create().startCommand(0, 1);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cleared before firing, so the start intent read after the ring comes from the ring and
        // not from the setup.
        forgetLastStart();
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Firing only queues the broadcast. Idling the main looper is what runs the receiver and
        // starts the activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, AlarmDatabase.getInstance(app).getAlarm(101000001L).getEnabled());
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), ring.getComponent().getClassName());
        ShowAlarmActivity activity = Robolectric.buildActivity(ShowAlarmActivity.class, ring).setup().get();

        // The expected text is the current time in US 12-hour form. It is compared with the time
        // view and the AM/PM view joined by one space.
        String now = new SimpleDateFormat("h:mm a", Locale.US).format(System.currentTimeMillis());
        assertEquals(now, ((TextView) activity.findViewById(R.id.show_al_time)).getText() + " "
                + ((TextView) activity.findViewById(R.id.show_al_am_pm)).getText());
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.show_al_name)).getText().toString());
        // The next alarm (the daily one) is scheduled as soon as this one rings.
        Intent next = alarmServiceStart(app);
        assertEquals(101000002L, next.getLongExtra("Alarm_Id_Service", 0));
        // A fresh service instance takes the daily alarm's start, with start id 2, and sets the
        // next alarm clock from it.
        Robolectric.buildService(AlarmService.class, next).create().startCommand(0, 2);
        assertEquals(daily, alarmManager.getNextAlarmClock().getTriggerTime());

        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(SOUND, player.getSourceUri().toString());
        assertTrue(player.isReallyPlaying());
        // The starting volume is kept so the crescendo can be shown by a later, higher reading.
        float first = player.getLeftVolume();
        idle(1000);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        idle(3000);
        assertTrue(player.getLeftVolume() > first);
        assertFalse(player.isReallyPlaying()); // the 4 s sound ended
        idle(1500);
        assertTrue(player.isReallyPlaying()); // and plays again 1.5 s later
        idle(10000);
        // By now 15.5 s have passed since the ring began. That is more than the 10 s time to
        // maximum, so the volume has reached full scale.
        assertEquals(1f, player.getLeftVolume(), 0.001f);
    }

    /**
     * Moves the fake clock forward and runs every main-looper message that falls due in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
