/*
 * Robolectric tests for the general settings screen and its effect on MainActivity. Switch taps
 * and the landing-page dialog write to AppPrefs. The tests read AppPrefs directly and reopen the
 * settings screen to see the stored state shown again. They then start MainActivity to see it
 * apply the keep-screen-on flag, the low-profile system UI and the chosen starting tab.
 */
package com.caltalia.stopwatchtimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.caltalia.stopwatchtimer.MainActivity;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    /**
     * The order matches the expected array in the first test; each switch is tapped once, so each
     * ends opposite its default.
     */
    private static final int[] SWITCHES = {R.id.switch_screen_on, R.id.switch_al_time_picker,
            R.id.switch_dim_system_bars, R.id.switch_haptic_feedback};

    private static GeneralSettingsActivity open() {
        return Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
    }

    @Test
    public void switchesAreKeptInAppPrefsAndReadBack() {
        GeneralSettingsActivity settings = open();
        for (int id : SWITCHES) {
            settings.findViewById(id).performClick();
        }
        assertTrue(AppPrefs.isKeepScreenOn(settings));
        assertFalse(AppPrefs.isAlarmClockTime(settings));   // on by default
        assertTrue(AppPrefs.isDimSystemBars(settings));
        assertTrue(AppPrefs.isHapticFeedback(settings));
        // With haptic feedback on, the next tap vibrates
        settings.findViewById(R.id.img_GL_left_arrow).performClick();
        // This tap vibrates because haptic feedback was switched on above, and it also finishes
        // the screen.
        assertTrue(shadowOf(settings.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(settings.isFinishing());

        GeneralSettingsActivity again = open();
        boolean[] expected = {true, false, true, true};
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(expected[i], ((Switch) again.findViewById(SWITCHES[i])).isChecked());
        }
        // A new MainActivity reads the same prefs at setup; dim system bars must leave
        // SYSTEM_UI_FLAG_LOW_PROFILE as the whole visibility value.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, main.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void landingPageDialogSetsTheTabTheAppOpensOn() {
        GeneralSettingsActivity settings = open();
        TextView page = settings.findViewById(R.id.txt_GL_set_default_page);
        assertEquals("Stopwatch", page.getText().toString());
        page.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.dialog_listview_list);
        // getView with no recycled view builds row 2 fresh; clicking it selects that row, which is
        // stored as page index 2 and shown as Alarm.
        list.getAdapter().getView(2, null, list).performClick();
        dialog.findViewById(R.id.dialog_listview_save).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, AppPrefs.getLastPage(settings));
        assertEquals("Alarm", page.getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued main-looper work before the selected tab is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }
}
