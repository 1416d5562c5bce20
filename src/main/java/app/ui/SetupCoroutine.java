/*
 * Runs, as a coroutine body, one step that shows map suggestions: invoke builds a fresh instance
 * through m with the given completion and resumes it with Unit, and o passes the resumed result to
 * MapUtils.unwrapAndThrow before handing the stored items and LatLng2 to
 * MapScreen.showSuggestions.
 */
package app.ui;

import java.util.List;

import app.geocoding.LatLng2;
import app.sidesheet.MapUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SetupCoroutine extends B1.i implements Function2 {
    public final MapScreen store;
    public final List items;
    public final LatLng2 listener;

    public SetupCoroutine(MapScreen store, List items, LatLng2 latLng2, Continuation continuation) {
        super(continuation);
        this.store = store;
        this.items = items;
        this.listener = latLng2;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SetupCoroutine setupCoroutine = (SetupCoroutine) m((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        setupCoroutine.o(unit);
        return unit;
    }

    @Override
    public final Continuation m(Object value, Continuation continuation) {
        // Each call copies the three captured values into a new instance, so invoke never runs on
        // this one's state.
        return new SetupCoroutine(this.store, this.items, this.listener, continuation);
    }

    @Override
    public final Object o(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        MapUtils.unwrapAndThrow(result);
        this.store.showSuggestions(this.items, this.listener);
        return Unit.INSTANCE;
    }
}
