/*
 * Patches fixed 16-byte entries in one of two known program images and returns the result wrapped
 * in a FrameGeometry. patchMonoBin decodes the image and finds every mode block by its two leading
 * selector entries. It anchors on the lowest block, checks each listed entry against its expected
 * value, and writes the replacement into a copy. matchesSelector and readUnsignedShort do the
 * big-endian matching for both steps.
 */
package app.device2

import android.util.Base64

object MonoBinPatcher {
    /**
     * Flag 2 is Base64.NO_WRAP, the same single-line form patchMonoBin returns.
     */
    val lazyFirst: Lazy<String> = lazy {
        Base64.encodeToString(Device8.smallMonoBin, 2)
    }
    val lazySecond: Lazy<String> = lazy {
        Base64.encodeToString(Device8.generalMonoBin, 2)
    }

    fun patchMonoBin(id: Int, encoded: String, name: String): FrameGeometry {
        val program = Base64.decode(encoded, Base64.DEFAULT)
        require(program.size == 7072 || program.size == 7952)
        // The program is a table of 16-byte entries; each mode block starts with two known selector entries.
        val offsets = (0 until program.size / 16 - 54).filter { offset ->
            matchesSelector(offset, 0x0B0, 0x301A, 0x00, program) &&
                matchesSelector(offset + 1, 0x0B0, 0x3022, 0x00, program)
        }
        require(offsets.size == if (program.size == 7072) 3 else 4) {
            "Uranus Mono Bin mode layout changed"
        }
        val base = offsets.minOf { it }
        // Entry index relative to the first mode block, select, timing, expected value, replacement value.
        val switches = listOf(
            intArrayOf(0x1, 0x0B0, 0x3022, 0x0000, 0x0002),
            intArrayOf(0x2, 0x0B0, 0x4231, 0x0018, 0x0008),
            intArrayOf(0x3, 0x0B0, 0x3023, 0x0000, 0x0001),
            intArrayOf(0x6, 0x0B0, 0x3930, 0x0066, 0x000C),
            intArrayOf(0x7, 0x0B0, 0x3931, 0x0000, 0x0001),
            intArrayOf(0x18, 0x0C0, 0x0002, 0x0000, 0x0081)
        )
        val compensated = program.copyOf()
        // Checks read the untouched program while writes go to the copy, so a failed check throws
        // before anything is returned; e.g. row 0x18 with base 100 targets entry 124 and writes
        // 0x00, 0x81 at bytes 1987 and 1988.
        switches.forEach { (index, select, timing, brightness, value) ->
            val entry = index + base
            require(matchesSelector(entry, select, timing, brightness, program)) { "Uranus Mono Bin depth selectors changed" }
            val at = entry * 16 + 3
            compensated[at] = (value ushr 8).toByte()
            compensated[at + 1] = value.toByte()
        }
        return FrameGeometry(id, -1, Base64.encodeToString(compensated, Base64.NO_WRAP), name, -1)
    }

    /**
     * Requires the whole entry in range, bytes 0 and 1 equal to 0x00 and 0x40, byte 2 the select,
     * bytes 3-4 the brightness, 5-6 the timing, and bytes 7-8 and 11 zero.
     */
    fun matchesSelector(entry: Int, select: Int, timing: Int, brightness: Int, program: ByteArray): Boolean {
        val at = entry * 16
        return at + 16 <= program.size &&
            (program[at].toInt() and 0xff) == 0x00 &&
            (program[at + 1].toInt() and 0xff) == 0x40 &&
            (program[at + 2].toInt() and 0xff) == select &&
            readUnsignedShort(at + 3, program) == brightness &&
            readUnsignedShort(at + 5, program) == timing &&
            readUnsignedShort(at + 7, program) == 0x0000 &&
            (program[at + 11].toInt() and 0xff) == 0x00
    }

    /**
     * For example, bytes 0x30, 0x1A read as 0x301A.
     */
    fun readUnsignedShort(at: Int, program: ByteArray): Int =
        ((program[at].toInt() and 0xff) shl 8) or (program[at + 1].toInt() and 0xff)
}
