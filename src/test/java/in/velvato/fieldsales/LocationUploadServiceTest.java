/*
 * Runs LocationUploadService against the stub report_location server, started once per class as a
 * separate JVM process. The stub prints one line per point it accepts or token it refuses, and a
 * daemon thread moves those lines into the shared received queue that tests poll. Each test grants
 * location permission, stores url, key and token in the service's preferences, starts the service
 * through Phone, feeds GPS fixes and advances the main looper, then checks the printed lines and
 * the last_ok and last_error preferences. received() waits for last_ok to change, so a point
 * counts only once the service has taken the answer.
 */
package in.velvato.fieldsales;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The upload service against the stubs/ office backend on 127.0.0.1 (key office-key, token t-1). */
@RunWith(RobolectricTestRunner.class)
public class LocationUploadServiceTest {
    private static Process office;
    private static String url;
    /**
     * Static because the reader thread started in startOffice fills it for every test;
     * allowLocation empties it before each one.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final Phone phone = new Phone();
    private final SharedPreferences prefs = LocationUploadService.prefs(phone.android);
    /**
     * The last_ok seen by the previous received() call; a new point is complete only when last_ok
     * differs from it.
     */
    private long lastOk;

    @BeforeClass
    public static void startOffice() throws Exception {
        // Runs the stub as a single-file source program with the running JDK's java; port 0 picks
        // a free port, office-key is the accepted key and t-1 the only active token. Merged stderr
        // lands in the queue too.
        office = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/ReportLocationServer.java", "0", "office-key", "t-1").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(office.getInputStream()));
        url = out.readLine().replaceAll(".* ", "");
        // Daemon, so the reader never keeps the test JVM alive after the stub is destroyed.
        Thread reader = new Thread(() -> out.lines().forEach(received::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopOffice() {
        office.destroy();
    }

    @Before
    public void allowLocation() {
        // Drops lines left over from an earlier test so polls see only this test's output.
        received.clear();
        shadowOf(phone.android).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @Test
    public void sharesPositionsWhenTheWebAppStartsSharing() throws Exception {
        WebApp app = new WebApp();
        app.call("TrackerBridge", "start", "{\"url\":\"" + url + "\",\"key\":\"office-key\",\"token\":\"t-1\"}");
        app.prompt(true);
        app.prompt(true);
        // Takes the intent start issued; Phone.run creates the service and delivers that start
        // command.
        ServiceController<LocationUploadService> service = phone.run(shadowOf(phone.android).getNextStartedService());

        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("slt_tracking", notice.getChannelId());
        assertEquals("Field Sales Force is sharing your location", notice.extras.getString(Notification.EXTRA_TITLE));
        phone.fix(59.3293, 18.0686);
        // Accuracy 8 comes from Phone.location; the first fix is always a crumb.
        assertEquals("point _lat=59.3293 _lng=18.0686 _acc=8 _crumb=true", received());
        JSONObject status = app.call("TrackerBridge", "status", "{}").getJSONObject("data");
        // Matches the last_ok that received() just read, so status reports the time of the upload
        // that succeeded.
        assertEquals(lastOk, status.getLong("lastOkAt"));
        assertFalse(status.has("lastError"));
    }

    @Test
    public void crumbEveryFiftyMetresOrTenMinutesHeartbeatEveryTwoMinutes() throws Exception {
        share("office-key", "t-1");
        phone.fix(59.3293, 18.0686);
        assertEquals("point _lat=59.3293 _lng=18.0686 _acc=8 _crumb=true", received());
        Phone.idle(Duration.ofSeconds(30));
        // 0.00027 degrees of latitude is about 30 m, under fifty metres, so the point is sent but
        // is not a crumb.
        phone.fix(59.32957, 18.0686);
        assertEquals("point _lat=59.32957 _lng=18.0686 _acc=8 _crumb=false", received());
        Phone.idle(Duration.ofSeconds(30));
        // 0.0005 degrees from the last crumb is about 55 m, over fifty metres, so this one is a
        // crumb.
        phone.fix(59.3298, 18.0686);
        assertEquals("point _lat=59.3298 _lng=18.0686 _acc=8 _crumb=true", received());

        // No fix arrives for 150 s, past the two-minute heartbeat, so the last position is sent
        // again as a non-crumb.
        Phone.idle(Duration.ofSeconds(150));
        assertEquals("point _lat=59.3298 _lng=18.0686 _acc=8 _crumb=false", received());
        // Ten minutes on the clock without movement makes the same position a crumb again.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10 * 60 * 1000);
        Phone.idle(Duration.ZERO);
        assertEquals("point _lat=59.3298 _lng=18.0686 _acc=8 _crumb=true", received());
    }

    @Test
    public void officeRefusingTheTokenSwitchesSharingOff() throws Exception {
        // t-old is not among the stub's tokens, so it answers false and prints the refusal.
        ServiceController<LocationUploadService> service = share("office-key", "t-old");
        phone.fix(59.3293, 18.0686);

        assertEquals("refused token t-old", received.poll(10, SECONDS));
        // The answer is handled off the test thread, so this polls until the service has stopped
        // itself.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(prefs.contains("token"));
        assertEquals("Tracking was switched off by the office", prefs.getString("last_error", null));
    }

    @Test
    public void failedUploadsRecordTheReason() throws Exception {
        share("wrong-key", "t-1");
        phone.fix(59.3293, 18.0686);
        // The stub answers 401 for a wrong key, and the status code is kept in the message.
        await(() -> "Upload failed (401)".equals(prefs.getString("last_error", null)));

        // Nothing is expected to listen on port 1, so the connection fails and is reported as no
        // internet.
        prefs.edit().putString("url", "http://127.0.0.1:1").apply();
        Phone.idle(Duration.ofSeconds(30));
        phone.fix(59.3303, 18.0686);
        await(() -> "No internet connection".equals(prefs.getString("last_error", null)));
        // A failed upload keeps the token, unlike a refused one.
        assertEquals("t-1", prefs.getString("token", null));
    }

    @Test
    public void recordsWhyThePhoneCannotShare() throws Exception {
        ServiceController<LocationUploadService> service = share("office-key", "");
        // An empty token makes the service stop itself at once, yet it has already posted its
        // tracking notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("slt_tracking", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        service = share("office-key", "t-1");
        // The last known fix is sixteen minutes old, which the service reports as no recent fix.
        phone.location.setLastKnownLocation(GPS_PROVIDER, Phone.location(59.3293, 18.0686, Duration.ofMinutes(16)));
        Phone.idle(Duration.ofSeconds(5));
        assertEquals("No recent GPS fix - check that GPS is on", prefs.getString("last_error", null));
        // Destroyed so the next share creates a fresh service.
        service.destroy();

        phone.location.setProviderEnabled(GPS_PROVIDER, false);
        share("office-key", "t-1");
        // With GPS off the reason is recorded as soon as the service starts, without advancing the
        // looper.
        assertEquals("Location (GPS) is turned off on this phone", prefs.getString("last_error", null));
    }

    /** Saves the settings as TrackerBridge.start does and starts the service as Android does. */
    private ServiceController<LocationUploadService> share(String key, String token) {
        prefs.edit().putString("url", url).putString("key", key).putString("token", token).apply();
        return phone.run(new Intent(phone.android, LocationUploadService.class));
    }

    /** The next point the office accepted, once the service has taken its answer. */
    private String received() throws Exception {
        // poll gives null after ten seconds without a line, which then fails the caller's
        // assertEquals.
        String point = received.poll(10, SECONDS);
        await(() -> prefs.getLong("last_ok", 0) != lastOk);
        lastOk = prefs.getLong("last_ok", 0);
        return point;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, running due main-looper work between
        // checks; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Phone.idle(Duration.ZERO);
        }
        assertTrue(done.getAsBoolean());
    }
}
