/*
 * Simulates a tap on a button in a service's expanded foreground notification. The PendingIntent
 * the button fires is captured and turned into an explicit Intent aimed at the service that the
 * manifest resolves it to. The service tests feed that intent back into their service, so the
 * buttons are checked together with the manifest filters they depend on.
 */
package com.caltalia.stopwatchtimer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.robolectric.fakes.RoboIntentSender;

/**
 * Static helper class only, with a private constructor so it is never instantiated.
 */
public final class NotificationTaps {

    private NotificationTaps() {
    }

    /**
     * Taps a button of the service's foreground notification. Its intent is implicit: it is
     * returned made explicit for the service that the manifest's filter resolves it to, which must
     * be this service.
     */
    public static Intent tap(Service service, int buttonId) {
        Context app = service.getApplicationContext();
        IntentSender[] sent = new IntentSender[1];
        // Records the IntentSender instead of starting it. A RemoteViews click handler hands its
        // pending intent to the context's startIntentSender, so the tap ends up here.
        Context recorder = new ContextWrapper(app) {
            @Override
            public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
                sent[0] = intent;
            }
        };
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflated with the recorder as its context so that the click reaches the override above.
        notification.bigContentView.apply(recorder, new FrameLayout(recorder)).findViewById(buttonId).performClick();
        Intent intent = shadowOf(((RoboIntentSender) sent[0]).getPendingIntent()).getSavedIntent();
        // The button's intent must be implicit. Only the manifest filter decides which service
        // receives it.
        assertNull(intent.getComponent());
        // Resolution goes through the package manager against the manifest's intent filters.
        ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
        assertEquals(service.getClass().getName(), target.serviceInfo.name);
        // A copy is made explicit, leaving the pending intent's saved intent as it was.
        return new Intent(intent).setClassName(app, target.serviceInfo.name);
    }
}
