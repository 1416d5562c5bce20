/*
 * Immutable value holding two token strings, a user id and an expiry time, with equality, hashing
 * and a text form that all use the four fields.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class AuthSession {
    public final String idToken;
    public final String refreshToken;
    public final long expiresAt;
    public final String uid;

    /**
     * Arguments come in the order idToken, refreshToken, uid, expiresAt, which differs from the
     * field declaration order, so check callers by position.
     */
    public AuthSession(String str, String str2, String str3, long j) {
        this.idToken = str;
        this.refreshToken = str2;
        this.uid = str3;
        this.expiresAt = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthSession)) {
            return false;
        }
        AuthSession authSession = (AuthSession) obj;
        if (!Intrinsics.areEqual(this.idToken, authSession.idToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.refreshToken, authSession.refreshToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.uid, authSession.uid)) {
            return false;
        }
        if (this.expiresAt != authSession.expiresAt) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds idToken, refreshToken, uid and expiresAt with the multiplier 31. Unlike equals, it
        // calls hashCode on each string directly, so all three strings must be non-null.
        return Long.hashCode(this.expiresAt) + (this.uid.hashCode() + (this.refreshToken.hashCode() + this.idToken.hashCode() * 31) * 31) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Auth(idToken=");
        sb.append(this.idToken);
        sb.append(", refreshToken=");
        sb.append(this.refreshToken);
        sb.append(", uid=");
        sb.append(this.uid);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(")");
        return sb.toString();
    }
}
