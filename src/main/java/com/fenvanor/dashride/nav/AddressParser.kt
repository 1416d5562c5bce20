package com.fenvanor.dashride.nav

/** Normaliza direcciones escritas a mano y las parsea a [Address]. */
object AddressParser {
    private val I = setOf(RegexOption.IGNORE_CASE)

    /** tipo canónico -> patrón de abreviaturas (orden relevante: más específicos primero). */
    private val types = listOf(
        "Avenida Calle" to "(?:avenida|av|avda|avd)\\.? *(?:calle|cl|cll|clle)",
        "Avenida Carrera" to "(?:avenida|av|avda|avd)\\.? *(?:carrera|cra|kra|kr|cr|crr|carr|k)",
        "Carrera" to "(?:carrera|carerra|cra|kra|kr|cr|crr|carr|k)",
        "Calle" to "(?:calle|cl|cll|clle|call)",
        "Diagonal" to "(?:diagonal|diag|dg)",
        "Transversal" to "(?:transversal|transv|trans|tranv|tv|tr)",
        "Avenida" to "(?:avenida|avda|avd|av)",
        "Autopista" to "(?:autopista|autop)",
        "Circular" to "(?:circular|cq|cir)",
    )

    /**
     * Expects the canonical names written by [normalize]. Group 9 holds the meters.
     */
    private val addressRe = Regex(
        "^(Avenida Calle|Avenida Carrera|Calle|Carrera|Diagonal|Transversal|Avenida|Circular) +(\\d+) ?([a-z])?( ?bis)? ?(sur|este|norte|oeste)?(?: *# *| +)(\\d+) ?([a-z])?( ?bis)?(?: *- *(\\d+))?",
        I,
    )

    /** Quita espacios sobrantes, expande abreviaturas y unifica el carácter # (también «no», «nro» y «n°»). */
    fun normalize(raw: String): String {
        var s = raw.trim().replace(Regex("\\s+"), " ")
        for ((canon, pat) in types) {
            // Order of [types] matters: "av calle" must become "Avenida Calle" before "calle"
            // alone rewrites it. Only words followed by a digit are rewritten.
            s = s.replace(Regex("\\b$pat\\.?(?= ?\\d)", I), "$canon ")
        }
        s = s.replace(Regex("\\b(?:no|nro|num|numero|número)\\.? ?(?=\\d)", I), "# ")
        s = s.replace(Regex("[nN][°º] ?(?=\\d)"), "# ")
        // Rewriting an already canonical "Calle 10" yields "Calle  10", and this collapses the
        // double space.
        s = s.replace(Regex("\\s+"), " ")
        s = s.replace(Regex(" ?# ?"), " # ").trim()
        return s
    }

    fun parse(normalized: String): Address? {
        // Se desecha todo lo que viene tras la primera coma.
        val text = normalized.substringBefore(',').trim()
        val m = addressRe.find(text) ?: return null
        // Se requiere el «#» o una placa.
        if ('#' !in normalized && m.groupValues[9].isBlank()) return null
        // Never throws, because every type in the regex is a key of [types].
        val type = types.first { it.first.equals(m.groupValues[1], ignoreCase = true) }.first
        return Address(
            type = type,
            number = m.groupValues[2] + m.groupValues[3].uppercase() + if (m.groupValues[4].isNotBlank()) " Bis" else "",
            suffix = m.groupValues[5].replaceFirstChar { it.uppercase() },
            crossNumber = m.groupValues[6] + m.groupValues[7].uppercase() + if (m.groupValues[8].isNotBlank()) " Bis" else "",
            meters = m.groupValues[9],
        )
    }
}
