package in.velvato.fieldsales;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.time.Instant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone's part, which Robolectric leaves to its user: clock, GPS, sounds and starting services. */
final class Phone {
    final Application android = RuntimeEnvironment.getApplication();
    final ShadowLocationManager location = shadowOf(android.getSystemService(LocationManager.class));

    Phone() {
        // The clock shows the wall time, GPS is on and notification sounds are audible.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        location.setProviderEnabled(GPS_PROVIDER, true);
        android.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    /** A sound the phone can play. */
    void has(Uri sound) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(android, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Android runs the service the intent names. */
    ServiceController<LocationUploadService> run(Intent start) {
        return Robolectric.buildService(LocationUploadService.class, start).create().startCommand(0, 1);
    }

    /** GPS reports a fresh fix. */
    void fix(double lat, double lng) {
        location.simulateLocation(location(lat, lng, Duration.ZERO));
        idle(Duration.ZERO);
    }

    static Location location(double lat, double lng, Duration age) {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(8);
        fix.setTime(SystemClock.uptimeMillis() - age.toMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Time passes on the main looper, and what is due runs. */
    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
