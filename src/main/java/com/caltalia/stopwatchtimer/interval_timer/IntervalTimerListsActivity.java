/*
 * Shows the saved interval presets and lets the user select, delete or edit one. onCreate opens
 * the database singleton, seeds a default preset when the table is empty, and wires the add and
 * back buttons. Each row is an IntervalItem built from a preset's id, selected flag, title,
 * formatted work and rest times, and the two counts. Tapping a row writes the selection to both
 * the database and the app preferences, then rebuilds the rows in place. Delete and edit act on
 * the id stored in the tapped row.
 */
package com.caltalia.stopwatchtimer.interval_timer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.adapter.IntervalListAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.database.AlarmDatabase;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists saved interval presets. The backing list is emptied and refilled in onResume, so it
 * matches the database after returning from the editor.
 */
public class IntervalTimerListsActivity extends AppCompatActivity {

    private ImageView backButton;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;

    private AlarmDatabase database;
    private IntervalListAdapter adapter;
    private ArrayList<IntervalItem> intervalItems;
    /**
     * Becomes false when an edit tap starts the editor and becomes true again in onResume, so
     * repeated taps before the screen pauses open the editor only once.
     */
    private boolean canOpenEditor = true;

    private void bindViews() {
        backButton = findViewById(R.id.img_IT_left_arrow);
        recyclerView = findViewById(R.id.it_recycler_view);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        addButton = findViewById(R.id.it_fab);
    }

    private void applyDimSystemBars() {
        // Only adds the low-profile flag when the preference is on; nothing here clears it.
        if (AppPrefs.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Appends to intervalItems, so the list must be empty on entry; onResume ensures that. A new
     * adapter and layout manager are attached on every call.
     */
    private void loadIntervalList() {
        for (IntervalPreset preset : database.getAllIntervals()) {
            // Presets with an id of 0 or less get no row.
            if (preset.getIntervalId() > 0) {
                // Example: 90061 seconds gives 90061/3600 = 25, 25 % 24 = 1; 90061/60 = 1501, 1501
                // % 60 = 1; 90061 % 60 = 1, shown as 01:01:01. A full 24 hours shows as 00 hours.
                String workTime = String.format(Locale.US, "%02d:%02d:%02d",
                        preset.getWorkTime() / 3600 % 24,
                        preset.getWorkTime() / 60 % 60,
                        preset.getWorkTime() % 60);

                String restTime = String.format(Locale.US, "%02d:%02d:%02d",
                        preset.getRestTime() / 3600 % 24,
                        preset.getRestTime() / 60 % 60,
                        preset.getRestTime() % 60);

                // Only a selected flag of exactly 1 counts as selected.
                intervalItems.add(new IntervalItem(preset.getIntervalId(), preset.getSelectedFlag() == 1,
                        preset.getTitle(), workTime, restTime,
                        String.valueOf(preset.getSetsPerCycle()),
                        String.valueOf(preset.getCycleCount())));
            }
        }

        // A fresh adapter is built on each load, so the listener below is set again every time.
        adapter = new IntervalListAdapter(intervalItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new IntervalListAdapter.IntervalRowListener() {
            @Override
            public void onItemClicked(int position) {
                DisplayHelper.vibrateOnTap(IntervalTimerListsActivity.this);
                // The adapter position indexes intervalItems, so the list must still match the
                // rows on screen.
                long intervalId = intervalItems.get(position).getIntervalId();
                // The database write updates the flags that the rebuild below reads back; the id
                // also goes to the app preferences.
                database.setSelectedInterval(intervalId);
                AppPrefs.setSelectedIntervalId(intervalId, IntervalTimerListsActivity.this);
                // Cleared before the refill; without this, every row would appear twice.
                intervalItems.clear();

                // Rebuild the list so it reflects the new selection
                for (IntervalPreset preset : database.getAllIntervals()) {
                    if (preset.getIntervalId() > 0) {
                        String workTime = String.format(Locale.US, "%02d:%02d:%02d",
                                preset.getWorkTime() / 3600 % 24,
                                preset.getWorkTime() / 60 % 60,
                                preset.getWorkTime() % 60);

                        String restTime = String.format(Locale.US, "%02d:%02d:%02d",
                                preset.getRestTime() / 3600 % 24,
                                preset.getRestTime() / 60 % 60,
                                preset.getRestTime() % 60);

                        intervalItems.add(new IntervalItem(preset.getIntervalId(), preset.getSelectedFlag() == 1,
                                preset.getTitle(), workTime, restTime,
                                String.valueOf(preset.getSetsPerCycle()),
                                String.valueOf(preset.getCycleCount())));
                    }
                }

                // A full refresh is used because the selected flag of any row may have changed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteClicked(int position) {
                DisplayHelper.vibrateOnTap(IntervalTimerListsActivity.this);
                long intervalId = intervalItems.get(position).getIntervalId();
                // The row is removed and its removal animated before the database row is deleted.
                intervalItems.remove(position);
                adapter.notifyItemRemoved(position);
                database.deleteInterval(intervalId);
            }

            @Override
            public void onEditClicked(int position) {
                DisplayHelper.vibrateOnTap(IntervalTimerListsActivity.this);
                long intervalId = intervalItems.get(position).getIntervalId();

                // A second edit tap before onResume still vibrates but opens nothing.
                if (canOpenEditor) {
                    canOpenEditor = false;
                    Intent intent = new Intent(IntervalTimerListsActivity.this, IntervalAddEditActivity.class);
                    // The editor receives the row id under Interval_Id; the add button starts the
                    // editor with no id.
                    intent.putExtra("Interval_Id", intervalId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    private void seedDefaultInterval() {
        // Seeds only on an empty table, so a user who deletes every preset gets the default back
        // on the next onCreate.
        if (database.getIntervalCount() == 0) {
            // Arguments follow constructor order: id 1, selected flag 1, 30 s work, 15 s rest, 10
            // sets, 1 cycle, recovery 60, countdownAlert 1, start and tail times 0.
            IntervalPreset defaultPreset = new IntervalPreset(
                    1, "Interval Timer", 1,
                    "Exercise", 30, "Desk Bell", "android.resource://com.caltalia.stopwatchtimer/raw/desk_bell", 15,
                    "Recover", 15, "Bleep", "android.resource://com.caltalia.stopwatchtimer/raw/bleep", 9,
                    10, 1, 60, "Fire Pager", "android.resource://com.caltalia.stopwatchtimer/raw/fire_pager", 18,
                    1,
                    "Gun Cocking", "android.resource://com.caltalia.stopwatchtimer/raw/gun_cocking", 23, 0,
                    "Magic Tone", "android.resource://com.caltalia.stopwatchtimer/raw/magic_tone", 25, 0,
                    "Claps and Cheers", "android.resource://com.caltalia.stopwatchtimer/raw/claps_and_cheers", 14);

            database.addInterval(defaultPreset);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval_timer_lists);
        database = AlarmDatabase.getInstance(this);
        intervalItems = new ArrayList<>();

        bindViews();
        // Runs in onCreate, before onResume's first load, so that load already includes the
        // default preset.
        seedDefaultInterval();
        applyDimSystemBars();

        addButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, IntervalAddEditActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        backButton.setOnClickListener(view -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Emptied right before the reload so it does not duplicate rows. A paused activity can
        // still be shown, so it keeps its rows.
        intervalItems.clear();
        loadIntervalList();
        // Re-enables edit taps once the screen is back in front.
        canOpenEditor = true;
    }
}
