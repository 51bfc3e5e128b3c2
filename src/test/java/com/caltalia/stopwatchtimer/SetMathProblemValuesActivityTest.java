package com.caltalia.stopwatchtimer;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.database.AlarmData;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class SetMathProblemValuesActivityTest {

    /** Turns the wheel by one step, as a swipe does. */
    private static void turn(NumberPicker picker, int steps) {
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
        editor.findViewById(R.id.txt_set_snooze_alarm_by).performClick();
        choose("Solve Math Problem");
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(SetMathProblemValuesActivity.class.getName(), request.getComponent().getClassName());

        SetMathProblemValuesActivity math = Robolectric.buildActivity(SetMathProblemValuesActivity.class, request).setup().get();
        assertEquals("Solve 1 time", text(math.getWindow().getDecorView(), R.id.txt_show_num_times));
        assertEquals("Level 1: 5 + 8", text(math.getWindow().getDecorView(), R.id.txt_show_level));
        turn(math.findViewById(R.id.np_math_digit1), 1);
        turn(math.findViewById(R.id.np_math_digit2), 1);
        assertEquals("Solve 12 times", text(math.getWindow().getDecorView(), R.id.txt_show_num_times));
        math.findViewById(R.id.btn_level_4).performClick();
        assertEquals("Level 4: (34 x 7) + 26", text(math.getWindow().getDecorView(), R.id.txt_show_level));
        math.findViewById(R.id.al_math_fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(math).getResultCode());

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(math).getResultIntent());
        assertEquals("Solve Math Problem", text(editor.getWindow().getDecorView(), R.id.txt_set_snooze_alarm_by));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.img_set_snz_math_values).getVisibility());
        editor.findViewById(R.id.al_fab).performClick();
        String saved = "";
        for (AlarmData a : db.getAllAlarms()) {
            if (a.getId() > 100) saved += a.getVolume() + " " + a.getSnoozeDelay() + " " + a.getRingTimeout();
        }
        assertEquals("3 12 4", saved);
    }
}
