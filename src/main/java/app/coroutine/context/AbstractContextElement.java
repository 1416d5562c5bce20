/*
 * Base for a context element that is also its own one-element context: it stores its key, folds by
 * calling the block once with itself, and hands plus, get and minusKey to MapUtils helpers.
 */
package app.coroutine.context;

import app.sidesheet.MapUtils;
import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements ContextElement
{
    public final ContextKey key;

    public AbstractContextElement(ContextKey contextKey) {
        this.key = contextKey;
    }

    @Override // app.coroutine.context.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return MapUtils.plusContext(this, coroutineContext);
    }

    @Override // app.coroutine.context.ContextElement
    public final ContextKey getKey() {
        return this.key;
    }

    @Override // app.coroutine.context.ContextElement, app.coroutine.context.CoroutineContext
    public ContextElement get(ContextKey contextKey) {
        return MapUtils.getKeyedElement(this, contextKey);
    }

    @Override // app.coroutine.context.CoroutineContext
    public final Object fold(Object obj, Function2 coroutineBlock) {
        // Folding a single element calls the block exactly once, with the initial accumulator and
        // this element.
        return coroutineBlock.invoke(obj, this);
    }

    @Override // app.coroutine.context.CoroutineContext
    public CoroutineContext minusKey(ContextKey contextKey) {
        return MapUtils.minusKey(this, contextKey);
    }
}
