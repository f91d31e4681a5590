/*
 * Drives the app from outside under Robolectric, both for the script-driven run test and as the
 * helper the other tests share. start prepares the phone state, opens MainActivity and subscribes
 * the page to push events. call, push and token feed input through the bridge or
 * CallMessagingService, and all three report back through toPage, which idles every looper and
 * parses the newest script the bridge evaluated. tap opens a screen from the call notification and
 * keeps it in screen for press. The callbackId counter also numbers push message ids, so each is
 * distinct within one host.
 */
package vn.quavator.quanlymaycon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start example: the host's part only, with Robolectric as the phone. It stands in for
 * the page in a WebView (its calls go in through the bridge's message handler), the Firebase server
 * (pushes and tokens to CallMessagingService) and the notification shade (it sends the posted
 * notification's intents). It starts MainActivity from the launcher intent, then runs a script, one
 * step a line:
 *   CallAudio.method {json options}   push {json data}   token text
 *   tap content|answer|decline        press answer|decline (on the incoming-call screen)   wait ms
 * Run: mvn -q test -Dtest=AppHost -Dscript=src/test/resources/sample-calls.txt
 * The tests use the same joins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    MainActivity main;
    /**
     * Set only by tap; press throws a NullPointerException if no tap has opened a screen yet.
     */
    Activity screen;
    private int callbackId;

    /** Starts the app as the launcher does; the page listens to the push plugin's events. */
    static AppHost start() throws Exception {
        AppHost host = new AppHost();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        // Gives ShadowWebView a current WebView package before MainActivity builds its WebView, so
        // code asking for it finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A phone has a default ringtone and its ring volume up; Robolectric's phone has neither.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
            new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A new phone: no tone left playing by an earlier test in this JVM.
        CallAudioPlugin.stopSystemRingtone(host.app);
        // The launch intent resolves to the app's launcher activity; the cast throws if that is
        // anything other than MainActivity.
        host.main = (MainActivity) host.open(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // Subscribes the page to received pushes and new tokens, the two events that push and
        // token read back through toPage.
        host.call("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        host.call("PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
        return host;
    }

    /** Creates and shows the activity that an intent names, as Android does when it is started. */
    Activity open(Intent intent) throws Exception {
        // Resolves the class from the intent's explicit component; an intent without one throws a
        // NullPointerException here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // showing with its layout inflated.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The page's call; returns what the bridge hands back to the page, or null. */
    JSObject call(String plugin, String method, String options) throws Exception {
        // Builds the message the bridge's handler parses; options is pasted in as raw JSON, so it
        // must be an object text such as {} and is never quoted.
        String msg = "{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        // Takes the handler from the JavaScript interface the bridge registered on its WebView,
        // the same entry the page posts to.
        MessageHandler handler = (MessageHandler) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        return toPage(() -> handler.postMessage(msg));
    }

    /** A push from the Firebase server; returns what reached the page, or null. */
    JSObject push(String data) throws Exception {
        JSObject json = new JSObject(data);
        Map<String, String> map = new HashMap<>();
        // Flattens the JSON into the String-to-String data map a RemoteMessage carries, reading
        // every value back as text.
        json.keys().forEachRemaining(k -> map.put(k, json.getString(k)));
        // A fresh service for every push, so nothing carries over between pushes except what the
        // service stores outside itself.
        CallMessagingService service = Robolectric.buildService(CallMessagingService.class).create().get();
        // The sender and message id only need to be well formed; the id counts up with callbackId
        // so every push gets its own.
        RemoteMessage msg = new RemoteMessage.Builder("qlmc@fcm.googleapis.com").setMessageId("m" + (++callbackId)).setData(map).build();
        return toPage(() -> service.onMessageReceived(msg));
    }

    /**
     * Delivers a new registration token through a freshly created service; the page sees it
     * through the registration listener.
     */
    JSObject token(String token) throws Exception {
        CallMessagingService service = Robolectric.buildService(CallMessagingService.class).create().get();
        return toPage(() -> service.onNewToken(token));
    }

    /** The notification shade: sends the call notification's content or action intent. */
    Activity tap(String which) throws Exception {
        // Finds the call notification by its fixed id; any word but content or answer sends the
        // second action, decline.
        Notification n = shadowOf(notifications).getNotification(CallMessagingService.CALL_NOTIFICATION_ID);
        (which.equals("content") ? n.contentIntent : n.actions[which.equals("answer") ? 0 : 1].actionIntent).send();
        screen = open(shadowOf(app).getNextStartedActivity());
        return screen;
    }

    void press(String button) {
        // Clicks a button on the screen the last tap opened; any word other than answer clicks
        // decline.
        screen.findViewById(button.equals("answer") ? R.id.answer : R.id.decline).performClick();
    }

    /** The app reads the wall clock, which Robolectric leaves running, and the looper's clock. */
    void waitMs(long ms) throws InterruptedException {
        // The real sleep moves System.currentTimeMillis, and idleFor advances the main looper's
        // clock by the same amount, running posted work that falls due.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs a step and the loopers; the argument of the newest window.Capacitor.fromNative(...), or null. */
    private JSObject toPage(Runnable step) throws Exception {
        // Taken before the step, so an unchanged last script means this step sent nothing to the
        // page, even if an earlier step did.
        String before = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        step.run();
        // Three rounds of idling every looper let work that one looper posts to another settle
        // before the result is read.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', e.g.
        // window.Capacitor.fromNative({...}) gives the {...} part; if a step evaluates several
        // scripts, only the newest is returned.
        return js == null || js.equals(before) ? null : new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void run() throws Exception {
        AppHost host = start();
        System.out.println("MainActivity started; plugins: " + ((Map<?, ?>) ReflectionHelpers.getField(host.main.getBridge(), "plugins")).keySet());
        // The script path comes from the script system property; running this test without
        // -Dscript makes Paths.get fail.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The test is on the untrimmed line, so an indented # line is not skipped and runs as
            // a step.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into the command word and the rest, so JSON containing spaces stays whole; a
            // bare command gets {} as its argument, so a lone wait then fails in parseLong.
            String[] step = line.trim().split("\\s+", 2);
            String arg = step.length > 1 ? step[1] : "{}";
            // Cleared before every step, so only broadcasts sent by this step are printed.
            shadowOf(host.app).clearBroadcastIntents();
            if (step[0].startsWith("CallAudio.")) {
                // substring(10) drops the ten characters of the CallAudio. prefix, leaving the
                // method name.
                System.out.println("  page got: " + host.call("CallAudio", step[0].substring(10), arg));
            } else if (step[0].equals("push") || step[0].equals("token")) {
                JSObject toPage = step[0].equals("push") ? host.push(arg) : host.token(arg);
                // Lists every posted notification, not only the call one, with its title, text,
                // action count and whether it carries a full-screen intent.
                for (Notification n : shadowOf(host.notifications).getAllNotifications()) {
                    System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
                        + ", actions " + (n.actions == null ? 0 : n.actions.length) + ", full-screen " + (n.fullScreenIntent != null));
                }
                for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
                    System.out.println("  broadcast: " + b.getAction() + " callId=" + b.getStringExtra("callId"));
                }
                System.out.println("  page got: " + toPage);
            } else if (step[0].equals("tap") || step[0].equals("press")) {
                if (step[0].equals("tap")) host.tap(arg); else host.press(arg);
                Activity a = host.screen;
                // A finishing screen means launchApp or CALL_ENDED already closed it; only an open
                // screen has its caller label read.
                System.out.println("  " + a.getClass().getSimpleName() + (a.isFinishing() ? " closed"
                    : " shows: " + ((TextView) a.findViewById(R.id.caller)).getText()));
                // open already consumed the start that tap caused, so this is the start that
                // launchApp made, if any.
                Intent next = shadowOf(host.app).getNextStartedActivity();
                if (next != null) System.out.println("  it starts " + next.getComponent().getShortClassName());
            } else if (step[0].equals("wait")) {
                host.waitMs(Long.parseLong(arg));
            }
            // After every step, prints the shared ringing preferences, the number of posted
            // notifications and, once a tap has happened, whether the call screen is still open.
            System.out.println("  ringing: " + host.app.getSharedPreferences("qlmc_native_ringing", Context.MODE_PRIVATE).getAll()
                + ", notifications: " + shadowOf(host.notifications).size()
                + (host.screen == null ? "" : ", call screen " + (host.screen.isFinishing() ? "closed" : "open")));
        }
    }
}
