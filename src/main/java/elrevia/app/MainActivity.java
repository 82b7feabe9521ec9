/*
 * Capacitor host activity. It registers the app's four native plugins, clears a stored web view
 * base path, loads the native code Spectrum needs for OfflineFilesHelper, and replaces the web
 * view's default video poster. On Android 13 and later without notification permission, it also
 * creates the fallback channel that FCM posts notifications to, named after the app label.
 */
package elrevia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.spectrum.SpectrumSoLoader;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(NativeUtilsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(NfcPlugin.class);
        registerPlugin(FixKeyboardPlugin.class);

        super.onCreate(savedInstanceState);

        // unset serverBasePath
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "CapWebViewSettings",
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor edit = prefs.edit();
        // Putting a null string removes the key from the preferences file.
        edit.putString("serverBasePath", null);
        edit.apply();

        // Loads Spectrum's native libraries before any transcode in
        // OfflineFilesHelper.offlineImage.
        SpectrumSoLoader.init(this);

        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A 1×1 fully transparent bitmap replaces the WebView's default poster, so video
                // elements without a poster show nothing before playback.
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawARGB(0, 0, 0, 0);
                return bitmap;
            }
        });

        // Without notification permission, make sure the FCM fallback channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(this);

                // The channel is created only once; later launches find it and skip this block.
                if (manager.getNotificationChannel("fcm_fallback_notification_channel") == null) {
                    ApiCompat.prepare();

                    NotificationChannel channel = ApiCompat.createChannel(
                            "fcm_fallback_notification_channel",
                            getApplicationContext().getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()).toString(),
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }
}
