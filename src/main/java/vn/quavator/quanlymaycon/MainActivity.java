/*
 * Hosts the Capacitor WebView and adds the native CallAudio plugin, which onCreate registers
 * before BridgeActivity builds the bridge.
 */
package vn.quavator.quanlymaycon;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Màn hình chính: WebView của Capacitor, kèm plugin CallAudio.
 * The push-notifications plugin is loaded from capacitor.plugins.json.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(CallAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
