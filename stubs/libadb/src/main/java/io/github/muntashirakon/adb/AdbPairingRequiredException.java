// Part of the replacement of libadb-android (stubs/libadb), which no registry serves: thrown by
// connect when the device refuses the app's key, i.e. the app is not (or no longer) paired. The app
// recognises it by its class name (WirelessAdbHelper.tryPort).
package io.github.muntashirakon.adb;

import java.io.IOException;

public class AdbPairingRequiredException extends IOException {
    public AdbPairingRequiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
