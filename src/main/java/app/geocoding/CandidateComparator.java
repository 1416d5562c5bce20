/*
 * Compares two geocoding candidates for a parsed street query by giving each one a numeric score
 * and passing both scores to d2.b_2.g. Each compared value is a w1.r_2 pair of an int and a
 * DialogDismissListener item. The score adds a name-match tier weighted 1.5, a -2 bonus when
 * numberText is found in the item's text, and a log-scaled term from d1.b_2.p against origin. It
 * also adds 0.15 times the pair's int. Both candidates are scored inside compare with the same
 * rules, and nothing is cached between calls.
 */
package app.geocoding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CandidateComparator implements Comparator {
    /**
     * streetName is checked against each item's normalized first part. altNames only matter when
     * those checks fail, numberText enables the number bonus, and a null origin zeroes the
     * distance term.
     */
    public final String streetName;
    public final List altNames;
    public final String numberText;
    public final LatLng2 origin;

    public CandidateComparator(String streetName, ArrayList altNames, String numberText, LatLng2 origin) {

        this.streetName = streetName;
        this.altNames = altNames;
        this.numberText = numberText;
        this.origin = origin;
    }

    public final int compare(Object v1, Object v2) {
        w1.r_2 a = (w1.r_2) v1;
        int typeA = a.a;
        DialogDismissListener itemA = (DialogDismissListener) a.b;
        PlaceSearch searchA = PlaceSearch.INSTANCE;
        final String label;
        // label is the part R1.i.U0 takes from item.a at ',', normalized with
        // PlaceSearch.normalize2. fullLabelA normalizes the whole of item.a and is used only for
        // the alt-name check.
        final String firstPartA = R1.i.U0(itemA.a, ',');
        label = PlaceSearch.normalize2(firstPartA);
        String nameA = itemA.a;
        String fullLabelA = PlaceSearch.normalize2(nameA);
        double a_score;
        // The d flag overrides every name check. -5 times 1.5 contributes -7.5 to the total.
        if (itemA.d) {
            a_score = -5.0;
        } else if (J1.k_2.a(label, this.streetName)) {
            a_score = 0.0;
        } else if (R1.q_2.w0(label, this.streetName, false)) {
            a_score = 1.0;
        } else if (R1.i.x0(label, this.streetName, false)) {
            a_score = 1.8;
        } else if (!this.altNames.isEmpty()) {
            // 2.5 only when every alternative name appears in the full label
            a_score = 2.5;
            // The loop stops at the first alt name that fails the check against the full label,
            // dropping the tier to 4.0, the same as having no alt names.
            Iterator altIteratorA = this.altNames.iterator();

            while (altIteratorA.hasNext()) {
                String sv = (String) altIteratorA.next();
                if (!R1.i.x0(fullLabelA, sv, false)) {
                    a_score = 4.0;
                    break;
                }
            }
        } else {
            a_score = 4.0;
        }

        double a_numMatch;
        if (this.numberText.length() > 0) {
            PlaceSearch searchNumberA = PlaceSearch.INSTANCE;
            // The number is looked for in item.c and item.a joined by a space and normalized, so
            // text in either field can earn the -2.
            String numberLabelA = PlaceSearch.normalize2(itemA.c + " " + nameA);
            a_numMatch = R1.i.x0(numberLabelA, this.numberText, false) ? -2.0 : 0.0;
        } else {
            a_numMatch = 0.0;
        }

        // log(x/1000 + 1) is 0 when x is 0 and grows slowly. For example, x = 9000 gives ln 10 ≈
        // 2.30.
        double distA = this.origin != null ? Math.log(d1.b_2.p(this.origin, itemA.b) / 1000.0 + 1) : 0.0;
        // With a number given, the log term counts 0.3 instead of 1.0. In that case the 2.30 above
        // adds only about 0.69, less than the -2 number bonus.
        double distFactor = this.numberText.length() > 0 ? 0.3 : 1.0;
        // Worked total: int 2, tier 1.0, no number match and null origin give 2×0.15 + 0 + 1.5 + 0
        // = 1.8.
        Double aScore = typeA * 0.15 + (distA * distFactor + a_score * 1.5 + a_numMatch);
        // The second candidate is scored by an exact copy of the rules above, so any scoring
        // change must be made in both halves or the comparison becomes asymmetric.
        w1.r_2 b = (w1.r_2) v2;
        int typeB = b.a;
        DialogDismissListener itemB = (DialogDismissListener) b.b;
        PlaceSearch searchB = PlaceSearch.INSTANCE;
        String firstPartB = R1.i.U0(itemB.a, ',');
        String bLabel = PlaceSearch.normalize2(firstPartB);
        String nameB = itemB.a;
        String fullLabelB = PlaceSearch.normalize2(nameB);
        double b_score;
        if (itemB.d) {
            b_score = -5.0;
        } else if (J1.k_2.a(bLabel, this.streetName)) {
            b_score = 0.0;
        } else if (R1.q_2.w0(bLabel, this.streetName, false)) {
            b_score = 1.0;
        } else if (R1.i.x0(bLabel, this.streetName, false)) {
            b_score = 1.8;
        } else if (!this.altNames.isEmpty()) {
            b_score = 2.5;
            Iterator altIteratorB = this.altNames.iterator();

            while (altIteratorB.hasNext()) {
                String sv = (String) altIteratorB.next();
                if (!R1.i.x0(fullLabelB, sv, false)) {
                    b_score = 4.0;
                    break;
                }
            }
        } else {
            b_score = 4.0;
        }

        double b_numMatch;
        if (this.numberText.length() > 0) {
            PlaceSearch searchNumberB = PlaceSearch.INSTANCE;
            String numberLabelB = PlaceSearch.normalize2(itemB.c + " " + nameB);
            b_numMatch = R1.i.x0(numberLabelB, this.numberText, false) ? -2.0 : 0.0;
        } else {
            b_numMatch = 0.0;
        }

        double distB = this.origin != null ? Math.log(d1.b_2.p(this.origin, itemB.b) / 1000.0 + 1) : 0.0;
        distFactor = this.numberText.length() > 0 ? 0.3 : 1.0;
        Double bScore = typeB * 0.15 + (distB * distFactor + b_score * 1.5 + b_numMatch);
        return d2.b_2.g(aScore, bScore);
    }

}
