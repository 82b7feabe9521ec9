/*
 * Checks what MainActivity sets up at start: all five plugins registered, a stored serverBasePath
 * cleared, Firebase's fallback notification channel created with the app's name, and a 1x1 default
 * video poster.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginsRegisteredAndTheFallbackChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before start, because the activity removes this key while it starts up.
        context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
                .putString("serverBasePath", "/data/old-bundle").commit();

        AppDriver app = AppDriver.start();

        for (String plugin : new String[] { "NativeUtils", "AppUpdate", "Nfc", "FixKeyboard", "FirebaseMessaging" }) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        assertFalse(context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).contains("serverBasePath"));
        // The id Firebase Messaging uses for messages that name no channel.
        NotificationChannel channel = NotificationManagerCompat.from(context).getNotificationChannel("fcm_fallback_notification_channel");
        assertEquals("Interteam", channel.getName().toString());
        // The poster bitmap comes from the activity's WebChromeClient; the test checks that it is
        // a 1x1 image.
        Bitmap poster = shadowOf(app.webView).getWebChromeClient().getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
    }
}
