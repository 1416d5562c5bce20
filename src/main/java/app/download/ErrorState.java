/*
 * Value type carrying one error message; two instances are equal exactly when their messages are
 * equal.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorState extends BaseResult {
    public final String message;

    public ErrorState(String str) {
        super();
        // A null message is rejected here with an exception, so hashCode and toString can use it
        // directly.
        Intrinsics.checkNotNullParameter(str, "message");
        this.message = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorState)) {
            return false;
        }
        ErrorState errorState = (ErrorState) obj;
        if (!Intrinsics.areEqual(this.message, errorState.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "Error(message=" + this.message + ")";
    }
}
