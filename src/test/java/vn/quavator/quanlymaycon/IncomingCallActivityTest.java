/*
 * Checks the incoming-call screen end to end. Each test starts the app and posts a call push, then
 * reaches the screen by sending the notification's content or answer intent, as the shade would.
 * The helpers read the stored launch action through the plugin, which consumes it. They also check
 * that leaving the screen opened MainActivity, stopped ringing and removed the notification.
 */
package vn.quavator.quanlymaycon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The incoming-call screen, opened through the notification that a call push posts. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private AppHost host;

    @Before
    public void callComesIn() throws Exception {
        host = AppHost.start();
        host.push("{\"type\":\"call\",\"callId\":\"c1\",\"callerName\":\"An\"}");
    }

    private JSObject launchAction() throws Exception {
        // Each read consumes the stored action, so a second read returns an empty object.
        return host.call("CallAudio", "getLaunchCallAction", "{}").getJSObject("data");
    }

    private void assertAppOpenedWithoutRingOrNotification() throws Exception {
        // tap's own start was already consumed, so this is the start launchApp made.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(host.call("CallAudio", "isNativeRinging", "{}").getJSObject("data").getBool("ringing"));
        assertNull(shadowOf(host.notifications).getNotification(CallMessagingService.CALL_NOTIFICATION_ID));
    }

    @Test
    public void answerActionStoresTheActionForThePageAndOpensTheApp() throws Exception {
        // The answer action finishes the screen inside onCreate, before any layout is shown or
        // ringing starts.
        assertTrue(host.tap("answer").isFinishing());
        assertAppOpenedWithoutRingOrNotification();
        JSObject action = launchAction();
        assertEquals("answer", action.getString("action"));
        assertEquals("c1", action.getString("callId"));
        assertEquals("An", action.getString("callerName"));
        assertEquals(0, launchAction().length());
    }

    @Test
    public void screenShowsTheCallerRingsAndDeclinesOnItsButton() throws Exception {
        Activity screen = host.tap("content");
        assertEquals("Bé An đang gọi điện", ((TextView) screen.findViewById(R.id.caller)).getText().toString());
        // Opening by content shows the screen and starts the ringtone, which sets the shared
        // ringing flag.
        assertTrue(host.call("CallAudio", "isNativeRinging", "{}").getJSObject("data").getBool("ringing"));
        host.press("decline");
        assertTrue(screen.isFinishing());
        assertAppOpenedWithoutRingOrNotification();
        assertEquals("decline", launchAction().getString("action"));
    }

    @Test
    public void screenClosesWhenItsCallEnds() throws Exception {
        Activity screen = host.tap("content");
        // An end for another call id leaves the screen open; only the matching id closes it.
        host.push("{\"type\":\"call-ended\",\"callId\":\"other\"}");
        assertFalse(screen.isFinishing());
        host.push("{\"type\":\"call-ended\",\"callId\":\"c1\"}");
        assertTrue(screen.isFinishing());
    }
}
