/*
 * Uncaught-exception handler that writes a crash report to the pending folder on disk, then passes
 * the same thread and exception to the handler it wraps, if one was given.
 */
package app.download;

import android.util.Log;

import app.sidesheet.MapUtils;
import kotlin.ResultKt;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable th) {
        try {
            // The summary is the exception's class and message, and the detail holds the thread
            // name and the full stack trace.
            CrashReporter.savePending(CrashReporter.buildReport("Cierre inesperado", th.getClass().getSimpleName() + ": " + th.getMessage(), "Hilo: " + thread.getName() + "\n" + Log.getStackTraceString(th)));
        } catch (Throwable th2) {
            // A failure while saving is swallowed so the wrapped handler below still runs.
            ResultKt.createFailure(th2);
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
