/*
 * Static fields here are process-wide mutable state shared between screens; SetWallpaperActivity
 * sets screenState to 2 and reads it again when stopping.
 */
package com.caltalia.stopwatchtimer;

import android.net.Uri;

public class AppGlobals {

    public static boolean totalTenHoursReached = false;

    public static boolean lapTenHoursReached = false;

    public static int screenState = 0;

    public static boolean stopwatchTabSelected = false;
    public static boolean timerLayoutChanged = false;

    public static Uri alertSoundUri = Uri.parse("android.resource://com.caltalia.stopwatchtimer/raw/alert_soft");
}
