/*
 * Wraps another Function0 and forwards each call to it. Kinds 0 and 1 run the source only for its
 * effects and return Unit. Any other kind returns the source's result as a List, and uses an empty
 * list when the TLS peer could not be verified.
 */
package app.ui;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FallbackListSupplier extends Lambda implements Function0 {
    public final int kind;
    /**
     * The wrapped function; for the default kind it must return a List, or the cast throws.
     */
    public final Function0 source;

    public FallbackListSupplier(Function0 task, int i) {
        super(0);
        this.kind = i;
        this.source = task;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.source.invoke();
                return Unit.INSTANCE;
            case 1:
                this.source.invoke();
                return Unit.INSTANCE;
            default:
                try {
                    // invoke() no declara la excepción, pero puede lanzarla.
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    // Only SSLPeerUnverifiedException is turned into an empty list; any other
                    // exception from the source propagates to the caller.
                    return (List) this.source.invoke();
                } catch (SSLPeerUnverifiedException e) {
                    return CollectionsKt.emptyList();
                }
        }
    }
}
