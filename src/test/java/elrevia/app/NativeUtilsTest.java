/*
 * Drives NativeUtils calls through the bridge and checks their effects: the reply data, the
 * intents the activity starts, permission requests and their answers, and the log line written for
 * an analytics event.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    @Test
    public void screenSizeIsTheDisplays() throws Exception {
        AppDriver app = AppDriver.start();
        Point size = new Point();
        // The reference size is read from the same default display the plugin reports on.
        app.activity.getWindowManager().getDefaultDisplay().getSize(size);

        JSONObject data = app.reply("NativeUtils", "screenSize", "{}").getJSONObject("data");

        assertEquals(size.x, data.getInt("width"));
        assertEquals(size.y, data.getInt("height"));
    }

    @Test
    public void opensSettingsFilesAndUrls() throws Exception {
        AppDriver app = AppDriver.start();
        ShadowActivity activity = shadowOf(app.activity);

        // openAppSettings resolves at once with success at the reply's top level, not under
        // "data".
        assertTrue(app.reply("NativeUtils", "openAppSettings", "{}").getBoolean("success"));
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:pl.solrolia.interteam", settings.getDataString());

        File file = new File(app.activity.getFilesDir(), "manual.pdf");
        app.call("NativeUtils", "openLocalFile", "{\"uri\":\"file://" + file.getAbsolutePath() + "\"}");
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://pl.solrolia.interteam.fileprovider/files/manual.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the receiving app open the content URI.
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        app.call("NativeUtils", "openUrl", "{\"url\":\"https://example.com/a?b=1\"}");
        Intent browse = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The query string passes through unchanged.
        assertEquals("https://example.com/a?b=1", browse.getDataString());
    }

    @Test
    public void requestPermissionRejectsWhenRefusedAndResolvesWhenGranted() throws Exception {
        AppDriver app = AppDriver.start();
        String[] camera = { Manifest.permission.CAMERA };

        // No reply yet: the call stays pending until the permission answer arrives.
        assertEquals(List.of(), app.call("NativeUtils", "requestPermission", "{}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(List.of(camera), List.of(asked.requestedPermissions));
        app.activity.onRequestPermissionsResult(asked.requestCode, camera, new int[] { PackageManager.PERMISSION_DENIED });
        // The denied answer rejects the pending call during settle.
        JSONObject refused = app.settle().get(0);
        assertEquals("No permission", AppDriver.error(refused));

        // An activity asks once until the system answers it: a fresh one asks again.
        app = AppDriver.start();
        app.call("NativeUtils", "requestPermission", "{}");
        asked = shadowOf(app.activity).getLastRequestedPermission();
        // The grant is set both in the system state and in the result array.
        shadowOf(app.activity.getApplication()).grantPermissions(camera);
        app.activity.onRequestPermissionsResult(asked.requestCode, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(app.settle().get(0).getBoolean("success"));
    }

    @Test
    public void logAnalyticsEventKeepsEachParamsType() throws Exception {
        AppDriver app = AppDriver.start();

        app.call("NativeUtils", "logAnalyticsEvent",
                "{\"name\":\"lesson_done\",\"params\":{\"count\":3,\"score\":2.5,\"passed\":true,\"level\":\"b1\"}}");

        // The event is checked through its log line, which begins with the event name and a space.
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("lesson_done "));
        // Each parameter appears as key:Type=value, so 3 must stay an Integer, 2.5 a Double and
        // true a Boolean. The order of the parameters is not checked.
        for (String param : new String[] { "count:Integer=3", "score:Double=2.5", "passed:Boolean=true", "level:String=b1" }) {
            assertTrue(logged, logged.contains(param));
        }
    }
}
