/*
 * Forwards Firebase messaging events to the web page as plugin events. load() records the plugin
 * in a static field, and the static callbacks turn a new token or an incoming message into a
 * "tokenReceived" or "messageReceived" event on that instance. Any event that arrives before a
 * plugin has loaded is dropped without notice.
 */
package elrevia.capacitor.firebase.messaging;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "FirebaseMessaging")
public class FirebaseMessagingPlugin extends Plugin {
    /**
     * Holds the last plugin that was loaded, so a second load replaces the first and events then
     * reach only the newer one.
     */
    private static FirebaseMessagingPlugin instance;

    @Override
    public void load() {
        FirebaseMessagingPlugin.instance = this;
    }

    public static void onNewToken(String token) {
        if (FirebaseMessagingPlugin.instance != null) {
            JSObject result = new JSObject();
            result.put("token", token);
            FirebaseMessagingPlugin.instance.notifyListeners("tokenReceived", result);
        }
    }

    public static void onMessageReceived(RemoteMessage remoteMessage) {
        if (FirebaseMessagingPlugin.instance != null) {
            JSObject data = new JSObject();
            // Only the message's data map is copied, so the page receives {"data":{key:value}} and
            // no notification fields.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            JSObject result = new JSObject();
            result.put("data", data);
            FirebaseMessagingPlugin.instance.notifyListeners("messageReceived", result);
        }
    }
}
