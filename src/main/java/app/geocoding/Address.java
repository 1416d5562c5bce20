package app.geocoding;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable street address value. All five fields take part in equals, hashCode and toString.
 */
public final class Address {
    public final String type;       // "Calle", "Carrera", "Transversal", "Diagonal", ...
    public final String number;
    public final String suffix;
    public final String crossNumber;
    public final String meters;

    public Address(String type, String number, String suffix,
                   String crossNumber, String meters) {
        J1.k_2.e(type, "type");
        J1.k_2.e(number, "number");
        J1.k_2.e(suffix, "suffix");
        J1.k_2.e(crossNumber, "crossNumber");
        J1.k_2.e(meters, "meters");
        this.type = type;
        this.number = number;
        this.suffix = suffix;
        this.crossNumber = crossNumber;
        this.meters = meters;
    }

    /**
     * Maps a street type to the types that can cross it. Calle, Diagonal and Avenida Calle cross
     * Carrera, Transversal and Avenida Carrera, and the reverse. Any other type, including plain
     * "Avenida", gets the four base types. Switching on a null type throws NullPointerException.
     */
    public final List getCrossableTypes() {
        String type = this.type;
        switch (type) {
            case "Avenida Carrera":
            case "Carrera":
                return w1.h.E(new String[]{"Calle", "Diagonal", "Avenida Calle"});
            case "Diagonal":
                return w1.h.E(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            case "Calle":
                return w1.h.E(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            case "Transversal":
                return w1.h.E(new String[]{"Calle", "Diagonal", "Avenida Calle"});
            case "Avenida Calle":
                return w1.h.E(new String[]{"Carrera", "Transversal", "Avenida Carrera"});
            default:
                return w1.h.E(new String[]{"Calle", "Carrera", "Diagonal", "Transversal"});
        }
    }

    /**
     * Joins type, number and suffix in that order with single spaces, leaving out any part the
     * filter drops. crossNumber and meters never appear in the label. For example, "Calle", "45"
     * and "A" give "Calle 45 A".
     */
    public final String getLabel() {
        String[] labelParts = new String[3];
        String suffix = this.suffix;
        labelParts[0] = this.type;
        labelParts[1] = this.number;
        labelParts[2] = suffix;
        Iterable parts = w1.h.E(labelParts);
        ArrayList nonBlankParts = new ArrayList();
        for (Object part : parts) {
            String it = (String) part;
            if (!R1.i.H0(it)) {
                nonBlankParts.add(part);
            }
        }

        return w1.g_2.P(nonBlankParts, " ", null, null, null, 62);
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Address)) {
            return false;
        } else {
            Address other = (Address) o;
            if (!J1.k_2.a(this.type, other.type)) {
                return false;
            } else if (!J1.k_2.a(this.number, other.number)) {
                return false;
            } else if (!J1.k_2.a(this.suffix, other.suffix)) {
                return false;
            } else if (!J1.k_2.a(this.crossNumber, other.crossNumber)) {
                return false;
            } else {
                return J1.k_2.a(this.meters, other.meters);
            }
        }
    }

    /**
     * Calls hashCode on every field, so a null field throws here. Keep the field list the same as
     * in equals.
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
