/*
 * Pairs a display name with an effect code and gives the pair value equality, hashing and a
 * readable string form.
 */
package app.bike;

import kotlin.jvm.internal.Intrinsics;

public final class Effect {
    public final String name;
    public final int code;

    public Effect(String string, int n) {
        this.name = string;
        this.code = n;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Effect)) return false;
        Effect effect = (Effect)other;
        other = effect.name;
        // Intrinsics.areEqual treats two null names as equal instead of throwing.
        if (!Intrinsics.areEqual(this.name, other)) return false;
        if (this.code != effect.code) return false;
        return true;
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal effects hash alike.
        return this.name.hashCode() * 31 + Integer.hashCode((int)this.code);
    }

    public String toString() {
        return "Effect(name=" + this.name + ", code=" + this.code + ')';
    }
}
