package com.callalin.quizplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.NexonStore;
import com.callalin.stamp.StampServer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The part that Android and the outside services play on a device, for tests and the starts. */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers a push as the push service does: a broadcast that GcmBroadcastReceiver receives,
     * then GcmIntentService handling the intent that it started, which is returned.
     */
    public static Intent push(Bundle extras) throws Exception {
        String pkg = app().getPackageName();
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(pkg).setPackage(pkg).putExtras(extras), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        settle();
        return started;
    }

    /** Lets the queued AsyncTasks finish and runs what they posted to the main thread. */
    public static void settle() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done says so, for work that other threads answer. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Grants the install-time permissions and binds the Play Store stand-in. */
    public static PlayStoreStandIn playStore() {
        shadowOf(app()).grantPermissions("android.permission.INTERNET", "com.android.vending.BILLING");
        PlayStoreStandIn store = new PlayStoreStandIn(app());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Starts the stamp server stand-in and points the store library at it. */
    public static StampServer stampServer() throws Exception {
        StampServer server = new StampServer();
        NexonStore.setServerScheme("http");
        NexonStore.setServerDomain(server.getDomain());
        return server;
    }
}
