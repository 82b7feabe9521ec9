/*
 * Checks that events from the messaging service reach the page through listeners registered by the
 * page: first a new token, then a data message.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import elrevia.capacitor.firebase.messaging.FirebaseMessagingServiceImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    @Test
    public void tokensAndMessagesReachThePage() throws Exception {
        AppDriver app = AppDriver.start();
        app.call("FirebaseMessaging", "addListener", "{\"eventName\":\"tokenReceived\"}");
        app.call("FirebaseMessaging", "addListener", "{\"eventName\":\"messageReceived\"}");
        // The service is built after start, so its callbacks find the plugin already loaded.
        FirebaseMessagingServiceImpl service = Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get();

        service.onNewToken("token-1");
        List<JSONObject> replies = app.settle();
        // "1" is the callback id of the first addListener call, so the token event went to the
        // tokenReceived listener.
        assertEquals("1", replies.get(0).getString("callbackId"));
        assertEquals("{\"token\":\"token-1\"}", replies.get(0).getJSONObject("data").toString());

        service.onMessageReceived(new RemoteMessage(Map.of("a", "1", "b", "2")));
        replies = app.settle();
        // "2" matches the second addListener call, so the message event went to the
        // messageReceived listener.
        assertEquals("2", replies.get(0).getString("callbackId"));
        // The message's data map sits under a second "data" key inside the event's data.
        JSONObject data = replies.get(0).getJSONObject("data").getJSONObject("data");
        assertEquals("1", data.getString("a"));
        assertEquals("2", data.getString("b"));
        assertEquals(2, data.length());
    }
}
