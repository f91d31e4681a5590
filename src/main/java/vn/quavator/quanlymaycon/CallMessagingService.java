package vn.quavator.quanlymaycon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase Cloud Messaging service tùy chỉnh.
 *
 *   Push 'call'       → hiện notification cuộc gọi đến (full-screen nếu app không ở foreground)
 *                       + forward sang PushNotificationsPlugin.sendRemoteMessage(msg)
 *   Push 'call-ended' → cancel notification + stopSystemRingtone() + broadcast CALL_ENDED
 *                       + forward sang web
 *   Push khác         → PushNotificationsPlugin.sendRemoteMessage(msg)
 *   Token mới         → PushNotificationsPlugin.onNewToken(token)
 */
public class CallMessagingService extends FirebaseMessagingService {

    /**
     * A channel's sound is fixed once the channel exists, so the silent channel uses its own id
     * and the old one is deleted.
     */
    public static final String CALL_CHANNEL_ID = "qlmc_calls_silent";
    public static final String OLD_CALL_CHANNEL_ID = "qlmc_calls";   // channel cũ (có chuông) cần xoá
    /**
     * Shared with CallAudioPlugin.dismissCallNotification and handleCallEnded. Each new call
     * replaces the previous call notification.
     */
    public static final int CALL_NOTIFICATION_ID = 1001;
    public static final String ACTION_CALL_ENDED = "vn.quavator.quanlymaycon.CALL_ENDED";

    /** Bỏ qua push 'call' cũ hơn 45s. */
    private static final long STALE_CALL_MS = 45_000L;

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);
        String type = msg.getData().get("type");

        if ("call".equals(type)) {
            handleCall(msg);
            return;
        }
        if ("call-ended".equals(type)) {
            handleCallEnded(msg);
            return;
        }
        PushNotificationsPlugin.sendRemoteMessage(msg);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    /** Push 'call': hiện notification cuộc gọi đến (không âm thanh) kèm nút Nghe / Từ chối, rồi forward sang web. */
    private void handleCall(RemoteMessage msg) {
        String callId = msg.getData().get("callId");
        String callerName = msg.getData().get("callerName");
        // A missing or empty name falls back to a default label, which the title shows once.
        if (callerName == null || callerName.isEmpty()) callerName = "Bé";
        long createdAtMs = parseLong(msg.getData().get("createdAtMs"), -1L);

        // A missing or unparsable createdAtMs (-1) skips this check. Example: created at 100,000
        // and now 150,000 gives 50,000 > 45,000, so it is dropped: no notification and no forward
        // to web.
        if (createdAtMs > 0 && (System.currentTimeMillis() - createdAtMs) > STALE_CALL_MS) {
            return;
        }

        Context ctx = getApplicationContext();

        // Đảm bảo channel tồn tại trước khi tạo Notification
        ensureSilentCallChannel(ctx);

        boolean appInForeground = isAppForeground(ctx);

        // Intent mở màn hình cuộc gọi + các nút hành động
        Intent call = new Intent(ctx, IncomingCallActivity.class);
        call.putExtra("callId", callId);
        call.putExtra("callerName", callerName);
        call.putExtra("createdAtMs", createdAtMs);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0, 1 and 2 keep the three PendingIntents to the same activity distinct.
        // FLAG_UPDATE_CURRENT makes each carry the latest call's extras.
        PendingIntent fullPi = PendingIntent.getActivity(ctx, 0, call,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent ansIn = new Intent(ctx, IncomingCallActivity.class);
        ansIn.putExtra("callId", callId);
        ansIn.putExtra("callerName", callerName);
        ansIn.putExtra("createdAtMs", createdAtMs);
        // Only the action buttons set qlmc_call_action; the content intent carries none.
        ansIn.putExtra("qlmc_call_action", "answer");
        ansIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent ansPi = PendingIntent.getActivity(ctx, 1, ansIn,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent decIn = new Intent(ctx, IncomingCallActivity.class);
        decIn.putExtra("callId", callId);
        decIn.putExtra("callerName", callerName);
        decIn.putExtra("createdAtMs", createdAtMs);
        decIn.putExtra("qlmc_call_action", "decline");
        decIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent decPi = PendingIntent.getActivity(ctx, 2, decIn,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setSound(null) plus the silent channel keep this notification soundless on every API
        // level.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(callTitle(callerName))
            .setContentText("Bấm để nghe máy")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(null)
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentIntent(fullPi)
            .addAction(0, "Nghe máy", ansPi)
            .addAction(0, "Từ chối", decPi);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // API 34+ phải kiểm tra quyền dùng full-screen intent
            boolean canFullScreen = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34+ the full-screen permission can be denied. If the check throws, it
                // stays false.
                canFullScreen = false;
                try {
                    canFullScreen = nm.canUseFullScreenIntent();
                } catch (Exception ignored) {}
            }

            // Full-screen is used only when the app is not in the foreground. Otherwise this is a
            // plain high-priority notification.
            if (!appInForeground && canFullScreen) {
                b.setFullScreenIntent(fullPi, true);
            }
            nm.notify(CALL_NOTIFICATION_ID, b.build());
        }

        // This is forwarded even if the notification could not be posted.
        PushNotificationsPlugin.sendRemoteMessage(msg);
    }

    /** Push 'call-ended': huỷ notification, dừng chuông native, broadcast CALL_ENDED rồi forward sang web. */
    private void handleCallEnded(RemoteMessage msg) {
        String callId = msg.getData().get("callId");
        long endedAtMs = parseLong(msg.getData().get("endedAtMs"), 0L);

        Context ctx = getApplicationContext();

        // Nếu chuông hiện tại bắt đầu sau endedAt thì push này thuộc cuộc gọi cũ: bỏ qua
        if (endedAtMs > 0) {
            long ringSince = nativeRingingSince(ctx);
            if (ringSince > 0 && ringSince > endedAtMs) {
                return;
            }
        }

        // (1) Huỷ notification
        try {
            android.app.NotificationManager nm =
                (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
        } catch (Exception ignored) {}

        // (2) Dừng chuông native
        try {
            // This also writes the shared ringing flag false.
            CallAudioPlugin.stopSystemRingtone(ctx);
        } catch (Exception ignored) {}

        // (3) Broadcast trong app kèm callId
        try {
            Intent endIntent = new Intent(ACTION_CALL_ENDED);
            if (callId != null) endIntent.putExtra("callId", callId);
            // Limits delivery to receivers inside this app; they must use the same action string.
            endIntent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(endIntent);
        } catch (Exception ignored) {}

        // (4) Forward sang web
        PushNotificationsPlugin.sendRemoteMessage(msg);
    }

    /** Tiêu đề cuộc gọi đến, cho notification và IncomingCallActivity; nhãn mặc định "Bé" chỉ hiện một lần. */
    static String callTitle(String callerName) {
        return ("Bé".equals(callerName) ? "" : "Bé ") + callerName + " đang gọi điện";
    }

    /** Parse long từ String nullable, trả về defaultValue nếu rỗng hoặc không hợp lệ. */
    private static long parseLong(String s, long defaultValue) {
        if (s == null || s.isEmpty()) return defaultValue;
        // Long.parseLong does not trim, so " 123" returns the default.
        try { return Long.parseLong(s); } catch (Exception e) { return defaultValue; }
    }

    /** true nếu process của app đang ở mức IMPORTANCE_FOREGROUND. */
    static boolean isAppForeground(Context ctx) {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            int pid = android.os.Process.myPid();
            for (android.app.ActivityManager.RunningAppProcessInfo info : procs) {
                if (info.pid != pid) continue;
                // Only this process's entry counts. If it is absent the result is false, which
                // allows full-screen.
                return info.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Thời điểm chuông native bắt đầu, hoặc 0 nếu không reo. */
    static long nativeRingingSince(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences("qlmc_native_ringing", Context.MODE_PRIVATE);
            // since is returned only while the flag is true, so a stale timestamp with ringing =
            // false reads as 0.
            return p.getBoolean("ringing", false) ? p.getLong("since", 0) : 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Tạo notification channel không âm thanh cho cuộc gọi (importance HIGH), API 26+.
     * Xoá channel cũ có chuông trước.
     */
    public static void ensureSilentCallChannel(Context ctx) {
        // Channels exist only from API 26. Below that, the builder's setSound(null) keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Xoá channel cũ (có chuông)
            try { nm.deleteNotificationChannel(OLD_CALL_CHANNEL_ID); } catch (Exception ignored) {}

            NotificationChannel ch = new NotificationChannel(
                CALL_CHANNEL_ID, "Cuộc gọi đến", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Chuông khi bé gọi điện");
            ch.setSound(null, null);
            ch.enableVibration(true);
            // Pattern: 0 ms delay, 1000 ms on, 1000 ms off, 1000 ms on.
            ch.setVibrationPattern(new long[]{0, 1000, 1000, 1000});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Re-creating an existing id keeps the sound and importance it was first created with.
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }
}
