package com.solriza.planitearth

/**
 * How a QHY camera is woken before streaming: the hello commands sent, whether it starts in 8-bit
 * depth and reads its firmware status, how its width is dated, the settle time, and the firmware
 * date it expects.
 */
data class DeviceSpec(
    val helloCount: Int,
    val initialDepth8: Boolean,
    val readFirmware: Boolean,
    val widthMode: DateStampMode,
    val settleMs: Int,
    val year: Int,
    val month: Int,
    val day: Int,
)
