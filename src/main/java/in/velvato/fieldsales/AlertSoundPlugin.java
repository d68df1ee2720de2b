/*
 * Exposes a "ring" call to the web layer that plays an alert sound and vibrates to match. The
 * level picks the source: the soft level uses the app's bundled chime from
 * MainActivity.alertSound, and any other level uses the sound set on MainActivity's message
 * channel via messageTone. The last Ringtone started is kept in a field, so a later call can stop
 * it before starting a new one.
 */
package in.velvato.fieldsales;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AlertSound — plays + vibrates the in-app alert in the native layer.
 *
 *  - "soft": soft_chime asset, short vibration
 *  - "loud" (default): the message channel's sound, longer vibration pattern
 */
@CapacitorPlugin(name = "AlertSound")
public class AlertSoundPlugin extends Plugin {

    /**
     * Ringtone started by the previous ring call; stopping it first keeps overlapping alerts from
     * stacking.
     */
    private Ringtone playing;

    @PluginMethod
    public void ring(PluginCall call) {
        // Only the exact string "soft" selects the soft path; a missing level defaults to "loud",
        // and any other value, such as "Soft", also plays the loud sound.
        boolean soft = "soft".equals(call.getString("level", "loud"));
        Context ctx = getContext();
        try {
            if (playing != null && playing.isPlaying()) playing.stop();
            Uri uri;
            if (soft) {
                // in-app asset (never depends on channel state)
                uri = MainActivity.alertSound(ctx, true);
            } else {
                // loud: pushkanalens konfigurerade ljud, annars
                // enhetens standardaviseringsljud.
                uri = messageTone(ctx);
            }
            // getRingtone can return null when the URI can't be resolved, so the call is rejected
            // before any vibration starts.
            Ringtone r = RingtoneManager.getRingtone(ctx, uri);
            if (r == null) { call.reject("no sound"); return; }
            r.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            r.play();
            playing = r;
            // Vibrera med ett kort vågmönster.
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // Values are milliseconds, alternating off and on: soft waits 0 and buzzes 70;
                // loud buzzes 200, pauses 100, buzzes 200, waits 450, then repeats that pair, and
                // -1 plays the pattern once.
                long[] pattern = soft
                    ? new long[] {0, 70}                                  // kort, mjuk puff
                    : new long[] {0, 200, 100, 200, 450, 200, 100, 200};  // två dubbelpuffar
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
            call.resolve();
        } catch (Exception e) {
            // Falls back to a fixed message when the exception carries none, so the web side
            // always gets a reason.
            call.reject(e.getMessage() != null ? e.getMessage() : "could not play");
        }
    }

    /** Meddelandekanalens konfigurerade ljud – annars default-notifieringsljudet. */
    private static Uri messageTone(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel ch = nm.getNotificationChannel(MainActivity.MESSAGE_CHANNEL);
            // A channel whose sound is null (set to silent) also falls through to the device
            // default.
            if (ch != null && ch.getSound() != null) return ch.getSound();
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
