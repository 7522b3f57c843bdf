/*
 * Checks and rewrites a Base64 table of 16-byte records. It finds the first mode record, verifies
 * six records at fixed offsets from it, overwrites the 16-bit value in each, and re-encodes the
 * result without line wraps. Every check is a require, so an unexpected size or layout throws
 * IllegalArgumentException instead of returning a copy.
 */
package com.solriza.planitearth

import android.util.Base64
import java.util.Arrays

object MonoBinPatcher {
    val primaryLazy: Lazy<Any?> = lazy(com.mapbox.maps.mapbox_maps.pigeons.A_2(21))
    val secondaryLazy: Lazy<Any?> = lazy(com.mapbox.maps.mapbox_maps.pigeons.A_2(22))

    fun patchMonoBin(scriptId: Int, encoded: String, name: String): CommandScript {
        val bytes = Base64.decode(encoded, 0)
        require(bytes.size == 7072 || bytes.size == 7952) { "Failed requirement." }
        // The scan stops 54 records short of the end; 7072 bytes is 442 records, so indices 0 to
        // 387 are tried.
        val modeRecords = (0 until bytes.size / 16 - 54).filter { index ->
            isSelectorRecord(index, 176, 12314, 0, bytes) &&
                isSelectorRecord(index + 1, 176, 12322, 0, bytes)
        }
        require(modeRecords.size == if (bytes.size == 7072) 3 else 4) { "Uranus Mono Bin mode layout changed" }
        val baseRecord = modeRecords.first()

        val patched = Arrays.copyOf(bytes, bytes.size)
        val depthSelectors =
            listOf(
                intArrayOf(1, 176, 12322, 0, 2),
                intArrayOf(2, 176, 16945, 24, 8),
                intArrayOf(3, 176, 12323, 0, 1),
                intArrayOf(6, 176, 14640, 102, 12),
                intArrayOf(7, 176, 14641, 0, 1),
                intArrayOf(24, 192, 2, 0, 129)
            )

        // Each entry holds the offset from the base record, the type, the selector, the expected
        // value and the new value; offset 2 with base 10 checks record 12 and writes bytes 195 and
        // 196.
        depthSelectors.forEach { entry ->
            val offset = entry[0]
            val recordType = entry[1]
            val selector = entry[2]
            val expectedValue = entry[3]
            val newValue = entry[4]
            val record = offset + baseRecord
            require(isSelectorRecord(record, recordType, selector, expectedValue, bytes)) { "Uranus Mono Bin depth selectors changed" }
            val position = record * 16
            patched[position + 3] = (newValue ushr 8).toByte()
            patched[position + 4] = (newValue and 255).toByte()
        }

        return CommandScript(scriptId, -1, Base64.encodeToString(patched, 2), name, -1)
    }

    /**
     * A record matches when bytes 0 and 1 are 0x00 and 0x40, byte 2 is the type, bytes 3-4 hold
     * the value, bytes 5-6 the selector, bytes 7-8 and byte 11 are zero; a record running past the
     * end never matches.
     */
    fun isSelectorRecord(recordIndex: Int, recordType: Int, selector: Int, expectedValue: Int, bytes: ByteArray): Boolean {
        val start = (recordIndex * 16)
        if (start + 16 <= bytes.size) {
            return (
                (bytes[start].toInt() and 255) == 0x00 &&
                    (bytes[start + 1].toInt() and 255) == 0x40 &&
                    (bytes[start + 2].toInt() and 255) == recordType &&
                    readUint16BE(start + 3, bytes) == expectedValue &&
                    readUint16BE(start + 5, bytes) == selector &&
                    readUint16BE(start + 7, bytes) == 0 &&
                    (bytes[start + 11].toInt() and 255) == 0x00
                )
        } else {
            return false
        }
    }

    fun readUint16BE(offset: Int, bytes: ByteArray): Int {
        // Bytes 0x01 and 0x02 give 258; the infix calls bind left to right, so masking happens
        // before the shift.
        return (bytes[offset].toInt() and 255 shl 8) or (bytes[offset + 1].toInt() and 255)
    }
}
