/*
 * Shows the built-in wallpapers from the app's assets in a gallery, previews the saved or tapped
 * image, and on Set stores the chosen asset path and gallery index in AppPrefs. The launch action
 * decides whether that choice is for the alarm screen or the app background. The saved choice only
 * seeds the preview and gallery position; a tap fills selectedWallpaperPath and selectedIndex,
 * which Set then reads. Lifecycle callbacks record the app's position in AppPrefs, and onStop
 * consults AppGlobals.screenState.
 */
package com.caltalia.stopwatchtimer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltalia.stopwatchtimer.adapter.WallpaperGalleryAdapter;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.WallpaperUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
  This activity handles both background and alarm ringing wallpaper.
 */

public class SetWallpaperActivity extends AppCompatActivity {

    private ImageView wallpaperPreview;

    /**
     * Full asset path including the "wallpapers/" folder; it stays null until a gallery item is
     * tapped, and Set relies on that to require a choice.
     */
    private String selectedWallpaperPath;
    private ArrayList<String> wallpaperList;
    /**
     * Gallery position of the current choice; it starts from the saved index and is replaced on
     * each successful tap.
     */
    private int selectedIndex = 0;
    private String savedWallpaperPath = null;
    private String launchAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wallpaper);
        // Value 2 is not among those that make onStop skip writing the background position.
        AppGlobals.screenState = 2;
        TextView set = findViewById(R.id.txt_wp_set);
        TextView cancel = findViewById(R.id.txt_wp_cancel);

        AdView adView = findViewById(R.id.set_bg_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Gallery wallpaperGallery = findViewById(R.id.gallery);
        wallpaperPreview = findViewById(R.id.imageView);
        wallpaperGallery.setSpacing(10);

        // Holds bare file names; the tap handler prefixes "wallpapers/" to open them, while the
        // saved path from AppPrefs is opened as it is.
        wallpaperList = WallpaperUtils.listBuiltInWallpapers(this);

        // the "alarm_bg" action selects the alarm wallpaper instead of the app background
        Intent intent = getIntent();
        launchAction = intent.getAction();
        if (launchAction != null && launchAction.equals("alarm_bg")) {
            savedWallpaperPath = AppPrefs.getAlarmBuiltInImageName(this);
            selectedIndex = AppPrefs.getAlarmBuiltInImageIndex(this);
        } else {
            savedWallpaperPath = AppPrefs.getBackgroundBuiltInImageName(this);
            selectedIndex = AppPrefs.getBackgroundBuiltInImageIndex(this);
        }

        if (savedWallpaperPath != null && savedWallpaperPath.length() > 0) {
            try {
                InputStream stream = getAssets().open(savedWallpaperPath);
                Drawable drawable = Drawable.createFromStream(stream, null);
                wallpaperPreview.setImageDrawable(drawable);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // If the saved image cannot be opened, the preview stays empty and the gallery,
                // Set and Cancel are still wired up.
            }
        }

        wallpaperGallery.setAdapter(new WallpaperGalleryAdapter(this, wallpaperList));
        // Only the gallery position is restored and selectedWallpaperPath stays null, so pressing
        // Set without a new tap shows the toast even when a saved wallpaper is previewed.
        wallpaperGallery.setSelection(selectedIndex);

        wallpaperGallery.setOnItemClickListener((parent, view, position, id) -> {
            DisplayHelper.vibrateOnTap(SetWallpaperActivity.this);
            try {
                // The stream opens before the path and index are assigned, so a missing asset
                // leaves the previous choice in place.
                InputStream stream = getAssets().open("wallpapers/" + wallpaperList.get(position));
                selectedWallpaperPath = "wallpapers/" + wallpaperList.get(position);
                Drawable drawable = Drawable.createFromStream(stream, null);
                selectedIndex = position;
                wallpaperPreview.setImageDrawable(drawable);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        set.setOnClickListener(v -> {
            // save the selected wallpaper as alarm or app background
            DisplayHelper.vibrateOnTap(SetWallpaperActivity.this);
            if (selectedWallpaperPath != null) {
                if (launchAction != null && launchAction.equals("alarm_bg")) {
                    AppPrefs.setAlarmBackgroundBuiltIn(true, selectedWallpaperPath, selectedIndex, this);

                } else {
                    AppPrefs.setBackgroundBuiltIn(true, selectedWallpaperPath, selectedIndex, this);
                    // Only the background branch sets this result code; the alarm branch finishes
                    // with no result set.
                    setResult(7376);
                }
                finish();
            } else {
                Toast toast = Toast.makeText(this, "Please select an image!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
        cancel.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetWallpaperActivity.this);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mark the app as in the foreground
        AppPrefs.setAppPosition(2, this);
    }

    @Override
    protected void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // mark the app as in the background unless the screen state says otherwise
        if (powerManager != null && powerManager.isScreenOn()) {
            // With screenState 2 from onCreate and the screen on, position 20 is written; with the
            // screen off it is written only when screenState is 4.
            if (AppGlobals.screenState != 1 && AppGlobals.screenState != 3 && AppGlobals.screenState != 4) {
                AppPrefs.setAppPosition(20, this);
            }
        } else {
            if (AppGlobals.screenState == 4) {
                AppPrefs.setAppPosition(20, this);
            }
        }

        super.onStop();
    }
}
