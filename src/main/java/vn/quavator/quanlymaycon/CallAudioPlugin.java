package vn.quavator.quanlymaycon;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin điều khiển âm thanh cho cuộc gọi:
 *   • setCallAudio     : loa ngoài / earpiece (lưu trạng thái cũ để restore)
 *   • setSpeakerphone  : như setCallAudio nhưng không lưu trạng thái cũ
 *   • restoreAudio     : trả về trạng thái đã lưu, hoặc MODE_NORMAL + tắt loa ngoài
 *   • getAudioState    : debug { mode, speaker, musicActive, comm }
 *   • startSystemRingtone / stopSystemRingtone : chuông hệ thống cho giao diện cuộc gọi đến
 *   • isNativeRinging, getLaunchCallAction, dismissCallNotification
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    /**
     * saved_mode and saved_speaker hold the state captured by the first setCallAudio. saved stops
     * later calls from overwriting them until restoreAudio clears it.
     */
    private int saved_mode = AudioManager.MODE_NORMAL;
    private boolean saved_speaker = false;
    private boolean saved = false;

    // ── System ringtone cho giao diện cuộc gọi đến ──
    private static Ringtone sRingtone;
    /**
     * These are static so CallMessagingService can stop the tone without a plugin instance. The
     * start and stop methods and the replay loop synchronize on the class.
     */
    private static Handler sLoopHandler;
    private static Runnable sLoopRunnable;
    private static boolean sRinging = false;

    /**
     * Ghi cờ "chuông native đang reo" (kèm thời điểm bắt đầu) vào SharedPreferences.
     */
    private static void setNativeRingingFlag(Context ctx, boolean ringing) {
        // A cleared flag writes since = 0, which isNativeRinging and
        // CallMessagingService.nativeRingingSince read as not ringing. The file name and keys must
        // stay in step with those readers.
        try {
            android.content.SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences("qlmc_native_ringing", Context.MODE_PRIVATE);
            p.edit()
                .putBoolean("ringing", ringing)
                .putLong("since", ringing ? System.currentTimeMillis() : 0L)
                .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Phát âm chuông hệ thống (lặp lại) cho giao diện cuộc gọi đến.
     * Nếu chuông đang reo thì không làm gì.
     */
    public static synchronized void startSystemRingtone(Context ctx) {
        try {
            // If the tone is already playing, return. This avoids restarting it from the beginning
            // or queuing a second loop. A tone marked ringing but silent falls through and is
            // restarted.
            if (sRinging && sRingtone != null) {
                try { if (sRingtone.isPlaying()) return; } catch (Exception ignored) {}
            }
            // This clears any earlier tone and pending loop callbacks, so at most one loop is
            // queued. It also writes the flag false until play succeeds.
            stopSystemRingtone(ctx);
            Context app = ctx.getApplicationContext();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(app, uri);
            // With no usable default ringtone nothing plays, and the flag stays false.
            if (r == null) return;
            sRingtone = r;
            sRinging = true;

            try {
                // setLooping exists only from API 28. Older devices depend on the one-second
                // replay below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    r.setLooping(true);
                }
            } catch (Exception ignored) {}
            // If play fails, the state is reset and no loop or flag is set.
            try { r.play(); } catch (Exception e) { sRingtone = null; sRinging = false; return; }

            // This is written only after play succeeded. Its timestamp feeds the 40 s window in
            // isNativeRinging and the call-ended ordering check.
            setNativeRingingFlag(app, true);

            // Lặp thủ công: mỗi giây phát lại nếu chuông đã dừng.
            if (sLoopHandler == null) {
                sLoopHandler = new Handler(Looper.getMainLooper());
            }
            // The runnable is built once and reused, because removeCallbacks in stopSystemRingtone
            // matches this exact instance. It reposts itself every 1000 ms until sRinging is
            // false.
            if (sLoopRunnable == null) {
                sLoopRunnable = new Runnable() {
                    @Override public void run() {
                        // Holds the class lock like start and stop, so a stop cannot fall between
                        // the ringing check and the replay.
                        synchronized (CallAudioPlugin.class) {
                            try {
                                if (sRinging && sRingtone != null && !sRingtone.isPlaying()) {
                                    sRingtone.play();
                                }
                            } catch (Exception ignored) {}
                            if (sRinging && sLoopHandler != null) sLoopHandler.postDelayed(this, 1000);
                        }
                    }
                };
            }
            sLoopHandler.postDelayed(sLoopRunnable, 1000);
        } catch (Exception ignored) {}
    }

    /**
     * Dừng âm chuông hệ thống. Gọi được cả khi không còn chuông.
     */
    public static synchronized void stopSystemRingtone(Context ctx) {
        // This is cleared first because the loop checks it before replaying and before
        // rescheduling.
        sRinging = false;
        try {
            if (sLoopHandler != null && sLoopRunnable != null) {
                sLoopHandler.removeCallbacks(sLoopRunnable);
            }
        } catch (Exception ignored) {}
        try { if (sRingtone != null) sRingtone.stop(); } catch (Exception ignored) {}
        sRingtone = null;
        // With a null ctx the tone stops but the stored flag is left unchanged.
        if (ctx != null) {
            try { setNativeRingingFlag(ctx, false); } catch (Exception ignored) {}
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Tên thiết bị đang được dùng cho cuộc gọi (debug) */
    private String commDeviceName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo d = audioManager().getCommunicationDevice();
                if (d == null) return "none";
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired-headset";
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired-headphones";
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth";
                    case AudioDeviceInfo.TYPE_USB_DEVICE: return "usb";
                    default: return "type=" + d.getType();
                }
            }
            return "api<31";
        } catch (Exception e) { return "error"; }
    }

    /**
     * Chọn thiết bị cho cuộc gọi (chỉ API 31+):
     *   • loa ngoài : clearCommunicationDevice()
     *   • loa trong : tìm TYPE_BUILTIN_EARPIECE trong getAvailableCommunicationDevices()
     *                 và setCommunicationDevice() với thiết bị đó.
     *
     * @param speaker  true => loa ngoài, false => loa trong
     * @return chuỗi mô tả kết quả để debug
     */
    private String selectCommDevice(boolean speaker) {
        try {
            AudioManager am = audioManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The speaker path relies on setSpeakerphoneOn from the caller. Clearing drops any
                // earpiece device picked earlier.
                if (speaker) {
                    am.clearCommunicationDevice();
                    return "cleared";
                } else {
                    AudioDeviceInfo pick = null;
                    java.util.List<AudioDeviceInfo> all = am.getAvailableCommunicationDevices();
                    if (all != null) {
                        for (AudioDeviceInfo d : all) {
                            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                pick = d; break;
                            }
                        }
                    }
                    // With no built-in earpiece listed, routing is left as it is.
                    if (pick == null) return "no-earpiece";
                    return am.setCommunicationDevice(pick) ? "earpiece" : "earpiece? (setCommunicationDevice=false)";
                }
            }
            return "api<31";
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /** Bật/tắt loa ngoài cho cuộc gọi; lần đầu lưu lại mode và trạng thái loa để restore. */
    @PluginMethod
    public void setCallAudio(PluginCall call) {
        // A missing or non-true "speaker" value means earpiece.
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker"));
        AudioManager am = audioManager();
        // After the first call the mode is already MODE_IN_COMMUNICATION. Saving again would lose
        // the pre-call state.
        if (!saved) {
            saved_mode = am.getMode();
            saved_speaker = am.isSpeakerphoneOn();
            saved = true;
        }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
        String dev = selectCommDevice(speaker);
        JSObject ret = new JSObject();
        // The returned values are read back from AudioManager, so they show what the system
        // accepted rather than what was requested.
        ret.put("mode", am.getMode());
        ret.put("speaker", am.isSpeakerphoneOn());
        ret.put("comm", dev);
        call.resolve(ret);
    }

    /**
     * Bật/tắt loa ngoài (tham số "on"); giống setCallAudio nhưng không lưu trạng thái cũ.
     */
    @PluginMethod
    public void setSpeakerphone(PluginCall call) {
        // This never touches saved. Without a prior setCallAudio, restoreAudio falls back to
        // MODE_NORMAL with the speaker off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on"));
        AudioManager am = audioManager();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(on);
        String dev = selectCommDevice(on);
        JSObject ret = new JSObject();
        ret.put("mode", am.getMode());
        ret.put("speaker", am.isSpeakerphoneOn());
        ret.put("comm", dev);
        call.resolve(ret);
    }

    /** Trả chế độ âm thanh về trạng thái đã lưu hoặc mặc định. */
    @PluginMethod
    public void restoreAudio(PluginCall call) {
        AudioManager am = audioManager();
        if (saved) {
            am.setSpeakerphoneOn(saved_speaker);
            am.setMode(saved_mode);
            // Reset so the next setCallAudio captures fresh state.
            saved = false;
        } else {
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }
        // Gỡ comm device (API 31+) để hệ thống tự route lại
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            }
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("mode", am.getMode());
        ret.put("speaker", am.isSpeakerphoneOn());
        call.resolve(ret);
    }

    /** Debug / sync UI: gọi từ JS để biết trạng thái thật của AudioManager. */
    @PluginMethod
    public void getAudioState(PluginCall call) {
        AudioManager am = audioManager();
        JSObject ret = new JSObject();
        ret.put("mode", am.getMode());
        ret.put("speaker", am.isSpeakerphoneOn());
        ret.put("musicActive", am.isMusicActive());
        ret.put("comm", commDeviceName());
        call.resolve(ret);
    }

    // ── System ringtone plugin methods (web → native) ──

    @PluginMethod
    public void startSystemRingtone(PluginCall call) { startSystemRingtone(getContext()); call.resolve(); }

    @PluginMethod
    public void stopSystemRingtone(PluginCall call) { stopSystemRingtone(getContext()); call.resolve(); }

    /**
     * Cho web biết chuông native có đang reo không
     * (đọc cờ trong SharedPreferences, chỉ tính nếu bắt đầu trong vòng 40s).
     */
    @PluginMethod
    public void isNativeRinging(PluginCall call) {
        boolean ringing = false;
        try {
            android.content.SharedPreferences p = getContext()
                .getSharedPreferences("qlmc_native_ringing", Context.MODE_PRIVATE);
            long since = p.getLong("since", 0);
            boolean flag = p.getBoolean("ringing", false);
            // A flag left true stops counting after 40,000 ms. Example: since = 10,000 and now =
            // 45,000 gives 35,000, so this reports ringing. since = 0 never counts.
            ringing = flag && since > 0 && (System.currentTimeMillis() - since) < 40_000L;
        } catch (Exception ignored) {}
        JSObject r = new JSObject(); r.put("ringing", ringing); call.resolve(r);
    }

    /**
     * Trả về hành động cuộc gọi đã lưu (action, callId, callerName) rồi xoá,
     * để không bị đọc lại lần sau.
     */
    @PluginMethod
    public void getLaunchCallAction(PluginCall call) {
        android.content.SharedPreferences p = getContext()
            .getSharedPreferences("qlmc_launch_call", Context.MODE_PRIVATE);
        String action = p.getString("action", null);
        String callId = p.getString("callId", null);
        String callerName = p.getString("callerName", null);
        // Cleared even when empty, so each stored action is returned at most once. Absent keys are
        // left out of the result.
        p.edit().clear().apply();
        JSObject r = new JSObject();
        if (action != null) r.put("action", action);
        if (callId != null) r.put("callId", callId);
        if (callerName != null) r.put("callerName", callerName);
        call.resolve(r);
    }

    /**
     * Huỷ notification cuộc gọi đến.
     */
    @PluginMethod
    public void dismissCallNotification(PluginCall call) {
        try {
            android.app.NotificationManager nm =
                (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Same id as the notify in CallMessagingService, so only the incoming-call
                // notification is cancelled.
                nm.cancel(CallMessagingService.CALL_NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }
}
