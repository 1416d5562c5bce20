/*
 * Downloads the body of one URL as a suspendable step. It opens a connection with
 * GeocodeService.openConnection, reads the whole body with GeocodeService.readBody and returns the
 * bytes. While reading, a MultiCaseLambda built from the scope and connection is registered with
 * the scope's job. Afterwards the job is checked, the registration is released and the connection
 * is disconnected.
 */
package app.geocoding;

import S1.H_2;
import S1.T_2;
import S1.X_2;
import S1.h0_2;

import java.net.HttpURLConnection;

public final class FetchBytes extends B1.i implements I1.p {
    public Object scope;
    public final String url;
    public final int timeout;

    public FetchBytes(String url, int timeout, z1.d_2 $completion) {
        super($completion);
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public final Object c(Object value, Object completion) {
        // c builds a fresh instance bound to value and completion through m, then runs its body
        // through o with v1.i.a.
        return ((FetchBytes) this.m((S1.u_2) value, (z1.d_2) completion)).o(v1.i.a);
    }

    @Override
    public final z1.d_2 m(Object value, z1.d_2 completion) {
        // url and timeout are copied into the new instance, and value is stored as its scope. Each
        // run therefore works on its own object, not on this one.
        FetchBytes fetch = new FetchBytes(this.url, this.timeout, completion);
        fetch.scope = value;
        return fetch;
    }

    @Override
    public final Object o(Object $result) {
        A1.a_2 suspended = A1.a_2.COROUTINE_SUSPENDED;
        d1.b_2.a0($result);
        final S1.u_2 scope = (S1.u_2) this.scope;
        HttpURLConnection conn = GeocodeService.openConnection(this.timeout, this.url);
        z1.i context = scope.b();
        S1.t_2 key = S1.t_2.b;
        X_2 job = (X_2) context.o(key);
        H_2 handle;
        // The handler is registered only when the scope's context holds a job under key. The
        // returned handle is kept so the finally block can release it.
        if (job != null) {
            MultiCaseLambda handler = new MultiCaseLambda(scope, conn);
            handle = ((h0_2) job).G(false, true, new T_2(handler));
        } else {
            handle = null;
        }

        byte[] bytes;
        try {
            bytes = GeocodeService.readBody(conn, this.url);
            X_2 currentJob = (X_2) scope.b().o(key);
            // After the body has been read, a job that returns false from a() causes the throwable
            // from y() to be thrown, and the bytes are discarded.
            if (currentJob != null && !currentJob.a()) {
                throw ((h0_2) currentJob).y();
            }
        } finally {
            if (handle != null) {
                handle.b();
            }

            conn.disconnect();
        }

        return bytes;
    }
}
