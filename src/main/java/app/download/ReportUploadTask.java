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
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;
    public final /* synthetic */ boolean success;

    /**
     * first is the area name and second is the report. success forces the report to be sent even
     * when the area has used up its daily quota.
     */
    public ReportUploadTask(boolean z, String str, JSONObject jSONObject) {
        this.success = z;
        this.first = str;
        this.second = jSONObject;
    }

    @Override
    public final void run() {
        boolean z2 = this.success;
        String str = (String) this.first;
        JSONObject jSONObject = (JSONObject) this.second;
        Intrinsics.checkNotNullParameter(str, "$area");
        Intrinsics.checkNotNullParameter(jSONObject, "$r");
        try {
            Context context = CrashReporter.appContext;
            // A report is sent only when the context is set, and the area is within its daily
            // quota or the send is forced. A report that cannot be sent is kept for later; once
            // one goes through, the kept ones follow.
            if (context != null && (z2 || CrashReporter.allowReport(context, str))) {
                if (!CrashReporter.upload(jSONObject)) {
                    CrashReporter.savePending(jSONObject);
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
