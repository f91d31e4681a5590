/*
 * Shows an incoming call or acts on a choice already made on the notification. onCreate reads
 * callId and callerName from the starting intent and registers the CALL_ENDED receiver. It then
 * either hands a given qlmc_call_action straight to launchApp, or inflates the screen, wires both
 * buttons to launchApp and starts the ringtone. launchApp is the single exit for both paths, and
 * onDestroy releases the receiver that every path registered.
 */
package vn.quavator.quanlymaycon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Màn hình cuộc gọi đến, mở từ notification của CallMessagingService.
 *
 *   Không có qlmc_call_action (bấm notification / full-screen) → hiện người gọi, nút Nghe / Từ chối, đổ chuông
 *   qlmc_call_action = answer | decline (nút trên notification)  → xử lý ngay như bấm nút
 *
 * Answer or decline stores the action in qlmc_launch_call, which CallAudioPlugin.getLaunchCallAction
 * returns to the web once, then opens MainActivity. The screen closes on CALL_ENDED for its call.
 */
public class IncomingCallActivity extends Activity {

    /**
     * Set once in onCreate and may be null; then endedId.equals(callId) is never true, so only a
     * CALL_ENDED broadcast without a callId closes the screen.
     */
    private String callId;
    /**
     * Used for the on-screen label and stored for the page; null when the intent has no callerName
     * extra.
     */
    private String callerName;

    private final BroadcastReceiver callEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without callId ends whatever call is showing.
            String endedId = intent.getStringExtra("callId");
            // A different id leaves the screen open, so the end of another call doesn't dismiss
            // this one.
            if (endedId == null || endedId.equals(callId)) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callId = getIntent().getStringExtra("callId");
        callerName = getIntent().getStringExtra("callerName");
        // Registered before any early finish, so onDestroy can always unregister it.
        ContextCompat.registerReceiver(this, callEndedReceiver,
            new IntentFilter(CallMessagingService.ACTION_CALL_ENDED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A non-null action means the user already chose on the notification, so the return skips
        // the layout and the ringtone entirely.
        String action = getIntent().getStringExtra("qlmc_call_action");
        if (action != null) {
            launchApp(action);
            return;
        }
        setContentView(R.layout.activity_incoming_call);
        ((TextView) findViewById(R.id.caller)).setText(CallMessagingService.callTitle(callerName));
        findViewById(R.id.answer).setOnClickListener(v -> launchApp("answer"));
        findViewById(R.id.decline).setOnClickListener(v -> launchApp("decline"));
        // The notification channel is silent, so the ringing comes from here.
        CallAudioPlugin.startSystemRingtone(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callEndedReceiver);
        super.onDestroy();
    }

    /** Lưu hành động cho web, dừng chuông, huỷ notification rồi mở app. */
    private void launchApp(String action) {
        // putString with a null value removes the key, so a call without callerName leaves no
        // callerName for the page to read; apply updates the in-memory preferences at once, before
        // MainActivity starts.
        getSharedPreferences("qlmc_launch_call", Context.MODE_PRIVATE).edit()
            .putString("action", action)
            .putString("callId", callId)
            .putString("callerName", callerName)
            .apply();
        // Runs on both paths, so the tone stops as soon as the user has chosen, whichever way the
        // screen was opened.
        CallAudioPlugin.stopSystemRingtone(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(CallMessagingService.CALL_NOTIFICATION_ID);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one, and NEW_TASK lets the start work from outside the app's task.
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
