/*
 * Rewrites a free-text street address into one canonical spelling. normalize collapses whitespace
 * runs to single spaces and expands every street-type abbreviation that is directly followed by a
 * number into the full name from streetPatterns. It then turns number words and the n°/nº sign
 * into "#" and pads each "#" with single spaces. Both the abbreviation and number-word patterns
 * compile with flags built from regexOptions.
 */
package app.geocoding;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AddressNormalizer {
    public static final Set regexOptions = Collections.singleton(R1.g_2.IGNORE_CASE);

    /**
     * Entries are applied in list order. The Avenida Calle and Avenida Carrera compounds are
     * therefore rewritten before the plain Carrera, Calle and Avenida entries run on the same
     * text. Note that a lone "k" also counts as Carrera.
     */
    public static final List streetPatterns = w1.h.E(new v1.c_2[]{new v1.c_2("Avenida Calle", "(?:avenida|av|avda|avd)\\.? *(?:calle|cl|cll|clle)"), new v1.c_2("Avenida Carrera", "(?:avenida|av|avda|avd)\\.? *(?:carrera|cra|kra|kr|cr|crr|carr|k)"), new v1.c_2("Carrera", "(?:carrera|carerra|cra|kra|kr|cr|crr|carr|k)"), new v1.c_2("Calle", "(?:calle|cl|cll|clle|call)"), new v1.c_2("Diagonal", "(?:diagonal|diag|dg)"), new v1.c_2("Transversal", "(?:transversal|transv|trans|tranv|tv|tr)"), new v1.c_2("Avenida", "(?:avenida|avda|avd|av)"), new v1.c_2("Autopista", "(?:autopista|autop)"), new v1.c_2("Circular", "(?:circular|cq|cir)")});

    public static final R1.f_2 streetRegex = new R1.f_2(regexOptions);

    public static final String normalize(String raw) {
        J1.k_2.e(raw, "raw");
        String trimmed = R1.i.X0(raw).toString();
        Pattern whitespace = Pattern.compile("\\s+");
        J1.k_2.e(trimmed, "input");
        String input = whitespace.matcher(trimmed).replaceAll(" ");

        // Expand street type abbreviations that precede a number
        for (Object entry : streetPatterns) {
            v1.c_2 repl = (v1.c_2) entry;
            String name = (String) repl.a;
            // The \b anchors the abbreviation at a word start, and \.? swallows a trailing period.
            // The lookahead requires a digit after at most one space without consuming it.
            // Examples: "cl.45" becomes "Calle 45", and "Cl 45" becomes "Calle  45", with the
            // extra space collapsed later. Words not followed by a number, as in "Calle Real", are
            // left untouched.
            String pattern = "\\b" + (String) repl.b + "\\.?(?= ?\\d)";
            J1.k_2.e(pattern, "pattern");
            Set options = regexOptions;
            J1.k_2.e(options, "options");
            int flags = 0;

            for (Object element : options) {
                flags |= ((R1.g_2) element).a();
            }

            // When the CASE_INSENSITIVE bit (2) is set, UNICODE_CASE (64) is added so that case
            // folding also covers non-ASCII letters.
            if ((flags & 2) != 0) {
                flags |= 64;
            }

            Pattern nativePattern = Pattern.compile(pattern, flags);
            J1.k_2.d(nativePattern, "compile(...)");
            String replacement = name + " ";
            J1.k_2.e(replacement, "replacement");
            // The replacement ends in a space, so a compound like "Avenida Carrera  7" keeps two
            // spaces before the digit. That means the later plain Carrera lookahead, which allows
            // only one space, does not match it again.
            input = nativePattern.matcher(input).replaceAll(replacement);
            J1.k_2.d(input, "replaceAll(...)");
        }

        Set options = regexOptions;
        J1.k_2.e(options, "options");
        int flags = 0;
        for (Object element : options) {
            flags |= ((R1.g_2) element).a();
        }

        // A number word with an optional period and at most one space before a digit becomes "# ".
        // For example, "nro. 12" becomes "# 12". The \b keeps matches from starting mid-word.
        Pattern numberWord = Pattern.compile("\\b(?:no|nro|num|numero|n\u00famero)\\.? ?(?=\\d)",
                (flags & 2) != 0 ? flags | 64 : flags);
        input = numberWord.matcher(input).replaceAll("# ");

        // This runs without the case flags; the [nN] class covers both cases, followed by the
        // degree sign or the masculine ordinal indicator.
        Pattern numberSign = Pattern.compile("[nN][\u00b0\u00ba] ?(?=\\d)");
        input = numberSign.matcher(input).replaceAll("# ");

        // The earlier replacements can leave doubled spaces, so whitespace is collapsed again
        // before the "#" padding.
        Pattern spaces = Pattern.compile("\\s+");
        input = spaces.matcher(input).replaceAll(" ");

        Pattern hash = Pattern.compile(" ?# ?");
        // Example: "Calle 45#12" becomes "Calle 45 # 12". Because this runs after the collapse,
        // each "#" ends up with exactly one space on each side.
        input = hash.matcher(input).replaceAll(" # ");

        return R1.i.X0(input).toString();
    }
}
