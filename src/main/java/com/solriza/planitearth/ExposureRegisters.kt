package com.solriza.planitearth

/** A ToupTek exposure in register units: frame length (VMAX), exposure lines (SHS) and line timing. */
class ExposureRegisters(@JvmField val frameLength: Long, @JvmField val exposureLines: Long, @JvmField val lineTiming: Long)
