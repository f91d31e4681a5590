/*
 * Checks that starting the app from its launcher intent gives a MainActivity whose bridge holds
 * both the CallAudio plugin added in onCreate and the push-notifications plugin loaded from
 * configuration.
 */
package vn.quavator.quanlymaycon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithBothPluginsInItsBridge() throws Exception {
        AppHost host = AppHost.start();
        assertEquals(MainActivity.class, host.main.getClass());
        assertTrue(host.main.getBridge().getPlugin("CallAudio").getInstance() instanceof CallAudioPlugin);
        assertTrue(host.main.getBridge().getPlugin("PushNotifications").getInstance() instanceof PushNotificationsPlugin);
    }
}
