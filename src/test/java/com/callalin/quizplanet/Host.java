package com.callalin.quizplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.stamp.StampServer;

import java.util.concurrent.Callable;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What Android and the outside services do on a device, for the tests and the starts. */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A push as the push service delivers it, through GcmIntentService; returns the started intent. */
    public static Intent push(Bundle extras) throws Exception {
        String pkg = app().getPackageName();
        // Sent ordered, addressed to this package and carrying it as the category.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(pkg).setPackage(pkg).putExtras(extras), null);
        // Runs the receiver, which starts GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // Robolectric does not run a started service by itself, so the service is built here and
        // its intent handled.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Runs whatever the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Grants the install-time permissions and binds the Play Store stand-in. */
    public static PlayStoreStandIn playStore() {
        // These are the two permissions Validate checks during initialization.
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
        // Plain http to the local server's domain.
        NexonStore.setServerScheme("http");
        NexonStore.setServerDomain(server.getDomain());
        return server;
    }

    /** Billing.requestPayment from a new AppActivity, its purchase screen answered by the stand-in. */
    public static Transaction pay(PlayStoreStandIn store, String productId, String userId) throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Answer<Transaction> paid = new Answer<Transaction>();
        Billing.requestPayment(productId, userId, new JSONObject(), activity, paid::set);
        // Either the payment answered early, as on a stamp server error, or the purchase screen
        // was launched.
        await(() -> paid.given || shadow.getLastIntentSenderRequest() != null);
        if (!paid.given) {
            Intent data = new Intent();
            shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, store.answerPurchaseScreen(data), data);
        }
        return paid.take();
    }

    /** Runs the main thread until done, for work that other threads answer. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Gives up without throwing after 1000 rounds of 10 ms, about 10 seconds.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            // Each round runs the tasks posted to the main thread, where the library delivers its
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A callback's answer, taken on the main thread once it is given. */
    public static class Answer<T> {
        /**
         * Volatile so that a set made on another thread is seen by the polling loop.
         */
        public volatile boolean given;
        T value;

        public void set(T value) {
            this.value = value;
            given = true;
        }

        public T take() throws Exception {
            await(() -> given);
            // Reset so the same Answer can wait for the next callback; value keeps the old result
            // until set again, so a take that times out returns it.
            given = false;
            return value;
        }
    }
}
