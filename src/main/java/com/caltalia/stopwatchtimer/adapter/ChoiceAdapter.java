/*
 * Displays an array of strings as a single-choice list of radio buttons in a fixed font, size and
 * color. Clicking a button records its index and redraws the list, so only that row shows as
 * checked. The chosen index is exposed through the public checkedIndex field.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import androidx.core.content.res.ResourcesCompat;

import com.caltalia.stopwatchtimer.R;

public class ChoiceAdapter extends BaseAdapter {

	private String[] choices;
	private int selectedIndex;
	private LayoutInflater inflater;
	private Typeface typeface;

	/**
	 * Mirrors selectedIndex and is public, so code holding the adapter can read the choice without
	 * a getter.
	 */
	public int checkedIndex;

	public ChoiceAdapter(final Context context, final String[] choices, final int selectedIndex) {
		this.choices = choices;
		this.selectedIndex = selectedIndex;
		checkedIndex = selectedIndex;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeface = ResourcesCompat.getFont(context, R.font.roboto);
	}

	@Override
	public int getCount() {
		return choices.length;
	}

	@Override
	public Object getItem(final int position) {
		return choices[position];
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0, so ids do not distinguish rows.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final ChoiceViewHolder holder;
		// Views are styled once when inflated and then reused through the tag, so recycled rows
		// keep the typeface, the 19.5 size and the 0xEEFFFFFF color.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_checked_text, null);
			holder = new ChoiceViewHolder();
			holder.radioButton = convertView.findViewById(R.id.checkBox1);
			holder.radioButton.setTypeface(typeface);
			holder.radioButton.setTextSize(19.5f);
			holder.radioButton.setTextColor(0xEEFFFFFF);
			convertView.setTag(holder);
		} else {
			holder = (ChoiceViewHolder) convertView.getTag();
		}

		// The checked state is set on every call, because a recycled view still carries the
		// previous row's state.
		holder.radioButton.setChecked(position == selectedIndex);
		holder.radioButton.setText(choices[position]);
		holder.radioButton.setOnClickListener(v -> {
			RadioButton currentRadioButton = (RadioButton) v;
			// Only a click that leaves the button checked changes the selection, and
			// notifyDataSetChanged then unchecks the previously chosen row.
			if (currentRadioButton.isChecked()) {
				selectedIndex = position;
				checkedIndex = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ChoiceViewHolder {
		RadioButton radioButton;
	}
}
