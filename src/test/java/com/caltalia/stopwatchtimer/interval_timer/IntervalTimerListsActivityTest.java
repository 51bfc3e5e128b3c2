/*
 * Robolectric tests of the interval-preset list screen, reached the same way as in the app, from
 * the timer settings button. Setup checks that an empty table yields the single default preset,
 * then adds "Tabata" with id 5 and reloads the list. Rows are laid out on a fixed 1080×1920 canvas
 * and flattened to one string: name, high, low, sets, cycles, and whether the selection marker has
 * the highlight colour. The tests cover selection, which is stored in AppPrefs and read by the
 * main screen, plus the row edit and delete buttons and the add button.
 */
package com.caltalia.stopwatchtimer.interval_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;
import com.caltalia.stopwatchtimer.service.IntervalServiceTest;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntervalTimerListsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<IntervalTimerListsActivity> list;
    AlarmDatabase db;

    /** Opens the list from the timer settings (an empty table gets the default preset) and adds a second preset. */
    @Before
    public void setUp() throws Exception {
        IntervalServiceTest.tearDownRun();
        db = AlarmDatabase.getInstance(app);
        TimerSettingsActivity settings = Robolectric.buildActivity(TimerSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_set_interval_timer).performClick();
        // The list is built from the intent that the settings click actually started, not from a
        // hand-made one.
        list = Robolectric.buildActivity(IntervalTimerListsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows().getAdapter().getItemCount());
        // Tabata carries 8 and 3 in the slots that its row later shows as sets 8 and cycles 3.
        db.addInterval(new IntervalPreset(5, "Tabata", 0, "Go", 20, "Beep", "b", 6, "Stop", 10, "Boop", "o", 11,
                8, 3, 60, "Ting", "t", 48, 1, "Pling", "p", 31, 0, "Soft", "s", 43, 0, "Whip", "w", 51));
        list.pause().resume(); // as on the way back from the editor
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        IntervalServiceTest.tearDownRun();
    }

    RecyclerView rows() {
        return list.get().findViewById(R.id.it_recycler_view);
    }

    View row(int position) {
        // Without measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        RecyclerView rv = rows();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    String shown(int position) {
        View r = row(position);
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.txt_IT_name, R.id.txt_IT_show_high, R.id.txt_IT_show_low,
                R.id.txt_IT_show_sets, R.id.txt_IT_show_cycles}) {
            s.append(((TextView) r.findViewById(id)).getText()).append(' ');
        }
        // Selection is shown only by this text colour, so a colour comparison is the check: a
        // match yields "selected", anything else "-".
        boolean marked = ((TextView) r.findViewById(R.id.txt_IT_is_selected)).getCurrentTextColor() == Color.parseColor("#A4C639");
        return s.append(marked ? "selected" : "-").toString();
    }

    @Test
    public void rowsShowThePresetsAndATapSelectsOne() {
        assertEquals(2, rows().getAdapter().getItemCount());
        // The default preset is id 1 and starts selected. The added preset starts unmarked.
        assertEquals("Interval Timer 00:00:30 00:00:15 10 1 selected", shown(0));
        assertEquals("Tabata 00:00:20 00:00:10 8 3 -", shown(1));

        // A tap moves the mark to Tabata and stores id 5 as the selected interval.
        row(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Interval Timer 00:00:30 00:00:15 10 1 -", shown(0));
        assertEquals("Tabata 00:00:20 00:00:10 8 3 selected", shown(1));
        assertEquals(5, AppPrefs.getSelectedIntervalId(app));

        AppPrefs.setIntervalMode(true, app);
        // With interval mode on, page 12 of MainActivity must show the selected preset's name and
        // its sets and cycles.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("GoToPage", 12)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Tabata", ((TextView) main.findViewById(R.id.txt_show_it_name)).getText().toString());
        assertEquals("8", ((TextView) main.findViewById(R.id.txt_it_sets)).getText().toString());
        assertEquals("3", ((TextView) main.findViewById(R.id.txt_it_cycles)).getText().toString());
    }

    @Test
    public void rowButtonsDeleteAndEditAndTheAddButtonOpensTheEditor() {
        row(1).findViewById(R.id.img_IT_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(IntervalAddEditActivity.class.getName(), edit.getComponent().getClassName());
        // Editing passes the row's id. The add button below passes none, so the default of 0 comes
        // back, which the editor treats as a new preset.
        assertEquals(5L, edit.getLongExtra("Interval_Id", 0));

        list.get().findViewById(R.id.it_fab).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(IntervalAddEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(0L, add.getLongExtra("Interval_Id", 0));

        // Deleting the selected default row removes id 1 from the database. Tabata moves up to
        // position 0 and is still shown unmarked.
        row(0).findViewById(R.id.img_delete_it).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Tabata 00:00:20 00:00:10 8 3 -", shown(0));
        assertNull(db.getInterval(1));
        assertEquals(1, db.getIntervalCount());
    }
}
