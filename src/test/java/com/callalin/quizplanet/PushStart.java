/*
 * Starts the app's activity under Robolectric, delivers one push built from system properties, and
 * prints what followed: each active notification's title, its text and whether it has a large
 * icon, then everything waiting in the event and push-message queues. The activity is set up
 * before the push, so the push meets either a resumed or a stopped activity.
 */
package com.callalin.quizplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's start: AppActivity, then one push of the -Dpush.EXTRA=VALUE properties. */
@RunWith(RobolectricTestRunner.class)
public class PushStart {
    @Test
    public void start() throws Exception {
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        // Boolean.getBoolean is true only when the property reads "true", so by default the
        // activity is paused and stopped and the push arrives in the background.
        if (!Boolean.getBoolean("foreground")) {
            activity.pause().stop();
        }
        Bundle extras = new Bundle();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("push.")) {
                // Cutting the five-character prefix turns -Dpush.meta=X into the extra meta with
                // value X.
                extras.putString(name.substring(5), System.getProperty(name));
            }
        }
        Host.push(extras);

        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            Bundle n = shown.getNotification().extras;
            System.out.println("notification " + shown.getId() + ": " + n.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.getCharSequence(Notification.EXTRA_TEXT) + ", large icon: " + (shown.getNotification().getLargeIcon() != null));
        }
        // Each queue gives an empty string once it is drained, which ends its loop.
        for (String e; !(e = NativeEventQueue.pop()).isEmpty(); ) {
            System.out.println("event queue: " + e);
        }
        for (String e; !(e = NativeEventQueue.popPushMessage()).isEmpty(); ) {
            System.out.println("push queue: " + e);
        }
    }
}
