/*
 * Checks AddressParser in the two stages that the parse helper chains: normalize, then parse.
 * Normalization expands abbreviated street types that come before a number and unifies the number
 * sign to #. Parsing splits a Colombian address into an Address of street type, number, suffix,
 * cross street and meters, or gives null.
 */
package com.fenvanor.dashride.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AddressParserTest {
    private fun parse(raw: String) = AddressParser.parse(AddressParser.normalize(raw))

    @Test fun normalizeExpandsStreetTypesBeforeANumberAndUnifiesTheNumberSign() {
        assertEquals("Calle 10 # 5-20", AddressParser.normalize("  cll 10  no 5-20"))
        assertEquals("Carrera 7 # 45-10", AddressParser.normalize("Cra. 7 N°45-10"))
        assertEquals("Avenida Calle 26 # 68-35", AddressParser.normalize("av cl 26#68-35"))
        assertEquals("Diagonal 3 # 2-1", AddressParser.normalize("dg 3 nro. 2-1"))
        // Without a following digit the abbreviation is left as written, lowercase included.
        assertEquals("cl real 5", AddressParser.normalize("cl real 5"))     // not followed by a digit
    }

    @Test fun colombianAddressSplitsIntoStreetCrossStreetAndMeters() {
        assertEquals(Address("Calle", "10", "", "5", "20"), parse("Calle 10 # 5-20"))
        // Letter and bis suffixes are capitalised and kept with the number, sur goes to its own
        // field, and spaces around the dash are accepted.
        assertEquals(Address("Carrera", "7A Bis", "Sur", "45B", "10"), parse("kr 7a bis sur # 45b - 10"))
        // A missing meters part is an empty string, not a failure.
        assertEquals(Address("Transversal", "3", "", "2", ""), parse("tv 3 # 2"))
    }

    @Test fun needsTheNumberSignOrMetersAndAStreetType() {
        // The dash between cross street and meters is enough without #. With neither, or with a
        // word that is not a street type, parse gives null.
        assertEquals(Address("Carrera", "17", "", "38", "25"), parse("Carrera 17 38-25"))
        assertNull(parse("Calle 10 5"))
        assertNull(parse("Parque 93 # 5-20"))
    }
}
