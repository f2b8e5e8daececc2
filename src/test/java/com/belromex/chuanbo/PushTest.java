/*
 * Feeds transmitted push messages straight into CustomIntentService and checks the notification
 * that CallRingHelper posts. A type "0" message starts an insistent call ring on its own
 * high-importance channel. A type "1" message stops it, but only when its time is newer than the
 * newest one already seen, so the tests draw ever larger times from the shared counter. tearDown
 * stops any ring so that each test starts without a notification.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.application.CustomApplication;
import com.belromex.chuanbo.service.CustomIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.CallRingHelper;

/** Push messages ring like a call, through CustomIntentService and CallRingHelper. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** The service keeps the newest message time for the whole process. */
    private static long time = System.currentTimeMillis();

    private Context context;
    private CustomIntentService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The push SDK is initialised before the service is built and fed messages.
        CustomApplication.initSdk(context);
        service = Robolectric.buildService(CustomIntentService.class).create().get();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Stops any ring a test left behind, whatever state it ended in.
        CallRingHelper.stopCallRing(context);
    }

    private void push(String json) {
        // The body goes in as UTF-8 bytes under a fixed task id, the form the push SDK hands
        // messages over in.
        service.onReceiveMessageData(context, new GTTransmitMessage("task", json.getBytes(StandardCharsets.UTF_8)));
    }

    private Notification ring() {
        // The ring is notification id 0, and this returns null once it is cancelled.
        return shadowOf(notifications).getNotification(0);
    }

    @Test
    public void callMessageRingsAndNewerMessageStops() {
        // Pre-increment keeps every test's time above any time used before in this process.
        push("{\"type\":\"0\",\"time\":" + (++time) + "}");
        Notification ring = ring();
        assertNotNull(ring);
        assertEquals(context.getPackageName() + ".call_ring", ring.getChannelId());
        // a channel below high importance never sounds
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(ring.getChannelId()).getImportance());
        // Insistent means the sound repeats until the notification is cancelled.
        assertEquals(Notification.FLAG_INSISTENT, ring.flags & Notification.FLAG_INSISTENT);
        assertEquals("您有一个呼叫待接听", shadowOf(ring).getContentText().toString());
        // Tapping the ring opens the main activity.
        Intent opens = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        push("{\"type\":\"1\",\"time\":" + (++time) + "}");
        // A newer stop message cancels the ring.
        assertNull(ring());
    }

    @Test
    public void olderOrIncompleteMessagesChangeNothing() {
        // Jumps ahead by 10 so that newest minus 1 still exceeds earlier tests' times; that
        // message is then refused only for being older than this ring.
        long newest = time += 10;
        push("{\"type\":\"0\",\"time\":" + newest + "}");
        // One below the ring's time, so it is ignored.
        push("{\"type\":\"1\",\"time\":" + (newest - 1) + "}");
        assertNotNull(ring());
        // It has no time at all, so it is ignored.
        push("{\"type\":\"1\"}");
        assertNotNull(ring());
        // Equal to the ring's time and still ignored, so a stop must be strictly newer.
        push("{\"type\":\"1\",\"time\":" + newest + "}");
        assertNotNull(ring());
    }

    @Test
    public void ringStopsByItselfAfterThreeMinutes() {
        push("{\"type\":\"0\",\"time\":" + (++time) + "}");
        // After 179 s of looper time the ring is still on.
        TestSupport.idle(179_000);
        assertNotNull(ring());
        // Two more seconds, 181 s in all, and it has stopped, so the limit lies between the two.
        TestSupport.idle(2_000);
        assertNull(ring());
    }

    @Test
    public void clientIdReachesThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns "-1" until the push SDK reports a client id.
        assertEquals("-1", activity.getNotificationId());
        service.onReceiveClientId(context, "client-42");
        // The id is read back from the activity after the service has received it.
        assertEquals("client-42", activity.getNotificationId());
    }
}
