/*
 * Keeps media files for offline use in an "offline-files" directory under the app's internal files
 * dir. downloadFiles enqueues missing files with the system download manager, which writes them to
 * a temporary directory in external storage under a prefixed title. DownloadManagerReceiver then
 * calls fileDownloaded, which moves each file into the internal directory. offlineFile and
 * offlineImage look files up there and answer with a web-view URL; offlineImage also creates and
 * caches cropped variants with Spectrum. Every file name passes through resolveInDir, which
 * rejects names that resolve outside their directory.
 */
package elrevia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.facebook.spectrum.DefaultPlugins;
import com.facebook.spectrum.EncodedImageSink;
import com.facebook.spectrum.EncodedImageSource;
import com.facebook.spectrum.Spectrum;
import com.facebook.spectrum.image.EncodedImageFormat;
import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class OfflineFilesHelper {
    private static final String TAG = "OfflineFilesHelper";
    /**
     * The same name is used for the internal target directory, the external temporary directory
     * and the download destination, so the three paths line up.
     */
    private static final String offlineFilesDirectoryName = "offline-files";

    public static File getTargetDir(Context context) {
        return new File(context.getFilesDir(), OfflineFilesHelper.offlineFilesDirectoryName);
    }

    public static File getTargetFile(Context context, String fileName) {
        return OfflineFilesHelper.resolveInDir(OfflineFilesHelper.getTargetDir(context), fileName);
    }

    public static File getTmpFile(Context context, String fileName) {
        return OfflineFilesHelper.resolveInDir(OfflineFilesHelper.getTmpDir(context), fileName);
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the check; e.g. with
     * dir ".../files/offline-files", the name "../x" resolves to ".../files/x" and is rejected.
     * Throws IllegalArgumentException both for such names and when resolution fails.
     */
    private static File resolveInDir(File dir, String fileName) {
        File file = new File(dir, fileName);
        try {
            // The trailing separator stops a sibling such as "offline-files2" from passing the
            // prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            Log.d(TAG, "Resolving offline file path error", e);
        }
        throw new IllegalArgumentException("Invalid offline file name " + fileName);
    }

    /**
     * Download-manager output lands here, because setDestinationInExternalFilesDir targets the
     * app's external files dir.
     */
    public static File getTmpDir(Context context) {
        return new File(context.getExternalFilesDir(null), OfflineFilesHelper.offlineFilesDirectoryName);
    }

    /**
     * Tags this app's entries in the shared download manager, so downloadFiles and the receiver
     * can pick them out by title.
     */
    public static String getTitlePrefix(Context context) {
        return context.getApplicationContext().getPackageName() + ":offline-file:";
    }

    public static void offlineFile(Plugin plugin, PluginCall call)
    {
        String id = call.getString("id");
        String extension = call.getString("extension");
        File targetFile;
        try {
            // An invalid name rejects the call with the exception message instead of throwing.
            targetFile = OfflineFilesHelper.getTargetFile(plugin.getContext(), id + "." + extension);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        if (targetFile.exists()) {
            // The "/_capacitor_file_" path on the app URL is how the Capacitor web view serves a
            // local file by its absolute path.
            call.resolve(
                    new JSObject().put(
                            "url",
                            plugin.getBridge().getAppUrl() + "/_capacitor_file_" + targetFile.getAbsolutePath()
                    )
            );
        } else {
            call.reject("Offline file " + targetFile.getName() + " not exists");
        }
    }

    public static void offlineImage(Plugin plugin, PluginCall call) {
        try {
            Context context = plugin.getContext();
            String id = call.getString("id");
            String extension = call.getString("extension");
            JSArray crop = call.getArray("crop");
            String fileName = id + "." + extension;
            String variantSuffix;

            // Only a four-element crop produces a variant name; e.g. id "42", extension "jpg" and
            // crop [10,20,100,50] give "42.variant_c10x20x100x50.jpg". Without a crop the variant
            // name equals the original name, so an existing original is returned unchanged.
            if (crop != null && crop.length() == 4) {
                variantSuffix = ".variant_c" + crop.join("x") + "." + extension;
            } else {
                variantSuffix = "." + extension;
            }

            String variantFileName = id + variantSuffix;
            File targetFile = OfflineFilesHelper.getTargetFile(plugin.getContext(), variantFileName);

            // An existing variant is reused, so each crop is transcoded only once.
            if (!targetFile.exists()) {
                File originFile = OfflineFilesHelper.getTargetFile(plugin.getContext(), fileName);

                if (originFile.exists()) {
                    EncodedImageFormat format = null;

                    if (
                        extension.equalsIgnoreCase("jpg") ||
                        extension.equalsIgnoreCase("jpeg")
                    ) {
                        format = EncodedImageFormat.JPEG;
                    } else if (extension.equalsIgnoreCase("png")) {
                        format = EncodedImageFormat.PNG;
                    } else if (extension.equalsIgnoreCase("webp")) {
                        format = EncodedImageFormat.WEBP;
                    } else if (extension.equalsIgnoreCase("avif")) {
                        format = EncodedImageFormat.AVIF;
                    } else if (extension.equalsIgnoreCase("gif")) {
                        format = EncodedImageFormat.GIF;
                    } else if (extension.equalsIgnoreCase("heif")) {
                        format = EncodedImageFormat.HEIF;
                    }

                    // Unrecognised extensions skip transcoding and return the original file.
                    if (format != null) {
                        Spectrum spectrum = Spectrum.make(
                            new SpectrumLogcatLogger(Log.DEBUG),
                            DefaultPlugins.get()
                        );

                        spectrum.transcode(
                            EncodedImageSource.from(originFile),
                            EncodedImageSink.from(targetFile),
                            TranscodeOptions.Builder(new EncodeRequirement(format == EncodedImageFormat.PNG || format == EncodedImageFormat.WEBP ? format : EncodedImageFormat.JPEG, 100))
                                .cropAbsoluteToOrigin(
                                    crop.getInt(0),
                                    crop.getInt(1),
                                    crop.getInt(0) + crop.getInt(2),
                                    crop.getInt(1) + crop.getInt(3),
                                    true
                                ).build(),
                            context
                        );
                    } else {
                        targetFile = originFile;
                    }
                } else {
                    // A missing original, like any other failure here, ends in the catch below,
                    // which rejects with "Unknown error".
                    throw new Exception("Origin offline file not exists " + fileName);
                }
            }

            call.resolve(
                    new JSObject().put(
                            "url",
                            plugin.getBridge().getAppUrl() + "/_capacitor_file_" + targetFile.getAbsolutePath()
                    )
            );
        } catch (Exception e) {
            call.reject("Unknown error", e);
        }
    }

    public static void downloadFiles(Plugin plugin, PluginCall call) {
        Context context = plugin.getContext();
        String titlePrefix = OfflineFilesHelper.getTitlePrefix(context);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Holds the names already queued, paused or running, plus names enqueued in this loop, so
        // a file listed twice is downloaded once.
        Set<String> downloadingFiles = new HashSet<String>();
        Cursor cursor = downloadManager.query(
            new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING)
        );
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));

            if (title.startsWith(titlePrefix)) {
                downloadingFiles.add(title.replace(titlePrefix, ""));
            }
        }
        cursor.close();

        JSArray files = call.getArray("files");

        for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
            try {
                String fileUrl = files.getString(fileIndex);
                // Encoded slashes become real ones first, so the last path segment is the bare
                // file name; e.g. ".../o/img%2Fa.jpg?x=1" gives "a.jpg".
                String fileName = Uri.parse(fileUrl.replace("%2F", "/")).getLastPathSegment();
                File targetFile = OfflineFilesHelper.getTargetFile(context, fileName);

                if (!downloadingFiles.contains(fileName)) {
                    // A file already in the internal directory is not downloaded again.
                    if (targetFile.exists()) {
                        // Bump updated_at in download cache
                        targetFile.setLastModified(System.currentTimeMillis());
                    } else {
                        downloadingFiles.add(fileName);

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));

                        // Allows Wi-Fi and mobile data, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setAllowedOverRoaming(false);
                        // The destination matches getTmpFile for the same name, which is where
                        // fileDownloaded looks for the file.
                        request.setDestinationInExternalFilesDir(context, null, OfflineFilesHelper.offlineFilesDirectoryName + "/" + fileName);
                        // DownloadManagerReceiver uses this prefixed title to recognise the
                        // download and recover fileName.
                        request.setTitle(titlePrefix + fileName);
                        request.setVisibleInDownloadsUi(true);

                        downloadManager.enqueue(request);
                        Log.d(TAG, "Downloading offline file " + fileName);
                    }
                }
            } catch (Exception e) {
                // A failing entry is logged and skipped; the remaining files are still processed.
                Log.d(TAG, "Preparing file download error", e);
            }
        }

        // Resolves once downloads are queued, not when they finish.
        call.resolve();
    }

    /**
     * Both paths go through resolveInDir, so a name that escapes either directory is logged as an
     * error and nothing is moved.
     */
    public static void fileDownloaded(Context context, String name) {
        Log.d(TAG, "File " + name + " downloaded");

        try {
            File tmpFile = OfflineFilesHelper.getTmpFile(context, name);
            File targetFile = OfflineFilesHelper.getTargetFile(context, name);

            OfflineFilesHelper.moveFile(tmpFile, targetFile);
        } catch (Exception e) {
            Log.d(TAG, "File completion error", e);
        }
    }

    /**
     * Moves by copying in 1 KB chunks and then deleting the source, since the external and
     * internal locations may be on different filesystems where a rename could fail.
     */
    private static void moveFile(File inputFile, File outputFile) throws FileNotFoundException, IOException {
        File outputFileDir = outputFile.getParentFile();

        // Creates the internal offline directory on first use.
        if (!outputFileDir.exists()) {
            outputFileDir.mkdirs();
        }

        InputStream in = new FileInputStream(inputFile);
        OutputStream out = new FileOutputStream(outputFile);

        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        in.close();

        out.flush();
        out.close();

        // delete the original file
        inputFile.delete();
    }
}
