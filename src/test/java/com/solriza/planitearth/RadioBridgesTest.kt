package com.solriza.planitearth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioBridgesTest {
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // Published ADS-B squitters: identification KLM1023, an even/odd airborne position pair at
    // 52.2572 N 3.9194 E, and an airborne velocity.
    private val identification = "8D4840D6202CC371C32CE0576098"
    private val evenPosition = "8D40621D58C382D690C8AC2863A7"
    private val oddPosition = "8D40621D58C386435CC412692AD6"
    private val velocity = "8D485020994409940838175B284F"

    @Test
    fun modeSCrcAcceptsSquittersAndRepairsOneFlippedBit() {
        val decoder = ModeSDecoder()
        assertTrue(decoder.decode(bytes(identification), 1_000L))
        val plane = decoder.aircraft.getValue("4840d6")
        assertEquals("KLM1023", plane.callsign)
        assertEquals("A0", plane.category)
        // One flipped data bit is found through its syndrome and repaired; two are refused.
        val damaged = bytes(identification).also { PaletteTables.flipBit(40, it) }
        assertTrue(decoder.decode(damaged, 2_000L))
        assertEquals(1L, decoder.corrected)
        assertTrue(damaged.contentEquals(bytes(identification)))
        val broken = bytes(identification).also { PaletteTables.flipBit(40, it); PaletteTables.flipBit(60, it) }
        assertFalse(decoder.decode(broken, 3_000L))
        assertEquals(0, ModeSDecoder.checksum(bytes(velocity)) xor 0x5B284F)
    }

    @Test
    fun cprPositionsDecodeGloballyFromAPairAndLocallyFromTheReceiverPosition() {
        val decoder = ModeSDecoder()
        decoder.decode(bytes(oddPosition), 1_000L)
        decoder.decode(bytes(evenPosition), 2_000L)
        val plane = decoder.aircraft.getValue("40621d")
        assertEquals("global", plane.cprSource)
        assertEquals(52.25720, plane.latitude!!, 1e-4)
        assertEquals(3.91937, plane.longitude!!, 1e-4)
        assertEquals(38000.0, plane.altitudeBaro!!, 0.1)
        // Frames more than 10 s apart are not paired; one frame decodes against the reference.
        val local = ModeSDecoder().apply { refLatitude = 52.0; refLongitude = 4.5 }
        local.decode(bytes(oddPosition), 1_000L)
        local.decode(bytes(evenPosition), 20_000L)
        val alone = local.aircraft.getValue("40621d")
        assertEquals("local", alone.cprSource)
        assertEquals(52.25720, alone.latitude!!, 1e-4)
        assertEquals(3.91937, alone.longitude!!, 1e-4)
        // Without a reference a lone frame gives no position.
        val none = ModeSDecoder()
        none.decode(bytes(evenPosition), 1_000L)
        assertNull(none.aircraft.getValue("40621d").latitude)
        assertEquals(59, ModeSDecoder.longitudeZones(0.0))
        assertEquals(1, ModeSDecoder.longitudeZones(88.0))
    }

    @Test
    fun velocityAndTheSnapshotRadiusFilter() {
        val decoder = ModeSDecoder()
        decoder.decode(bytes(velocity), 1_000L)
        val moving = decoder.aircraft.getValue("485020")
        assertEquals(159.2, moving.groundSpeed, 0.1)
        assertEquals(182.88, moving.track, 0.01)
        assertEquals(-832.0, moving.verticalRate, 0.1)
        decoder.decode(bytes(oddPosition), 1_000L)
        decoder.decode(bytes(evenPosition), 1_000L)
        // Amsterdam is within 50 nm of the position; Paris is not.
        assertEquals(listOf("40621d"), decoder.getAircraft(52.37, 4.9, 50.0, 0L, true).map { it["hex"] })
        assertTrue(decoder.getAircraft(48.86, 2.35, 80.0, 0L, true).isEmpty())
        assertEquals(setOf("40621d", "485020"), decoder.getAircraft(52.37, 4.9, 50.0, 0L, false).map { it["hex"] }.toSet())
        assertTrue(decoder.getAircraft(52.37, 4.9, 50.0, 5_000L, false).isEmpty())
    }
}
