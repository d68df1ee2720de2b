/*
 * Tests TrackerBridge's start, stop and status through the real bridge. start saves url, key and
 * token into the upload service's preferences, clears last_error, asks for permissions in three
 * prompts and records a service start; a missing field or refused location rejects without saving
 * or starting. stop removes the token and asks for the service to stop, and status reports whether
 * a token is stored, last_ok, last_error and both location permission states.
 */
package in.velvato.fieldsales;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class TrackerBridgeTest {
    /**
     * Complete settings; the service is only recorded as started here, never run, so nothing
     * connects to this url.
     */
    static final String SETTINGS = "{\"url\":\"http://127.0.0.1:9\",\"key\":\"office-key\",\"token\":\"t-1\"}";

    private final WebApp app = new WebApp();
    private final SharedPreferences prefs = LocationUploadService.prefs(app.activity);
    /**
     * The application's shadow records started and stopped services and lets a test grant
     * permissions.
     */
    private final ShadowApplication android = shadowOf(app.activity.getApplication());

    @Test
    public void startSavesSettingsAsksPermissionsAndStartsService() throws Exception {
        // A stale error from earlier sharing that a successful start must clear.
        prefs.edit().putString("last_error", "No internet connection").apply();

        // Null means start is still waiting on a permission prompt.
        assertNull(app.call("TrackerBridge", "start", SETTINGS));
        // The prompts come in this order: fine and coarse location, then notifications, then
        // background location; only the first is allowed.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, app.prompt(true));
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, app.prompt(false));
        assertArrayEquals(new String[] {ACCESS_BACKGROUND_LOCATION}, app.prompt(false));

        JSONObject status = app.answer().getJSONObject("data");
        assertEquals(true, status.getBoolean("hasToken"));
        assertEquals("granted", status.getString("location"));
        // Background location was denied at its prompt, so status reports denied.
        assertEquals("denied", status.getString("background"));
        assertEquals("http://127.0.0.1:9", prefs.getString("url", null));
        assertEquals("office-key", prefs.getString("key", null));
        assertEquals("t-1", prefs.getString("token", null));
        assertFalse(prefs.contains("last_error"));
        assertEquals(LocationUploadService.class.getName(), android.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startRejectsMissingSettingsAndRefusedLocation() throws Exception {
        // The token is missing.
        JSONObject missing = app.call("TrackerBridge", "start", "{\"url\":\"http://127.0.0.1:9\",\"key\":\"office-key\"}");
        assertEquals("url, key and token are required", missing.getJSONObject("error").getString("message"));
        // Nothing is saved when a field is missing.
        assertFalse(prefs.contains("url"));

        app.call("TrackerBridge", "start", SETTINGS);
        // Denying location ends start with an error, and no service is started.
        app.prompt(false);
        assertEquals("Location permission was not allowed", app.answer().getJSONObject("error").getString("message"));
        assertNull(android.getNextStartedService());
    }

    @Test
    public void stopDropsTokenAndStopsService() throws Exception {
        prefs.edit().putString("token", "t-1").apply();

        assertEquals(true, app.call("TrackerBridge", "stop", "{}").getBoolean("success"));

        assertFalse(prefs.contains("token"));
        assertEquals(LocationUploadService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void statusReportsSharingState() throws Exception {
        // Only foreground location is granted; background was never asked in this test, so status
        // reports prompt rather than denied.
        android.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The stored last_ok of 1234 comes back as lastOkAt.
        prefs.edit().putString("token", "t-1").putLong("last_ok", 1234).putString("last_error", "Upload failed (500)").apply();

        JSONObject status = app.call("TrackerBridge", "status", "{}").getJSONObject("data");

        assertEquals(true, status.getBoolean("hasToken"));
        assertEquals(1234, status.getLong("lastOkAt"));
        assertEquals("Upload failed (500)", status.getString("lastError"));
        assertEquals("granted", status.getString("location"));
        assertEquals("prompt", status.getString("background"));
    }
}
