/*
 * Tests picking an alarm sound from the alarm editor: built-in sounds, phone music and ringtones
 * after the storage permission, and a picker left empty when that permission is missing.
 * PhoneMedia answers the media-store queries under the media authority. setUp gives three sound
 * sources a playable length, records every MediaPlayer and opens the editor. pickAndSave runs the
 * picker round trip: open the requested picker, tap a row, check that the preview plays, save, and
 * hand the result back to the editor.
 */
package com.caltalia.stopwatchtimer;

import static com.caltalia.stopwatchtimer.AlarmTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;

import com.caltalia.stopwatchtimer.alarm.AddAlarmActivity;
import com.caltalia.stopwatchtimer.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PickSongsFromPhoneActivityTest {
    private AlarmDatabase db;
    private AddAlarmActivity editor;
    /**
     * Filled by the create listener in setUp in creation order, so the last element is the newest
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The phone's media store: two songs in the music library, one ringtone. */
    public static class PhoneMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries on an internal-store path get the single ringtone row; all others get the
            // two songs.
            boolean internal = uri.getPathSegments().contains("internal");
            // A null projection is answered with _id and title. An explicit projection on the
            // external store returns an empty cursor, so only the null-projection query lists
            // songs.
            if (projection == null) projection = new String[]{"_id", "title"};
            else if (!internal) return new MatrixCursor(projection);
            MatrixCursor c = new MatrixCursor(projection);
            String[][] rows = internal ? new String[][]{{"11", "Old Phone"}} : new String[][]{{"1", "Morning Song"}, {"2", "Rain"}};
            for (String[] r : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    // Per column: _id gets the row id, and a name starting with a double quote
                    // comes back as that name with the quotes removed. A name starting with title
                    // gets the song name, and anything else is null.
                    values[i] = col.equals("_id") ? r[0] : col.startsWith("\"") ? col.replace("\"", "") : col.startsWith("title") ? r[1] : null;
                }
                c.addRow(values);
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        db = reset();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        for (String u : new String[]{"android.resource://com.caltalia.stopwatchtimer/raw/beep",
                "content://media/external/audio/media/2", "content://media/internal/audio/media/11"}) {
            // Each source gets a 1000 ms length and no preparation delay. The two content URIs
            // match Rain (id 2) and Old Phone (id 11) in PhoneMedia.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(u)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        editor = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the picker the editor asked for, taps the row with this name and saves; the choice goes back to the editor. */
    private PickSongsFromPhoneActivity pickAndSave(String expectedId, String name) {
        Intent request = shadowOf(editor).getNextStartedActivity();
        // The id extra tells the picker which list to show; each test passes the id it expects the
        // editor to send.
        assertEquals(expectedId, request.getStringExtra("id"));
        PickSongsFromPhoneActivity picker = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.listView_music_selector);
        shadowOf(list).populateItems();
        shadowOf(list).findItemContainingText(name).performClick();
        ShadowLooper.idleMainLooper();
        // The newest player is taken as the preview that the row tap started.
        MediaPlayer preview = players.get(players.size() - 1);
        assertTrue(preview.isPlaying());
        click(picker, R.id.txt_pick_song_save);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass the picker's result to the editor by itself, so it is
        // delivered here as the system would.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return picker;
    }

    private String soundLabels() {
        return text(editor, R.id.txt_set_sound_type, R.id.txt_set_alarm_sound);
    }

    private AlarmData save() {
        click(editor, R.id.al_fab);
        return userAlarm(db);
    }

    @Test
    public void builtInSoundsPreviewAndReturnTheChoice() {
        click(editor, R.id.txt_set_sound_type);
        choose("Silent");
        assertEquals("Silent|None", soundLabels());
        click(editor, R.id.txt_set_sound_type);
        choose("Alarm");
        ListView list = pickAndSave("UNO", "Beep").findViewById(R.id.listView_music_selector);
        assertEquals(56, list.getAdapter().getCount());
        assertEquals("Alarm|Beep", soundLabels());
        AlarmData saved = save();
        // Values are joined with spaces so that one assert covers the type, name, uri and list
        // position.
        assertEquals("1 Beep android.resource://com.caltalia.stopwatchtimer/raw/beep 6",
                saved.getSoundType() + " " + saved.getRingtone() + " " + saved.getRingtoneUri() + " " + saved.getSoundPosition());
    }

    @Test
    public void phoneMusicAndRingtonesAfterTheStoragePermission() {
        click(editor, R.id.txt_set_sound_type);
        choose("Music");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is made in the shadow before the callback, so the editor finds the permission
        // actually held.
        editor.onRequestPermissionsResult(shadowOf(editor).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
        // DOS is the request for phone music; Rain is the song given a playable source in setUp.
        pickAndSave("DOS", "Rain");
        assertEquals("Music|Rain", soundLabels());

        click(editor, R.id.txt_set_sound_type);
        choose("Ringtone");
        pickAndSave("TRES", "Old Phone");
        assertEquals("Ringtone|Old Phone", soundLabels());
        AlarmData saved = save();
        assertEquals("3 Old Phone content://media/internal/audio/media/11",
                saved.getSoundType() + " " + saved.getRingtone() + " " + saved.getRingtoneUri());
    }

    @Test
    public void backLeavesThePickerThatTheRefusedPermissionLeftEmpty() {
        // Built directly with no permission granted, so the picker is refused storage access and
        // shows its toast.
        Intent request = new Intent(app(), PickSongsFromPhoneActivity.class).putExtra("id", "TWO");
        PickSongsFromPhoneActivity picker = Robolectric.buildActivity(PickSongsFromPhoneActivity.class, request).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Access to storage permission is needed"));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }
}
