/*
 * Keyed set of context elements that can be combined, looked up by key, folded over and have a key
 * removed.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

    CoroutineContext plus(CoroutineContext coroutineContext);

    ContextElement get(ContextKey contextKey);

    Object fold(Object obj, Function2 coroutineBlock);

    CoroutineContext minusKey(ContextKey contextKey);
}
