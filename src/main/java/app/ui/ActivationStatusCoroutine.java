package app.ui;

import app.download.AppUpdater;

public final class ActivationStatusCoroutine extends B1.i implements I1.p {

    public ActivationStatusCoroutine(z1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object o(Object obj) {
        return AppUpdater.fetchUpdateInfo();
    }

    @Override
    public final z1.d_2 m(Object obj, z1.d_2 continuation) {
        // Each run gets a fresh instance bound to the given continuation.
        return new ActivationStatusCoroutine(continuation);
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        return ((ActivationStatusCoroutine) m(obj, (z1.d_2) obj2)).o(v1.i.a);
    }
}
