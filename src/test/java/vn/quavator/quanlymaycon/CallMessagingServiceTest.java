/*
 * Checks how CallMessagingService handles call, call-ended and other pushes and new tokens. It
 * covers the posted notification and its intents, the full-screen choice, dropping stale calls and
 * stale ends, the channel swap and what the page receives. Each test starts a fresh AppHost so the
 * page has push listeners, then inspects the shadow notification manager and the broadcast list.
 * Page results are nested: the bridge's data holds the event, and the event's data holds the push
 * fields.
 */
package vn.quavator.quanlymaycon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes and tokens delivered to CallMessagingService, with the page listening to the push plugin. */
@RunWith(RobolectricTestRunner.class)
public class CallMessagingServiceTest {

    private AppHost host;

    @Before
    public void startApp() throws Exception {
        host = AppHost.start();
    }

    /**
     * Null when no notification is posted under the fixed call id.
     */
    private Notification callNotification() {
        return shadowOf(host.notifications).getNotification(CallMessagingService.CALL_NOTIFICATION_ID);
    }

    /**
     * Not cleared between pushes in a test, so index 0 is the earliest broadcast still recorded.
     */
    private List<Intent> broadcasts() {
        return shadowOf(host.app).getBroadcastIntents();
    }

    @Test
    public void callPushPostsTheSilentCallNotificationAndReachesThePage() throws Exception {
        // createdAtMs is the current time as text, well inside the 45-second window the service
        // accepts.
        JSObject page = host.push("{\"type\":\"call\",\"callId\":\"c1\",\"callerName\":\"An\",\"createdAtMs\":\""
            + System.currentTimeMillis() + "\"}");
        Notification n = callNotification();
        assertEquals(CallMessagingService.CALL_CHANNEL_ID, n.getChannelId());
        assertEquals("Bé An đang gọi điện", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nghe máy", n.actions[0].title.toString());
        assertEquals("Từ chối", n.actions[1].title.toString());
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("c1", content.getStringExtra("callId"));
        // The content intent has no action extra, so tapping the notification body opens the call
        // screen instead of answering.
        assertNull(content.getStringExtra("qlmc_call_action"));
        assertEquals("answer", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("qlmc_call_action"));
        assertEquals("decline", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("qlmc_call_action"));
        // The push fields sit two levels down: the bridge result's data, then the event's data.
        assertEquals("c1", page.getJSObject("data").getJSObject("data").getString("callId"));
    }

    /** A phone that lets the app use full-screen intents; Robolectric's answers no. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        @Implementation
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    @Test
    @Config(shadows = FullScreenAllowed.class)
    public void callPushUsesFullScreenOnlyWhenTheAppIsNotInFront() throws Exception {
        // At this point Robolectric reports the app in front, so the first call notification gets
        // no full-screen intent.
        host.push("{\"type\":\"call\",\"callId\":\"c0\"}");
        assertNull(callNotification().fullScreenIntent);
        // Replaces the process list with one cached entry for this package and pid, which reads as
        // not in front.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
            "vn.quavator.quanlymaycon", android.os.Process.myPid(), null);
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(proc));
        host.push("{\"type\":\"call\",\"callId\":\"c1\"}");
        assertNotNull(callNotification().fullScreenIntent);
    }

    @Test
    public void callPushDropsOnlyACallOlderThan45Seconds() throws Exception {
        // 45 001 ms old is one millisecond past the limit: the push is dropped, no notification is
        // posted and nothing reaches the page.
        assertNull(host.push("{\"type\":\"call\",\"callId\":\"old\",\"createdAtMs\":\"" + (System.currentTimeMillis() - 45_001) + "\"}"));
        assertNull(callNotification());
        // An unparsable time is not checked; a missing name falls back to "Bé", shown once.
        assertNotNull(host.push("{\"type\":\"call\",\"callId\":\"c2\",\"createdAtMs\":\" 1\"}"));
        assertEquals("Bé đang gọi điện", callNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void callPushReplacesTheOldRingingChannelWithASilentOne() throws Exception {
        // Creates the old channel first so the push has to delete it.
        host.notifications.createNotificationChannel(
            new NotificationChannel(CallMessagingService.OLD_CALL_CHANNEL_ID, "old", NotificationManager.IMPORTANCE_HIGH));
        host.push("{\"type\":\"call\",\"callId\":\"c1\"}");
        assertNull(host.notifications.getNotificationChannel(CallMessagingService.OLD_CALL_CHANNEL_ID));
        NotificationChannel ch = host.notifications.getNotificationChannel(CallMessagingService.CALL_CHANNEL_ID);
        // The new channel keeps high importance, so it still appears as a heads-up notification,
        // but has no sound of its own.
        assertNull(ch.getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    }

    @Test
    public void callEndedPushEndsTheRingingCall() throws Exception {
        host.push("{\"type\":\"call\",\"callId\":\"c1\"}");
        // The ringtone starts after the call push, so the end, dated now, comes after ringing
        // began and is applied.
        CallAudioPlugin.startSystemRingtone(host.app);
        JSObject page = host.push("{\"type\":\"call-ended\",\"callId\":\"c1\",\"endedAtMs\":\"" + System.currentTimeMillis() + "\"}");
        assertNull(callNotification());
        // nativeRingingSince returning 0 means the ringing flag was cleared.
        assertEquals(0, CallMessagingService.nativeRingingSince(host.app));
        Intent ended = broadcasts().get(0);
        assertEquals(CallMessagingService.ACTION_CALL_ENDED, ended.getAction());
        assertEquals("c1", ended.getStringExtra("callId"));
        // The broadcast is limited to the app's own package, matching the not-exported receiver on
        // the call screen.
        assertEquals(host.app.getPackageName(), ended.getPackage());
        assertEquals("call-ended", page.getJSObject("data").getJSObject("data").getString("type"));
    }

    @Test
    public void callEndedPushIsSkippedWhenTheRingtoneBeganAfterIt() throws Exception {
        // The end is dated five seconds back and names another call, while ringing starts after
        // that date, so the push is dropped. Nothing reaches the page, the notification stays, the
        // flag stays set and nothing is broadcast.
        long endedAtMs = System.currentTimeMillis() - 5_000;
        host.push("{\"type\":\"call\",\"callId\":\"c2\"}");
        CallAudioPlugin.startSystemRingtone(host.app);
        assertNull(host.push("{\"type\":\"call-ended\",\"callId\":\"c1\",\"endedAtMs\":\"" + endedAtMs + "\"}"));
        assertNotNull(callNotification());
        assertTrue(CallMessagingService.nativeRingingSince(host.app) > 0);
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void otherPushReachesThePage() throws Exception {
        // A push of another type reaches the page unchanged and posts no notification.
        JSObject page = host.push("{\"type\":\"chat\",\"text\":\"xin chào\"}");
        assertEquals("xin chào", page.getJSObject("data").getJSObject("data").getString("text"));
        assertEquals(0, shadowOf(host.notifications).size());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        JSObject page = host.token("t-1");
        // The token arrives as the value field of the registration event's data.
        assertEquals("t-1", page.getJSObject("data").getString("value"));
    }
}
