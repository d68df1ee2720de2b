package in.velvato.fieldsales;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web app's part, and the user's: launches the real MainActivity with the real bridge, calls
 * the plugins through the bridge's androidBridge entry and answers permission prompts.
 */
final class WebApp {
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int callbacks;

    WebApp() {
        // The device's part: an installed WebView with a version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Calls a plugin method as the web app does; the answer, or null while a prompt is pending. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return answer();
    }

    /** Answers the pending permission prompt as the user; returns the permissions it asked for. */
    String[] prompt(boolean allow) throws Exception {
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
            new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        settle();
        return names;
    }

    /** The bridge's last answer to the web app, as window.Capacitor.fromNative receives it. */
    JSONObject answer() throws Exception {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return reply.getString("callbackId").equals(String.valueOf(callbacks)) ? reply : null;
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Waits for the plugin thread, then runs what it posted to the main thread. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
