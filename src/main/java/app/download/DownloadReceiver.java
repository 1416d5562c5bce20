/*
 * Waits for one DownloadManager download and acts on its result once. On the broadcast carrying
 * its id, it unregisters itself, dismisses the optional dialog and reads the download's status. If
 * the download succeeded and the file exists, it opens the file as an Android package through a
 * content URI built from the file-provider roots. Otherwise it shows a toast and files a report
 * through CrashReporter.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.sidesheet.MapUtils;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public final class DownloadReceiver extends BroadcastReceiver {
    public final File file;
    public final Context context;
    public final long downloadId;
    public final g.h progressDialog;
    public final DownloadManager manager;

    public DownloadReceiver(long j, DownloadManager downloadManager, File file, Context context, g.h dialogVar) {
        this.downloadId = j;
        this.manager = downloadManager;
        this.file = file;
        this.context = context;
        this.progressDialog = dialogVar;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context receiverContext, Intent intent) {
        // The stored context is used for unregistering, launching and the toast; the context
        // passed in is only checked for null.
        Context context = this.context;
        Intrinsics.checkNotNullParameter(receiverContext, "c");
        Intrinsics.checkNotNullParameter(intent, "i");
        // A broadcast for another id, or one without the extra (read as -1), returns early and
        // leaves the receiver registered.
        if (intent.getLongExtra("extra_download_id", -1L) != this.downloadId) {
            return;
        }
        try {
            // Unregistering first makes this a one-shot receiver; a failure here is swallowed so
            // the rest still runs.
            context.unregisterReceiver(this);
        } catch (Throwable th) {
            MapUtils.wrapException(th);
        }
        g.G_2 dialogVar = this.progressDialog;
        if (dialogVar != null) {
            try {
                dialogVar.dismiss();
            } catch (Throwable th2) {
                MapUtils.wrapException(th2);
            }
        }
        Cursor query = this.manager.query(new DownloadManager.Query().setFilterById(this.downloadId));
        boolean z;
        try {
            // Success needs a first row whose status column is 8; an empty cursor gives false.
            z = query.moveToFirst() && query.getInt(query.getColumnIndexOrThrow("status")) == 8;
        } catch (Throwable th3) {
            try {
                throw th3;
            } finally {
                i2.d_2.j(query, th3);
            }
        }
        i2.d_2.j(query, null);
        if (z && this.file.exists()) {
            Intrinsics.checkNotNullExpressionValue(context, "$app");
            // The provider authority is the package name plus ".files".
            D.g_2 androidxProviderRoots = FileProvider.c(0, context, context.getPackageName() + ".files");
            File file = this.file;
            String canonicalPath = getCanonicalPath(file);
            // Pick the longest configured root that contains the file.
            Map.Entry entry = null;
            for (Map.Entry entry2 : (Set<Map.Entry>) androidxProviderRoots.b.entrySet()) {
                String path = ((File) entry2.getValue()).getPath();
                if (D.g_2.a(canonicalPath, path) && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = entry2;
                }
            }
            if (entry == null) {
                // A file outside every root throws IllegalArgumentException out of onReceive,
                // after the dialog has already been dismissed.
                throw new IllegalArgumentException(p2.StringUtils.m("Failed to find configured root that contains ", canonicalPath));
            }
            String path2 = ((File) entry.getValue()).getPath();
            // This takes the part after the root: root "/data/files" and file
            // "/data/files/upd/a.apk" give "upd/a.apk". When the root ends with a slash, there is
            // no separator to skip.
            String substring = path2.endsWith("/") ? canonicalPath.substring(path2.length()) : canonicalPath.substring(path2.length() + 1);
            // The URI path is the encoded root name, then "/", then the relative path encoded with
            // "/" kept.
            context.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(new Uri.Builder().scheme("content").authority(androidxProviderRoots.a).encodedPath(Uri.encode((String) entry.getKey()) + "/" + Uri.encode(substring, "/")).build(), "application/vnd.android.package-archive").addFlags(268435457));
            return;
        }
        // Reached when the download did not succeed, left no row, or left no file.
        Toast.makeText(context, "No se pudo descargar la actualización", 1).show();
        w1.e_2 logSink = CrashReporter.logger;
        CrashReporter.report("Actualización", "No se pudo descargar la actualización", "");
    }

    /**
     * The canonical form resolves ".." and symlinks so it can be matched against root paths; an
     * IOException becomes IllegalArgumentException.
     */
    private static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException unused) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }
}
