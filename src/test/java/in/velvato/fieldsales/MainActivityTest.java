/*
 * Launches MainActivity through WebApp and checks what its startup leaves behind: both plugins
 * registered on the bridge; the message channel with high importance, the default notification
 * sound, a 150-80-150 ms vibration and public lock-screen visibility; the three channels created
 * beforehand deleted; and media playback in the WebView allowed without a user gesture.
 */
package in.velvato.fieldsales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsAndCreatesMessageChannel() throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // These ids exist before launch so the test can show that startup removes them.
        for (String old : new String[] {"messages", "alerts_loud", "chat_alerts"}) {
            nm.createNotificationChannel(new NotificationChannel(old, old, NotificationManager.IMPORTANCE_HIGH));
        }

        WebApp app = new WebApp();

        assertNotNull(app.activity.getBridge().getPlugin("TrackerBridge"));
        assertNotNull(app.activity.getBridge().getPlugin("AlertSound"));
        NotificationChannel msg = nm.getNotificationChannel(MainActivity.MESSAGE_CHANNEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, msg.getImportance());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, msg.getSound());
        assertArrayEquals(new long[] {0, 150, 80, 150}, msg.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PUBLIC, msg.getLockscreenVisibility());
        assertNull(nm.getNotificationChannel("messages"));
        assertNull(nm.getNotificationChannel("alerts_loud"));
        assertNull(nm.getNotificationChannel("chat_alerts"));
        assertFalse(app.activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
