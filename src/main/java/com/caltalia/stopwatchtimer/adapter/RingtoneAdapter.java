/*
 * Lists sound entries as radio buttons, showing the selected one in goldenrod with its full name
 * and the rest in gray on a single line. A click vibrates briefly, records the position and item,
 * and plays that entry's sound through one MediaPlayer. That player is released before each new
 * preview and when playback completes. The selection is exposed through the public
 * selectedPosition and selectedRingtone fields, and stopPreview is public so playback can be
 * stopped from outside.
 */
package com.caltalia.stopwatchtimer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.alarmscheduler.BackgroundItem;

import java.io.IOException;
import java.util.ArrayList;

public class RingtoneAdapter extends BaseAdapter {

	/**
	 * -1 leaves every row unchecked until the user picks one, and selectedRingtone stays null
	 * until then.
	 */
	public int selectedPosition = -1; // No initial selection
	public BackgroundItem selectedRingtone;

	private Context context;
	private int itemLayout;
	/**
	 * Null whenever no preview player exists; playPreview and stopPreview keep at most one alive.
	 */
	private MediaPlayer mediaPlayer;
	private ArrayList<BackgroundItem> ringtones;

	public RingtoneAdapter(Context context, int textLayout, ArrayList<BackgroundItem> ringtones) {
		super();
		
		this.context = context;
		itemLayout = textLayout;
		this.ringtones = ringtones;
	}

	@Override
	public int getCount() {
		return ringtones.size();
	}

	@Override
	public Object getItem(int arg0) {
		return ringtones.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so ids do not distinguish rows.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RingtoneViewHolder holder;

		if (convertView == null) {
			holder = new RingtoneViewHolder();
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (vi != null) convertView = vi.inflate(itemLayout, null);
			if (convertView != null) {
				holder.radioButton = convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			}
		} else {
			holder = (RingtoneViewHolder) convertView.getTag();
		}

		// Get the text value of the current row
		final BackgroundItem item = ringtones.get(position);

		holder.radioButton.setText(item.getName());

		// Both branches set the checked state, the line mode and the color, because reused views
		// carry the last row's values.
		if (selectedPosition == position) {
			holder.radioButton.setChecked(true);
			holder.radioButton.setSingleLine(false);
			holder.radioButton.setTextColor(Color.parseColor("#DAA520")); // goldenrod
		} else {
			holder.radioButton.setChecked(false);
			holder.radioButton.setSingleLine(true);
			holder.radioButton.setTextColor(Color.parseColor("#778899")); // light slate gray
		}

		// Handle checking of item
		holder.radioButton.setOnClickListener(v -> {

			vibrateTap();
			RadioButton currentRadioButton = (RadioButton) v;
			// The vibration happens on every click, but the selection and preview change only when
			// the click leaves the button checked.
			if (currentRadioButton.isChecked()) {
				selectedPosition = position;
				playPreview(position);
				selectedRingtone = ringtones.get(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	private class RingtoneViewHolder {
		public RadioButton radioButton;
	}

	private void playPreview(int position) {

		// stopPreview always leaves mediaPlayer null, so the check below creates a new player
		// every time.
		stopPreview();

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(context, ringtones.get(position).getUri());
				// prepareAsync returns at once. Playback starts from the prepared listener, and
				// the completion listener releases the player when the sound ends.
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(MediaPlayer::start);
				mediaPlayer.setOnCompletionListener(mp -> stopPreview());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void vibrateTap() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			if (vibrator.hasVibrator()) {
				// VibrationEffect exists from Android O on, and older versions use the
				// duration-only call; both vibrate for 50 ms.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(50);
				}
			}
		}
	}

	public void stopPreview() {
		// Stop and release the preview player
		if (mediaPlayer != null) {
			// stop is called only while the player is playing; release then runs in every case,
			// and the field is cleared so the next playPreview builds a fresh player.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
