/*
 * Test driver that builds MainActivity under Robolectric and drives its Capacitor bridge. start
 * prepares the shadowed device and runs the activity through setup; post wraps a call into a
 * bridge message with a fresh callback id; settle drains the plugin thread and the main looper and
 * collects the reply scripts. callbackId and lastScript persist across calls, so one driver
 * numbers its calls 1, 2, 3 in order, and listener events later carry the id of the addListener
 * call that registered them.
 */
package elrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as a device does (a WebView installed, NFC hardware present and on, the
 * install-time NFC permission granted) and talks to it as its page does: each call is posted
 * through the page's androidBridge, and the replies are the scripts that the bridge sends back.
 */
public final class AppDriver {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    public final WebView webView;
    /**
     * The id is pre-incremented, so the first call posted by a driver gets "1".
     */
    private int callbackId;
    /**
     * The last script settle saw. It is compared by identity, so a script that is still the
     * WebView's last one is not collected a second time.
     */
    private String lastScript;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = activity.getBridge();
        this.webView = bridge.getWebView();
    }

    public static AppDriver start() throws JSONException {
        return start(true);
    }

    /**
     * With nfcHardware false only the hardware flag is cleared; the NFC system feature and the
     * adapter's enabled state keep the shadows' defaults.
     */
    public static AppDriver start(boolean nfcHardware) throws JSONException {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Gives Robolectric's WebView a package name and version for any code that reads the
        // current WebView package while the activity starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Application application = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(nfcHardware);
        if (nfcHardware) {
            shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            // The default adapter is looked up only after the hardware flag is set, so this call
            // must come after setNfcHardwareExists.
            shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        }
        // The install-time NFC permission is granted even without hardware. Tests that need it
        // refused deny it again after start.
        shadowOf(application).grantPermissions(Manifest.permission.NFC);
        // setup() takes the activity through create, start, resume and visible. settle then lets
        // the plugins finish loading before any call is posted.
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
        app.settle();
        return app;
    }

    /** Posts one call such as {"pluginId":"NativeUtils","methodName":"screenSize","options":{}}. */
    public List<JSONObject> post(String call) throws JSONException {
        JSONObject message = new JSONObject(call);
        message.put("type", "message");
        // The id goes out as a string, and replies carry the same string back, which is why tests
        // compare against "1" rather than 1.
        message.put("callbackId", String.valueOf(++callbackId));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return settle();
    }

    public List<JSONObject> call(String pluginId, String methodName, String options) throws JSONException {
        // options is pasted in raw, so it must already be JSON text such as "{}". pluginId and
        // methodName are not escaped.
        return post("{\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** The first reply to a call: its result under "data" or its rejection under "error". */
    public JSONObject reply(String pluginId, String methodName, String options) throws JSONException {
        // Throws IndexOutOfBoundsException when the call has not replied yet, for example while it
        // waits for a permission answer.
        return call(pluginId, methodName, options).get(0);
    }

    /** The message of a rejected call's reply. */
    public static String error(JSONObject reply) throws JSONException {
        // Throws JSONException on a resolved reply, which has no "error" object.
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Lets the plugins' thread and the main looper run until both are idle, and returns what the
     * bridge sent to the page meanwhile.
     */
    public List<JSONObject> settle() throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        do {
            CountDownLatch latch = new CountDownLatch(1);
            // Queues a no-op on the bridge's plugin thread. When the latch opens, every task
            // queued there before it has run.
            bridge.execute(latch::countDown);
            try {
                // Waits at most 10 seconds. A timeout is not reported; the loop simply goes on
                // with the main looper.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Runs the main looper one task at a time, so each script is read before a later task
            // can overwrite the WebView's last evaluated script.
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                // Each reply is a script of its own, so a new one is a new string.
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                // Only scripts that start with the bridge's reply prefix count as replies; any
                // other JavaScript the WebView evaluates is skipped.
                if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    // 28 is the length of "window.Capacitor.fromNative(". Cutting that prefix and
                    // the final ")" leaves the JSON reply.
                    replies.add(new JSONObject(script.substring(28, script.length() - 1)));
                }
                lastScript = script;
            }
        } while (!mainLooper.isIdle());
        return replies;
    }
}
