/*
 * Wraps two Android calls in static helpers: one builds a NotificationChannel from an id, a name
 * and an importance, and one puts the media session service in the foreground with a given
 * foreground-service type.
 */
package elrevia.app;

import android.app.Notification;
import android.app.NotificationChannel;

import io.github.bradavo.capacitor.mediasessionplugin.MediaSessionService;

public final class ApiCompat {
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static void prepare() {
    }

    public static void startForeground(MediaSessionService mediaSessionService, int id, Notification notification, int type) {
        mediaSessionService.startForeground(id, notification, type);
    }
}
