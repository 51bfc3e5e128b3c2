/*
 * Robolectric tests for the ringing screen. ring saves a one-time alarm with a given settings
 * array and forces its ringtone URI. It then disables the alarm and builds ShowAlarmActivity with
 * that Alarm_Id. The create listener collects every MediaPlayer shadow, so playing() checks the
 * newest one. idle advances the main looper in steps of at most one second, so countdowns and
 * automatic snooze or dismiss fire when they would on a device. Tests cover tap, volume-key and
 * math snooze and dismiss, limits, the mute timer, missing sounds, previews and background
 * previews.
 */
package com.caltalia.stopwatchtimer.alarm;

import static com.caltalia.stopwatchtimer.AlarmTestKit.at;
import static com.caltalia.stopwatchtimer.AlarmTestKit.forgetLastStart;
import static com.caltalia.stopwatchtimer.alarm.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.settings.AlarmSettingsActivity;
import com.caltalia.stopwatchtimer.settings.GeneralSettingsActivity;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowAlarmActivityTest {
    private static final long ID = 123456789L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order; the last entry is the player of the most recent ring.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShowAlarmActivity activity;
    private ActivityController<ShowAlarmActivity> controller;

    @Before
    public void setUp() {
        reset(app);
        // Registered before any activity is built, so even the first player is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private ShowAlarmActivity ring(long id, int[] s) {
        return ring(id, s, SOUND);
    }

    private ShowAlarmActivity ring(long id, int[] s, String sound) {
        save(app, id, "Test", inMinutes(0), ONCE, s);
        // The statement has no WHERE clause, so it changes every stored row, including extra
        // alarms a test saved earlier.
        AlarmDatabase.getInstance(app).getWritableDatabase().execSQL("UPDATE alarms SET ringtone_uri = ?", new Object[]{sound});
        AlarmDatabase.getInstance(app).setAlarmEnabled(id, 0); // as AlarmReceiver leaves a one-time alarm
        forgetLastStart();
        // The controller is kept so a test can drive pause, stop and destroy itself.
        controller = Robolectric.buildActivity(ShowAlarmActivity.class,
                new Intent(app, ShowAlarmActivity.class).putExtra("Alarm_Id", id)).setup();
        activity = controller.get();
        return activity;
    }

    /** In steps of at most a second, as the one-second tickers would see the time pass. */
    private static void idle(long ms) {
        // A do-while, so idle(0) still runs one zero-length step that executes tasks already due.
        // idle(2500) runs steps of 1000, 1000 and 500 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 1000)));
        } while ((ms -= 1000) > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the work posted by the click run before the test checks its effect.
        idle(0);
    }

    private boolean playing() {
        // Fails with an index error if no player was ever made; a released player counts as silent
        // even if its shadow still reports playing.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        return last.getState() != ShadowMediaPlayer.State.END && last.isReallyPlaying();
    }

    @Test
    public void snoozeByTapCountsDownAndRingsAgain() {
        ring(ID, defaults());
        assertTrue(playing());
        assertEquals("Snooze", text(R.id.txt_show_al_snooze));

        click(R.id.layout_snooze);
        assertFalse(playing());
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        // The default snooze index 8 shows nine minutes.
        assertEquals("09:00", text(R.id.txt_show_al_snooze));
        idle(1000);
        assertEquals("08:59", text(R.id.txt_show_al_snooze));

        // Together with the second idled above, this makes 540,000 ms, exactly nine minutes, so
        // the alarm rings again.
        idle(539_000);
        assertTrue(playing());
        assertEquals("Snooze", text(R.id.txt_show_al_snooze));
        click(R.id.layout_snooze);
        assertEquals("Snoozed 2 times", text(R.id.show_al_snoozed_times));
    }

    @Test
    public void volumeKeysSnoozeOrDismissAsSet() {
        int[] s = defaults();
        // SNOOZE_BY 2 snoozes with the volume keys, and MAX 1 allows a single snooze.
        s[SNOOZE_BY] = 2;
        s[MAX] = 1;
        ring(ID, s);
        click(R.id.layout_snooze);
        // With volume-key snoozing, tapping the snooze area does not stop the sound.
        assertTrue(playing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(0);
        assertFalse(playing());
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        idle(540_000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(0);
        assertTrue(playing()); // the snooze limit is reached

        s = defaults();
        s[DISMISS_BY] = 1;
        // A second alarm with its own id is rung, and activity now refers to this new screen.
        ring(ID + 1, s);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle(0);
        assertFalse(playing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissByTapStopsEverythingSchedulesNextAndCloses() {
        // A second alarm a day later, so the scheduler has a following alarm to pass to the
        // service.
        save(app, ID + 1, "Tomorrow", inMinutes(24 * 60), ONCE, defaults());
        int[] s = defaults();
        s[VIBRATE] = 1;
        ring(ID, s);
        idle(1000);
        // While ringing, the service start within the first second already names the other alarm.
        assertEquals(ID + 1, alarmServiceStart(app).getLongExtra("Alarm_Id_Service", 0));

        forgetLastStart();
        click(R.id.layout_dismiss);
        assertFalse(playing());
        assertTrue(activity.isFinishing());
        assertEquals(ID + 1, alarmServiceStart(app).getLongExtra("Alarm_Id_Service", 0));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator is cancelled by hand, so if it is still cancelled ten seconds later,
        // nothing started vibrating again after dismiss.
        vibrator.cancel();
        int created = players.size();
        idle(10_000); // no vibration, no sound, no snooze any more
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(created, players.size());
    }

    @Test
    public void snoozesShrinkByReduceAndStopAtMax() {
        int[] s = defaults();
        s[SNOOZE_MIN] = 4; // 5 minutes
        s[REDUCE] = 2;     // 2 minutes less each time
        s[MAX] = 2;
        ring(ID, s);
        click(R.id.layout_snooze);
        // Snooze index 4 gives five minutes; the next snooze is reduced by two, giving 03:00.
        assertEquals("05:00", text(R.id.txt_show_al_snooze));
        idle(300_000);
        assertTrue(playing());
        click(R.id.layout_snooze);
        assertEquals("03:00", text(R.id.txt_show_al_snooze));
        idle(180_000);
        assertTrue(playing());
        // After the second snooze, MAX 2 is reached. The third ring keeps playing, shows the limit
        // text and disables the snooze area.
        assertEquals("Max snooze limit reached!", text(R.id.txt_show_al_snooze));
        assertFalse(activity.findViewById(R.id.layout_snooze).isEnabled());
    }

    @Test
    public void ringingSnoozesItselfAndDismissesItselfAfterTheirTimes() {
        int[] s = defaults();
        s[SNOOZE_MIN] = 0;     // 1 minute
        s[AUTO_SNOOZE] = 10;   // 10 seconds
        s[AUTO_DISMISS] = 20;  // 60 seconds
        ring(ID, s);
        idle(9_000);
        assertTrue(playing());
        idle(1_000);
        // Auto snooze fires at exactly 10 s of ringing.
        assertFalse(playing());
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        idle(49_000);
        assertFalse(activity.isFinishing());
        idle(1_000);
        // Dismiss comes at 60 s from the first ring (10 + 49 + 1), before the one-minute snooze
        // would end at 70 s, so the auto-dismiss time runs across the snooze.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenClosedWithoutDismissStopsItsSoundAndTimers() {
        int[] s = defaults();
        s[AUTO_SNOOZE] = 10; // 10 seconds
        ring(ID, s);
        // The screen is torn down without dismissing. 600 s is more than the 10 s auto snooze plus
        // the nine-minute snooze, so any ring that survived would have made a new player.
        controller.pause().stop().destroy();
        assertFalse(playing());
        int created = players.size();
        idle(600_000); // no snooze that rings again
        assertEquals(created, players.size());
    }

    @Test
    public void soundThatCanNoLongerBeOpenedRingsTheBuiltInSound() {
        String gone = "file:///sdcard/Music/gone.mp3";
        // setDataSource on this URI now throws IOException, just as for a file that was deleted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(gone)), new IOException("gone"));
        // As on a device, a player that was never prepared refuses to start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        ring(ID, defaults(), gone);
        assertTrue(playing());
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), players.get(players.size() - 1).getDataSource());
    }

    /** Types the answer to the shown problem (plus offset) on the dialog's keypad and submits it. */
    private void answer(Dialog dialog, int offset) {
        int sum = 0;
        String problem = ((TextView) dialog.findViewById(R.id.txt_math_show_problem)).getText().toString();
        // Strips parentheses, "=" and spaces, splits on "+", then multiplies the parts of each
        // term. "(12 x 3) + 45 = " becomes 12x3+45, and 36 + 45 = 81.
        for (String term : problem.replaceAll("[()= ]", "").split("\\+")) {
            int product = 1;
            for (String factor : term.split("x")) product *= Integer.parseInt(factor);
            sum += product;
        }
        // Each digit of the answer is typed with the keypad button found by name; an offset of 1
        // gives a wrong answer.
        for (char digit : String.valueOf(sum + offset).toCharArray()) {
            dialog.findViewById(activity.getResources().getIdentifier("btn_math_calc_" + digit, "id", app.getPackageName())).performClick();
        }
        dialog.findViewById(R.id.btn_math_submit).performClick();
        // Lets the dialog process the submission before the test checks it.
        idle(1000);
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void mathProblemsOfTheSetLevelAndCountSnoozeAndDismiss() {
        int[] s = defaults();
        // SNOOZE_BY 3 snoozes by math, with two problems at level 4. DISMISS_BY 2 dismisses by
        // math at level 6 and keeps the default count of one problem.
        s[SNOOZE_BY] = 3;
        s[SNOOZE_MATH_N] = 2;
        s[SNOOZE_MATH_LEVEL] = 4;
        s[DISMISS_BY] = 2;
        s[DISMISS_MATH_LEVEL] = 6;
        ring(ID, s);
        ShadowMediaPlayer player = players.get(0);

        click(R.id.layout_snooze);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("(0/2)", dialogText(dialog, R.id.txt_math_show_count));
        // Level 4 gives a two-digit number times one digit plus a two-digit number; level 6,
        // checked later, uses three, two and four digits.
        assertTrue(dialogText(dialog, R.id.txt_math_show_problem).matches("\\([1-9]\\d x [1-9]\\) \\+ [1-9]\\d = "));

        answer(dialog, 1);
        assertEquals("", dialogText(dialog, R.id.edt_math_show_answer));
        // A wrong answer clears the field and does not count.
        assertEquals("(0/2)", dialogText(dialog, R.id.txt_math_show_count));

        dialog.findViewById(R.id.btn_math_vol_mute).performClick();
        assertEquals(0f, player.getLeftVolume(), 0f);
        // The mute button silences the player for a 30-second countdown; after 30 s the volume
        // returns to 1 and the timer is hidden.
        assertEquals("30", dialogText(dialog, R.id.txt_math_vol_timer));
        idle(29_000);
        assertEquals(0f, player.getLeftVolume(), 0f);
        idle(1_000);
        assertEquals(1f, player.getLeftVolume(), 0.001f);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txt_math_vol_timer).getVisibility());

        answer(dialog, 0);
        assertEquals("(1/2)", dialogText(dialog, R.id.txt_math_show_count));
        answer(dialog, 0);
        // The second correct answer reaches 2/2, which closes the dialog and snoozes.
        assertFalse(dialog.isShowing());
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        assertFalse(playing());

        // The default nine-minute snooze has passed, so the alarm is ringing again for the dismiss
        // problem.
        idle(540_000);
        click(R.id.layout_dismiss);
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(dialog, R.id.txt_math_show_problem).matches("\\([1-9]\\d\\d x [1-9]\\d\\) \\+ [1-9]\\d{3} = "));
        answer(dialog, 0);
        assertTrue(activity.isFinishing());
        assertFalse(playing());
    }

    @Test
    public void muteOnSilentAlarmCountsDown() {
        int[] s = defaults();
        s[SOUND_TYPE] = 0;
        s[SNOOZE_BY] = 3;
        ring(ID, s);
        click(R.id.layout_snooze);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_math_vol_mute).performClick();
        // With SOUND_TYPE 0 the mute countdown starts at 15, where it is 30 for SOUND_TYPE 1.
        assertEquals("15", dialogText(dialog, R.id.txt_math_vol_timer));
        idle(15_000);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txt_math_vol_timer).getVisibility());
    }

    @Test
    public void muteOutlastingTheRingTimeoutEndsInTheSnooze() {
        int[] s = defaults();
        s[SNOOZE_BY] = 3;
        s[AUTO_SNOOZE] = 10; // 10 seconds, the mute lasts 15
        ring(ID, s);
        click(R.id.layout_snooze);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_math_vol_mute).performClick();
        idle(15_000);
        // The auto snooze at 10 s still happens while the 15 s mute runs, and the mute timer is
        // hidden afterwards.
        assertEquals("Snoozed 1 time", text(R.id.show_al_snoozed_times));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txt_math_vol_timer).getVisibility());
    }

    @Test
    public void previewFromEditorOrSettingsRingsRow99AndBackCancelsIt() {
        Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get().findViewById(R.id.btn_preview_alarm).performClick();
        // The settings screen's preview rings row 99.
        assertEquals(99L, shadowOf(app).getNextStartedActivity().getLongExtra("Alarm_Id", 0));
        // The editor built without any intent extras also previews through row 99 and writes the
        // default label "Alarm" there.
        Robolectric.buildActivity(AddAlarmActivity.class).setup().get().findViewById(R.id.btn_al_preview_alarm).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(99L, preview.getLongExtra("Alarm_Id", 0));
        assertEquals("Alarm", AlarmDatabase.getInstance(app).getAlarm(99L).getLabel());

        forgetLastStart();
        activity = Robolectric.buildActivity(ShowAlarmActivity.class, preview).setup().get();
        assertTrue(playing());
        assertNull(alarmServiceStart(app)); // a preview schedules nothing

        // Back on a preview shows a toast, deletes row 99, stops the sound and closes the screen.
        activity.onBackPressed();
        assertEquals("Preview Alarm Cancelled!", ShadowToast.getTextOfLatestToast());
        assertNull(AlarmDatabase.getInstance(app).getAlarm(99L));
        assertFalse(playing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundPreviewShowsTheChosenAlarmBackground() {
        // Chooses a built-in wallpaper; the settings preview then starts the ringing screen with
        // the alarm_bg_preview action instead of an alarm id.
        AppPrefs.setAlarmBackgroundBuiltIn(true, "wallpapers/_charcoal.jpg", 3, app);
        Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get().findViewById(R.id.img_al_bg_preview).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals("alarm_bg_preview", preview.getAction());

        activity = Robolectric.buildActivity(ShowAlarmActivity.class, preview).setup().get();
        idle(0);
        Drawable background = activity.findViewById(R.id.alarm_layout_bg).getBackground();
        assertTrue(background instanceof BitmapDrawable);
        // A background preview never creates a media player, yet dismiss still closes it.
        assertTrue(players.isEmpty());
        click(R.id.layout_dismiss);
        assertTrue(activity.isFinishing());
    }
}
