/*
 * Handles download-manager broadcasts for finished downloads. It looks up the download by ID. When
 * the download succeeded and its title carries the offline-file prefix from OfflineFilesHelper, it
 * passes the bare file name to fileDownloaded, which moves the file out of the temporary
 * directory. Successful prefixed entries and all failed entries are then removed from the download
 * manager.
 */
package elrevia.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadManagerReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is returned when the broadcast carries no ID, so such intents do nothing.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId >= 0) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(downloadId);
            Cursor downloadCursor = downloadManager.query(downloadQuery);

            while (downloadCursor.moveToNext()) {
                int titleColumnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int statusColumnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int fileNameColumnIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);

                // getColumnIndex returns -1 for a missing column; rows lacking a title or status
                // are skipped.
                if (titleColumnIndex >= 0 && statusColumnIndex >= 0) {
                    String titlePrefix = OfflineFilesHelper.getTitlePrefix(context);
                    String title = downloadCursor.getString(titleColumnIndex);
                    int status = downloadCursor.getInt(statusColumnIndex);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (title.startsWith(titlePrefix)) {
                            // Stripping the prefix recovers the name used when enqueuing, e.g.
                            // "pkg:offline-file:a.jpg" becomes "a.jpg".
                            OfflineFilesHelper.fileDownloaded(context, title.replace(titlePrefix, ""));
                            // Removed only after the move, so the finished entry does not linger
                            // in the system download list.
                            downloadManager.remove(downloadId);
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloadManager.remove(downloadId);
                    }
                }
            }
            downloadCursor.close();
        }
    }
}
