package com.solriza.planitearth

/** One EFW status reply: the current 1-based slot, the slot count, the wheel's label, and whether it moves. */
data class EfwStatus(val slot: Int, val slotCount: Int, val label: String, val moving: Boolean) {
    fun toMap(): Map<String, Any> =
        mapOf("slot" to slot, "slotCount" to slotCount, "label" to label, "isMoving" to moving)
}
