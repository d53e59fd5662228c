/*
 * Activity that forwards its lifecycle to NativeEventQueue and its activity results to NexonStore.
 * Every intent it receives, at launch or later, has its meta extra queued as a push message.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.platform.store.NexonStore;
import com.callalin.quizplanet.NativeEventQueue;

/** The launcher; the game engine that would draw into it is not part of this project. */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before pushMeta so that the launch intent's message has a queue to go into.
        NativeEventQueue.init();
        pushMeta(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when the activity is already alive; getIntent still returns the old intent, so the
        // new one is passed in directly.
        super.onNewIntent(intent);
        pushMeta(intent);
    }

    private void pushMeta(Intent intent) {
        String meta = intent.getStringExtra("meta");
        if (meta != null) {
            NativeEventQueue.pushPushMessage(meta);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeEventQueue.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeEventQueue.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // The queue is told before super.onDestroy runs, while the activity is still intact.
        NativeEventQueue.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded unfiltered; the purchase screen started by
        // BillingVendorManager returns its result here.
        NexonStore.handleActivityResult(requestCode, resultCode, data);
    }
}
