/*
 * Tests the Nfc plugin against Robolectric's NFC adapter shadow: capability queries, the
 * permission request before start, and reading tags in reader mode until stop. Listener events
 * carry the callback id of their addListener call, which is why the tests check "1" and "2".
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private static final String[] NFC = { Manifest.permission.NFC };

    /**
     * Reads a boolean stored under the reply's "data" object.
     */
    private static boolean answer(AppDriver app, String method, String key) throws Exception {
        return app.reply("Nfc", method, "{}").getJSONObject("data").getBoolean(key);
    }

    private static ShadowNfcAdapter adapter(AppDriver app) {
        return shadowOf(NfcAdapter.getDefaultAdapter(app.activity));
    }

    @Test
    public void reportsSupportedEnabledAndActive() throws Exception {
        AppDriver app = AppDriver.start();
        assertTrue(answer(app, "supported", "supported"));
        assertTrue(answer(app, "enabled", "enabled"));
        // Not active before start, even with NFC on.
        assertFalse(answer(app, "isActive", "active"));
        // setMessage resolves with success at the top level, not under "data".
        assertTrue(app.reply("Nfc", "setMessage", "{\"message\":\"Hold your card\"}").getBoolean("success"));

        app.call("Nfc", "start", "{}");
        assertTrue(answer(app, "isActive", "active"));
        // Turning the adapter off makes isActive false as well, so being active needs the adapter
        // on and not only a past start.
        adapter(app).setEnabled(false);
        assertFalse(answer(app, "enabled", "enabled"));
        assertFalse(answer(app, "isActive", "active"));

        // Without hardware, supported is false and start is rejected.
        app = AppDriver.start(false);
        assertFalse(answer(app, "supported", "supported"));
        assertEquals("NFC not supported", AppDriver.error(app.reply("Nfc", "start", "{}")));
    }

    @Test
    public void startAsksForThePermissionFirst() throws Exception {
        for (int answer : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            // An activity asks once until the system answers it: each answer gets a fresh one.
            AppDriver app = AppDriver.start();
            // The start-time grant is taken back, so start has to ask for the permission.
            shadowOf(app.activity.getApplication()).denyPermissions(NFC);
            app.call("Nfc", "addListener", "{\"eventName\":\"start\"}");
            // start sends nothing back while the permission request is open.
            assertEquals(List.of(), app.call("Nfc", "start", "{}"));
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(List.of(NFC), List.of(asked.requestedPermissions));
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app.activity.getApplication()).grantPermissions(NFC);
            }
            app.activity.onRequestPermissionsResult(asked.requestCode, NFC, new int[] { answer });
            List<JSONObject> replies = app.settle();
            if (answer == PackageManager.PERMISSION_GRANTED) {
                // When granted, the "start" listener event (id "1") is sent first, then start's
                // own success.
                assertEquals("1", replies.get(0).getString("callbackId"));
                assertTrue(replies.get(1).getBoolean("success"));
                assertTrue(adapter(app).isInReaderMode());
            } else {
                // When denied, start is rejected and reader mode never begins.
                assertEquals("No permission", AppDriver.error(replies.get(0)));
                assertFalse(adapter(app).isInReaderMode());
            }
        }
    }

    @Test
    public void readsTagsUntilStopped() throws Exception {
        AppDriver app = AppDriver.start();
        app.call("Nfc", "addListener", "{\"eventName\":\"read\"}");
        app.call("Nfc", "addListener", "{\"eventName\":\"stop\"}");
        app.call("Nfc", "start", "{}");

        // A mock tag with the two id bytes 0x04, 0xA1 and no technologies; its id comes back as
        // the lowercase hex "04a1".
        adapter(app).dispatchTagDiscovered(Tag.createMockTag(new byte[] { 0x04, (byte) 0xA1 }, new int[0], new Bundle[0], 0L));
        JSONObject read = app.settle().get(0);
        assertEquals("1", read.getString("callbackId"));
        assertEquals("04a1", read.getJSONObject("data").getString("id"));

        // stop first emits the "stop" event (listener id "2") with reason "stop", then leaves
        // reader mode.
        List<JSONObject> replies = app.call("Nfc", "stop", "{}");
        assertEquals("2", replies.get(0).getString("callbackId"));
        assertEquals("stop", replies.get(0).getJSONObject("data").getString("reason"));
        assertFalse(adapter(app).isInReaderMode());
        replies = app.call("Nfc", "stop", "{}");
        // A second stop only resolves: no stop event is sent once reading has ended.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getBoolean("success"));
    }
}
