/*
 * Immutable record of an integer code, three strings and a mandatory flag, compared field by
 * field.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final int code;
    public final String name;
    public final String url;
    public final String notes;
    public final boolean mandatory;

    /**
     * Stores its arguments unchecked. equals tolerates null strings, but hashCode needs all three
     * non-null.
     */
    public UpdateInfo(int code, String name, String url, String notes, boolean mandatory) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.notes = notes;
        this.mandatory = mandatory;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        if (this.code != updateInfo.code) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, updateInfo.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, updateInfo.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notes, updateInfo.notes)) {
            return false;
        }
        if (this.mandatory != updateInfo.mandatory) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines code, name, url, notes and mandatory in that order with the multiplier 31.
        // Flipping mandatory shifts the hash by 6, since Boolean.hashCode gives 1231 for true and
        // 1237 for false.
        return Boolean.hashCode(this.mandatory) + (this.notes.hashCode() + (this.url.hashCode() + (this.name.hashCode() + Integer.hashCode(this.code) * 31) * 31) * 31) * 31;
    }

    public final String toString() {
        // The text form is labelled "Info" rather than with the class name and lists all five
        // fields.
        return "Info(code=" + this.code + ", name=" + this.name + ", url=" + this.url + ", notes=" + this.notes + ", mandatory=" + this.mandatory + ")";
    }
}
