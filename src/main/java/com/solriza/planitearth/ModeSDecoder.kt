package com.solriza.planitearth

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodes Mode S extended squitters (DF17/DF18) from a 2 MHz magnitude stream: one sample per
 * half microsecond, so a bit is two samples and the preamble sixteen. Aircraft are kept by ICAO
 * address with their identification, altitude, CPR position and velocity.
 */
class ModeSDecoder {
    /** The receiver's own position, used to decode a single CPR frame locally. */
    @JvmField var refLatitude = Double.NaN
    @JvmField var refLongitude = Double.NaN

    var chunkCount = 0L
    var totalBytes = 0L
    val magnitudes = ArrayList<Int>()
    var minMagnitude = 0
    var maxMagnitude = 0
    var meanMagnitude = 0.0
    var preambles = 0L
    var frames = 0L
    var corrected = 0L
    val aircraft = HashMap<String, AircraftState>()

    /** Takes interleaved unsigned 8-bit I/Q bytes as librtlsdr delivers them; only count are new. */
    @Synchronized
    fun feed(count: Int, bytes: ByteArray) {
        require(count in 0..bytes.size)
        chunkCount += 1
        totalBytes += count.toLong()
        var mn = Int.MAX_VALUE; var mx = 0; var sum = 0L
        val pairs = count / 2
        for (k in 0 until pairs) {
            val i = (bytes[2 * k].toInt() and 0xFF) - 127.5
            val q = (bytes[2 * k + 1].toInt() and 0xFF) - 127.5
            // Full scale, about 180, becomes about 65000, the range HackRF magnitudes use.
            val m = (sqrt(i * i + q * q) * 360.0).toInt()
            magnitudes += m
            mn = min(mn, m); mx = max(mx, m); sum += m
        }
        if (pairs > 0) {
            minMagnitude = mn; maxMagnitude = mx; meanMagnitude = sum.toDouble() / pairs
        }
        scanPreambles()
    }

    /**
     * Looks for preambles in the buffered magnitudes and decodes the message behind each. Samples
     * that can no longer start a full message are dropped; the rest wait for the next block.
     */
    fun scanPreambles() {
        val m = magnitudes
        val span = PREAMBLE_SAMPLES + LONG_BITS * 2
        var i = 0
        while (i + span <= m.size) {
            if (isPreamble(i)) {
                preambles += 1
                val message = demodulate(i + PREAMBLE_SAMPLES)
                if (message != null && decode(message, System.currentTimeMillis())) {
                    i += span
                    continue
                }
            }
            i++
        }
        m.subList(0, i).clear()
    }

    private fun isPreamble(i: Int): Boolean {
        val m = magnitudes
        // Pulses at 0, 1, 3.5 and 4.5 us: samples 0, 2, 7 and 9 stand above their neighbours.
        if (!(m[i] > m[i + 1] && m[i + 1] < m[i + 2] && m[i + 2] > m[i + 3] && m[i + 3] < m[i] &&
                m[i + 4] < m[i] && m[i + 5] < m[i] && m[i + 6] < m[i] &&
                m[i + 7] > m[i + 8] && m[i + 8] < m[i + 9] && m[i + 9] > m[i + 6])
        ) {
            return false
        }
        val high = (m[i] + m[i + 2] + m[i + 7] + m[i + 9]) / 6
        if (m[i + 4] >= high || m[i + 5] >= high) return false
        // The gap before the data must be quiet.
        for (k in 11..14) if (m[i + k] >= high) return false
        return true
    }

    /** Pulse-position bits: the higher half of each bit period decides it. Null for DF < 16 short frames. */
    private fun demodulate(start: Int): ByteArray? {
        val m = magnitudes
        val message = ByteArray(LONG_BITS / 8)
        for (bit in 0 until LONG_BITS) {
            val first = m[start + bit * 2]
            val second = m[start + bit * 2 + 1]
            if (first > second) {
                message[bit / 8] = (message[bit / 8].toInt() or (0x80 ushr (bit % 8))).toByte()
            }
        }
        val df = (message[0].toInt() and 0xFF) ushr 3
        return if (df == 17 || df == 18) message else null
    }

    /** Checks the CRC (fixing one flipped bit) and applies an ADS-B message; false if rejected. */
    fun decode(message: ByteArray, nowMs: Long): Boolean {
        var syndrome = checksum(message) xor parity(message)
        if (syndrome != 0) {
            val bit = ProtocolValidator.registerMasks().indexOf(syndrome)
            if (bit < 0) return false
            PaletteTables.flipBit(bit, message)
            syndrome = checksum(message) xor parity(message)
            if (syndrome != 0) return false
            corrected += 1
        }
        frames += 1
        val hex = String.format("%02x%02x%02x", message[1], message[2], message[3])
        val plane = aircraft.getOrPut(hex) { AircraftState(hex) }
        plane.lastSeenMs = nowMs
        val me = ByteArray(7)
        System.arraycopy(message, 4, me, 0, 7)
        val tc = field(me, 1, 5)
        when (tc) {
            in 1..4 -> {
                plane.category = "${'A' + (4 - tc)}${field(me, 6, 3)}"
                val callsign = StringBuilder()
                for (c in 0 until 8) callsign.append(CALLSIGN_CHARS[field(me, 9 + c * 6, 6)])
                plane.callsign = callsign.toString().replace("#", "").trim()
            }
            in 9..18, in 20..22 -> {
                val altitude = field(me, 9, 12)
                // Only the 25 ft encoding (Q bit set) is read; Gillham-coded altitudes stay unset.
                if (altitude and 0x10 != 0) {
                    val n = ((altitude and 0xFE0) ushr 1) or (altitude and 0x0F)
                    plane.altitudeBaro = n * 25.0 - 1000.0
                }
                val frame = CprFrame(field(me, 23, 17), field(me, 40, 17), nowMs)
                if (field(me, 22, 1) == 0) plane.evenFrame = frame else plane.oddFrame = frame
                updatePosition(plane, field(me, 22, 1) == 1, nowMs)
            }
            19 -> {
                val subtype = field(me, 6, 3)
                if (subtype == 1 || subtype == 2) {
                    val ew = field(me, 15, 10)
                    val ns = field(me, 26, 10)
                    // A zero speed field means no information.
                    if (ew != 0 && ns != 0) {
                        val scale = if (subtype == 2) 4 else 1
                        val vx = (ew - 1) * scale * (if (field(me, 14, 1) == 1) -1 else 1)
                        val vy = (ns - 1) * scale * (if (field(me, 25, 1) == 1) -1 else 1)
                        plane.groundSpeed = sqrt((vx * vx + vy * vy).toDouble())
                        plane.track = (Math.toDegrees(atan2(vx.toDouble(), vy.toDouble())) + 360.0) % 360.0
                    }
                    val rate = field(me, 38, 9)
                    if (rate != 0) {
                        plane.verticalRate = (rate - 1) * 64.0 * (if (field(me, 37, 1) == 1) -1 else 1)
                    }
                    plane.lastVelMs = nowMs
                }
            }
        }
        return true
    }

    /**
     * A fresh even/odd pair (10 s apart at most) is decoded globally; otherwise the newest frame is
     * decoded against the reference position when one is set.
     */
    private fun updatePosition(plane: AircraftState, oddNewest: Boolean, nowMs: Long) {
        val even = plane.evenFrame
        val odd = plane.oddFrame
        var position = if (even != null && odd != null && abs(even.timeMs - odd.timeMs) <= 10_000L) {
            globalPosition(even, odd, oddNewest)
        } else {
            null
        }
        var source = "global"
        if (position == null && refLatitude.isFinite() && refLongitude.isFinite()) {
            position = localPosition(if (oddNewest) odd!! else even!!, oddNewest, refLatitude, refLongitude)
            source = "local"
        }
        if (position != null) {
            plane.cprSource = source
            plane.latitude = position[0]
            plane.longitude = position[1]
            plane.lastPosMs = nowMs
        }
    }

    /** Aircraft heard since sinceMs, those with a position only when within radiusNm of lat/lon. */
    @Synchronized
    fun getAircraft(lat: Double, lon: Double, radiusNm: Double, sinceMs: Long, positionedOnly: Boolean): ArrayList<Map<String, Any>> {
        val nowMs = System.currentTimeMillis()
        val planes = ArrayList<Map<String, Any>>()
        for (plane in aircraft.values) {
            if (plane.lastSeenMs < sinceMs) continue
            val planeLat = plane.latitude
            val planeLon = plane.longitude
            if (planeLat == null || planeLon == null) {
                if (!positionedOnly) planes.add(plane.toMap(nowMs))
            } else if (distanceNm(lat, lon, planeLat, planeLon) <= radiusNm) {
                planes.add(plane.toMap(nowMs))
            }
        }
        return planes
    }

    @Synchronized
    fun status(): String =
        "chunks=$chunkCount bytes=$totalBytes preambles=$preambles frames=$frames corrected=$corrected " +
            "aircraft=${aircraft.size} magnitude=$minMagnitude..$maxMagnitude mean=${meanMagnitude.toInt()}"

    companion object {
        private const val PREAMBLE_SAMPLES = 16
        private const val LONG_BITS = 112
        private const val CALLSIGN_CHARS =
            "#ABCDEFGHIJKLMNOPQRSTUVWXYZ##### ###############0123456789######"

        /** Mode S CRC-24 of the 88 data bits of a long message. */
        @JvmStatic
        fun checksum(message: ByteArray): Int {
            var crc = 0
            for (bit in 0 until LONG_BITS) {
                if ((message[bit / 8].toInt() and (0x80 ushr (bit % 8))) != 0) {
                    crc = crc xor PaletteTables.checksumTable[bit]
                }
            }
            return crc and 0xFFFFFF
        }

        private fun parity(message: ByteArray): Int =
            ((message[11].toInt() and 0xFF) shl 16) or ((message[12].toInt() and 0xFF) shl 8) or
                (message[13].toInt() and 0xFF)

        /** Bits first..first+length-1 of the 56-bit ME field, numbered from 1 as in the standard. */
        private fun field(me: ByteArray, first: Int, length: Int): Int {
            var value = 0
            for (bit in first - 1 until first - 1 + length) {
                value = (value shl 1) or ((me[bit / 8].toInt() ushr (7 - bit % 8)) and 1)
            }
            return value
        }

        /** Number of longitude zones at a latitude, for 15 latitude zones per hemisphere. */
        @JvmStatic
        fun longitudeZones(lat: Double): Int {
            val a = abs(lat)
            if (a == 0.0) return 59
            if (a == 87.0) return 2
            if (a > 87.0) return 1
            val c = cos(Math.PI / 180.0 * a)
            return floor(2 * Math.PI / acos(1 - (1 - cos(Math.PI / 30.0)) / (c * c))).toInt()
        }

        private fun mod(a: Double, b: Double): Double = a - b * floor(a / b)

        /** Decodes an even and an odd airborne CPR frame to [lat, lon], or null across a zone edge. */
        @JvmStatic
        fun globalPosition(even: CprFrame, odd: CprFrame, oddNewest: Boolean): DoubleArray? {
            val lat0 = even.lat / 131072.0
            val lat1 = odd.lat / 131072.0
            val j = floor(59 * lat0 - 60 * lat1 + 0.5)
            var rlat0 = 360.0 / 60 * (mod(j, 60.0) + lat0)
            var rlat1 = 360.0 / 59 * (mod(j, 59.0) + lat1)
            if (rlat0 >= 270) rlat0 -= 360
            if (rlat1 >= 270) rlat1 -= 360
            if (longitudeZones(rlat0) != longitudeZones(rlat1)) return null
            val lat = if (oddNewest) rlat1 else rlat0
            val nl = longitudeZones(lat)
            val m = floor((even.lng * (nl - 1) - odd.lng * nl) / 131072.0 + 0.5)
            val ni = max(if (oddNewest) nl - 1 else nl, 1)
            val lonCpr = (if (oddNewest) odd.lng else even.lng) / 131072.0
            var lon = 360.0 / ni * (mod(m, ni.toDouble()) + lonCpr)
            if (lon >= 180) lon -= 360
            return doubleArrayOf(lat, lon)
        }

        /** Decodes one CPR frame against a reference within 180 nm. */
        @JvmStatic
        fun localPosition(frame: CprFrame, odd: Boolean, refLat: Double, refLon: Double): DoubleArray? {
            val i = if (odd) 1 else 0
            val dLat = 360.0 / (60 - i)
            val latCpr = frame.lat / 131072.0
            val j = floor(refLat / dLat) + floor(0.5 + mod(refLat, dLat) / dLat - latCpr)
            val lat = dLat * (j + latCpr)
            val dLon = 360.0 / max(longitudeZones(lat) - i, 1)
            val lonCpr = frame.lng / 131072.0
            val m = floor(refLon / dLon) + floor(0.5 + mod(refLon, dLon) / dLon - lonCpr)
            var lon = dLon * (m + lonCpr)
            if (lon >= 180) lon -= 360
            if (lon < -180) lon += 360
            return if (distanceNm(refLat, refLon, lat, lon) <= 180.0) doubleArrayOf(lat, lon) else null
        }

        /** Great-circle distance in nautical miles. */
        @JvmStatic
        fun distanceNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val p1 = Math.toRadians(lat1)
            val p2 = Math.toRadians(lat2)
            val dp = p2 - p1
            val dl = Math.toRadians(lon2 - lon1)
            val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            return 2 * asin(min(1.0, sqrt(h))) * 3440.065
        }
    }
}
