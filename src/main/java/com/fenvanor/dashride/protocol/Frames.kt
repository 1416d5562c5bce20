package com.fenvanor.dashride.protocol

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Framing of the dash link. Every message uses the same frame header:
 *
 *   `FE FE FE FE | cmd | len_h | len_l | cks | payload(len) | pcks`
 *
 * `cks` = (len_h + len_l) & 0xff; `pcks` is a single byte = sum(cmd..last
 * payload byte) & 0xff. STREAM frames have no trailing `pcks` and count
 * their length in 32-byte blocks.
 */
object Frames {
    /**
     * Four 0xFE bytes mark every frame start, and Parser hunts for this run to resynchronise.
     */
    private val SYNC = byteArrayOf(0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte())

    const val CMD_STREAM: Int = 0x1D
    const val CMD_REALDATA: Int = 0x06
    const val CMD_NOTIFY_POSTED: Int = 0xA5
    const val CMD_NOTIFY_REMOVED: Int = 0xA6
    const val CMD_SCREEN_SIZE: Int = 0xB0

    const val CMD_ACK_OK: Int = 0x32
    const val CMD_ACK_OK2: Int = 0x33
    const val CMD_ERROR: Int = 0x34
    const val CMD_DEVICE_INFO: Int = 0xFD
    const val CMD_NAV_MODE: Int = 0xA0

    // CMD_NAV_MODE payload bytes
    const val NAV_MODE_EXIT = 2
    const val NAV_MODE_MIRROR_EXIT = 3
    const val NAV_MODE_SIMPLE = 5
    const val NAV_MODE_MAP = 6
    const val NAV_MODE_MIRROR = 7

    // STREAM body kind byte
    const val STREAM_JPEG = 0
    const val STREAM_H264 = 2

    fun command(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val len = payload.size
        val h = (len shr 8) and 0xFF
        val l = len and 0xFF
        // The header check byte is the low 8 bits of both length bytes: a 300-byte payload gives
        // h=1, l=44, cks=45.
        val cks = (h + l) and 0xFF
        // The frame is eight header bytes, then the payload, then one trailing checksum byte.
        val out = ByteArray(9 + len)
        var i = 0
        for (b in SYNC) out[i++] = b
        out[i++] = cmd.toByte(); out[i++] = h.toByte(); out[i++] = l.toByte(); out[i++] = cks.toByte()
        for (b in payload) out[i++] = b
        // The sum covers cmd, both length bytes, cks and the payload (out[4] to out[7+len]) but
        // not the sync run.
        val pcks = (out.sliceArray(4 until 8 + len).sumOf { (it.toInt() and 0xFF) }) and 0xFF
        out[i] = pcks.toByte()
        return out
    }

    /**
     * Build one STREAM frame from one already-encoded image. The 8-byte frame
     * header is followed by a fixed 32-byte internal header and the data,
     * padded to a 32-byte multiple; width/height are only written when
     * width > 0.
     */
    fun stream(
        data: ByteArray,
        frameId: Int,
        kind: Int = STREAM_JPEG,
        width: Int = 0,
        height: Int = 0,
    ): ByteArray {
        val padded = ((data.size + 31) / 32) * 32
        // length field counts 32-byte blocks: internal header plus padded data
        val blocks = (padded + 32) / 32
        // 100 data bytes pad to 128, which gives 5 blocks and a 168-byte frame with no trailing
        // checksum.
        val out = ByteArray(8 + 32 + padded)
        val h = blocks shr 8
        // toByte() keeps only the low 8 bits, so l needs no mask here.
        val l = blocks
        val cks = (h + l) and 0xFF
        var i = 0
        for (b in SYNC) out[i++] = b
        out[i++] = CMD_STREAM.toByte(); out[i++] = h.toByte(); out[i++] = l.toByte(); out[i] = cks.toByte()
        // header (offset 8): u32 LE data_len, u16 byte sum of data, u8 port,
        // u8 kind, u32 LE frame_id; optionally u16 width + u16 height.
        val hdr = ByteBuffer.wrap(out, 8, 32).order(ByteOrder.LITTLE_ENDIAN)
        hdr.putInt(data.size)
        var sum = 0
        // The running sum wraps at 16 bits to fit the u16 field.
        for (b in data) sum = (sum + (b.toInt() and 0xFF)) and 0xFFFF
        hdr.putShort(sum.toShort())
        hdr.put(0.toByte())                // port
        hdr.put(kind.toByte())
        hdr.putInt(frameId)
        // The fields end at offset 12, or 16 with the size, and the rest of the 32-byte header
        // stays zero. Height is written only together with a positive width.
        if (width > 0) { hdr.putShort(width.toShort()); hdr.putShort(height.toShort()) }
        // Data starts after the 8-byte frame header and the 32-byte internal header. The zero
        // padding comes from the fresh array.
        data.copyInto(out, 40)
        return out
    }

    /**
     * CMD_NOTIFY_POSTED payload: three u8-length-prefixed UTF-8 strings
     * (package, title, text), each truncated to 255 bytes at a character
     * boundary.
     */
    @Throws(IOException::class)
    fun notification(pkg: String, title: String, text: String): ByteArray {
        // Each part is at most 255 bytes, so its length fits in one byte.
        val parts = listOf(pkg, title, text).map { utf8Truncate(it, 255) }
        val out = ByteArrayOutputStream()
        // All three length bytes are written first, then the three strings back to back.
        for (p in parts) out.write(p.size)
        for (p in parts) out.write(p)
        return out.toByteArray()
    }

    fun utf8Truncate(s: String, max: Int): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        if (b.size <= max) return b
        var end = max
        // This steps back over UTF-8 continuation bytes (10xxxxxx), so the cut lands before a lead
        // byte and no character is split.
        while (end > 0 && (b[end].toInt() and 0xC0) == 0x80) end--
        return b.copyOf(end)
    }

    /**
     * checksumOk reports whether pcks matched. Frames with a bad pcks are still returned.
     */
    data class Frame(val cmd: Int, val payload: ByteArray, val checksumOk: Boolean)

    /** Stateful sync-hunting parser. Feed raw bytes, get frames. */
    class Parser {
        private var buf = ByteArray(0)

        fun feed(data: ByteArray, len: Int = data.size): List<Frame> {
            // Only the first len bytes of data are appended, after any bytes left over from
            // earlier feeds.
            buf = buf + data.copyOf(len)
            val out = ArrayList<Frame>()
            while (true) {
                val start = indexOfSync()
                if (start < 0) {
                    // The last 3 bytes are kept because a sync run may be split across two feeds.
                    if (buf.size > 3) buf = buf.copyOfRange(buf.size - 3, buf.size)
                    break
                }
                if (start > 0) buf = buf.copyOfRange(start, buf.size)
                // Nine bytes is the smallest frame: the header plus pcks with an empty payload.
                if (buf.size < 9) break
                val h = buf[5].toInt() and 0xFF
                val l = buf[6].toInt() and 0xFF
                val cks = buf[7].toInt() and 0xFF
                // A failed header check means a false sync. Dropping one byte lets the hunt resume
                // at the next position.
                if (((h + l) and 0xFF) != cks) { buf = buf.copyOfRange(1, buf.size); continue }
                val dataLen = (h shl 8) or l
                val frameLen = 9 + dataLen
                // The frame is incomplete, so the buffer is kept until more bytes arrive.
                if (buf.size < frameLen) break
                val pckStart = 8 + dataLen
                val pcks = buf[pckStart].toInt() and 0xFF
                val expect = ((4 until pckStart).sumOf { (buf[it].toInt() and 0xFF) }) and 0xFF
                out.add(Frame(buf[4].toInt() and 0xFF, buf.copyOfRange(8, pckStart), pcks == expect))
                buf = buf.copyOfRange(frameLen, buf.size)
            }
            return out
        }

        private fun indexOfSync(): Int {
            val n = buf.size - 4
            // For buffers shorter than 4 bytes the range is empty and -1 is returned.
            for (i in 0..n) {
                if (buf[i] == SYNC[0] && buf[i + 1] == SYNC[1] && buf[i + 2] == SYNC[2] && buf[i + 3] == SYNC[3]) return i
            }
            return -1
        }
    }
}
