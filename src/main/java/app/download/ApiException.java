/*
 * An IOException that also carries an integer code alongside its message.
 */
package app.download;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int code;

    public ApiException(int i, String str) {
        super(str);
        this.code = i;
    }
}
