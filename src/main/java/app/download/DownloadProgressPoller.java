/*
 * Polls the DownloadManager row for one download id every 500 ms and shows its progress in a bar
 * and a status text while a dialog is open. While the dialog shows, each run reposts itself on the
 * handler, so one initial post or call starts the chain.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import java.util.Arrays;

public final class DownloadProgressPoller implements Runnable {
    public final AlertDialog dialog;
    public final Handler handler;
    public final DownloadManager downloadManager;
    public final long downloadId;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public DownloadProgressPoller(AlertDialog progressDialog, Handler handler, DownloadManager downloadManager, long downloadId, ProgressBar progressBar, TextView textView) {
        this.dialog = progressDialog;
        this.handler = handler;
        this.downloadManager = downloadManager;
        this.downloadId = downloadId;
        this.progressBar = progressBar;
        this.statusText = textView;
    }

    @Override
    public final void run() {
        // Dismissing the dialog is the only way the loop ends: when it is hidden, run neither
        // queries nor reposts.
        if (this.dialog.isShowing()) {
            DownloadManager downloadManager = this.downloadManager;
            long downloadId = this.downloadId;
            ProgressBar progressBar = this.progressBar;
            TextView textView = this.statusText;
            try {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                try {
                    if (cursor.moveToFirst()) {
                        long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                        long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                        // A total of zero or less, as when the size is not yet known, leaves the
                        // bar and text untouched and avoids dividing by zero.
                        if (totalSize > 0) {
                            progressBar.setIndeterminate(false);
                            // Whole percent computed in long, e.g. 25,000,000 of 100,000,000 bytes
                            // gives 25.
                            progressBar.setProgress((int) ((bytesSoFar * 100) / totalSize));
                            textView.setText(String.format("%.1f de %.1f MB · al terminar se abre el instalador", Arrays.copyOf(new Object[]{bytesSoFar / 1.0E6d, totalSize / 1.0E6d}, 2)));
                        }
                    }
                } catch (Throwable readError) {
                    // Close the cursor while keeping the original failure
                    CloseableKt.closeFinally(cursor, readError);
                    throw readError;
                }
                CloseableKt.closeFinally(cursor, null);
            } catch (Throwable error) {
                // Any failure, including the rethrown read error, stops here and does not
                // propagate, so the next poll is still scheduled below.
                ResultKt.createFailure(error);
            }
            this.handler.postDelayed(this, 500L);
        }
    }
}
