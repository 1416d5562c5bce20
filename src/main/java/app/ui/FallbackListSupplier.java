package app.ui;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Wraps another action. Kinds 0 and 1 run it and drop its result. Any other kind returns it as a
 * List.
 */
public final class FallbackListSupplier extends J1.l_2 implements I1.a_2 {
    public final int kind;
    public final I1.a_2 source;

    public FallbackListSupplier(I1.a_2 task, int i) {
        super(0);
        this.kind = i;
        this.source = task;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.source.a();
                return v1.i.a;
            case 1:
                this.source.a();
                return v1.i.a;
            default:
                try {
                    // a() no declara la excepción, pero puede lanzarla.
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    return (List) this.source.a();
                } catch (SSLPeerUnverifiedException e) {
                    return w1.o_2.a;
                }
        }
    }
}
