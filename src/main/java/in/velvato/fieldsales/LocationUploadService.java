/*
 * Runs a location-type foreground service that sends the phone's position to a server while a
 * token is stored in shared preferences. Fixes from the GPS and network providers arrive in the
 * listener, which stores them in latest and pushes at once if 30 s have passed since the last
 * send. A 30-second tick on the main thread pushes a heartbeat every 2 minutes, falling back to
 * the last known fix. send decides on the main thread whether the point is a crumb and hands it to
 * a single-thread executor, where upload posts JSON and records the outcome in the same
 * preferences TrackerBridgePlugin reads.
 */
package in.velvato.fieldsales;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Uploads the phone's location as a foreground service:
 *   - a live position every 2 minutes;
 *   - an extra track point ("crumb") every 10 minutes or 50 m of movement.
 * Posts straight to the report_location RPC endpoint.
 */
public class LocationUploadService extends Service {

    /**
     * Preferences file shared with TrackerBridgePlugin: url, key and token are written by its
     * start call, and last_ok and last_error are written here.
     */
    static final String PREFS = "slt_tracker";
    private static final String CHANNEL = "slt_tracking";
    private static final int NOTIFICATION_ID = 4101;

    private static final long HEARTBEAT_MS = 2 * 60 * 1000;      // write latest position
    private static final long CRUMB_MS = 10 * 60 * 1000;         // track-point interval
    private static final float CRUMB_METRES = 50f;
    /**
     * With a 2-minute heartbeat, a heartbeat goes out 120 to 150 s after the previous send; e.g. a
     * send at 10 s is followed by ticks at 125 s (115 s gap, skipped) and 155 s (sent).
     */
    private static final long TICK_MS = 30 * 1000;
    /**
     * Checked only on the tick path: a fix older than 15 minutes blocks the heartbeat and records
     * an error instead, while pushes from the listener are not age-checked.
     */
    private static final long MAX_FIX_AGE_MS = 15 * 60 * 1000;   // older fixes are not trusted
    private static final long MOVING_GAP_MS = 30 * 1000;         // min gap between pushes when moving

    /**
     * One thread runs the uploads one at a time in submission order, off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;

    /**
     * latest, lastCrumb and lastCrumbAt are read and written only on the main thread (listener,
     * tick and the posted crumb update); lastSentAt is volatile because upload resets it from the
     * executor thread.
     */
    private Location latest;
    private Location lastCrumb;
    private long lastCrumbAt = 0;
    private volatile long lastSentAt = 0;
    /**
     * Set once at least one provider is registered, so repeated start commands don't register the
     * listener again.
     */
    private boolean listening = false;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasToken(Context c) {
        return !prefs(c).getString("token", "").isEmpty();
    }

    private final LocationListener listener = new LocationListener() {
        // Called on the main looper given at registration. A fix arriving 40 s after a send is
        // pushed at once; one arriving after 20 s only replaces latest, which a later fix or the
        // tick sends.
        @Override public void onLocationChanged(Location location) {
            latest = location;
            // Moving: push at most every 30 s, independent of the 2-min heartbeat.
            if (System.currentTimeMillis() - lastSentAt >= MOVING_GAP_MS) send();
        }
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Before the first live fix, seeds from the newest cached fix so a heartbeat can still
            // go out.
            if (latest == null) latest = bestLastKnown();
            long now = System.currentTimeMillis();
            if (latest != null && now - lastSentAt >= HEARTBEAT_MS) {
                if (now - latest.getTime() > MAX_FIX_AGE_MS) {
                    setError("No recent GPS fix - check that GPS is on");
                } else {
                    send();
                }
            }
            // Reschedules itself; the loop ends only when onStartCommand or onDestroy removes the
            // callback.
            main.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is shown before the token check, so startForeground is still called
        // when the service stops right away; a service started with startForegroundService must
        // call it.
        showNotification();
        if (!hasToken(this)) { stopSelf(); return START_NOT_STICKY; }

        if (!listening) startListening();

        // Removing before posting keeps one tick loop across repeated start commands; the first
        // tick runs 5 s later.
        main.removeCallbacks(tick);
        main.postDelayed(tick, 5000);

        // START_STICKY: the system restarts the service if it's killed.
        return START_STICKY;
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Location sharing", NotificationManager.IMPORTANCE_LOW));
        }

        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        Notification n = b
            .setContentTitle("Field Sales Force is sharing your location")
            .setContentText("Your location is shared with the office while you work.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setContentIntent(pi)
            .build();

        // From Android Q the foreground service declares the location type; earlier versions pass
        // 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
    }

    private void startListening() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean any = false;
        try {
            // Each enabled provider is registered with the same listener, so fixes from both feed
            // latest.
            for (String provider : new String[] {
                    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Updates at most every 20 s and only after 20 m of movement.
                    locationManager.requestLocationUpdates(
                        provider, 20 * 1000, 20f, listener, Looper.getMainLooper());
                    any = true;
                }
            }
            listening = any;
            // With no provider enabled the tick keeps running and can still send cached fixes
            // through bestLastKnown.
            if (!any) setError("Location (GPS) is turned off on this phone");
        } catch (SecurityException e) {
            setError("Location permission is not allowed");
            stopSelf();
        }
    }

    private Location bestLastKnown() {
        try {
            Location best = null;
            for (String provider : new String[] {
                    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                Location l = locationManager == null ? null : locationManager.getLastKnownLocation(provider);
                // Keeps the newer fix by its timestamp; a provider with no cached fix is skipped.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }

    private void send() {
        final Location loc = latest;
        if (loc == null) return;
        final long now = System.currentTimeMillis();
        // The throttle counts from the attempt, not from success; only an exception in upload
        // resets it to 0.
        lastSentAt = now;
        // A point is a crumb on the first send, 10 minutes after the last confirmed crumb, or 50 m
        // away from it; e.g. 3 minutes and 60 m on gives a crumb. lastCrumb changes only after the
        // server confirms, so a failed crumb is tried again as a crumb.
        final boolean crumb =
            lastCrumb == null
            || now - lastCrumbAt >= CRUMB_MS
            || lastCrumb.distanceTo(loc) >= CRUMB_METRES;

        io.execute(() -> upload(loc, crumb, now));
    }

    private void upload(Location loc, boolean crumb, long now) {
        SharedPreferences p = prefs(this);
        String url = p.getString("url", "");
        String key = p.getString("key", "");
        String token = p.getString("token", "");
        // Without a url or token the upload is dropped without recording an error.
        if (url.isEmpty() || token.isEmpty()) return;

        HttpURLConnection c = null;
        try {
            // Accuracy goes as JSON null when the fix has none.
            JSONObject body = new JSONObject()
                .put("_token", token)
                .put("_lat", loc.getLatitude())
                .put("_lng", loc.getLongitude())
                .put("_acc", loc.hasAccuracy() ? (double) loc.getAccuracy() : JSONObject.NULL)
                .put("_crumb", crumb);

            c = (HttpURLConnection) new URL(url + "/rest/v1/rpc/report_location").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The same key is sent both as the apikey header and as the bearer token.
            c.setRequestProperty("apikey", key);
            c.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = c.getResponseCode();
            String text = "";
            try (Scanner s = new Scanner(
                    code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
                if (s.hasNext()) text = s.next().trim();
            }

            // Success needs both status 200 and a body of exactly true.
            if (code == 200 && text.equals("true")) {
                // The crumb state is read by send() on the main thread, so it is set there too.
                if (crumb) main.post(() -> { lastCrumb = loc; lastCrumbAt = now; });
                p.edit().putLong("last_ok", now).remove("last_error").apply();
            } else if (code == 200) {
                // The server refused the token: tracking was switched off.
                p.edit().remove("token").putString("last_error", "Tracking was switched off by the office").apply();
                // stopSelf is posted to the main thread, where the service's lifecycle runs.
                main.post(this::stopSelf);
            } else {
                // Any other status records the code without clearing the token, so sending goes
                // on.
                setError("Upload failed (" + code + ")");
            }
        } catch (Exception e) {
            lastSentAt = 0;            // retry on the next fix
            setError("No internet connection");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void setError(String message) {
        prefs(this).edit().putString("last_error", message).apply();
    }

    @Override
    public void onDestroy() {
        // The tick is stopped and updates removed before the executor shuts down; shutdown still
        // lets uploads already queued run.
        main.removeCallbacks(tick);
        if (locationManager != null) {
            try { locationManager.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        listening = false;
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only started and stopped through intents.
        return null;
    }
}
