/*
 * Launches MainActivity once and checks what start-up leaves behind: a sensor-portrait orientation
 * lock, a bridge WebView with the ObdatecAndroid interface attached, a service channel at minimum
 * importance and a messages channel at high importance, and a permission request.
 */
package ir.obdatec.capacitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launchLocksPortraitAttachesTheBridgeAndCreatesTheChannels() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(webView);
        assertNotNull(bridge);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_MIN,
                nm.getNotificationChannel(MessageListenService.CHANNEL_SERVICE).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(MessageListenService.CHANNEL_MESSAGES).getImportance());
        // Comparing the whole array shows that the launch request asks for POST_NOTIFICATIONS and
        // for no other permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
