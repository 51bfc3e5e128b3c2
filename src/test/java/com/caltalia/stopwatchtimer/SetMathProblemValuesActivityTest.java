/*
 * Checks that math-snooze values chosen on their own screen come back to the alarm editor and are
 * saved with the alarm. The editor opens SetMathProblemValuesActivity, and the test turns both
 * count wheels and picks level 4. It then saves, hands the result back to the editor by hand and
 * saves the alarm.
 */
package com.caltalia.stopwatchtimer;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetMathProblemValuesActivityTest {

    /** Turns the wheel by one step, as a swipe does. */
    private static void turn(NumberPicker picker, int steps) {
        // The picker needs a measured and laid-out size before scrollBy moves its wheel; here each
        // -200 px scroll advances one step.
        picker.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 200, 600);
        for (int i = 0; i < steps; i++) picker.scrollBy(0, -200);
    }

    @Test
    public void mathValuesGoBackToTheEditor() throws Exception {
        AlarmDatabase db = reset();
        ShadowSettings.setCanDrawOverlays(true);
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(editor, R.id.txt_set_snooze_alarm_by);
        choose("Solve Math Problem");
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(SetMathProblemValuesActivity.class.getName(), request.getComponent().getClassName());

        SetMathProblemValuesActivity math = Robolectric.buildActivity(SetMathProblemValuesActivity.class, request).setup().get();
        // Defaults before any change: one problem, at level 1.
        assertEquals("Solve 1 time|Level 1: 5 + 8", text(math, R.id.txt_show_num_times, R.id.txt_show_level));
        turn(math.findViewById(R.id.np_math_digit1), 1);
        turn(math.findViewById(R.id.np_math_digit2), 1);
        click(math, R.id.btn_level_4);
        // One step on each wheel moves the digits from 0 and 1 to 1 and 2, so the count reads 12,
        // and level 4 shows its sample problem.
        assertEquals("Solve 12 times|Level 4: (34 x 7) + 26", text(math, R.id.txt_show_num_times, R.id.txt_show_level));
        click(math, R.id.al_math_fab);
        assertEquals(Activity.RESULT_OK, shadowOf(math).getResultCode());

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(math).getResultIntent());
        assertEquals("Solve Math Problem", text(editor, R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.img_set_snz_math_values).getVisibility());
        click(editor, R.id.al_fab);
        AlarmData saved = userAlarm(db);
        // The count of 12 and level 4 reach the saved alarm together with snooze method 3.
        assertEquals("3 12 4", saved.getSnoozeMethod() + " " + saved.getSnoozeMathProblems() + " " + saved.getSnoozeMathLevel());
    }
}
