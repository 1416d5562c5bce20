package app.download;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * The crash-report send that CrashReporter.submit runs on its executor. R8 had merged it into
 * app.connector.ConnectionCheckTask as kind 1; its lines stand here.
 */
public final class ReportUploadTask implements Runnable {
    public final String area;
    public final JSONObject report;
    public final boolean urgent;

    /**
     * urgent forces the report to be sent even when the area has used up its daily quota.
     */
    public ReportUploadTask(boolean urgent, String area, JSONObject report) {
        this.urgent = urgent;
        this.area = area;
        this.report = report;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(area, "$area");
        Intrinsics.checkNotNullParameter(report, "$r");
        try {
            Context context = CrashReporter.appContext;
            // A report is sent only when the context is set, and the area is within its daily
            // quota or the send is forced. A report that cannot be sent is kept for later; once
            // one goes through, the kept ones follow.
            if (context != null && (urgent || CrashReporter.allowReport(context, area))) {
                if (!CrashReporter.upload(report)) {
                    CrashReporter.savePending(report);
                } else {
                    CrashReporter.uploadPending();
                }
            }
        } catch (Throwable th) {
            // Any Throwable is caught and its wrapped result discarded, so reporting never
            // throws out of run().
            ResultKt.createFailure(th);
        }
    }
}
