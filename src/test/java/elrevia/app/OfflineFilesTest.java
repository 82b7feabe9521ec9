/*
 * Tests NativeUtils' offline files. Missing files are downloaded through DownloadManager into
 * external storage, then moved into offline-files under internal storage when a download succeeds.
 * Stored files resolve to Capacitor file URLs, and images get cropped variants cached next to the
 * original. store() writes a text file and creates its parent folders first.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class OfflineFilesTest {
    /**
     * Files are named by the last path segment of their URL, here a.pdf and b.pdf.
     */
    private static final String FILES = "{\"files\":[\"https://cdn.example.com/f/a.pdf\",\"https://cdn.example.com/f/b.pdf\"]}";

    private static File store(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void downloadsOnlyFilesNotStored() throws Exception {
        AppDriver app = AppDriver.start();
        File stored = store(new File(app.activity.getFilesDir(), "offline-files/b.pdf"), "b");
        // An old modification time in epoch milliseconds, so a later touch by the plugin can be
        // seen.
        stored.setLastModified(1000);

        assertTrue(app.reply("NativeUtils", "downloadOfflineFilesInBackground", FILES).getBoolean("success"));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only a.pdf is queued, because b.pdf is already stored.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The title carries the app's package, "offline-file" and the file name.
        assertEquals("pl.solrolia.interteam:offline-file:a.pdf", request.getTitle());
        // Downloads land in external files storage, not in their final folder.
        assertEquals(Uri.fromFile(new File(app.activity.getExternalFilesDir(null), "offline-files/a.pdf")), request.getDestination());
        // A file that is already stored is not downloaded again, but its modification time is
        // refreshed.
        assertTrue(stored.lastModified() > 1000);
    }

    @Test
    public void completedDownloadMovesIntoOfflineFiles() throws Exception {
        AppDriver app = AppDriver.start();
        app.call("NativeUtils", "downloadOfflineFilesInBackground", FILES);
        // These files stand where the download manager would have written the two files.
        File tmp = store(new File(app.activity.getExternalFilesDir(null), "offline-files/a.pdf"), "a");
        File tmpFailed = store(new File(app.activity.getExternalFilesDir(null), "offline-files/b.pdf"), "b");
        DownloadManager downloadManager = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(downloadManager);
        // Robolectric numbers requests from 0 in queue order, so 0 is a.pdf and 1 is b.pdf.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);

        for (long id = 0; id <= 1; id++) {
            app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Runs the main looper so both broadcasts are delivered.
        shadowOf(Looper.getMainLooper()).idle();

        // The successful download was moved: its content is in offline-files and the temporary
        // copy is gone.
        assertEquals("a", Files.readString(new File(app.activity.getFilesDir(), "offline-files/a.pdf").toPath()));
        assertFalse(tmp.exists());
        // The failed download is left in external storage and never reaches offline-files.
        assertTrue(tmpFailed.exists());
        assertFalse(new File(app.activity.getFilesDir(), "offline-files/b.pdf").exists());
        // Both requests are removed from DownloadManager, the failed one too.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void offlineFileResolvesStoredFilesOnly() throws Exception {
        AppDriver app = AppDriver.start();
        File stored = store(new File(app.activity.getFilesDir(), "offline-files/42.pdf"), "x");

        String url = app.reply("NativeUtils", "offlineFile", "{\"id\":\"42\",\"extension\":\"pdf\"}").getJSONObject("data").getString("url");
        // The URL ends with Capacitor's "_capacitor_file_" prefix followed by the file's absolute
        // path.
        assertTrue(url, url.endsWith("/_capacitor_file_" + stored.getAbsolutePath()));

        assertEquals("Offline file 43.pdf not exists", AppDriver.error(app.reply("NativeUtils", "offlineFile", "{\"id\":\"43\",\"extension\":\"pdf\"}")));
        // An id containing "../" is rejected by name, before any file lookup.
        assertEquals("Invalid offline file name ../x.pdf", AppDriver.error(app.reply("NativeUtils", "offlineFile", "{\"id\":\"../x\",\"extension\":\"pdf\"}")));
    }

    @Test
    public void offlineImageCropsOnceAndFallsBackToTheOrigin() throws Exception {
        AppDriver app = AppDriver.start();
        File dir = new File(app.activity.getFilesDir(), "offline-files");
        dir.mkdirs();
        // A 40x40 red image with a blue block at x 10..25 and y 5..24, which is exactly 16x20
        // starting at (10,5).
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 10; x < 26; x++) {
            for (int y = 5; y < 25; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        // This transparent pixel lands at (2,2) inside the crop.
        image.setPixel(12, 7, Color.TRANSPARENT);
        File origin = new File(dir, "img.png");
        try (OutputStream out = new FileOutputStream(origin)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop array is [x, y, width, height].
        String crop = "{\"id\":\"img\",\"extension\":\"png\",\"crop\":[10,5,16,20]}";

        String url = url(app, crop);
        // Variants are named id.variant_c{x}x{y}x{w}x{h}.extension, here
        // img.variant_c10x5x16x20.png.
        File variant = new File(dir, "img.variant_c10x5x16x20.png");
        assertTrue(url, url.endsWith(variant.getAbsolutePath()));
        Bitmap cropped = BitmapFactory.decodeFile(variant.getPath());
        assertEquals(16, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        // All four corners are blue, which shows the crop bounds are exact; the thresholds leave
        // some tolerance in the colour values.
        for (int[] p : new int[][] { { 0, 0 }, { 15, 0 }, { 0, 19 }, { 15, 19 } }) {
            int pixel = cropped.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        }
        // Transparency is kept through the crop.
        assertEquals(0, Color.alpha(cropped.getPixel(2, 2)));

        origin.delete();
        // With the original gone, the same URL comes back, so a variant that already exists is
        // reused and not cropped again.
        assertEquals(url, url(app, crop));

        File pdf = store(new File(dir, "doc.pdf"), "%PDF");
        // A PDF ignores the crop and resolves to the original file.
        assertTrue(url(app, "{\"id\":\"doc\",\"extension\":\"pdf\",\"crop\":[0,0,1,1]}").endsWith(pdf.getAbsolutePath()));
        // A missing image with no variant is rejected with the generic "Unknown error".
        assertEquals("Unknown error", AppDriver.error(app.reply("NativeUtils", "offlineImage", "{\"id\":\"none\",\"extension\":\"png\",\"crop\":[0,0,1,1]}")));
    }

    private static String url(AppDriver app, String options) throws Exception {
        return app.reply("NativeUtils", "offlineImage", options).getJSONObject("data").getString("url");
    }
}
