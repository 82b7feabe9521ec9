/*
 * Native helpers called from the web layer as the "NativeUtils" plugin: screen size, app settings,
 * opening local files and URLs, camera permission, Firebase Analytics events, and three
 * offline-file methods that pass straight to OfflineFilesHelper. Each method resolves or rejects
 * its PluginCall itself. Only requestPermission may finish later, through cameraPermissionCallback
 * after the system dialog.
 */
package elrevia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONException;

/**
 * The "camera" alias maps to the CAMERA permission and is the name getPermissionState and
 * requestPermissionForAlias use.
 */
@CapacitorPlugin(
        name = "NativeUtils",
        permissions = {
                @Permission(
                        strings = { Manifest.permission.CAMERA },
                        alias = "camera"
                )
        }
)
public class NativeUtilsPlugin extends Plugin {

    @PluginMethod
    public void screenSize(PluginCall call) {
        Point p = new Point();
        // Fills p with the default display's size in pixels, returned as width and height.
        this.getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        JSObject data = new JSObject();
        data.put("width", p.x);
        data.put("height", p.y);
        call.resolve(data);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets the settings screen start from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", this.getContext().getPackageName(), null);
        intent.setData(uri);
        this.getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openLocalFile(PluginCall call) {
        String filePath = call.getString("uri");

        if (filePath.startsWith("file:///")) {
            filePath = filePath.substring(7);
        }

        Context context = this.getContext();
        // The authority is the package name plus ".fileprovider" and must match a provider
        // declared for the app; getUriForFile throws for files outside that provider's configured
        // paths.
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".fileprovider",
                new File(filePath)
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Guesses the MIME type from the file extension; the result may be null for unknown
        // extensions.
        String type = URLConnection.guessContentTypeFromName(filePath);
        intent.setDataAndType(uri, type);
        // Without this read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        // startActivity throws ActivityNotFoundException when no app handles the URL, and the call
        // is then never resolved.
        browseIntent.setData(Uri.parse(call.getString("url")));

        this.getContext().startActivity(browseIntent);
        call.resolve();
    }

    @PermissionCallback
    protected void cameraPermissionCallback(PluginCall call)
    {
        // Runs after the system dialog and settles the same call that was passed to
        // requestPermission.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("No permission");
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // An already-granted permission resolves at once without a dialog.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
        }
    }

    @PluginMethod
    public void downloadOfflineFilesInBackground(PluginCall call) {
        OfflineFilesHelper.downloadFiles(this, call);
    }

    @PluginMethod
    public void offlineImage(PluginCall call) {
        OfflineFilesHelper.offlineImage(this, call);
    }

    @PluginMethod
    public void offlineFile(PluginCall call) {
        OfflineFilesHelper.offlineFile(this, call);
    }

    @PluginMethod
    public void logAnalyticsEvent(PluginCall call) {
        Bundle bundle = new Bundle();
        JSObject params = call.getObject("params");
        // Each JSON value is copied into a Bundle under its key: integers, doubles and booleans
        // keep their type, and anything else, such as longs, strings or nested objects, is stored
        // as its string form.
        Iterator<String> keys = params.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            // A value that cannot be read raises JSONException and is left out of the bundle.
            try {
                Object param = params.get(key);

                if (param instanceof Integer) {
                    bundle.putInt(key, (int)param);
                } else if (param instanceof Double) {
                    bundle.putDouble(key, (double)param);
                } else if (param instanceof Boolean) {
                    bundle.putBoolean(key, (boolean)param);
                } else {
                    bundle.putString(key, params.getString(key));
                }
            } catch (JSONException e) {
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        // Logs under the event name taken from the call, with the collected parameters.
        firebaseAnalytics.logEvent(call.getString("name"), bundle);
        call.resolve();
    }
}
