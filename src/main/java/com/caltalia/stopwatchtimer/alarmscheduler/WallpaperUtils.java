/*
 * Lists the bundled wallpaper assets and saves or applies background images for two screens, each
 * with its own private directory and fixed file name. A save writes the bitmap as a JPEG,
 * replacing the previous file. The matching apply method reads that same file back when the
 * built-in flag is false; when the flag is true it opens the named asset instead. Failures are
 * shown with a Toast, so these methods need a thread that can show one.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class WallpaperUtils {

    public static ArrayList<String> listBuiltInWallpapers(Context context) {
        // Returns null rather than an empty list when listing fails, so callers must check for
        // null.
        ArrayList<String> items = null;
        try {
            // AssetManager.list returns bare file names, while the apply methods open names
            // relative to the asset root, so the folder must be prefixed before a name is passed
            // on.
            String[] files = context.getAssets().list("wallpapers");
            if (files != null) {
                items = new ArrayList<>(Arrays.asList(files));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return items;
    }

    public static void saveAlarmWallpaper(Context context, Bitmap bitmap) {
        // getDir creates the directory when it is missing, so the mkdirs branch only runs if that
        // did not happen.
        File newdir = context.getDir("AlarmWallpaper", Context.MODE_PRIVATE);
        if (!newdir.exists()) {
            if (!newdir.mkdirs()) {
                Toast.makeText(context, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The same fixed name is used on every save, so only one custom alarm image is kept;
        // applyAlarmWallpaper reads exactly this path.
        File bg = new File(newdir, "alarm_bg.jpg");

        // try-with-resources closes the stream on every path. A null bitmap throws inside the
        // block and ends in the error Toast.
        try (FileOutputStream fileOutputStream = new FileOutputStream(bg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
        }
    }

    public static void applyAlarmWallpaper(Context context, ConstraintLayout constraintLayout, boolean isBuiltIn, String imageName) {
        Bitmap bitmap;
        if (isBuiltIn) {
            // A null or empty name leaves the current background unchanged.
            if (imageName != null && imageName.length() > 0) {
                try {
                    InputStream ims = context.getAssets().open(imageName);
                    Drawable d = Drawable.createFromStream(ims, null);
                    constraintLayout.setBackground(d);
                    ims.close();
                } catch (IOException ex) {
                    Toast.makeText(context, "setBackground Error!!!", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        } else {
            File dir = context.getDir("AlarmWallpaper", Context.MODE_PRIVATE);
            File imageFile = new File(dir, "alarm_bg.jpg");
            // A missing file, or one BitmapFactory cannot decode, leaves the current background in
            // place.
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    constraintLayout.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
            }
        }
    }

    public static void applyStopwatchWallpaper(Context context, DrawerLayout drawerLayout, boolean isBuiltIn, String imageName) {
        Bitmap bitmap;
        if (isBuiltIn) {
            if (imageName != null && imageName.length() > 0) {
                try {
                    InputStream ims = context.getAssets().open(imageName);
                    Drawable d = Drawable.createFromStream(ims, null);
                    drawerLayout.setBackground(d);
                    ims.close();

                } catch (IOException ex) {
                    Toast.makeText(context, "setBackground Error!!!", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        } else {
            // This directory and file name must match saveStopwatchWallpaper, or the saved photo
            // will not be found.
            File dir = context.getDir("StopwatchTimerWallpaper", Context.MODE_PRIVATE);
            File imageFile = new File(dir, "background_swt.jpg");
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    drawerLayout.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
            }
        }
    }

    public static void saveStopwatchWallpaper(Context context, Bitmap bitmap) {
        File newdir = context.getDir("StopwatchTimerWallpaper", Context.MODE_PRIVATE);
        if (!newdir.exists()) {
            if (!newdir.mkdirs()) {
                Toast.makeText(context, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Each save overwrites this one file; applyStopwatchWallpaper reads it back.
        File bg = new File(newdir, "background_swt.jpg");
        try (FileOutputStream fileOutputStream = new FileOutputStream(bg)) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
        }
    }
}
