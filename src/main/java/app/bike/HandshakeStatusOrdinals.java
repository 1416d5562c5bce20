/*
 * Provides a lookup table from SSLEngineResult.HandshakeStatus ordinals to case numbers: NEED_WRAP
 * gives 1, NEED_UNWRAP 2, NEED_TASK 3, and every other status keeps 0. Each NoSuchFieldError catch
 * skips a constant missing at runtime instead of failing class initialization.
 */
package app.bike;

import javax.net.ssl.SSLEngineResult;

public abstract class HandshakeStatusOrdinals {
    public static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus;

    static {
        int[] ordinals = new int[SSLEngineResult.HandshakeStatus.values().length];
        try {
            ordinals[SSLEngineResult.HandshakeStatus.NEED_WRAP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[SSLEngineResult.HandshakeStatus.NEED_UNWRAP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[SSLEngineResult.HandshakeStatus.NEED_TASK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus = ordinals;
    }
}
