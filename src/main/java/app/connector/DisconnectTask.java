/*
 * Disconnects the given key manager, usually off the caller's thread; every kind runs the same
 * code.
 */
package app.connector;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import kotlin.ResultKt;

public final class DisconnectTask implements Runnable {
    public final /* synthetic */ int kind;
    public final AdbKeyManager manager;

    public DisconnectTask(AdbKeyManager adbKeyManager, int i) {
        this.kind = i;
        this.manager = adbKeyManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0:
        case 1:
        default:
            AbsAdbConnectionManager connectionManager = this.manager;
            // A null manager means there is nothing to close.
            if (connectionManager != null) {
                try {
                    connectionManager.disconnect();
                } catch (Throwable th) {
                    // Any failure is wrapped and then dropped, so a failing disconnect never
                    // escapes run.
                    ResultKt.createFailure(th);
                }
            }
            return;
        }
    }
}
