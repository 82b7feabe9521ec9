// Stand-in for Firebase Cloud Messaging's service: Google's servers can't be reached from here.
// It is a plain Service; whoever delivers a token or a message calls onNewToken or
// onMessageReceived on it, as Firebase would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
