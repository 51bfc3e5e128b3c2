/*
 * Robolectric tests of the countdown-timer tab, each starting from MainActivity opened on that
 * tab. The helpers open a dialog from a tab button, enter a time on the digit keypad or on the
 * hour/minute/second wheels, and read the tab's hh:mm:ss display back as seconds. Every check
 * compares that display with the seconds stored for timer row 1 in AlarmDatabase. The
 * start/pause/resume/reset test hands the ServiceController returned by the first deliver call to
 * each later call, so one TimerService instance handles all four clicks in order.
 */
package com.caltalia.stopwatchtimer.fragment;

import static com.caltalia.stopwatchtimer.service.TimerServiceTest.deliver;
import static com.caltalia.stopwatchtimer.service.TimerServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.TimerService;
import com.caltalia.stopwatchtimer.service.TimerServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {
    /**
     * Indexed by digit value, so type(dialog, 0, 1) clicks the buttons for 0 and then 1.
     */
    private static final int[] DIGITS = {R.id.btn_ct_alt_0, R.id.btn_ct_alt_1, R.id.btn_ct_alt_2, R.id.btn_ct_alt_3,
            R.id.btn_ct_alt_4, R.id.btn_ct_alt_5, R.id.btn_ct_alt_6, R.id.btn_ct_alt_7, R.id.btn_ct_alt_8, R.id.btn_ct_alt_9};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private AlarmDatabase db;

    @Before
    public void setUp() {
        main = TimerServiceTest.openTimerTab();
        db = AlarmDatabase.getInstance(app);
    }

    private String shown() {
        return ((TextView) main.findViewById(R.id.txt_CT_time_display)).getText().toString();
    }

    /**
     * Expects exactly three colon-separated fields: "01:02:05" gives 1*3600 + 2*60 + 5 = 3725. Any
     * other shape throws, which fails the test.
     */
    private static int seconds(String hhmmss) {
        String[] p = hhmmss.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /**
     * Idles before reading ShadowDialog.getLatestDialog so the click's posted work has run. The
     * assertion fails early if the button opened nothing.
     */
    private Dialog open(int button) {
        main.findViewById(button).performClick();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * A digit outside 0..9 overruns DIGITS and throws.
     */
    private static void type(Dialog dialog, int... digits) {
        for (int d : digits) dialog.findViewById(DIGITS[d]).performClick();
    }

    /**
     * NumberPicker.setValue does not call the value-change listener, so only what the save button
     * reads from the pickers counts here.
     */
    private static void wheel(Dialog dialog, int h, int m, int s) {
        ((NumberPicker) dialog.findViewById(R.id.np_hours)).setValue(h);
        ((NumberPicker) dialog.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) dialog.findViewById(R.id.np_seconds)).setValue(s);
    }

    @Test
    public void keypadAndWheelSetTheTimeAndTheChosenStyleIsKept() {
        Dialog dialog = open(R.id.img_CT_add_new);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraint_time_select_style_btn).getVisibility());
        // Digits 0,1,0,2,0,5 after selecting the hour field give 01:02:05, which is 3725 s, as
        // asserted below.
        dialog.findViewById(R.id.txt_ct_alt_hour).performClick();
        type(dialog, 0, 1, 0, 2, 0, 5);
        dialog.findViewById(R.id.dialog_alt_new_timer_save).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("01:02:05", shown());
        assertEquals(3725, db.getTimerTime(1));

        // Second round: switch to the wheel layout and save 30 s through the wheel's own save
        // button.
        dialog = open(R.id.img_CT_add_new);
        dialog.findViewById(R.id.img_switch_layout_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraint_time_select_style_wheel).getVisibility());
        wheel(dialog, 0, 0, 30);
        dialog.findViewById(R.id.dialog_new_timer_save).performClick();
        idle(100);
        assertEquals("00:00:30", shown());
        assertEquals(30, db.getTimerTime(1));

        // Reopening after a wheel save must show the wheel and hide the keypad, so the last style
        // used is remembered.
        dialog = open(R.id.img_CT_add_new);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.constraint_time_select_style_wheel).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.constraint_time_select_style_btn).getVisibility());
    }

    @Test
    public void zeroTimeIsRefusedWithAToastOnKeypadAndWheel() {
        Dialog dialog = open(R.id.img_CT_add_new);
        // Reset then clear leave the keypad at zero, so this save and the wheel save of 0:0:0
        // below each raise one toast, two in all.
        dialog.findViewById(R.id.btn_ct_alt_reset).performClick();
        dialog.findViewById(R.id.btn_ct_alt_clear).performClick();
        dialog.findViewById(R.id.dialog_alt_new_timer_save).performClick();
        dialog.findViewById(R.id.img_switch_layout_btn).performClick();
        wheel(dialog, 0, 0, 0);
        dialog.findViewById(R.id.dialog_new_timer_save).performClick();
        idle(100);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please select a valid value for the timer!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The refusals leave both the stored time and the display at the 120 s the tab opened
        // with.
        assertEquals(120, db.getTimerTime(1));
        assertEquals("00:02:00", shown());
    }

    @Test
    public void quickPresetSetsTheTime() {
        Dialog dialog = open(R.id.img_CT_preset);
        dialog.findViewById(R.id.btn_15_min).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("00:15:00", shown());
        assertEquals(900, db.getTimerTime(1));
    }

    @Test
    public void startPauseResumeAndResetFollowTheService() {
        // 65 s in state 0. Reset must restore this value, "00:01:05", at the end.
        db.setTimerTime(1, 65, 0);
        ImageView startStop = main.findViewById(R.id.img_CT_start_stop);
        startStop.performClick();
        ServiceController<TimerService> service = deliver(null, 1);
        // The shown value is read after the service delivery, so the two-second check below is
        // relative to it and does not depend on how much time passed before.
        int running = seconds(shown());
        idle(2000);
        assertEquals(running - 2, seconds(shown()));
        assertEquals(R.drawable.pause_350, shadowOf(startStop.getDrawable()).getCreatedFromResId());

        startStop.performClick();
        deliver(service, 2);
        int paused = seconds(shown());
        // While paused, three seconds of idling must not change the display, and row 1 holds state
        // 1.
        idle(3000);
        assertEquals(paused, seconds(shown()));
        assertEquals(1, db.getTimerState(1));
        assertEquals(R.drawable.start_350, shadowOf(startStop.getDrawable()).getCreatedFromResId());

        startStop.performClick();
        // peek leaves the start intent queued. Its "time_remaining" extra must equal the seconds
        // shown while paused.
        Intent resume = shadowOf(app).peekNextStartedService();
        assertEquals(paused, resume.getLongExtra("time_remaining", 0));
        deliver(service, 3);
        int resumed = seconds(shown());
        idle(2000);
        assertTrue(resumed <= paused);
        assertEquals(resumed - 2, seconds(shown()));

        main.findViewById(R.id.img_CT_reset).performClick();
        deliver(service, 4);
        idle(1000);
        // Reset stops the service and puts row 1 back in state 0.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(0, db.getTimerState(1));
        assertEquals("00:01:05", shown());
    }
}
