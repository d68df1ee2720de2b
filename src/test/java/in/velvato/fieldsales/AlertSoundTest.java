/*
 * Exercises the AlertSound plugin's ring method through the bridge, checking which sound a
 * MediaPlayer starts and which pattern the vibrator receives. Every MediaPlayer created during a
 * test is captured by a Robolectric create listener into the players list, and the assertions read
 * its last entry, so the newest player is always the one checked. A sound can only play once
 * phone.has has registered media info for its URI, and the last test registers none to force a
 * rejection.
 */
package in.velvato.fieldsales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {
    /**
     * Expected loud-ring vibration as off/on timings in milliseconds: no delay, two 200 ms pulses
     * 100 ms apart, a 450 ms pause, then the same two pulses again.
     */
    private static final long[] DOUBLE_DOUBLE = {0, 200, 100, 200, 450, 200, 100, 200};

    private final Phone phone = new Phone();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * With true, alertSound gives the URI the soft ring is expected to play; the loud test passes
     * false to the same method for the channel's sound.
     */
    private final Uri chime = MainActivity.alertSound(phone.android, true);

    {
        // An instance initializer, so the listener is set for each test instance before any ring;
        // Robolectric calls it for every new MediaPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void softRingPlaysTheAppsChimeWithAShortVibration() throws Exception {
        phone.has(chime);
        WebApp app = new WebApp();

        assertEquals(true, ring(app, "{\"level\":\"soft\"}").getBoolean("success"));

        assertPlaying(chime);
        assertVibrated(new long[] {0, 70});
    }

    @Test
    public void loudRingPlaysTheChannelsSoundElseTheDefaultToneStoppingThePrevious() throws Exception {
        // The user picked the app's chat alert for the message channel.
        Uri chosen = MainActivity.alertSound(phone.android, false);
        NotificationManager nm = phone.android.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(MainActivity.MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(chosen, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        nm.createNotificationChannel(channel);
        phone.has(chosen);
        phone.has(Settings.System.DEFAULT_NOTIFICATION_URI);
        WebApp app = new WebApp();

        // An empty options object behaves as a loud ring: the channel's chosen sound plays with
        // the double-double pattern.
        assertEquals(true, ring(app, "{}").getBoolean("success"));
        assertPlaying(chosen);
        assertVibrated(DOUBLE_DOUBLE);
        // Kept so the next ring can be checked to have released this player.
        MediaPlayer first = players.get(players.size() - 1);

        // Without the channel there is no channel sound, so the loud ring falls back to the
        // default notification URI registered above.
        nm.deleteNotificationChannel(MainActivity.MESSAGE_CHANNEL);
        assertEquals(true, ring(app, "{\"level\":\"loud\"}").getBoolean("success"));
        // END is the state a released player ends in, so the previous sound is stopped before the
        // new one starts.
        assertEquals(State.END, shadowOf(first).getState());
        assertPlaying(Settings.System.DEFAULT_NOTIFICATION_URI);
    }

    @Test
    public void soundThatCannotBeResolvedRejectsBeforeVibrating() throws Exception {
        // Nothing was registered with phone.has in this test, so the chime cannot be resolved.
        JSONObject reply = ring(new WebApp(), "{\"level\":\"soft\"}");

        assertEquals("no sound", reply.getJSONObject("error").getString("message"));
        // A null pattern shows the vibrator was never called: the rejection happens before any
        // vibration.
        assertNull(shadowOf(phone.android.getSystemService(Vibrator.class)).getPattern());
    }

    private JSONObject ring(WebApp app, String options) throws Exception {
        return app.call("AlertSound", "ring", options);
    }

    /**
     * Compares the newest player's data source with the one built from the URI, and requires it to
     * be started rather than only prepared.
     */
    private void assertPlaying(Uri sound) {
        ShadowMediaPlayer last = shadowOf(players.get(players.size() - 1));
        assertEquals(DataSource.toDataSource(phone.android, sound), last.getDataSource());
        assertEquals(State.STARTED, last.getState());
    }

    private void assertVibrated(long[] pattern) {
        assertArrayEquals(pattern, shadowOf(phone.android.getSystemService(Vibrator.class)).getPattern());
    }
}
