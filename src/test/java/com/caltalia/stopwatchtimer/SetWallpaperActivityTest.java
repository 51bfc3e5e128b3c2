/*
 * Tests the wallpaper screens. A built-in image chosen in SetWallpaperActivity is stored in
 * AppPrefs and painted on the main screen's drawer layout. A photo from the media store becomes
 * that background at its own size. A stored built-in name that no longer opens does not stop the
 * picker from saving another. Results are handed back to the main screen through receiveResult, as
 * the system would deliver them.
 */
package com.caltalia.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Gallery;

import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {

    @Test
    public void builtInWallpaperPickedIsSavedAndAppliedToTheMainScreen() throws Exception {
        MainActivity main = MainActivityTest.launch(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_wallpaper_theme, 0);
        // The wallpaper item starts its screen for a result, so the request is read from that
        // queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        SetWallpaperActivity picker = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        Gallery gallery = picker.findViewById(R.id.gallery);
        assertEquals(20, gallery.getCount());
        // Set with nothing selected only shows a toast and keeps the picker open.
        picker.findViewById(R.id.txt_wp_set).performClick();
        assertEquals("Please select an image!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // performItemClick with position and id 3 selects the fourth image, as a tap would.
        gallery.performItemClick(null, 3, 3);
        picker.findViewById(R.id.txt_wp_set).performClick();
        assertTrue(picker.isFinishing());
        String name = (String) gallery.getAdapter().getItem(3);
        // The stored name is the asset path, wallpapers/ plus the gallery item, and its index is
        // kept alongside it.
        assertEquals("wallpapers/" + name, AppPrefs.getBackgroundBuiltInImageName(main));
        assertEquals(3, AppPrefs.getBackgroundBuiltInImageIndex(main));

        BitmapDrawable before = (BitmapDrawable) main.findViewById(R.id.drawer_layout).getBackground();
        // Only the result code goes back, with no data, so the main screen must find the chosen
        // image through AppPrefs.
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        BitmapDrawable bg = (BitmapDrawable) main.findViewById(R.id.drawer_layout).getBackground();
        // The background is a newly decoded bitmap, so pixels are compared; matching the asset's
        // top-left pixel shows that this image was used.
        int expected = BitmapFactory.decodeStream(main.getAssets().open("wallpapers/" + name)).getPixel(0, 0);
        assertEquals(expected, bg.getBitmap().getPixel(0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPickedFromTheLibraryBecomesTheMainScreensBackground() throws Exception {
        // Granted before launch so that reading the picked photo is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = MainActivityTest.launch(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_photo_library, 0);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;

        // A PNG in the media store; the app reads it by its DATA path with the native decoder
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The store assigns a file path in DATA, and the PNG is written there with its folders
        // created first, because that path is what the app decodes.
        Cursor row = main.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File png = new File(row.getString(0));
        row.close();
        png.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the content uri is handed back, as a gallery app returns it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        // No toast means the image opened, and a 6 by 4 background shows it was used at its own
        // size, not scaled.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Bitmap bg = ((BitmapDrawable) main.findViewById(R.id.drawer_layout).getBackground()).getBitmap();
        assertEquals(6, bg.getWidth());
        assertEquals(4, bg.getHeight());
    }

    @Test
    public void aSavedWallpaperThatCannotBeOpenedStillLetsThePickerSaveAnother() {
        // A stored name with no matching asset is set before the picker opens.
        AppPrefs.setBackgroundBuiltIn(true, "wallpapers/removed.jpg", 0, RuntimeEnvironment.getApplication());
        SetWallpaperActivity picker = Robolectric.buildActivity(SetWallpaperActivity.class).setup().get();
        Gallery gallery = picker.findViewById(R.id.gallery);
        gallery.performItemClick(null, 2, 2);
        picker.findViewById(R.id.txt_wp_set).performClick();
        assertTrue(picker.isFinishing());
        // The new choice replaces the stored name that could not be opened.
        assertEquals("wallpapers/" + gallery.getAdapter().getItem(2), AppPrefs.getBackgroundBuiltInImageName(picker));
    }
}
