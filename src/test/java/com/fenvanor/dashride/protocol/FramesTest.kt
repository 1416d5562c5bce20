/*
 * Checks Frames' builders and its streaming Parser byte for byte. A command frame is four 0xFE
 * sync bytes, then command, a two-byte length and a check byte equal to the sum of the length
 * bytes, then the payload and a trailing sum byte. Stream frames add a 32-byte little-endian info
 * header and pad the data into blocks. Parser is fed chunks and returns every complete frame
 * found, carrying partial input over between feeds.
 */
package com.fenvanor.dashride.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FramesTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun u(b: Byte) = b.toInt() and 0xFF

    @Test fun commandFrameHasSyncLengthHeaderCheckAndPayloadSum() {
        val payload = ByteArray(300) { (it * 7).toByte() }
        val f = Frames.command(0x06, payload)
        // Nine framing bytes: four sync, command, two length bytes, the header check and the
        // trailing sum.
        assertEquals(9 + 300, f.size)
        // Length 300 is big-endian 1, 44, and the header check is their sum, 45.
        assertArrayEquals(bytes(0xFE, 0xFE, 0xFE, 0xFE, 0x06, 1, 44, 45), f.copyOf(8))
        assertArrayEquals(payload, f.copyOfRange(8, 308))
        // The trailing byte is the low eight bits of the sum of everything after the sync, header
        // check included.
        val sum = 0x06 + 1 + 44 + 45 + payload.sumOf { u(it) }
        assertEquals(sum and 0xFF, u(f[308]))
        // With an empty payload the length and check are 0, and the sum is just the command.
        assertArrayEquals(bytes(0xFE, 0xFE, 0xFE, 0xFE, 0x32, 0, 0, 0, 0x32), Frames.command(0x32))
    }

    @Test fun streamFrameCountsBlocksAndCarriesLittleEndianInfoHeader() {
        val data = ByteArray(300) { 0xFF.toByte() }           // pads to 320: 1 + 10 blocks
        val f = Frames.stream(data, frameId = 0x01020304, kind = Frames.STREAM_H264, width = 800, height = 352)
        assertEquals(8 + 32 + 320, f.size)
        // For command 0x1D the length field counts 32-byte blocks: 11 is one for the info header
        // plus ten of data, and the check is 0 + 11.
        assertArrayEquals(bytes(0xFE, 0xFE, 0xFE, 0xFE, 0x1D, 0, 11, 11), f.copyOf(8))
        val h = ByteBuffer.wrap(f, 8, 32).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(300, h.int)
        assertEquals((300 * 0xFF) and 0xFFFF, h.short.toInt() and 0xFFFF)   // data sum wraps at 16 bits
        assertEquals(0, h.get().toInt())
        assertEquals(Frames.STREAM_H264, h.get().toInt())
        assertEquals(0x01020304, h.int)
        assertEquals(800, h.short.toInt()); assertEquals(352, h.short.toInt())
        assertArrayEquals(data, f.copyOfRange(40, 340))
        // The 20 padding bytes after the data are all zero.
        assertTrue(f.copyOfRange(340, 360).all { it == 0.toByte() })
        // Without a width neither size is written.
        val noSize = Frames.stream(data, 1, height = 352)
        // Bytes 20 to 39 are width, height and the rest of the info block. Without a width even
        // the given height stays zero.
        assertTrue(noSize.copyOfRange(20, 40).all { it == 0.toByte() })
    }

    @Test fun notificationIsThreeLengthsThenTextsCutAtACharacterBoundary() {
        val n = Frames.notification("a.b", "é".repeat(200), "hi")
        // 400 bytes of two-byte characters cut to 255 would split one: 254 are kept.
        assertArrayEquals(bytes(3, 254, 2), n.copyOf(3))
        // The texts follow the three lengths with no separators between them.
        assertEquals("a.b" + "é".repeat(127) + "hi", String(n, 3, n.size - 3, Charsets.UTF_8))
    }

    @Test fun parserFindsFramesAcrossSplitReadsAndSkipsGarbageAndFalseSyncs() {
        val a = Frames.command(0x32, bytes(1, 2, 3))
        val b = Frames.command(0xFD, bytes(0xFC))
        // Garbage, a partial sync, and a sync whose header check fails (0+5 != 0).
        val stream = bytes(0x11, 0xFE, 0xFE, 0x22) + bytes(0xFE, 0xFE, 0xFE, 0xFE, 0x06, 0, 5, 0) + a + bytes(0x7F) + b
        val p = Frames.Parser()
        val got = stream.map { p.feed(byteArrayOf(it)) }.flatten()   // one byte per read
        // The stray 0x7F between the two frames is skipped as well.
        assertEquals(listOf(0x32, 0xFD), got.map { it.cmd })
        assertArrayEquals(bytes(1, 2, 3), got[0].payload)
        assertTrue(got.all { it.checksumOk })
        // Only the first len bytes of a read buffer are taken.
        val buf = a + Frames.command(0x34)
        // The length argument limits the read to a's bytes, so the 0x34 frame also in the buffer
        // is not parsed.
        assertEquals(listOf(0x32), Frames.Parser().feed(buf, a.size).map { it.cmd })
    }

    @Test fun parserFlagsABadPayloadChecksumAndCarriesOn() {
        // Bumping the last byte spoils only the sum. The frame is still returned, flagged false,
        // and the next frame parses normally.
        val bad = Frames.command(0x06, bytes(2, 3, 40)).also { it[it.size - 1]++ }
        val got = Frames.Parser().feed(bad + Frames.command(0x33))
        assertEquals(listOf(0x06 to false, 0x33 to true), got.map { it.cmd to it.checksumOk })
    }
}
