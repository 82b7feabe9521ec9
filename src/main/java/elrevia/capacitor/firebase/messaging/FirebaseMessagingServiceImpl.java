/*
 * Receives Firebase Cloud Messaging token refreshes and incoming messages, lets the base service
 * handle each first, then forwards it to FirebaseMessagingPlugin.
 */
package elrevia.capacitor.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The call is static, so the token is forwarded without needing a plugin instance.
        FirebaseMessagingPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        FirebaseMessagingPlugin.onMessageReceived(remoteMessage);
    }
}
