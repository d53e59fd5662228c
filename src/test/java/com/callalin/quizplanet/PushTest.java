package com.callalin.quizplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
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

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void background() {
        NativeEventQueue.onActivityPause();
        while (!NativeEventQueue.pop().isEmpty() || !NativeEventQueue.popPushMessage().isEmpty()) {
        }
    }

    private static Bundle extras(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void ownPushInBackgroundIsShownAndStored() throws Exception {
        Host.push(extras("message", "m", "meta", "{\"u\":\"\",\"t\":\"Quiz\",\"c\":\"Your turn\"}"));
        Notification n = Host.notification(100);
        assertEquals("Quiz", text(n, Notification.EXTRA_TITLE));
        assertEquals("Your turn", text(n, Notification.EXTRA_TEXT));

        Host.push(extras("meta", "{\"t\":\"Quiz\",\"c\":\"You won\"}"));
        n = Host.notification(100);
        assertEquals("2 messages", text(n, Notification.EXTRA_TITLE));
        assertEquals("You won", text(n, Notification.EXTRA_TEXT));
        String list = Host.app().getSharedPreferences("pushPref", Context.MODE_PRIVATE).getString("pushList", "");
        assertEquals("You won", new JSONArray(list).getJSONObject(1).getString("c"));
    }

    @Test
    public void ownPushInForegroundIsQueued() throws Exception {
        NativeEventQueue.onActivityResume();
        String meta = "{\"t\":\"Quiz\",\"c\":\"Your turn\"}";
        Host.push(extras("meta", meta));
        assertNull(Host.notification(100));
        assertEquals(meta, NativeEventQueue.popPushMessage());
        assertEquals("_pushReceived/" + meta, NativeEventQueue.pop());
    }

    @Test
    public void pushWithoutMetaIsPlainUnderCollapseKey() throws Exception {
        Host.push(extras("message", "Hello", "title", "News", "collapse_key", "42"));
        assertEquals("News", text(Host.notification(42), Notification.EXTRA_TITLE));
        assertEquals("Hello", text(Host.notification(42), Notification.EXTRA_TEXT));

        Host.push(extras("message", "Hi", "collapse_key", "43"));
        assertEquals("Quiz Planet", text(Host.notification(43), Notification.EXTRA_TITLE));
    }

    @Test
    public void imageMetaGivesLargeIconWhenReachable() throws Exception {
        Host.push(extras("message", "Pic", "meta", "http://127.0.0.1:1/none.png"));
        assertNull(Host.notification(100).getLargeIcon());

        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_noti.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Host.push(extras("message", "Pic", "meta", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png"));
            assertNotNull(Host.notification(100).getLargeIcon());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void localPushIsShownInBackgroundOnly() {
        int id = GcmIntentService.NOTIFICATION_ID;
        GcmIntentService.onLocalPush(Host.app(), extras("message", "Come back"));
        assertEquals("Come back", text(Host.notification(id), Notification.EXTRA_TITLE));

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
        assertEquals("_a/1", NativeEventQueue.pop());
        assertEquals("_b/2/3", NativeEventQueue.pop());
        assertEquals("", NativeEventQueue.pop());
        assertEquals("x", NativeEventQueue.popPushMessage());
        assertEquals("y", NativeEventQueue.popPushMessage());
        assertEquals("", NativeEventQueue.popPushMessage());
    }

    @Test
    public void broadcastReachesServiceAndActivityFeedsQueue() throws Exception {
        Intent started = Host.push(extras("message", "Hello", "collapse_key", "7"));
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertNotNull(Host.notification(7));

        ActivityController<AppActivity> activity =
                Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("meta", "m1")).setup();
        assertEquals(true, NativeEventQueue.isEnabled());
        assertEquals(false, NativeEventQueue.isBackground());
        assertEquals("m1", NativeEventQueue.popPushMessage());
        activity.newIntent(new Intent().putExtra("meta", "m2"));
        assertEquals("m2", NativeEventQueue.popPushMessage());
        activity.pause();
        assertEquals(true, NativeEventQueue.isBackground());
    }
}
