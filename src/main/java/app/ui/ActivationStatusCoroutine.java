/*
 * A two-argument suspend lambda that ignores both of its arguments and returns whatever
 * AppUpdater.fetchUpdateInfo gives back. create binds a fresh copy to the caller's continuation,
 * and invoke runs that copy's body at once with Unit as the resume value, so each launch starts
 * from a new instance.
 */
package app.ui;

import app.download.AppUpdater;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ActivationStatusCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public ActivationStatusCoroutine(Continuation continuation) {
        super(2, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        return AppUpdater.fetchUpdateInfo();
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ActivationStatusCoroutine(continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ActivationStatusCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
