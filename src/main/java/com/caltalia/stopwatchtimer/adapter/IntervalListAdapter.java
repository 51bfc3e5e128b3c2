/*
 * Shows interval timer presets as rows with name, high, low, sets and cycles values, plus a marker
 * colored for the selected preset. Taps on the row, the delete image and the edit image each go to
 * their own IntervalRowListener method, with the adapter position read at click time. The adapter
 * never changes the list or the selected flags itself, so whoever handles those callbacks has to
 * update the data and notify the adapter.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.interval_timer.IntervalItem;

import java.util.ArrayList;

public class IntervalListAdapter extends RecyclerView.Adapter<IntervalListAdapter.IntervalViewHolder> {

    // Fired when the user interacts with a row
    public interface IntervalRowListener {
        /**
         * A tap anywhere on the row outside the two image views lands here, because those
         * clickable children take their own clicks.
         */
        void onItemClicked(int position);
        void onDeleteClicked(int position);
        void onEditClicked(int position);
    }

    // Reference to the interval data set
    private ArrayList<IntervalItem> intervals;

    /**
     * Null until setListener runs, and handed to each view holder when it is created.
     */
    private IntervalRowListener listener;

    /**
     * Keeps the given list object itself, so changes the caller makes show up once the adapter is
     * notified.
     */
    public IntervalListAdapter(ArrayList<IntervalItem> intervals) {
        this.intervals = intervals;
    }

    @Override
    public int getItemCount() {
        return intervals.size();
    }

    // Binds the data to each row view
    @Override
    public void onBindViewHolder(final IntervalViewHolder holder, int position) {

        // Get a reference to the current record in the list
        final IntervalItem interval = intervals.get(position);

        // Fill the views with the current record's data
        holder.nameText.setText(interval.getName());
        holder.highText.setText(interval.getHigh());
        holder.lowText.setText(interval.getLow());
        holder.setsText.setText(interval.getSets());
        holder.cyclesText.setText(interval.getCycles());

        // The color is set in both branches, because a recycled holder would otherwise keep the
        // previous row's color: #A4C639 when selected and white otherwise.
        if (interval.isSelected()){
            holder.selectedIndicator.setTextColor(Color.parseColor("#A4C639"));
        } else {
            holder.selectedIndicator.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Call this before the list is first laid out, because holders created earlier keep the
     * listener they were built with.
     */
    public void setListener(IntervalRowListener listener) {
        this.listener = listener;
    }

    @Override
    public IntervalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.interval_row_item, parent, false);
        return new IntervalViewHolder(v, listener);
    }

    // Caches references to the views in the list/grid row
    static class IntervalViewHolder extends RecyclerView.ViewHolder {

        TextView selectedIndicator;
        TextView nameText;
        TextView highText;
        TextView lowText;
        TextView setsText;
        TextView cyclesText;
        ImageView deleteButton;
        ImageView editButton;

        /**
         * Each handler checks for a null listener and for NO_POSITION, so taps that come before a
         * listener exists, or on a row being removed, do nothing.
         */
        IntervalViewHolder(View itemView, final IntervalRowListener listener) {
            super(itemView);
            selectedIndicator = itemView.findViewById(R.id.txt_IT_is_selected);
            nameText = itemView.findViewById(R.id.txt_IT_name);
            highText = itemView.findViewById(R.id.txt_IT_show_high);
            lowText = itemView.findViewById(R.id.txt_IT_show_low);
            setsText = itemView.findViewById(R.id.txt_IT_show_sets);
            cyclesText = itemView.findViewById(R.id.txt_IT_show_cycles);
            deleteButton = itemView.findViewById(R.id.img_delete_it);
            editButton = itemView.findViewById(R.id.img_IT_edit);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(pos);
                    }
                }
            });
            deleteButton.setOnClickListener(v -> {
                if (listener != null) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onDeleteClicked(getAdapterPosition());
                    }
                }
            });
            editButton.setOnClickListener(v -> {
                if (listener != null) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onEditClicked(getAdapterPosition());
                    }
                }
            });
        }
    }
}
