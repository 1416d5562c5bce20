/*
 * Checks Activation.canonical: input is trimmed, spaces, dashes and underscores are dropped and
 * letters uppercased, and dashes come back only for a fourteen-character token that starts with
 * DR.
 */
package com.fenvanor.dashride.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ActivationTest {
    @Test fun aFourteenCharacterDrTokenGetsItsDashesBack() {
        assertEquals("DR-1234-5678-ABCD", Activation.canonical(" dr-1234 5678_abcd "))
        assertEquals("DR-1234-5678-ABCD", Activation.canonical("DR-1234-5678-ABCD"))
    }

    @Test fun anyOtherTokenStaysCompactUppercase() {
        assertEquals("DR12345678ABC", Activation.canonical("dr-1234-5678-abc"))
        assertEquals("XR12345678ABCD", Activation.canonical("xr-1234-5678-abcd"))
    }
}
