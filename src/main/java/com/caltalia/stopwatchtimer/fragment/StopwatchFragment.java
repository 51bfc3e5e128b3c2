/*
 * Runs an on-screen stopwatch with laps and keeps its state in AppPrefs, so the stopwatch outlives
 * the fragment's view. Each counter is a banked base plus the SystemClock.elapsedRealtime time
 * since its start stamp. A Handler runnable recomputes both counters every 10 ms and draws them,
 * while stopping copies the current values into the bases. Recording a lap pushes a LapRecord to
 * the front of laps, restarts both stamps and saves the list and lap count. onPause hands a
 * running stopwatch to StopwatchService, onStart asks the service to stop, and onResume rebuilds
 * the counters and the list from AppPrefs. The buttons and, when enabled, the volume keys drive
 * these steps, and animateButtons swaps the icons to match the stored state.
 */
package com.caltalia.stopwatchtimer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.adapter.LapListAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.LapRecord;
import com.caltalia.stopwatchtimer.service.StopwatchService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class StopwatchFragment extends Fragment implements View.OnClickListener {
    /**
     * Switches formatDuration to whole seconds with four-digit hours. The tick sets it once total
     * hours reach 1000, and resetStopwatch clears it.
     */
    private boolean longFormat = false;
    /**
     * Becomes true once a lap exists, or when onResume finds a lap count of 2 or more. Until then
     * the tick leaves lapTimeText alone and only the total runs.
     */
    private boolean lapRunning = false;
    /**
     * Blocks further laps once the stored lap count reaches 99. It is recomputed in onResume and
     * cleared on reset.
     */
    private boolean maxLapsReached = false;

    private int currentLapHours;
    /**
     * Whole hours of the total from the last tick, which drive the ten-hour flag and the 1000-hour
     * reset.
     */
    private int elapsedHours = 0;

    /**
     * Each counter is base + (now - start), all in milliseconds of SystemClock.elapsedRealtime,
     * which keeps counting while the device sleeps. The bases hold time banked before the last
     * start or lap, and the elapsed fields hold the last computed values.
     */
    private long lapElapsed = 0;
    private long totalElapsed = 0;
    private long lapBaseElapsed = 0;
    private long totalBaseElapsed = 0;
    private long lapStartTime = 0;
    private long totalStartTime = 0;
    /**
     * Timestamp of the latest tick or snapshot, shared by measureElapsed, recordLap and onPause.
     */
    private long currentTime = 0;

    /**
     * Newest lap first: recordLap inserts at index 0, so shareLaps walks backwards to list the
     * oldest first.
     */
    private ArrayList<LapRecord> laps;

    private Handler handler;
    /**
     * The runnable posted by startTicker, replaced by a new one on each start; stopTicker removes
     * its pending posts.
     */
    private Runnable tickTask;
    private LapListAdapter lapListAdapter;

    private TextView stopwatchTimeText;
    private TextView lapNumberText;
    private TextView lapTimeText;
    private TextView lapTotalText;

    private ImageView startStopButton;
    private ImageView shareButton;
    private ImageView lapResetButton;

    private RecyclerView lapsList;

    /**
     * Fixed-width text for the shared lap report, with hours space-padded to three characters
     * rather than zero-padded as in formatDuration.
     */
    private String formatTime(long elapsed) {
        // Example: 3723456 ms gives hours 1, minutes 2, seconds 3 and centiseconds 45, so the
        // result is "  1:02:03.45".
        long hours = elapsed / 3600000;
        long minutes = (elapsed / 60000) % 60;
        long seconds = (elapsed / 1000) % 60;
        long milliseconds = elapsed % 1000 / 10;
        return String.format(Locale.US, "%3d:%02d:%02d.%02d", hours, minutes, seconds, milliseconds);
    }

    /**
     * Picks one of four layouts. topTimeFormat marks the main display: under 100 hours it shows
     * zero-padded two-digit hours and centiseconds, so 5025670 ms gives 01:23:45.67. From 100
     * hours it shows three digits and tenths, so 360123456 ms gives 100:02:03.4. The lap display
     * pads hours with a space, giving " 1:23:45.67", until AppGlobals.totalTenHoursReached
     * switches it to zeros. longFormat overrides all of these.
     */
    private String formatDuration(long elapsed, boolean topTimeFormat) {
        String timeDisplay;
        if (!longFormat) {
            if (!topTimeFormat) {
                timeDisplay = String.format(Locale.US, AppGlobals.totalTenHoursReached ? "%02d:%02d:%02d.%02d" : "%2d:%02d:%02d.%02d",
                        elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60, (elapsed % 1000 / 10));
            } else if (elapsed / 3600000 < 100) {
                timeDisplay = String.format(Locale.US, "%02d:%02d:%02d.%02d",
                        elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60, (elapsed % 1000 / 10));
            } else {
                timeDisplay = String.format(Locale.US, "%03d:%02d:%02d.%d",
                        elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60, (elapsed % 1000 / 100));
            }
        } else {
            // Four-digit hours and no fraction, so 3600000000 ms gives 1000:00:00.
            timeDisplay = String.format(Locale.US, "%04d:%02d:%02d",
                    elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60);
        }
        return timeDisplay;
    }

    /**
     * Refills laps from AppPrefs into the same list object the adapter was built with, then
     * redraws the whole list and marks the fastest and slowest laps again. The adapter and layout
     * manager are created here only when onViewCreated has not already made them.
     */
    private void loadLaps(Context context) {
        if (laps == null) {
            laps = new ArrayList<>();
        }

        AppPrefs.loadLapList(laps, context);

        if (lapListAdapter == null) {
            lapListAdapter = new LapListAdapter(laps, context);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            lapsList.setLayoutManager(layoutManager);
            lapsList.setAdapter(lapListAdapter);
        }

        lapListAdapter.notifyItemChanged(0);
        lapListAdapter.notifyDataSetChanged();
        lapListAdapter.markFastestAndSlowest();
    }

    /**
     * Must run before any method that touches these views. setHasFixedSize tells RecyclerView that
     * its own size does not depend on the adapter's contents, so item changes need no full
     * relayout.
     */
    private void bindViews(View view) {
        stopwatchTimeText = view.findViewById(R.id.stopwatch_time_text);
        lapNumberText = view.findViewById(R.id.lap_number);
        lapTimeText = view.findViewById(R.id.lap_time);
        lapTotalText = view.findViewById(R.id.lap_total);
        startStopButton = view.findViewById(R.id.stopwatch_start_stop_button);
        shareButton = view.findViewById(R.id.stopwatch_share_button);
        lapResetButton = view.findViewById(R.id.stopwatch_lap_reset_button);
        lapsList = view.findViewById(R.id.laps_list);
        lapsList.setHasFixedSize(true);
    }

    /**
     * Puts the status and navigation bars in low-profile mode when the preference is on and
     * restores them otherwise. requireNonNull fails at once if the fragment has no activity.
     */
    private void updateSystemUi() {
        if (AppPrefs.isDimSystemBars(getContext())) {
            Objects.requireNonNull(getActivity()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            Objects.requireNonNull(getActivity()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /** Brings both counters up to currentTime, by the same sums as each tick. */
    private void measureElapsed() {
        totalElapsed = totalBaseElapsed + (currentTime - totalStartTime);
        lapElapsed = lapBaseElapsed + (currentTime - lapStartTime);
    }

    /**
     * Must follow measureElapsed, or the bases would take the stale values of the last tick.
     */
    private void freezeTimers() {
        // Copies the latest values into the bases, so the next start resumes from them
        // instead of from zero.
        lapBaseElapsed = lapElapsed;
        totalBaseElapsed = totalElapsed;
        stopTicker();
    }

    /**
     * Returns to state 0 both in memory and in AppPrefs: the lap count goes back to 1, all
     * counters and stored times are zeroed, pending ticks are removed, the flags are cleared and
     * the saved lap list is wiped. Callers run animateButtons themselves afterwards.
     */
    private void resetStopwatch() {
        Context context = getContext();
        AppPrefs.setStopwatchLapCount(1, context);
        stopwatchTimeText.setText("00:00:00.00");
        lapNumberText.setText("");
        lapTimeText.setText("");
        lapElapsed = 0;
        totalElapsed = 0;
        lapBaseElapsed = 0;
        totalBaseElapsed = 0;
        lapStartTime = 0;
        totalStartTime = 0;
        AppPrefs.setStopwatchState(0, context);
        AppPrefs.setStopwatchTimes(0, 0, 0, 0, context);
        if (tickTask != null) {
            handler.removeCallbacks(tickTask);
        }
        longFormat = false;
        maxLapsReached = false;
        lapRunning = false;
        // These global flags are cleared so the padding checks start over after a reset.
        AppGlobals.totalTenHoursReached = false;
        AppGlobals.lapTenHoursReached = false;
        laps.clear();
        AppPrefs.clearLapList(context);
        lapListAdapter.notifyItemRemoved(0);
        lapListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a plain-text report: a header with today's date in the device's full date style, then
     * one line per lap, oldest first. Each line holds the lap time and the running total from
     * formatTime, such as "Lap 3       0:01:05.20       0:03:10.00".
     */
    private void shareLaps() {
        int n;
        Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        String formattedDate = df.format(c.getTime());
        StringBuilder appendText = new StringBuilder();
        appendText.append("Lap Times  -  ");
        appendText.append(formattedDate);
        appendText.append("\n");
        appendText.append("\n");
        for (n = laps.size() - 1; n >= 0; --n) {
            String t = formatTime(laps.get(n).getLapTime());
            String tc = formatTime(laps.get(n).getTotalTime());
            appendText.append("Lap ");
            appendText.append(laps.get(n).getLapNumber());
            appendText.append("     ");
            appendText.append(t);
            appendText.append("     ");
            appendText.append(tc);
            appendText.append("\n");
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_laps_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, appendText.toString());
        // The message/rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an email client"));
    }

    /**
     * Starts StopwatchService in the foreground so it can keep running while the fragment is
     * paused. ContextCompat picks startForegroundService or startService according to the API
     * level.
     */
    private void startStopwatchService() {
        Intent stopwatchIntent = new Intent(getContext(), StopwatchService.class);
        stopwatchIntent.setAction("com_caltalia_start_stopwatch_service");
        if (getContext() != null) {
            ContextCompat.startForegroundService(getContext(), stopwatchIntent);
        }
    }

    /**
     * Flips between running and not running using the stored state. Starting from state 0 or 1
     * stamps a new totalStartTime but keeps the banked totalBaseElapsed, so a stopped watch
     * resumes where it left off. Stopping takes one snapshot, banks both counters and saves them.
     * animateButtons then reads the new state.
     */
    private void toggleStartStop() {
        Context context = getContext();

        if (context != null) {
            if (AppPrefs.getStopwatchState(context) != 2) {
                totalStartTime = SystemClock.elapsedRealtime();
                if (lapRunning) {
                    // With no laps the lap stamp is left alone, since the tick does not read it.
                    lapStartTime = totalStartTime;
                }
                startTicker();
                AppPrefs.setTotalStartTime(totalStartTime, context);
                AppPrefs.setStopwatchState(2, context);
            } else {
                if (AppPrefs.getStopwatchState(context) != 2) {
                    return;
                }
                currentTime = SystemClock.elapsedRealtime();
                measureElapsed();
                freezeTimers();
                // Persists the frozen values together with the stop time, so onResume in state 1
                // can draw them.
                AppPrefs.setStopwatchTimes(lapElapsed, totalElapsed, currentTime, currentTime, context);
                AppPrefs.setStopwatchState(1, context);
            }
            animateButtons();
        }
    }

    /**
     * Posts a runnable that runs at once and then reposts itself every 10 ms on the handler's
     * thread. Each counter is recomputed from its base and start stamp instead of by adding up
     * intervals, so late or skipped ticks cause no drift. With base 5000, start 20000 and now
     * 21500, the counter shows 6500 ms.
     */
    private void startTicker() {
        tickTask = new Runnable() {
            @Override
            public void run() {
                currentTime = SystemClock.elapsedRealtime();
                if (lapRunning) {
                    lapElapsed = lapBaseElapsed + (currentTime - lapStartTime);
                    currentLapHours = (int) (lapElapsed / 3600000 % 24);
                    lapTimeText.setText(formatDuration(lapElapsed, false));
                }
                totalElapsed = totalBaseElapsed + (currentTime - totalStartTime);
                elapsedHours = (int) (totalElapsed / 3600000);
                stopwatchTimeText.setText(formatDuration(totalElapsed, true));

                // Once the total reaches 10 hours the lap display switches from space padding to
                // zero padding. The flag is global and stays set until a reset.
                if (!AppGlobals.totalTenHoursReached) {
                    if (elapsedHours >= 10) {
                        AppGlobals.totalTenHoursReached = true;
                    }
                }

                if (!longFormat) {
                    if (elapsedHours >= 1000) {
                        longFormat = true;
                    }
                }

                // Past the hour limit the stopwatch resets itself instead of ticking on
                if (elapsedHours >= 1000) {
                    // resetStopwatch sets state 0, so animateButtons plays the reset animation.
                    // stopTicker then drops any pending post, and the return skips the repost.
                    resetStopwatch();
                    animateButtons();
                    stopTicker();
                    return;
                }

                // A 10 ms delay matches the centisecond digit on screen.
                handler.postDelayed(this, 10);
            }
        };
        handler.post(tickTask);
    }

    /**
     * Removes only the pending posts of the current tickTask; tickTask is null only before the
     * first start.
     */
    private void stopTicker() {
        if (tickTask != null) {
            handler.removeCallbacks(tickTask);
        }
    }

    // Stopwatch state: 0 = reset, 1 = stopped, 2 = running
    private void animateButtons() {
        if (AppPrefs.getStopwatchState(getContext()) == 0 || AppPrefs.getStopwatchState(getContext()) == 1) {
            if (AppPrefs.getStopwatchState(getContext()) == 1) {
                startStopButton.animate().rotation(5).scaleX(.95f).scaleY(.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startStopButton.setImageResource(R.drawable.start_350);
                        startStopButton.animate().rotation(0).scaleX(1f).scaleY(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
                lapResetButton.animate().alpha(.1f).scaleX(.95f).scaleY(.95f).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lapResetButton.setImageResource(R.drawable.reset_100);
                        lapResetButton.animate().alpha(.5f).scaleX(1f).scaleY(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            } else if (AppPrefs.getStopwatchState(getContext()) == 0) {
                // A reset squashes and fades the time text and writes the zeros at the low point.
                stopwatchTimeText.animate().scaleX(.94f).scaleY(.84f).alpha(.15f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        stopwatchTimeText.setText("00:00:00.00");
                        stopwatchTimeText.animate().scaleX(1f).scaleY(.9f).alpha(1f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
                lapResetButton.animate().rotation(90).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lapResetButton.animate().rotation(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.removeListener(this);
                            }
                        });
                    }
                });
            }

            // The share button is made visible before it fades in. The empty listener replaces the
            // one from the running branch, whose end callback would otherwise hide the button
            // again.
            shareButton.setVisibility(View.VISIBLE);
            shareButton.animate().alpha(1).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });

            shareButton.setEnabled(true);
        } else if (AppPrefs.getStopwatchState(getContext()) == 2) {
            // Disabled at once, before the fade-out, so the share button cannot be tapped while
            // the stopwatch runs.
            shareButton.setEnabled(false);

            startStopButton.animate().rotation(5).scaleX(.95f).scaleY(.95f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startStopButton.setImageResource(R.drawable.pause_350);
                    startStopButton.animate().rotation(0).scaleX(1f).scaleY(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animation.removeListener(this);
                        }
                    });
                }
            });

            lapResetButton.animate().alpha(.1f).scaleX(.95f).scaleY(.95f).setDuration(350).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lapResetButton.setImageResource(R.drawable.stopwatch1a);
                    lapResetButton.animate().alpha(.5f).scaleX(1f).scaleY(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animation.removeListener(this);
                        }
                    });
                }
            });

            shareButton.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // INVISIBLE rather than GONE keeps the button's layout space, so other views
                    // do not shift.
                    shareButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Sets the icons straight from the stored state, without animation. onStart uses it because
     * the state may have changed while the fragment was away, such as through the notification.
     */
    private void updateButtonImages() {
        int stopwatchState = AppPrefs.getStopwatchState(getContext());
        switch (stopwatchState) {
            case 0:
            case 1:
                startStopButton.setImageResource(R.drawable.start_350);
                lapResetButton.setImageResource(R.drawable.reset_100);
                break;
            case 2:
                startStopButton.setImageResource(R.drawable.pause_350);
                lapResetButton.setImageResource(R.drawable.stopwatch1a);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the current lap and starts the next without losing time. The ticker is stopped first
     * so that no tick changes the counters mid-update, and it is restarted at the end.
     */
    private void recordLap() {
        currentTime = SystemClock.elapsedRealtime();
        stopTicker();

        Context context = getContext();
        if (maxLapsReached) {
            Toast.makeText(context, "This app has a max lap limit of 99.", Toast.LENGTH_LONG).show();
            // Restarts the ticker with the stamps untouched, so both counters carry on as before.
            startTicker();
        } else {
            // Taken fresh rather than from the last tick, so the time since that tick is kept.
            measureElapsed();
            if (!lapRunning) {
                lapRunning = true;
            }

            // The lap number is the stored count before it is incremented. The first lap records
            // totalElapsed because no lap counter ran before it.
            laps.add(0, new LapRecord(AppPrefs.getStopwatchLapCount(context),
                    AppPrefs.getStopwatchLapCount(context) == 1 ? totalElapsed : lapElapsed, totalElapsed));
            // A second stamp covers the time since the snapshot: that time is added to the total
            // and becomes the new lap's base. A total of 65000 at 1000000 and a second stamp of
            // 1000003 give totalBaseElapsed 65003 and lapBaseElapsed 3, with both stamps at
            // 1000003. A tick at 1000013 then shows 65013 and 13.
            long currentTime2 = SystemClock.elapsedRealtime();
            totalBaseElapsed = totalElapsed + (currentTime2 - currentTime);
            // Zeroed here; the next tick recomputes both from the bases.
            totalElapsed = 0;
            lapElapsed = 0;
            lapBaseElapsed = currentTime2 - currentTime;
            lapStartTime = currentTime2;
            totalStartTime = currentTime2;
            startTicker();
            AppPrefs.setTotalStartTime(totalStartTime, context);
            AppPrefs.setSplitStartTime(lapStartTime, context);

            if (laps != null) {
                lapListAdapter.notifyItemInserted(0);
                lapListAdapter.markFastestAndSlowest();
            }

            AppPrefs.saveLapList(laps, context);
            // The count now names the lap in progress. After the first lap it becomes 2, and %2d
            // pads the text to "Lap  2".
            AppPrefs.setStopwatchLapCount(AppPrefs.getStopwatchLapCount(context) + 1, context);
            lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", AppPrefs.getStopwatchLapCount(context)));
            if (AppGlobals.totalTenHoursReached) {
                lapTotalText.setText("00:00:00.00");
            }
            if (!AppGlobals.lapTenHoursReached) {
                for (int n = 0; n < laps.size(); ++n) {
                    // Sets lapTenHoursReached once any lap's hour part is 10 or more; the flag
                    // stays set until the next reset.
                    if ((int) (laps.get(n).getLapTime() / 3600000 % 24) >= 10) {
                        AppGlobals.lapTenHoursReached = true;
                    }
                }
            }
            // The count is checked after the increment, so it reaches 99 once the lap numbered 98
            // is stored. Later lap presses then only show the toast.
            if (AppPrefs.getStopwatchLapCount(context) >= 99) {
                maxLapsReached = true;
            }
        }
    }

    /**
     * Hands a running stopwatch to StopwatchService: it takes a final snapshot, saves it, stops
     * the ticker and sets the flag that onStart checks. In every state the laps are saved and the
     * in-memory list is emptied, and onResume refills it through loadLaps.
     */
    @Override
    public void onPause() {
        Context context = getContext();
        if (context != null) {
            if (AppPrefs.getStopwatchState(context) == 2) {
                currentTime = SystemClock.elapsedRealtime();
                measureElapsed();
                AppPrefs.setStopwatchTimes(lapElapsed, totalElapsed, currentTime, currentTime, context);
                stopTicker();
                AppPrefs.setStopwatchServiceRunning(true, context);
                startStopwatchService();
            } else {
                AppPrefs.setStopwatchServiceRunning(false, context);
            }
            AppPrefs.saveLapList(laps, context);
            laps.clear();
        }
        super.onPause();
    }

    /**
     * Rebuilds the counters from AppPrefs according to the stored state. In state 2 the ticker
     * restarts from the stored bases and stamps. In state 1 only the frozen texts are drawn, and
     * in any other state everything is zeroed. The lap list and the max-lap flag are restored
     * afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            // A count of 2 or more means at least one lap was recorded, so the lap counter is
            // running.
            if (AppPrefs.getStopwatchLapCount(context) >= 2) {
                lapRunning = true;
            }
            if (AppPrefs.getStopwatchState(context) == 2) {
                totalBaseElapsed = AppPrefs.getTotalAccumulatedTime(context);
                totalStartTime = AppPrefs.getTotalStartTime(context);
                if (lapRunning) {
                    lapBaseElapsed = AppPrefs.getSplitAccumulatedTime(context);
                    lapStartTime = AppPrefs.getSplitStartTime(context);
                    lapElapsed = lapBaseElapsed;
                    lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", AppPrefs.getStopwatchLapCount(context)));
                } else {
                    // With no laps the lap base mirrors the total. lapStartTime is not restored
                    // here, since the tick ignores the lap counter while lapRunning is false.
                    lapBaseElapsed = totalBaseElapsed;
                }
                startTicker();
            } else if (AppPrefs.getStopwatchState(context) == 1) {
                totalBaseElapsed = AppPrefs.getTotalAccumulatedTime(context);
                stopwatchTimeText.setText(formatDuration(totalBaseElapsed, true));
                if (lapRunning) {
                    lapBaseElapsed = AppPrefs.getSplitAccumulatedTime(context);
                    lapNumberText.setText(String.format(Locale.US, "%s%2d", "Lap ", AppPrefs.getStopwatchLapCount(context)));
                    lapTimeText.setText(formatDuration(lapBaseElapsed, false));
                }
            } else {
                totalBaseElapsed = 0;
                lapBaseElapsed = 0;
                totalStartTime = 0;
                lapStartTime = 0;
                // A reset from the notification leaves the texts of the last run here.
                stopwatchTimeText.setText("00:00:00.00");
                lapNumberText.setText("");
                lapTimeText.setText("");
            }
            loadLaps(context);
            maxLapsReached = AppPrefs.getStopwatchLapCount(context) >= 99;
        }
    }

    /**
     * Runs before onResume. It sets the icons from the stored state, stops the service that
     * onPause may have started, and clears the flag so that a later onStart without a pause sends
     * nothing.
     */
    @Override
    public void onStart() {
        updateButtonImages();
        Context context = getContext();
        if (context != null) {
            // Sends the stop action to the service whenever onPause started it, whatever state its
            // notification buttons left the stopwatch in.
            if (AppPrefs.isStopwatchServiceRunning(context)) {
                Intent stopwatchIntent = new Intent(context, StopwatchService.class);
                stopwatchIntent.setAction("com_caltalia_stop_stopwatch_service");
                ContextCompat.startForegroundService(context, stopwatchIntent);
            }
            AppPrefs.setStopwatchServiceRunning(false, context);
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stopwatch, container, false);
    }

    /**
     * Wires up the views each time the view is created. The no-argument Handler binds to the
     * calling thread's looper, which here is the main thread. The lap list starts empty until
     * onResume loads it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        handler = new Handler();

        updateSystemUi();

        laps = new ArrayList<>();
        lapListAdapter = new LapListAdapter(laps, getContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        lapsList.setLayoutManager(layoutManager);
        lapsList.setAdapter(lapListAdapter);
        startStopButton.setOnClickListener(this);
        lapResetButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // The root view must be focusable in touch mode and hold focus to receive the key events
        // the volume listener handles.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Volume keys toggle start/stop only when both the preference and
                // AppGlobals.stopwatchTabSelected are set. Otherwise the key is not consumed and
                // keeps its normal volume behavior.
                if (AppPrefs.isStopwatchVolumeControl(getContext()) && AppGlobals.stopwatchTabSelected) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                toggleStartStop();
                                return true;
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                toggleStartStop();
                                return true;
                        }
                    }
                }
                return false;
            });
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        if (context != null) {
            // Every tap vibrates first, then is dispatched by view id.
            DisplayHelper.vibrateOnTap(context);

            switch (v.getId()) {
                case R.id.stopwatch_start_stop_button:
                    toggleStartStop();
                    break;
                case R.id.stopwatch_lap_reset_button:
                    // When not running the button acts as reset; state 0 is stored first so that
                    // animateButtons plays the reset animation.
                    if (AppPrefs.getStopwatchState(context) != 2) {
                        AppPrefs.setStopwatchState(0, context);
                        resetStopwatch();
                        animateButtons();
                    } else if (AppPrefs.getStopwatchState(context) == 2) {
                        // While running the button records a lap, then plays a short nudge with
                        // the selected icon and restores the lap icon at the end.
                        recordLap();
                        lapResetButton.animate().rotation(1).translationX(-1).translationY(5).alpha(.3f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                lapResetButton.setImageResource(R.drawable.stopwatch_selected);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lapResetButton.animate().rotation(0).translationX(0).translationY(0).alpha(.5f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        lapResetButton.setImageResource(R.drawable.stopwatch1a);
                                        animation.removeListener(this);
                                    }
                                });
                            }
                        });
                    }
                    break;
                case R.id.stopwatch_share_button:
                    // Sharing only works while not running, which is also when animateButtons
                    // enables the button.
                    if (AppPrefs.getStopwatchState(context) != 2) {
                        if (laps.size() >= 1) {
                            shareLaps();
                        } else {
                            Toast.makeText(context, "Nothing to share!\nYour lap list is empty!", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
