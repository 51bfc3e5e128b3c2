package com.caltalia.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;

import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {

    @Test
    public void builtInWallpaperPickedIsSavedAndAppliedToTheMainScreen() throws Exception {
        MainActivity main = MainActivityTest.launch(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_wallpaper_theme, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        SetWallpaperActivity picker = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        Gallery gallery = picker.findViewById(R.id.gallery);
        assertEquals(20, gallery.getCount());
        picker.findViewById(R.id.txt_wp_set).performClick();
        assertEquals("Please select an image!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        gallery.performItemClick(null, 3, 3);
        picker.findViewById(R.id.txt_wp_set).performClick();
        assertTrue(picker.isFinishing());
        String name = (String) gallery.getAdapter().getItem(3);
        assertEquals("wallpapers/" + name, AppPrefs.getBackgroundBuiltInImageName(main));
        assertEquals(3, AppPrefs.getBackgroundBuiltInImageIndex(main));

        BitmapDrawable before = (BitmapDrawable) main.findViewById(R.id.drawer_layout).getBackground();
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        BitmapDrawable bg = (BitmapDrawable) main.findViewById(R.id.drawer_layout).getBackground();
        int expected = BitmapFactory.decodeStream(main.getAssets().open("wallpapers/" + name)).getPixel(0, 0);
        assertEquals(expected, bg.getBitmap().getPixel(0, 0));
    }
}
