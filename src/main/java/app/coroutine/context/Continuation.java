/*
 * Contract for an object that has a coroutine context and can be resumed with a value.
 */
package app.coroutine.context;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
