package com.caltalia.stopwatchtimer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The timer, interval and alarm services ask BitmapFactory for a resource that is no drawable
 * (R.id.nav_header_icon) as their notification's large icon. On a device decodeResource then
 * returns null; Robolectric's shadow throws. This one returns null. The test classes that start a
 * service register it with @Config; registered for all, it would replace the native BitmapFactory
 * of the screenshot test.
 */
@Implements(BitmapFactory.class)
public class MissingBitmapIsNull extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        try {
            return ShadowBitmapFactory.decodeResource(res, id, options);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
