/*
 * Holds one street address split into street type, number, suffix, cross number and meters, as an
 * immutable value with field-by-field equality. getCrossableTypes maps the street type to the
 * street types that can cross it, and getLabel builds a display label from type, number and
 * suffix, dropping blank parts. The constructor rejects null for every field, so the other methods
 * call methods on the fields without null checks.
 */
package app.geocoding;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class Address {
    public final String type;       // "Calle", "Carrera", "Transversal", "Diagonal", ...
    public final String number;
    public final String suffix;
    /**
     * crossNumber and meters take part in equality, hashing and toString, but getLabel leaves them
     * out.
     */
    public final String crossNumber;
    public final String meters;

    public Address(String type, String number, String suffix,
                   String crossNumber, String meters) {
        // Each check throws on a null argument; empty strings are accepted and later dropped by
        // getLabel's blank filter.
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(number, "number");
        Intrinsics.checkNotNullParameter(suffix, "suffix");
        Intrinsics.checkNotNullParameter(crossNumber, "crossNumber");
        Intrinsics.checkNotNullParameter(meters, "meters");
        this.type = type;
        this.number = number;
        this.suffix = suffix;
        this.crossNumber = crossNumber;
        this.meters = meters;
    }

    /**
     * The switch matches the type string exactly and case-sensitively. Carrera, Avenida Carrera
     * and Transversal get Calle, Diagonal and Avenida Calle. Calle, Diagonal and Avenida Calle get
     * Carrera, Transversal and Avenida Carrera. Any other type, such as Avenida or Autopista,
     * falls to the default list of the four plain types. Because the constructor forbids null, the
     * string switch never sees a null type.
     */
    public final List<String> getCrossableTypes() {
        String type = this.type;
        switch (type) {
            case "Avenida Carrera":
            case "Carrera":
                return CollectionsKt.listOf(new String[]{"Calle", "Diagonal", "Avenida Calle"});
            case "Diagonal":
                return CollectionsKt.listOf(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            case "Calle":
                return CollectionsKt.listOf(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            case "Transversal":
                return CollectionsKt.listOf(new String[]{"Calle", "Diagonal", "Avenida Calle"});
            case "Avenida Calle":
                return CollectionsKt.listOf(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            default:
                return CollectionsKt.listOf(new String[]{"Calle", "Carrera", "Diagonal", "Transversal"});
        }
    }

    /**
     * Example: type "Calle", number "45", suffix "" yields "Calle 45", because the empty suffix is
     * filtered out before joining.
     */
    public final String getLabel() {
        String[] labelParts = new String[3];
        String suffix = this.suffix;
        labelParts[0] = this.type;
        labelParts[1] = this.number;
        labelParts[2] = suffix;
        Iterable parts = CollectionsKt.listOf(labelParts);
        ArrayList nonBlankParts = new ArrayList();
        for (Object part : parts) {
            String it = (String) part;
            // isBlank also treats whitespace-only parts as blank, so a suffix of "  " is skipped
            // instead of adding stray spaces between words.
            if (!StringsKt.isBlank(it)) {
                nonBlankParts.add(part);
            }
        }

        // A limit of -1 means no truncation, so the "..." marker is never appended.
        return CollectionsKt.joinToString(nonBlankParts, " ", "", "", -1, "...", null);
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Address)) {
            return false;
        } else {
            Address other = (Address) o;
            if (!Intrinsics.areEqual(this.type, other.type)) {
                return false;
            } else if (!Intrinsics.areEqual(this.number, other.number)) {
                return false;
            } else if (!Intrinsics.areEqual(this.suffix, other.suffix)) {
                return false;
            } else if (!Intrinsics.areEqual(this.crossNumber, other.crossNumber)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.meters, other.meters);
            }
        }
    }

    /**
     * The standard multiply-by-31 scheme combines the same five fields that equals compares, so
     * equal addresses hash equally.
     */
    public final int hashCode() {
        int result = this.type.hashCode();
        result = result * 31 + this.number.hashCode();
        result = result * 31 + this.suffix.hashCode();
        result = result * 31 + this.crossNumber.hashCode();
        result = result * 31 + this.meters.hashCode();
        return result;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Address(type=");
        sb.append(this.type).append(", number=").append(this.number).append(", suffix=").append(this.suffix).append(", crossNumber=").append(this.crossNumber).append(", meters=").append(this.meters).append(")");
        return sb.toString();
    }

}
