/*
 * Pairs a name with a Uri; both are fixed by the constructor, and the empty constructor leaves
 * both null.
 */
package com.caltalia.stopwatchtimer.alarmscheduler;

import android.net.Uri;

public class BackgroundItem {

    private String name;
    private Uri uri;

    public BackgroundItem() {
    }

    public BackgroundItem(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
