/*
 * Fold callbacks with two arguments, used over context elements: one builds a comma-separated
 * description, the other builds a new context with one element added. The merge first removes any
 * element with the same key as the new one. If the remainder holds an interceptor, it becomes the
 * first argument of the outer CombinedContext, ahead of the new element and the rest. The merge
 * logic appears twice, once for kind 1 and once for every other kind except 0.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Kind 0 joins elements into a string; any other kind adds an element to a context.
public final class CombineOperation extends Lambda implements Function2 {
    /**
     * Kind 1 reaches the last branch of invoke; the 2 passed to super is the lambda's arity.
     */
    public static final CombineOperation CONTEXT_MERGE = new CombineOperation(2, 1);
    public static final CombineOperation STRING_JOIN = new CombineOperation(2, 0);
    public final int kind;

    public CombineOperation(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        if (i == 0) {
            String str = (String) obj;
            ContextElement contextElement = (ContextElement) obj2;
            Intrinsics.checkNotNullParameter(str, "acc");
            Intrinsics.checkNotNullParameter(contextElement, "element");
            // An empty accumulator means this is the first element, so no separator is added:
            // folding A then B from "" gives "A, B".
            if (str.length() == 0) {
                return contextElement.toString();
            }
            return str  + ", " + contextElement;
        }
        // Kinds other than 0 and 1 take this branch, which does the same merge as the kind-1
        // branch below.
        if (i != 1) {
            CoroutineContext coroutineContext = (CoroutineContext) obj;
            ContextElement contextElement2 = (ContextElement) obj2;
            Intrinsics.checkNotNullParameter(coroutineContext, "acc");
            Intrinsics.checkNotNullParameter(contextElement2, "element");
            // Removing the new element's key first makes it replace an earlier element with that
            // key instead of sitting beside it.
            CoroutineContext coroutineContextMinusKey = coroutineContext.minusKey(contextElement2.getKey());
            EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;
            if (coroutineContextMinusKey != emptyCoroutineContext) {
                InterceptorKey key = InterceptorKey.INSTANCE;
                Interceptor contextElement3 = (Interceptor) coroutineContextMinusKey.get(key);
                if (contextElement3 == null) {
                    return new CombinedContext(contextElement2, coroutineContextMinusKey);
                }
                CoroutineContext coroutineContextMinusKey2 = coroutineContextMinusKey.minusKey(key);
                // If the interceptor was all that remained, the result is just the pair of
                // interceptor and new element.
                if (coroutineContextMinusKey2 == emptyCoroutineContext) {
                    return new CombinedContext(contextElement3, contextElement2);
                }
                return new CombinedContext(contextElement3, new CombinedContext(contextElement2, coroutineContextMinusKey2));
            }
            return contextElement2;
        }
        CoroutineContext coroutineContext2 = (CoroutineContext) obj;
        ContextElement contextElement4 = (ContextElement) obj2;
        Intrinsics.checkNotNullParameter(coroutineContext2, "acc");
        Intrinsics.checkNotNullParameter(contextElement4, "element");
        // Same steps as the branch above, reached by CONTEXT_MERGE.
        CoroutineContext coroutineContextMinusKey3 = coroutineContext2.minusKey(contextElement4.getKey());
        EmptyCoroutineContext emptyCoroutineContext2 = EmptyCoroutineContext.INSTANCE;
        if (coroutineContextMinusKey3 != emptyCoroutineContext2) {
            InterceptorKey key2 = InterceptorKey.INSTANCE;
            Interceptor contextElement5 = (Interceptor) coroutineContextMinusKey3.get(key2);
            if (contextElement5 == null) {
                return new CombinedContext(contextElement4, coroutineContextMinusKey3);
            }
            CoroutineContext coroutineContextMinusKey4 = coroutineContextMinusKey3.minusKey(key2);
            if (coroutineContextMinusKey4 == emptyCoroutineContext2) {
                return new CombinedContext(contextElement5, contextElement4);
            }
            return new CombinedContext(contextElement5, new CombinedContext(contextElement4, coroutineContextMinusKey4));
        }
        return contextElement4;
    }
}
