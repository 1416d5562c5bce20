/*
 * Tests BikeLink.readDeviceInfo over a socket to a DashUnit on the loopback port. Each test starts
 * one unit and connects one link to it. A test can replace the next device-info answer through
 * answerWith. tearDown closes the link before stopping the unit.
 */
package com.fenvanor.dashride.link

import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dash.DashUnit

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val dash = DashUnit().start()
    private val link = BikeLink("127.0.0.1", dash.port()).also { it.connect(null) }

    @After fun tearDown() { link.close(); dash.stop() }

    /** The dash answers the next 0xFD command with this ack payload instead of its own. */
    private fun answerWith(vararg p: Int) {
        // Silencing the unit first keeps it from sending its own ack, so the raw frame sent from
        // the thread is the only answer. The thread waits for the 0xFD command, so readDeviceInfo
        // has to be called after this.
        dash.setSilent(true)
        thread(isDaemon = true) {
            dash.awaitCommand(DashUnit.DEVICE_INFO, 2000)
            dash.sendRaw(DashUnit.frame(DashUnit.ACK, ByteArray(p.size) { p[it].toByte() }))
        }
    }

    @Test fun deviceInfoEntriesAreBigEndianValuesUnderTheirNames() {
        assertEquals(mapOf("Modelo" to 0x25, "Hardware" to 3, "MCU" to 0x0102, "Firmware" to 0x010407),
            link.readDeviceInfo())
    }

    @Test fun unknownTagsAreSkippedAndATruncatedEntryEndsParsing() {
        // After the leading 0xFC, records are tag, length, value. Tag 9 is unknown and skipped.
        // Tag 1 with 0, 5 becomes Modelo 5. Tag 4 claims 3 bytes but only 1 is left, so parsing
        // stops there.
        answerWith(0xFC, 9, 1, 7, 1, 2, 0, 5, 4, 3, 1)
        assertEquals(mapOf("Modelo" to 5), link.readDeviceInfo())
    }

    @Test fun anAnswerNotLedByFCIsNoDeviceInfo() {
        // An answer led by 0xFD instead of 0xFC gives null, not an empty map.
        answerWith(0xFD, 1, 1, 5)
        assertNull(link.readDeviceInfo())
    }
}
