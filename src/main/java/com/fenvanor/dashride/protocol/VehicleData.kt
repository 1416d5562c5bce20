package com.fenvanor.dashride.protocol

/**
 * Decoded CMD_REALDATA (0x06) payload. After a leading 0x02 byte, each blob
 * is a sequence of `[tag u8][len u8][value len_bytes LE]` records:
 *
 *   tag 1  : first byte == 0 selects metric, otherwise imperial
 *   tag 2  : speed km/h
 *   tag 3  : RPM
 *   tag 4  : fuel bars
 *   tag 6  : odometer tenths of km
 *   tag 8  : trip A tenths km
 *   tag 9  : trip B tenths km
 *   tag 10 : battery tenths V
 *   tag 21 : dash clock, 3 raw bytes h:m:s
 *   tag 27 : TCS flag, nonzero = on
 */
data class VehicleData(
    val rpm: Int?,
    val speedKmh: Int?,
    val fuelBars: Int?,
    val voltage: Float?,
    val odometerKm: Float?,
    val tripAKm: Float?,
    val tripBKm: Float?,
    val tcsOn: Boolean?,
    val metric: Boolean?,
    val dashClock: String?,
    val raw: Map<Int, ByteArray>,
    val timestamp: Long = System.currentTimeMillis(),
) {
    companion object {
        fun parse(payload: ByteArray): VehicleData? {
            // Payloads that are empty or don't start with 0x02 are rejected whole.
            if (payload.isEmpty() || payload[0] != 2.toByte()) return null
            val pairs = LinkedHashMap<Int, ByteArray>()
            var i = 1
            // Each record needs its tag and length bytes. A record whose value runs past the end
            // stops parsing, and the records before it are kept.
            while (i + 2 <= payload.size) {
                val tag = payload[i].toInt() and 0xFF
                val ln = payload[i + 1].toInt() and 0xFF
                if (i + 2 + ln > payload.size) break
                // A repeated tag overwrites the earlier value.
                pairs[tag] = payload.copyOfRange(i + 2, i + 2 + ln)
                i += 2 + ln
            }
            // Absent or empty tags give null fields. Tag 21 must be exactly 3 bytes, or the clock
            // is null.
            return VehicleData(
                rpm = pairs.parseNum(3)?.toInt(),
                speedKmh = pairs.parseNum(2)?.toInt(),
                fuelBars = pairs.parseNum(4)?.toInt(),
                voltage = pairs.parseTenth(10),
                odometerKm = pairs.parseTenth(6),
                tripAKm = pairs.parseTenth(8),
                tripBKm = pairs.parseTenth(9),
                tcsOn = pairs.parseFlag(27),
                // tag 1 first byte == 0 means metric
                metric = pairs[1]?.firstOrNull()?.let { it.toInt() == 0 },
                dashClock = pairs[21]?.takeIf { it.size == 3 }?.let { c ->
                    "%02d:%02d:%02d".format(
                        c[0].toInt(), c[1].toInt(), c[2].toInt())
                },
                raw = pairs,
            )
        }

        /** Unsigned LE integer from a parameter slot;
         *  a lone byte >= 0xFE is the "no data" sentinel. */
        private fun Map<Int, ByteArray>.parseNum(tag: Int): Long? {
            val v = this[tag] ?: return null
            if (v.isEmpty()) return null
            var n = 0L
            // Bytes are folded from last to first, so [0x10, 0x27] gives 0x2710 = 10000.
            for (j in v.indices.reversed()) n = (n shl 8) or (v[j].toLong() and 0xFF)
            // Only a one-byte value is checked, so a multi-byte 0xFF value stays a number.
            return if (v.size == 1 && n >= 0xFE) null else n
        }

        /**
         * A value of 1234 tenths gives 123.4.
         */
        private fun Map<Int, ByteArray>.parseTenth(tag: Int): Float? =
            parseNum(tag)?.let { it / 10f }

        /**
         * An empty value gives null, and any nonzero first byte gives true.
         */
        private fun Map<Int, ByteArray>.parseFlag(tag: Int): Boolean? =
            this[tag]?.firstOrNull()?.let { it.toInt() != 0 }
    }
}
