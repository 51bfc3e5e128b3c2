/*
 * Shows stopwatch laps as rows of lap number, lap time and running total, tinting the fastest lap
 * green and the slowest red. markFastestAndSlowest scans the shared lap list for those two indices
 * and then redraws every row, so highlights change only when it runs. Time strings switch from
 * space-padded to zero-padded hours according to two AppGlobals flags, one for the lap column and
 * one for the total column.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.LapRecord;

import java.util.ArrayList;
import java.util.Locale;

	public class LapListAdapter extends RecyclerView.Adapter<LapListAdapter.LapViewHolder> {

	    // Reference to the lap data set
	    private ArrayList<LapRecord> laps;

		// Used to resolve colors
		private Context context;

		/**
		 * Both stay at -1 until markFastestAndSlowest sees at least three laps, and -1 means no
		 * row matches.
		 */
		private int slowestLapIndex = -1; // Render in alert color
		private int fastestLapIndex = -1; // Render in green color

		public LapListAdapter(ArrayList<LapRecord> laps, Context context) {
	        this.laps = laps;
	        this.context = context;
	    }

		/**
		 * Splits milliseconds into hours, minutes, seconds and hundredths. For example, 3,723,456
		 * ms gives 1, 2, 3 and 45, printed as " 1:02:03.45", or as "01:02:03.45" once
		 * lapTenHoursReached is set. Hours are not wrapped, so 36,000,000 ms prints 10 hours.
		 */
		private String formatLapTime(final long timeMilliseconds) {

			String format;
			if (AppGlobals.lapTenHoursReached) {
				format = "%02d:%02d:%02d.%02d";
			} else {
				format = "%2d:%02d:%02d.%02d";
			}

			String timeString = String.format(
					Locale.US, format,
					(timeMilliseconds / 3600000),
					(timeMilliseconds / 60000) % 60,
					(timeMilliseconds / 1000) % 60,
					(timeMilliseconds % 1000) / 10);
			return timeString;
		}

		/**
		 * Same split as formatLapTime, but the padding follows totalTenHoursReached, so the total
		 * column can widen on its own schedule.
		 */
		private String formatTotalTime(final long timeMilliseconds) {

			String format;
			if (AppGlobals.totalTenHoursReached) {
				format = "%02d:%02d:%02d.%02d";
			} else {
				format = "%2d:%02d:%02d.%02d";
			}

			String timeString = String.format(
					Locale.US, format,
					(timeMilliseconds / 3600000),
					(timeMilliseconds / 60000) % 60,
					(timeMilliseconds / 1000) % 60,
					(timeMilliseconds % 1000) / 10);
			return timeString;
		}

		@Override
	    public int getItemCount() {
	        return laps.size();
	    }

	    // Binds the data to each row view
	    @Override
	    public void onBindViewHolder(final LapViewHolder holder, int position) {

	        // Fill the views with the current record's data
			holder.lapNumberText.setText(String.format(Locale.US,"%s%2d", "Lap ", laps.get(holder.getAdapterPosition()).getLapNumber()));

	        holder.lapTimeText.setText(formatLapTime(laps.get(holder.getAdapterPosition()).getLapTime()));
	        holder.lapTotalText.setText(formatTotalTime(laps.get(holder.getAdapterPosition()).getTotalTime()));

			// Every branch sets all three colors, so a recycled row never keeps the previous
			// highlight. The fastest check comes first, so if all laps tie and both indices are 0,
			// that row is green.
			if (position == fastestLapIndex && fastestLapIndex >= 0) {
				holder.lapNumberText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
				holder.lapTimeText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
				holder.lapTotalText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
			} else if (position == slowestLapIndex && fastestLapIndex >= 0) {
				holder.lapNumberText.setTextColor(Color.parseColor("#FF2626"));
				holder.lapTimeText.setTextColor(Color.parseColor("#FF2626"));
				holder.lapTotalText.setTextColor(Color.parseColor("#FF2626"));
			} else {
				holder.lapNumberText.setTextColor(Color.parseColor("#DDDDDD"));
				holder.lapTimeText.setTextColor(Color.parseColor("#DDDDDD"));
				holder.lapTotalText.setTextColor(Color.parseColor("#DDDDDD"));
			}
	    }

	    @Override
	    public LapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stopwatch_lap_row, parent, false);
	        return new LapViewHolder(v);
	    }

	    // Caches references to the views in the list/grid row
	    static class LapViewHolder extends RecyclerView.ViewHolder {
	        TextView lapNumberText;
	        TextView lapTimeText;
	        TextView lapTotalText;

	        LapViewHolder(View itemView) {
	            super(itemView);
	            lapNumberText = itemView.findViewById(R.id.lap_number);
	            lapTimeText = itemView.findViewById(R.id.lap_time);
	            lapTotalText = itemView.findViewById(R.id.lap_total);
            }
	    }

	    // Calculates the slowest and fastest lap times after every new lap record taken
	    public void markFastestAndSlowest() {
	    	// Needs more than two laps; with zero to two laps, or a null list, both indices go
	    	// back to -1 and nothing is highlighted.
	    	if (laps != null && laps.size() > 2) {
		        int i;
		        // Seeds both extremes with lap 0, and the strict comparisons keep the first of
		        // several equal times. For example, lap times 5000, 4000 and 6000 give
		        // fastestLapIndex 1 and slowestLapIndex 2.
		        long fastest = laps.get(0).getLapTime();
		        long slowest = laps.get(0).getLapTime();

		        fastestLapIndex = 0; // Set as defaults
		        slowestLapIndex = 0;

		        for (i = 0; i < laps.size(); i++) {
		            if (laps.get(i).getLapTime() < fastest) {
		                fastest = laps.get(i).getLapTime();
		                fastestLapIndex = i; // Stash copy of fastest lap index
		            }
		            if (laps.get(i).getLapTime() > slowest) {
		                slowest = laps.get(i).getLapTime();
		                slowestLapIndex = i; // Stash copy of slowest lap index
		            }
		        }
		    } else {
				fastestLapIndex = -1;
				slowestLapIndex = -1;
			}
			// Runs in both branches, so highlights are redrawn or cleared on every row.
			notifyDataSetChanged();
	    }
	}
