/*
 * Turns one argument into a result, chosen by the fixed kind number given at construction. Kinds
 * 0, 4, 5, 9, 12 and 14 render a byte as two lowercase hex digits, and kind 1 renders it as
 * uppercase hex. Kind 2 formats a Double, kind 3 reads a map's name, and kinds 6 to 8 and 11 sleep
 * the calling thread. The rest cast their argument, query a statement, or rewrite upload counters.
 * Every branch casts its argument first, so an argument of the wrong type throws before any work
 * is done.
 */
package com.solriza.planitearth

import java.util.Locale

class DispatchingFunction(val kind: Int) : (Any?) -> Any? {
    /**
     * The owner argument is ignored, so only the kind number decides the behaviour.
     */
    constructor(owner: Any?, kind: Int) : this(kind)

    override operator fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val byteValue = (arg as Byte)
            // Java's formatter adds 256 to a negative Byte for %x, so -1 gives "ff" rather than a
            // sign.
            String.format("%02x", *arrayOf<Any>(byteValue))
        }
        1 -> {
            val byteValue = (arg as Byte)
            // Masking with 0xFF gives the same 0 to 255 value, for example -1 becomes 255 and
            // prints "FF"; Locale.US keeps the output independent of the device locale.
            String.format(Locale.US, "%02X", *arrayOf<Any>(byteValue.toInt() and 0xFF))
        }
        2 -> {
            val number = (arg as Double)
            // %.0f rounds half up in the default locale, so 2.5 gives "3".
            String.format("%.0f", *arrayOf<Any>(number))
        }
        3 -> {
            val map = (arg as Map<*, *>)
            (map["name"] as String?) ?: "?"
        }
        4 -> {
            val byteValue = (arg as Byte)
            String.format("%02x", *arrayOf<Any>(byteValue))
        }
        5 -> {
            val byteValue = (arg as Byte)
            String.format("%02x", *arrayOf<Any>(byteValue))
        }
        6 -> {
            // Microseconds split into milliseconds and remaining nanoseconds.
            val micros = (arg as Long)
            // For example, 2500 µs becomes sleep(2, 500000); a negative value makes Thread.sleep
            // throw IllegalArgumentException.
            Thread.sleep(micros / 1000, ((micros % 1000) * 1000).toInt())
        }
        7 -> {
            val micros = (arg as Long)
            Thread.sleep(micros / 1000, ((micros % 1000) * 1000).toInt())
        }
        8 -> {
            val micros = (arg as Long)
            Thread.sleep(micros / 1000, ((micros % 1000) * 1000).toInt())
        }
        9 -> {
            val byteValue = (arg as Byte)
            String.format("%02x", *arrayOf<Any>(byteValue))
        }
        10 -> {
            arg as Int
            Unit
        }
        11 -> {
            val millis = (arg as Long)
            Thread.sleep(millis)
        }
        12 -> {
            val byteValue = (arg as Byte)
            String.format("%02x", *arrayOf<Any>(byteValue))
        }
        13 -> {
            arg as Void?
            h0.g_2.b
        }
        14 -> {
            val byteValue = arg as kotlin.Byte
            String.format("%02x", ((byteValue.toInt()) and (0xFF)))
        }
        15 -> {
            arg as p2.b_2
            throw NotImplementedError()
        }
        16 -> {
            val statement = (arg as y2.c_2)
            statement.s0()
        }
        17 -> {
            val statement = (arg as y2.c_2)
            buildSet {
                // Each pass adds column 0 as an Int; toInt keeps only the low 32 bits, and
                // repeated values collapse in the set.
                while (statement.s0()) {
                    add(statement.getLong(0).toInt())
                }
            }
        }
        18 -> {
            val uploadData = (arg as V0.b_2)
            val today = u6.h_2.c
            var count = 0L
            for ((entryKey, entryValue) in uploadData.a().entries) {
                if (entryValue is Set<*>) {
                    val param = entryKey as V0.e_2
                    val value = entryValue as Set<*>
                    // The day is recomputed from the clock on every entry, so a run that crosses
                    // midnight can compare different entries against different days.
                    val day = u6.h_2.b(System.currentTimeMillis())

                    // Keep only today's entry; drop keys that have none.
                    if (value.contains(day)) {
                        uploadData.e(param, java.util.Set.of(day))
                        count += 1L
                    } else {
                        uploadData.d(param)
                    }
                }
            }
            // With no entry kept, the today key is removed instead of storing a zero count.
            if (count == 0L) {
                uploadData.d(today)
            } else {
                uploadData.e(today, count)
            }
            null
        }
        else -> {
            arg as E.m0
            null
        }
    }
}
