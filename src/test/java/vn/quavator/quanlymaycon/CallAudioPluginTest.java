/*
 * Checks the CallAudio plugin's audio routing, its saved pre-call state, the ringtone flag and the
 * stored launch action, calling it as the page does through a fresh AppHost for each test. Every
 * call unwraps the data object the bridge returns. Assertions read either that result or the
 * qlmc_native_ringing preferences the plugin shares with CallMessagingService.
 */
package vn.quavator.quanlymaycon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The CallAudio plugin, called through MainActivity's bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {

    private AppHost host;
    private AudioManager audio;

    @Before
    public void startApp() throws Exception {
        host = AppHost.start();
        audio = host.app.getSystemService(AudioManager.class);
    }

    private JSObject call(String method, String options) throws Exception {
        // host.call returns null when nothing reached the page, so a method that never answers
        // makes this throw a NullPointerException.
        return host.call("CallAudio", method, options).getJSObject("data");
    }

    private SharedPreferences ringingFlag() {
        return host.app.getSharedPreferences("qlmc_native_ringing", Context.MODE_PRIVATE);
    }

    @Test
    public void setCallAudioRoutesToSpeakerOrEarpiece() throws Exception {
        // Makes an earpiece available as a communication device, so setCallAudio has one to select
        // when speaker is off.
        shadowOf(audio).addAvailableCommunicationDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), false);
        JSObject speaker = call("setCallAudio", "{\"speaker\":true}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) speaker.getInteger("mode"));
        assertTrue(speaker.getBool("speaker"));
        // With speaker on, the result reports the communication device as cleared rather than
        // naming one.
        assertEquals("cleared", speaker.getString("comm"));
        JSObject earpiece = call("setCallAudio", "{}");
        assertFalse(earpiece.getBool("speaker"));
        assertEquals("earpiece", earpiece.getString("comm"));
        assertEquals("earpiece", call("getAudioState", "{}").getString("comm"));
    }

    @Test
    public void setSpeakerphoneSavesNothingSoRestoreFallsBackToNormal() throws Exception {
        // The speaker is already on before the call, yet restore turns it off: setSpeakerphone
        // saves no pre-call state, so restore falls back to normal mode with speaker off.
        audio.setSpeakerphoneOn(true);
        JSObject on = call("setSpeakerphone", "{\"on\":true}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) on.getInteger("mode"));
        assertTrue(on.getBool("speaker"));
        JSObject restored = call("restoreAudio", "{}");
        assertEquals(AudioManager.MODE_NORMAL, (int) restored.getInteger("mode"));
        assertFalse(restored.getBool("speaker"));
    }

    @Test
    public void restoreAudioReturnsThePreCallStateSavedOnlyByTheFirstSetCallAudio() throws Exception {
        // A pre-call state unlike the fallback, ringtone mode with speaker on, so restoring it can
        // be told apart from the default.
        audio.setMode(AudioManager.MODE_RINGTONE);
        audio.setSpeakerphoneOn(true);
        call("setCallAudio", "{\"speaker\":false}");
        // This call runs while already in communication mode; if it saved again, restore would
        // return communication mode instead of ringtone mode.
        call("setCallAudio", "{\"speaker\":false}");
        JSObject restored = call("restoreAudio", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, (int) restored.getInteger("mode"));
        assertTrue(restored.getBool("speaker"));
        // The saved state is used once.
        assertEquals(AudioManager.MODE_NORMAL, (int) call("restoreAudio", "{}").getInteger("mode"));
    }

    @Test
    public void getAudioStateReportsTheSystemState() throws Exception {
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
        // No communication device was added in this test, which is why comm reports none.
        shadowOf(audio).setIsMusicActive(true);
        JSObject state = call("getAudioState", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) state.getInteger("mode"));
        assertTrue(state.getBool("speaker"));
        assertTrue(state.getBool("musicActive"));
        assertEquals("none", state.getString("comm"));
    }

    @Test
    public void systemRingtoneStartsOnceAndStopsWithTheSharedFlag() throws Exception {
        call("startSystemRingtone", "{}");
        // since is the wall-clock start time in milliseconds; the 20 ms wait makes a restart show
        // up as a larger value.
        long since = ringingFlag().getLong("since", 0);
        assertTrue(ringingFlag().getBoolean("ringing", false));
        host.waitMs(20);
        // A tone that rings is not restarted.
        call("startSystemRingtone", "{}");
        assertEquals(since, ringingFlag().getLong("since", 0));
        call("stopSystemRingtone", "{}");
        assertFalse(ringingFlag().getBoolean("ringing", true));
        // Stopping writes since back to 0 rather than removing it; the default of -1 would expose
        // a missing key.
        assertEquals(0, ringingFlag().getLong("since", -1));
        assertFalse(call("isNativeRinging", "{}").getBool("ringing"));
    }

    @Test
    public void isNativeRingingCountsTheFlagOnlyUnder40Seconds() throws Exception {
        call("startSystemRingtone", "{}");
        assertTrue(call("isNativeRinging", "{}").getBool("ringing"));
        // Exactly 40 000 ms old already counts as not ringing, so the flag counts only while
        // strictly younger; a since of 0 counts as not ringing either.
        ringingFlag().edit().putLong("since", System.currentTimeMillis() - 40_000).commit();
        assertFalse(call("isNativeRinging", "{}").getBool("ringing"));
        ringingFlag().edit().putLong("since", 0).commit();
        assertFalse(call("isNativeRinging", "{}").getBool("ringing"));
    }

    @Test
    public void getLaunchCallActionReturnsTheStoredActionOnce() throws Exception {
        // commit writes synchronously before the plugin reads; no callerName is stored, so the
        // result must not gain one.
        host.app.getSharedPreferences("qlmc_launch_call", Context.MODE_PRIVATE).edit()
            .putString("action", "decline").putString("callId", "c9").commit();
        JSObject first = call("getLaunchCallAction", "{}");
        assertEquals("decline", first.getString("action"));
        assertEquals("c9", first.getString("callId"));
        assertFalse(first.has("callerName"));
        // The second read finds nothing left, so the data object has no keys.
        assertEquals(0, call("getLaunchCallAction", "{}").length());
    }

    @Test
    public void dismissCallNotificationCancelsTheCallNotification() throws Exception {
        // A minimal call push posts the notification that dismissCallNotification must remove.
        host.push("{\"type\":\"call\",\"callId\":\"c1\"}");
        call("dismissCallNotification", "{}");
        assertNull(shadowOf(host.notifications).getNotification(CallMessagingService.CALL_NOTIFICATION_ID));
    }
}
