/*
 * Connects the shared manager to the ADB service at the loopback address on the given port.
 * Because run returns nothing, the outcome comes back through the Ref holders the caller passed
 * in: ok gets connect's result, and error gets any thrown exception.
 */
package app.connector;

import android.content.Context;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class LocalConnectTask implements Runnable {
    public final BooleanRef ok;
    public final Context context;
    public final int port;
    public final ObjectRef error;

    public LocalConnectTask(BooleanRef ok, Context context, int port, ObjectRef error) {
        this.ok = ok;
        this.context = context;
        this.port = port;
        this.error = error;
    }

    @Override
    public final void run() {
        int port = this.port;
        BooleanRef ok = this.ok;
        Intrinsics.checkNotNullParameter(ok, "$ok");
        Context context = this.context;
        Intrinsics.checkNotNullParameter(context, "$ctx");
        ObjectRef error = this.error;
        Intrinsics.checkNotNullParameter(error, "$err");
        ConnectorDialogs helper = AdbKeyManager.holder;
        Object result;
        try {
            // result is either the Boolean from connect or the failure object from createFailure.
            result = helper.getManager(context).connect("127.0.0.1", port);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        // error stays untouched when connect simply returns false, so the caller then sees ok
        // false with no exception.
        if (failure != null) {
            error.element = failure;
        }
        Boolean falseValue = Boolean.FALSE;
        // A thrown failure always yields false; otherwise ok takes connect's Boolean as is.
        ok.element = (Boolean) (result instanceof Result.Failure ? falseValue : result);
    }
}
