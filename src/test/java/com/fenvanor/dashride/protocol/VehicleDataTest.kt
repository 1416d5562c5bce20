/*
 * Checks VehicleData.parse on payloads that start with 0x02, followed by records of tag, length
 * and value bytes. Multi-byte values are little-endian, and distances and voltage are in tenths.
 * Each tag seen is kept in raw. A value that cannot be read becomes null instead of failing the
 * whole parse.
 */
package com.fenvanor.dashride.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VehicleDataTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun eachRecordDecodesToItsField() {
        val v = VehicleData.parse(bytes(2,
            1, 1, 0,                    // metric
            2, 1, 40,                   // km/h
            3, 2, 0x10, 0x27,           // rpm, LE 0x2710
            4, 1, 5,                    // fuel bars
            6, 4, 0x3A, 0xE2, 0x01, 0,  // odometer 123450 tenths
            8, 2, 0xEB, 0x03,           // trip A 1003 tenths
            9, 1, 7,                    // trip B 7 tenths
            10, 2, 0x8A, 0,             // battery 138 tenths of V
            21, 3, 13, 5, 9,            // dash clock
            27, 1, 2))!!                // TCS, any nonzero
        // Tag 1 with value 0 decodes as metric true.
        assertEquals(true, v.metric)
        assertEquals(40, v.speedKmh)
        assertEquals(10000, v.rpm)
        assertEquals(5, v.fuelBars)
        // 0x0001E23A is 123450 tenths, so 12345.0 km.
        assertEquals(12345.0f, v.odometerKm!!, 0.001f)
        assertEquals(100.3f, v.tripAKm!!, 0.001f)
        assertEquals(0.7f, v.tripBKm!!, 0.001f)
        // 138 tenths of a volt is 13.8 V.
        assertEquals(13.8f, v.voltage!!, 0.001f)
        assertEquals("13:05:09", v.dashClock)
        assertEquals(true, v.tcsOn)
        // raw holds all ten tags given.
        assertEquals(setOf(1, 2, 3, 4, 6, 8, 9, 10, 21, 27), v.raw.keys)
    }

    @Test fun payloadWithoutTheLeading02IsRejected() {
        assertNull(VehicleData.parse(ByteArray(0)))
        // An empty payload, and one led by tag 1 instead of 0x02, both give null.
        assertNull(VehicleData.parse(bytes(1, 2, 1, 40)))
    }

    @Test fun loneFEorFFByteAndMalformedValuesGiveNull() {
        // Speed and rpm carry the lone 0xFE and 0xFF bytes, fuel carries two 0xFF bytes, the
        // battery value has length 0, and the clock has only two bytes.
        val v = VehicleData.parse(bytes(2, 2, 1, 0xFE, 3, 1, 0xFF, 4, 2, 0xFF, 0xFF, 10, 0, 21, 2, 1, 2))!!
        assertNull(v.speedKmh)
        assertNull(v.rpm)
        assertEquals(0xFFFF, v.fuelBars)           // only a one-byte value is the sentinel
        assertNull(v.voltage)                      // empty value
        assertNull(v.dashClock)                    // clock needs exactly three bytes
        assertNull(v.tcsOn); assertNull(v.metric)  // absent tags
    }

    @Test fun aTruncatedRecordEndsParsingAndARepeatedTagOverwrites() {
        // Speed 30 is overwritten by 50, and fuel reads 6. Tag 3 then claims 9 bytes with only 4
        // left, so parsing stops: rpm stays null and the later fuel value 7 is never read.
        val v = VehicleData.parse(bytes(2, 2, 1, 30, 2, 1, 50, 4, 1, 6, 3, 9, 4, 1, 7))!!
        assertEquals(50, v.speedKmh)
        assertEquals(6, v.fuelBars)
        assertNull(v.rpm)
    }
}
