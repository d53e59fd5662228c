/*
 * Tests push handling under Robolectric. Each test starts with the app marked as backgrounded and
 * both native queues drained, feeds extras through Host.push or GcmIntentService.onLocalPush, and
 * then reads either the notification posted under an id or the strings waiting in the queues.
 * Pushes with meta land under id 100 and plain ones under their collapse_key, while a push in the
 * foreground goes to the queues instead of the tray.
 */
package com.callalin.quizplanet;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String META = "{\"t\":\"Quiz\",\"c\":\"Your turn\"}";

    /**
     * Queue state outlives a test, so this marks the app as backgrounded and empties both queues.
     * Because of the ||, the loop ends only in a round where pop and popPushMessage both come back
     * empty.
     */
    @Before
    public void background() {
        NativeEventQueue.onActivityPause();
        while (!NativeEventQueue.pop().isEmpty() || !NativeEventQueue.popPushMessage().isEmpty()) {
        }
    }

    /**
     * Reads the arguments as key, value, key, value; an odd count throws on the last key.
     */
    private static Bundle extras(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    /**
     * Host.notification gives null when nothing was posted under id, so this then throws instead
     * of returning a string; a missing extra yields "null".
     */
    private static String shown(int id, String key) {
        return String.valueOf(Host.notification(id).extras.getCharSequence(key));
    }

    @Test
    public void ownPushInBackgroundIsShownAndStored() throws Exception {
        Host.push(extras("meta", META));
        assertEquals("Quiz", shown(100, Notification.EXTRA_TITLE));
        assertEquals("Your turn", shown(100, Notification.EXTRA_TEXT));

        // A second push under the same id 100 replaces the first. The title becomes the count "2
        // messages", the text becomes the newest push's, and both pushes stay in the pushList
        // array.
        Host.push(extras("meta", "{\"t\":\"Quiz\",\"c\":\"You won\"}"));
        assertEquals("2 messages", shown(100, Notification.EXTRA_TITLE));
        assertEquals("You won", shown(100, Notification.EXTRA_TEXT));
        String list = Host.app().getSharedPreferences("pushPref", Context.MODE_PRIVATE).getString("pushList", "");
        assertEquals(2, new JSONArray(list).length());
    }

    @Test
    public void ownPushInForegroundIsQueued() throws Exception {
        // In the foreground nothing is posted. The meta goes to the push-message queue unchanged
        // and to the event queue with the prefix _pushReceived/.
        NativeEventQueue.onActivityResume();
        Host.push(extras("meta", META));
        assertNull(Host.notification(100));
        assertEquals(META, NativeEventQueue.popPushMessage());
        assertEquals("_pushReceived/" + META, NativeEventQueue.pop());
    }

    @Test
    public void pushWithoutMetaIsPlainUnderCollapseKey() throws Exception {
        Host.push(extras("message", "Hello", "title", "News", "collapse_key", "42"));
        assertEquals("News", shown(42, Notification.EXTRA_TITLE));
        assertEquals("Hello", shown(42, Notification.EXTRA_TEXT));
        Host.push(extras("message", "Hi", "collapse_key", "43"));
        // With no title extra, the app name Quiz Planet is used.
        assertEquals("Quiz Planet", shown(43, Notification.EXTRA_TITLE));
    }

    @Test
    public void imageMetaGivesLargeIconWhenReachable() throws Exception {
        // Port 1 on loopback has no listener, so the image fetch fails and the notification is
        // still posted, only without a large icon.
        Host.push(extras("message", "Pic", "meta", "http://127.0.0.1:1/none.png"));
        assertNull(Host.notification(100).getLargeIcon());

        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_noti.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, so the handler lambda can record whether the wake lock was held while the
        // image was served.
        boolean[] held = new boolean[1];
        server.createContext("/", exchange -> {
            held[0] = ShadowPowerManager.getLatestWakeLock().isHeld();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        Host.push(extras("message", "Pic", "meta", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png"));
        server.stop(0);
        assertNotNull(Host.notification(100).getLargeIcon());
        // The lock was held during the download and had been released by the time Host.push
        // returned.
        assertTrue(held[0] && !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void localPushIsShownInBackgroundOnly() {
        int id = GcmIntentService.NOTIFICATION_ID;
        GcmIntentService.onLocalPush(Host.app(), extras("message", "Come back"));
        assertEquals("Come back", shown(id, Notification.EXTRA_TITLE));
        NativeEventQueue.onActivityResume();
        GcmIntentService.onLocalPush(Host.app(), extras("message", "Come back"));
        assertNull(Host.notification(id + 1));
    }

    @Test
    public void queuesPopInOrderThenEmpty() {
        NativeEventQueue.push("_a", "1");
        NativeEventQueue.push("_b", "2/3");
        NativeEventQueue.pushPushMessage("x");
        NativeEventQueue.pushPushMessage("y");
        // Events come out as name/value in the order they were pushed, and each queue gives an
        // empty string once drained. The third pop causes the double space, and the third
        // popPushMessage causes the trailing one.
        assertEquals("_a/1 _b/2/3  x y ", NativeEventQueue.pop() + " " + NativeEventQueue.pop() + " " + NativeEventQueue.pop()
                + " " + NativeEventQueue.popPushMessage() + " " + NativeEventQueue.popPushMessage() + " " + NativeEventQueue.popPushMessage());
    }

    @Test
    public void broadcastReachesServiceAndActivityFeedsQueue() throws Exception {
        // Host.push returns the intent that the broadcast started, and its component names
        // GcmIntentService.
        Intent started = Host.push(extras("message", "Hello", "collapse_key", "7"));
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertNotNull(Host.notification(7));

        // The launch intent's meta extra reaches the push-message queue at setup, and a later
        // intent's meta arrives through newIntent; pausing marks the app as backgrounded.
        ActivityController<AppActivity> activity =
                Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("meta", "m1")).setup();
        assertTrue(NativeEventQueue.isEnabled() && !NativeEventQueue.isBackground());
        assertEquals("m1", NativeEventQueue.popPushMessage());
        activity.newIntent(new Intent().putExtra("meta", "m2"));
        assertEquals("m2", NativeEventQueue.popPushMessage());
        activity.pause();
        assertTrue(NativeEventQueue.isBackground());
    }
}
