package in.velvato.fieldsales;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * TrackerBridge – the web app calls this to turn location sharing on and off.
 *
 * After the location permission it asks for notifications (Android 13+, so the
 * foreground-service notice can show) and for background location
 * (Android 10+, so it keeps sharing with the app closed).
 */
@CapacitorPlugin(
    name = "TrackerBridge",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "background", strings = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }),
        @Permission(alias = "notifications", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class TrackerBridgePlugin extends Plugin {

    /** Start sharing. Saves the settings from the call, then asks for permissions. */
    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url", "");
        String key = call.getString("key", "");
        String token = call.getString("token", "");
        if (url.isEmpty() || key.isEmpty() || token.isEmpty()) {
            call.reject("url, key and token are required");
            return;
        }

        // These values are saved before any permission prompt. If location is refused below, the
        // token stays stored and hasToken reports true, yet the service is not started.
        LocationUploadService.prefs(getContext()).edit()
            .putString("url", url)
            .putString("key", key)
            .putString("token", token)
            .remove("last_error")
            .apply();

        // The steps run in this order: location (required), notifications (Android 13+),
        // background (Android 10+), then launch. Each step either prompts and resumes in its
        // callback, or falls through.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The callback is found by its method name, so renaming onLocation breaks the chain.
            requestPermissionForAlias("location", call, "onLocation");
            return;
        }
        askNotifications(call);
    }

    @PermissionCallback
    private void onLocation(PluginCall call) {
        // Only a location refusal rejects the call. The later permissions are optional.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission was not allowed");
            return;
        }
        askNotifications(call);
    }

    private void askNotifications(PluginCall call) {
        // POST_NOTIFICATIONS exists only from Android 13, so older versions skip this prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "onNotifications");
            return;
        }
        askBackground(call);
    }

    @PermissionCallback
    private void onNotifications(PluginCall call) {
        // Not blocking: continues whether or not it was allowed.
        askBackground(call);
    }

    private void askBackground(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getPermissionState("background") != PermissionState.GRANTED) {
            requestPermissionForAlias("background", call, "onBackground");
            return;
        }
        launch(call);
    }

    @PermissionCallback
    private void onBackground(PluginCall call) {
        // Not blocking: continues whether or not it was allowed.
        launch(call);
    }

    private void launch(PluginCall call) {
        try {
            Intent svc = new Intent(getContext(), LocationUploadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 the service must be started as a foreground service. It calls
                // startForeground first thing in onStartCommand.
                getContext().startForegroundService(svc);
            } else {
                getContext().startService(svc);
            }
            // The call resolves right after the start request. lastOkAt does not yet reflect an
            // upload from this run.
            call.resolve(currentStatus());
        } catch (Exception e) {
            call.reject("Could not start location sharing: " + e.getMessage());
        }
    }

    /** Stop sharing and drop the token. */
    @PluginMethod
    public void stop(PluginCall call) {
        // Removing the token also makes a restarted sticky service stop itself at once.
        LocationUploadService.prefs(getContext()).edit().remove("token").apply();
        getContext().stopService(new Intent(getContext(), LocationUploadService.class));
        call.resolve();
    }

    /** Whether it is on, when it last sent, the last error and the permission state. */
    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(currentStatus());
    }

    private JSObject currentStatus() {
        SharedPreferences p = LocationUploadService.prefs(getContext());
        JSObject o = new JSObject();
        o.put("hasToken", LocationUploadService.hasToken(getContext()));
        // 0 means no upload has been accepted yet. lastError is null when none is recorded.
        o.put("lastOkAt", p.getLong("last_ok", 0));
        o.put("lastError", p.getString("last_error", null));
        o.put("location", getPermissionState("location").toString());
        o.put("background", getPermissionState("background").toString());
        return o;
    }
}
