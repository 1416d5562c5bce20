/*
 * Singleton context with no elements that acts as the identity when combining: plus returns its
 * argument, get finds nothing, fold returns the initial value without calling the block, and
 * minusKey returns the same instance.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * CombineOperation tests results against INSTANCE by reference, so this one shared object
     * stands for every empty result.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // app.coroutine.context.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "context");
        return coroutineContext;
    }

    /**
     * A fixed hash works because only the shared instance is used.
     */
    public final int hashCode() {
        return 0;
    }

    @Override // app.coroutine.context.CoroutineContext
    public final ContextElement get(ContextKey contextKey) {
        Intrinsics.checkNotNullParameter(contextKey, "key");
        return null;
    }

    @Override // app.coroutine.context.CoroutineContext
    public final Object fold(Object obj, Function2 coroutineBlock) {
        return obj;
    }

    @Override // app.coroutine.context.CoroutineContext
    public final CoroutineContext minusKey(ContextKey contextKey) {
        Intrinsics.checkNotNullParameter(contextKey, "key");
        return this;
    }

    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
