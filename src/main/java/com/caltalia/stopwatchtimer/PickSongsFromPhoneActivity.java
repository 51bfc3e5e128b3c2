/*
 * Lets the user pick an alert sound and returns the choice to the launching screen as string
 * extras. There are three sources: a fixed list of sounds bundled as raw resources, the device's
 * audio library through MediaStore, or the system ringtones through RingtoneManager. The launching
 * intent's "id" extra chooses the source list and also the extra keys that the save handler
 * writes. A "position" extra preselects a row, but only in the bundled list. Each show method
 * rebuilds the shared sounds list, wraps it in a new RingtoneAdapter and attaches it to the
 * ListView; from then on the adapter holds the selection and any preview playback. Lifecycle
 * callbacks also record screen-state numbers in AppGlobals and AppPrefs.
 */
package com.caltalia.stopwatchtimer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.caltalia.stopwatchtimer.alarmscheduler.BackgroundItem;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.adapter.RingtoneAdapter;

import java.util.ArrayList;

/**
 * Delivers its choice through setResult on the launching intent, so a caller only receives the
 * title, URI and position extras when it started this screen for a result.
 */
public class PickSongsFromPhoneActivity extends AppCompatActivity {

    private TextView cancelButton;
    private TextView saveButton;
    /**
     * One ListView serves every mode; the show methods only swap the adapter attached to it.
     */
    private ListView listView;
    /**
     * Stays null until a show method runs. That happens only for a recognized id and, in library
     * or ringtone modes, only when storage access is available. Save, cancel and back all test it
     * for null before use.
     */
    private RingtoneAdapter adapter;
    /**
     * Index of the preselected bundled sound. It stays 0 unless a position extra is parsed, and
     * only showBuiltInSounds hands it to the adapter.
     */
    private int selectedPosition = 0;
    /**
     * Each show method assigns a fresh list before calling its loader, because the loaders append
     * to whatever list this field points at. Entries therefore never pile up across calls.
     */
    private ArrayList<BackgroundItem> sounds;

    /**
     * Runs from both onCreate and onResume, so the preference is read again each time the screen
     * comes back to the foreground. When the preference is off, nothing is changed.
     */
    private void applyDimSystemBars() {
        if (AppPrefs.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * The list is filled before the adapter is built. The saved index is copied into
     * adapter.selectedPosition after setAdapter, and setSelection then moves the list to that row.
     * Example: a position extra of "5" marks the sixth entry, Ball Bounce (Alert Soft 0, Air Horn
     * 1, Alert Sound 2, Alert Tone 3, Army 4, Ball Bounce 5).
     */
    private void showBuiltInSounds() {
        sounds = new ArrayList<>();
        addBuiltInSounds();
        adapter = new RingtoneAdapter(this, R.layout.item_checked_text, sounds);
        listView.setAdapter(adapter);
        adapter.selectedPosition = selectedPosition;
        listView.setSelection(selectedPosition);
    }

    /**
     * No preselected index is given to this adapter, so the position extra has no effect in
     * ringtone mode.
     */
    private void showSystemRingtones() {
        sounds = new ArrayList<>();
        loadSystemRingtones();
        adapter = new RingtoneAdapter(this, R.layout.item_checked_text, sounds);
        listView.setAdapter(adapter);
    }

    /**
     * An empty library still produces an adapter, only with no rows. As with ringtones, no
     * preselection is applied.
     */
    private void showMusicLibrary() {
        sounds = new ArrayList<>();
        loadMusicLibrary();
        adapter = new RingtoneAdapter(this, R.layout.item_checked_text, sounds);
        listView.setAdapter(adapter);
    }

    private void addBuiltInSounds() {
        sounds.add(new BackgroundItem("Alert Soft",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/alert_soft")));
        sounds.add(new BackgroundItem("Air Horn",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/air_horn")));
        sounds.add(new BackgroundItem("Alert Sound",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/alert_sound")));
        sounds.add(new BackgroundItem("Alert Tone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/alert_tone")));
        sounds.add(new BackgroundItem("Army",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/army")));
        sounds.add(new BackgroundItem("Ball Bounce",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/ball_bounce")));
        sounds.add(new BackgroundItem("Beep",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/beep")));
        sounds.add(new BackgroundItem("Beep Twice",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/beep_twice")));
        sounds.add(new BackgroundItem("Bike Horn",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/bike_horn")));
        sounds.add(new BackgroundItem("Bleep",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/bleep")));
        sounds.add(new BackgroundItem("Blippy",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/blippy")));
        sounds.add(new BackgroundItem("Boop",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/boop")));
        sounds.add(new BackgroundItem("Cabin Chime",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/cabin_chime")));
        sounds.add(new BackgroundItem("Calling Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/calling_bell")));
        sounds.add(new BackgroundItem("Claps and Cheers",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/claps_and_cheers")));
        sounds.add(new BackgroundItem("Desk Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/desk_bell")));
        sounds.add(new BackgroundItem("Digital Alert",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/digital_alert")));
        sounds.add(new BackgroundItem("Door Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/door_bell")));
        sounds.add(new BackgroundItem("Fire Pager",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/fire_pager")));
        sounds.add(new BackgroundItem("Foghorn",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/foghorn")));
        sounds.add(new BackgroundItem("Friendly",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/friendly")));
        sounds.add(new BackgroundItem("Glass",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/glass")));
        sounds.add(new BackgroundItem("Guitar",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/guitar")));
        sounds.add(new BackgroundItem("Gun Cocking",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/gun_cocking")));
        sounds.add(new BackgroundItem("Loud Tone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/loud_tone")));
        sounds.add(new BackgroundItem("Magic Tone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/magic_tone")));
        sounds.add(new BackgroundItem("Message Alert",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/message_alert")));
        sounds.add(new BackgroundItem("Message Tone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/message_tone")));
        sounds.add(new BackgroundItem("New Text",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/new_text")));
        sounds.add(new BackgroundItem("Paging",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/paging")));
        sounds.add(new BackgroundItem("Pellet Gun",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/pellet_gun")));
        sounds.add(new BackgroundItem("Pling",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/pling")));
        sounds.add(new BackgroundItem("Pop Cork",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/pop_cork")));
        sounds.add(new BackgroundItem("Rain Drop Tone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/rain_drop_tone")));
        sounds.add(new BackgroundItem("Ring Digital",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/ring_digital")));
        sounds.add(new BackgroundItem("Scanner",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/scanner")));
        sounds.add(new BackgroundItem("Service Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/service_bell")));
        sounds.add(new BackgroundItem("Ship Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/ship_bell")));
        sounds.add(new BackgroundItem("Ship Siren",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/ship_siren")));
        sounds.add(new BackgroundItem("Short Double Beeps",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/short_double_beeps")));
        sounds.add(new BackgroundItem("Silencer 1x",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/silencer_1x")));
        sounds.add(new BackgroundItem("Silencer 2x",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/silencer_2x")));
        sounds.add(new BackgroundItem("Smoke Alarm",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/smoke_alarm")));
        sounds.add(new BackgroundItem("Soft",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/soft")));
        sounds.add(new BackgroundItem("Sonar",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/sonar")));
        sounds.add(new BackgroundItem("Spawn",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/spawn")));
        sounds.add(new BackgroundItem("Standard Alarm",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/standard_alarm")));
        sounds.add(new BackgroundItem("Standard Monotone",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/standard_monotone")));
        sounds.add(new BackgroundItem("Ting",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/ting")));
        sounds.add(new BackgroundItem("Two Tone Door Bell",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/two_tone_door_bell")));
        sounds.add(new BackgroundItem("Warning Siren",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/warning_siren")));
        sounds.add(new BackgroundItem("Whip",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/whip")));
        sounds.add(new BackgroundItem("Whip Crack",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/whip_crack")));
        sounds.add(new BackgroundItem("Whistle",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/whistle")));
        sounds.add(new BackgroundItem("Whoosh Whistle",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/whoosh_whistle")));
        sounds.add(new BackgroundItem("Flute Music",  Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/flute_music")));
    }

    private void loadMusicLibrary() {
        ContentResolver contentResolver = getContentResolver();
        // ContentResolver.query may return null, which is why both uses of the cursor below test
        // it first.
        Cursor musicCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);

        // moveToFirst returns false for an empty result, so the do-while never reads from a cursor
        // with no rows; the empty cursor is still closed below.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            // Column indexes are looked up once, outside the loop. getColumnIndex returns -1 for a
            // column the result does not contain.
            int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);

            do {
                long id = musicCursor.getLong(idColumn);
                String title = musicCursor.getString(titleColumn);
                Uri songUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                // Titles are taken as stored, so two songs with the same title appear as two rows
                // that differ only by URI.
                sounds.add(new BackgroundItem(title, songUri));

            } while (musicCursor.moveToNext());
        }
        // This close sits outside the row check, so a non-null cursor with zero rows is released
        // too.
        if (musicCursor != null) {
            musicCursor.close();
        }
    }

    /**
     * Lists only TYPE_RINGTONE entries, not alarm or notification sounds. A fresh cursor starts
     * before its first row, so the while loop visits every row from index 0. getRingtoneUri
     * receives the current row position and is called inside the loop, while the cursor is still
     * open.
     */
    private void loadSystemRingtones() {
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor cursor = ringtoneManager.getCursor();

        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri ringtoneUri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            sounds.add(new BackgroundItem(title, ringtoneUri));
        }

        cursor.close();
    }


    @Override
    public void onBackPressed() {
        // Stops any sound preview before leaving. Without this, playback started by the adapter
        // would outlive the screen. The adapter is null when no list was shown.
        if (adapter != null) {
            adapter.stopPreview();
        }
        // No path through back calls setResult, so the caller receives RESULT_CANCELED with no
        // data.
        super.onBackPressed(); // Back button pressed
    }

    /**
     * Dispatches on the id extra. ONE, UNO, HIGH, LOW, CYCLE, ALERT, WARM and COOL show the
     * bundled sounds with the position extra preselected. TWO and DOS show the music library, and
     * THREE and TRES show system ringtones, both only when storage access is available. A null or
     * unrecognized id shows an empty screen and leaves adapter null; the click listeners are
     * attached in every case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_songs_from_phone);
        // Shared static value that onStop reads back. A screen created after this one may
        // overwrite it before onStop runs.
        AppGlobals.screenState = 3;
        applyDimSystemBars();
        cancelButton = findViewById(R.id.txt_pick_song_cancel);
        saveButton = findViewById(R.id.txt_pick_song_save);
        listView = findViewById(R.id.listView_music_selector);
        // This same intent object is later filled with result extras and passed to setResult. The
        // caller therefore gets its own id and position extras back alongside the new ones.
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        String pos = intent.getStringExtra("position");

        // The nesting is inverted: this outer branch covers every id except ONE, and the final
        // else at the bottom handles ONE itself.
        if (!"ONE".equals(id)) {
            if ("TWO".equals(id)) {
                // building the ListView for music library
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(PickSongsFromPhoneActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                {
                    // Below API 23 storage permission is granted at install time, so the runtime
                    // check applies only on newer releases. This screen checks the permission but
                    // never requests it, so without it the list stays empty.
                    showMusicLibrary();
                } else {
                    // No adapter exists on this path. Saving shows the selection toast and keeps
                    // the screen open, while cancel or back simply close it.
                    Toast.makeText(PickSongsFromPhoneActivity.this,
                            "Access to storage permission is needed to set music from music library.\n" +
                                    "Please grant permission to access this functionality! ",
                            Toast.LENGTH_LONG).show();
                }
            } else if ("THREE".equals(id)) {
                // building the ListView for Ringtones
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(PickSongsFromPhoneActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                {
                    // Ringtone mode uses the same READ_EXTERNAL_STORAGE check as library mode.
                    showSystemRingtones();
                } else {
                    Toast.makeText(PickSongsFromPhoneActivity.this,
                            "Access to storage permission is needed to set system ringtone.\n" +
                                    "Please grant permission to access this functionality! ",
                            Toast.LENGTH_LONG).show();
                }
            } else if ("UNO".equals(id)) {
                // Integer.parseInt throws NumberFormatException for a non-numeric position, which
                // ends onCreate with that exception; an absent extra keeps the default 0.
                if (pos != null) {
                    selectedPosition = Integer.parseInt(pos);
                }
                showBuiltInSounds();
            } else if ("DOS".equals(id)) {
                // building the ListView for music library
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(PickSongsFromPhoneActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                {
                    // DOS builds exactly the same list as TWO and differs only in the result keys
                    // used on save.
                    showMusicLibrary();
                } else {
                    Toast.makeText(PickSongsFromPhoneActivity.this,
                            "Access to storage permission is needed to set music from music library.\n" +
                                    "Please grant permission to access this functionality! ",
                            Toast.LENGTH_LONG).show();
                }
            } else if (!"TRES".equals(id)) {
                // Reached for any id other than ONE, TWO, THREE, UNO, DOS and TRES. Only these six
                // ids build a list here; any other value, including null, leaves the screen empty.
                if ("HIGH".equals(id) || "LOW".equals(id) || "CYCLE".equals(id) ||
                        "ALERT".equals(id) || "WARM".equals(id) || "COOL".equals(id)) {
                    if (pos != null) {
                        selectedPosition = Integer.parseInt(pos);
                    }
                    showBuiltInSounds();
                }
            } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(PickSongsFromPhoneActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            {
                // Only TRES reaches this branch, because it is the one id that fails the !TRES
                // test above.
                showSystemRingtones();
            } else {
                Toast.makeText(PickSongsFromPhoneActivity.this,
                        "Access to storage permission is needed to set system ringtone.\n" +
                                "Please grant permission to access this functionality! ",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The ONE case of the outer test, handled the same way as UNO.
            if (pos != null) {
                selectedPosition = Integer.parseInt(pos);
            }
            showBuiltInSounds();
        }

        // Result keys depend on id. The eight bundled-list modes also return the adapter's
        // selectedPosition, and when no row is selected they finish without calling setResult, so
        // the caller sees RESULT_CANCELED. The four library and ringtone modes instead show a
        // toast and keep the screen open until something is chosen.
        saveButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            // A switch on a null String throws NullPointerException, so a missing id makes save a
            // no-op apart from the vibration.
            if (id == null) {
                return;
            }
            switch (id) {
                case "ONE":
                    // The preview is stopped before finishing so playback does not carry on after
                    // the screen closes. The index goes back as a string, the same form in which
                    // onCreate reads the position extra.
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent returnSongsIntent = getIntent();
                        // String.valueOf converts each value to text, so the URI comes back as its
                        // string form rather than as a Uri object.
                        returnSongsIntent.putExtra("alarm_title", String.valueOf(adapter.selectedRingtone.getName()));
                        returnSongsIntent.putExtra("alarm_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        returnSongsIntent.putExtra("alarm_position", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, returnSongsIntent);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Unlike ONE, a missing adapter or selection keeps the screen open with a toast.
                // No position is returned because the library list has no preselection.
                case "TWO":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("song_title", String.valueOf(adapter.selectedRingtone.getName()));
                        returnIntent.putExtra("song_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        setResult(RESULT_OK, returnIntent);
                    } else {
                        Toast.makeText(PickSongsFromPhoneActivity.this, "Please select Audio for Timer Alarm!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same rules as TWO, but with ringtone_title and ringtone_uri keys.
                case "THREE":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent returnRingtoneIntent = getIntent();
                        returnRingtoneIntent.putExtra("ringtone_title", String.valueOf(adapter.selectedRingtone.getName()));
                        returnRingtoneIntent.putExtra("ringtone_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        setResult(RESULT_OK, returnRingtoneIntent);
                    } else {
                        Toast.makeText(PickSongsFromPhoneActivity.this, "Please select Audio for Timer Alarm!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same rules as ONE, with al_alarm_title and al_alarm_uri keys. The position key
                // is alarm_position, the same one ONE uses.
                case "UNO":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent alarmSoundIntent = getIntent();
                        alarmSoundIntent.putExtra("al_alarm_title", String.valueOf(adapter.selectedRingtone.getName()));
                        alarmSoundIntent.putExtra("al_alarm_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        alarmSoundIntent.putExtra("alarm_position", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, alarmSoundIntent);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same rules as TWO, with al_song_* keys and a toast that mentions Alarm instead
                // of Timer Alarm.
                case "DOS":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent alarmSongIntent = getIntent();
                        alarmSongIntent.putExtra("al_song_title", String.valueOf(adapter.selectedRingtone.getName()));
                        alarmSongIntent.putExtra("al_song_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        setResult(RESULT_OK, alarmSongIntent);
                    } else {
                        Toast.makeText(PickSongsFromPhoneActivity.this, "Please select Audio for Alarm!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same rules as DOS, with al_ringtone_* keys.
                case "TRES":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent alarmRingtoneIntent = getIntent();
                        alarmRingtoneIntent.putExtra("al_ringtone_title", String.valueOf(adapter.selectedRingtone.getName()));
                        alarmRingtoneIntent.putExtra("al_ringtone_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        setResult(RESULT_OK, alarmRingtoneIntent);
                    } else {
                        Toast.makeText(PickSongsFromPhoneActivity.this, "Please select Audio for Alarm!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // The six remaining cases share one pattern and differ only in key prefix (high_,
                // low_, cycle_, alert_, warm_, cool_). Each returns a title, URI and position, and
                // with no selected row it finishes without a result, as ONE does.
                case "HIGH":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("high_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("high_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("high_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // The low_ prefix keeps this result apart from HIGH's even when both pick the same
                // bundled index.
                case "LOW":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("low_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("low_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("low_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same pattern with the cycle_ prefix.
                case "CYCLE":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("cycle_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("cycle_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("cycle_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same pattern with the alert_ prefix.
                case "ALERT":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("alert_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("alert_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("alert_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same pattern with the warm_ prefix.
                case "WARM":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("warm_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("warm_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("warm_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
                // Same pattern with the cool_ prefix; this is the last id that save recognizes.
                case "COOL":
                    if (adapter != null && adapter.selectedRingtone != null) {
                        adapter.stopPreview();
                        Intent data = getIntent();
                        data.putExtra("cool_sound_title", String.valueOf(adapter.selectedRingtone.getName()));
                        data.putExtra("cool_sound_uri", String.valueOf(adapter.selectedRingtone.getUri()));
                        data.putExtra("cool_sound_pos", String.valueOf(adapter.selectedPosition));
                        setResult(RESULT_OK, data);
                    } else if (adapter == null) {
                        return;
                    }
                    finish(); // Finish activity and close this activity.
                    break;
            }
        });

        // Cancel always closes, even when no list was built, and hands back the launching intent
        // unchanged with RESULT_CANCELED. The preview is stopped first only when an adapter
        // exists.
        cancelButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            if (adapter != null) {
                adapter.stopPreview();
            }
            setResult(RESULT_CANCELED, getIntent());
            finish(); // Finish activity and close this activity.
        });
    }

    /**
     * Runs after onCreate and on every return to this screen. It re-applies the dim preference and
     * stores 3 in AppPrefs, the same number onCreate puts in AppGlobals.screenState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyDimSystemBars();
        AppPrefs.setAppPosition(3, PickSongsFromPhoneActivity.this);
    }

    /**
     * Whether 30 is written to AppPrefs depends on screen power and the shared screenState. With
     * the screen on, 30 is written unless screenState is 1, 2 or 4; with it off, 30 is written
     * only when screenState is 4. A newly started activity is created and resumed before this
     * onStop runs, so screenState may already hold a value set elsewhere. Example: screen on with
     * screenState still 3 writes 30, while screen off with 3 writes nothing.
     */
    @Override
    protected void onStop()
    {
        PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated the same as a screen that is off.
        boolean screenOn = (pm != null && pm.isScreenOn());
        if (screenOn)
        {
            if(AppGlobals.screenState != 1 &&
                    AppGlobals.screenState != 2 &&
                    AppGlobals.screenState != 4)
            {
                AppPrefs.setAppPosition(30, PickSongsFromPhoneActivity.this);
            }
        } else {
            if(AppGlobals.screenState == 4)
            {
                AppPrefs.setAppPosition(30, PickSongsFromPhoneActivity.this);
            }
        }
        // The superclass call comes last, after any preference write.
        super.onStop();
    }
}
