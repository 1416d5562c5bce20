/*
 * Runs one shell command over the shared ADB manager and collects its whole output. The opened
 * stream is published through the stream Ref before any reading, and output accumulates in a
 * StringBuffer the caller supplies. closedNormally tells the caller whether the stream ended by
 * closing rather than by an error. Any other error goes to the timestamped session log.
 */
package app.connector;

import android.content.Context;
import android.os.SystemClock;

import io.github.muntashirakon.adb.AdbInputStream;
import io.github.muntashirakon.adb.AdbStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import app.download.LicenseRemote;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ShellCommandTask implements Runnable {
    public final Context context;
    public final String command;
    public final ObjectRef stream;
    public final StringBuffer output;
    public final BooleanRef closedNormally;

    public ShellCommandTask(Context context, String command, ObjectRef stream, StringBuffer output, BooleanRef closedNormally) {
        this.context = context;
        this.command = command;
        this.stream = stream;
        this.output = output;
        this.closedNormally = closedNormally;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String command = this.command;
        ObjectRef streamRef = this.stream;
        StringBuffer output = this.output;
        BooleanRef closedNormally = this.closedNormally;
        Intrinsics.checkNotNullParameter(context, "$ctx");
        Intrinsics.checkNotNullParameter(command, "$cmd");
        Intrinsics.checkNotNullParameter(streamRef, "$stream");
        Intrinsics.checkNotNullParameter(output, "$sb");
        Intrinsics.checkNotNullParameter(closedNormally, "$closedNormally");
        ConnectorDialogs helper = AdbKeyManager.holder;
        Object result;
        try {
            // The "shell:" prefix selects the ADB shell service, and the command is appended
            // verbatim.
            AdbStream adbStream = helper.getManager(context).openStream("shell:".concat(command));
            Intrinsics.checkNotNullExpressionValue(adbStream, "openStream(...)");
            // The stream is stored before reading, so the caller holds it while the read below
            // blocks.
            streamRef.element = adbStream;
            AdbInputStream inputStream = adbStream.openInputStream();
            Intrinsics.checkNotNullExpressionValue(inputStream, "openInputStream(...)");
            Charset charset = Charsets.UTF_8;
            InputStreamReader reader = new InputStreamReader(inputStream, charset);
            // Decodes as UTF-8 through an 8192-char buffer, so multi-byte sequences split across
            // reads are rejoined by the reader.
            Reader reader1 = new BufferedReader(reader, 8192);
            char[] buffer = new char[1024];
            while (true) {
                // Reads up to 1024 chars at a time and stops when read returns -1 at end of
                // stream. Each chunk is appended at once, so output read before a failure is kept.
                int read = reader1.read(buffer);
                if (read < 0) {
                    break;
                }
                output.append(buffer, 0, read);
            }
            // This is reached only when the stream ends without an exception.
            closedNormally.element = true;
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            String message = error.getMessage();
            // An exception whose message contains "closed", in any case, is taken as a normal end,
            // such as the stream being closed while a read was blocked.
            if (message != null && StringsKt.contains(message, "closed", true)) {
                closedNormally.element = true;
            } else {
                // Any other failure leaves closedNormally false and is logged with its class name
                // and message.
                String msg = "consola error: " + error.getClass().getSimpleName() + " " + error.getMessage();
                Intrinsics.checkNotNullParameter(msg, "msg");
                // Prefix with seconds elapsed since the session started
                String line = "+" + (SystemClock.elapsedRealtime() - AdbKeyManager.startTime) / 100 / 10.0 + "s " + msg;
                // Uses the same elapsed format as elsewhere: for example, 2,050 ms gives 20, then
                // 2.0, producing "+2.0s ".
                LicenseRemote.logDebug("DashAdb", line);
                AdbKeyManager.log.append(line).append('\n');
            }
        }
    }
}
