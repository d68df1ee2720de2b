/*
 * Hosts the Capacitor web app, registers the two native plugins and creates the high-importance
 * message notification channel that AlertSoundPlugin reads its loud sound from. alertSound builds
 * resource URIs for the app's bundled sounds.
 */
package in.velvato.fieldsales;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Kanal för meddelanden, leveransjobb och betalningsuppdateringar.
    public static final String MESSAGE_CHANNEL = "message_alerts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge loads them.
        registerPlugin(TrackerBridgePlugin.class);
        registerPlugin(AlertSoundPlugin.class);
        // createMessageChannel runs after the bridge is set up, on every launch; recreating an
        // existing channel id does not reset sound or vibration the user has changed.
        super.onCreate(savedInstanceState);
        createMessageChannel();

        // Guarded because the bridge may be absent after onCreate.
        if (getBridge() != null) {
            // Let the webapp play its own sounds without a user gesture.
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /** soft = soft_chime, annars chat_alert: URI till appens eget ljud. */
    static Uri alertSound(Context ctx, boolean soft) {
        int res = soft ? R.raw.soft_chime : R.raw.chat_alert;
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res);
    }

    private void createMessageChannel() {
        // Notification channels exist only from Android O; older versions get no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AudioAttributes msgAttrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        NotificationChannel msg = new NotificationChannel(
            MESSAGE_CHANNEL,
            "Messages and deliveries",
            NotificationManager.IMPORTANCE_HIGH
        );
        msg.setDescription("New messages, delivery jobs and payment updates");
        // Systemets standardaviseringsljud.
        msg.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, msgAttrs);
        msg.enableVibration(true);
        // Starts at once, then buzzes 150 ms, pauses 80, buzzes 150.
        msg.setVibrationPattern(new long[] {0, 150, 80, 150});
        msg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(msg);
        // Ta bort äldre kanaler.
        nm.deleteNotificationChannel("messages");
        nm.deleteNotificationChannel("alerts_loud");
        nm.deleteNotificationChannel("chat_alerts");
    }
}
