/*
 * Drives the app end to end under Robolectric and prints each step. It registers both alert
 * sounds, launches MainActivity, then calls TrackerBridge.start with url, key and token from
 * system properties, allowing prompts until start answers. It runs the service the bridge started
 * and feeds it each fix listed in the fixes property. It ends with status, a soft and a loud ring
 * and stop, destroying the service only if stop asked Android to stop it.
 */
package in.velvato.fieldsales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app as its users do, Robolectric being the Android host, and prints what each
 * job did. Not a test (it asserts nothing and `mvn test` leaves it out); README's start command runs
 * it against the stubs/ office backend, with -Durl, -Dkey, -Dtoken and -Dfixes=lat,lng;lat,lng...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Set in run and used by call, so the helpers reach the launched activity's bridge.
     */
    private WebApp app;

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.has(MainActivity.alertSound(phone.android, true));
        phone.has(Settings.System.DEFAULT_NOTIFICATION_URI);
        app = new WebApp();
        System.out.println("Android launched MainActivity");

        JSONObject reply = call("TrackerBridge", "start", new JSONObject().put("url", System.getProperty("url"))
            .put("key", System.getProperty("key")).put("token", System.getProperty("token")).toString());
        // call returns null while a permission prompt is pending; each round allows one prompt and
        // reads the answer, which stays null until start has finished asking.
        while (reply == null) {
            System.out.println("user allows " + Arrays.toString(app.prompt(true)));
            reply = show("TrackerBridge", "start", app.answer());
        }
        ServiceController<LocationUploadService> service = phone.run(shadowOf(phone.android).getNextStartedService());
        System.out.println("Android runs LocationUploadService: "
            + shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Pairs are split on semicolons and then commas, so "59.3293,18.0686;59.3298,18.0686"
        // gives two fixes.
        for (String fix : System.getProperty("fixes").split(";")) {
            String[] latLng = fix.split(",");
            System.out.println("GPS fix " + fix);
            phone.fix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            // A second of real time lets work outside the main looper finish before thirty seconds
            // of looper time are advanced.
            Thread.sleep(1000);
            Phone.idle(Duration.ofSeconds(30));
        }
        call("TrackerBridge", "status", "{}");
        call("AlertSound", "ring", "{\"level\":\"soft\"}");
        call("AlertSound", "ring", "{\"level\":\"loud\"}");
        call("TrackerBridge", "stop", "{}");
        if (shadowOf(phone.android).getNextStoppedService() != null) {
            service.destroy();
            System.out.println("Android stopped LocationUploadService");
        }
    }

    private JSONObject call(String plugin, String method, String options) throws Exception {
        System.out.println("web app calls " + plugin + "." + method + " " + options);
        return show(plugin, method, app.call(plugin, method, options));
    }

    /**
     * Null replies pass through unprinted, so the prompt loop above can keep waiting.
     */
    private static JSONObject show(String plugin, String method, JSONObject reply) {
        if (reply != null) System.out.println(plugin + "." + method + " answers " + reply);
        return reply;
    }
}
