package com.solriza.planitearth

/**
 * Firmware'e göre değişen cihaz profili.
 */
data class DeviceSpec(
    val helloCount: Int,
    /** Başlangıçta derinlik 8 kullanılsın mı? */
    val initialDepth8: Boolean = false,
    /** Başlangıçta firmware sürümü okunacak mı? */
    val readFirmware: Boolean = false,
    /** Genişlik modu. */
    val widthMode: DateStampMode = DateStampMode.OMIT,
    /** Bekleme süresi (ms). */
    val settleMs: Int = 200,
    /** Tarih: yıl. */
    val year: Int = 25,
    /** Tarih: ay. */
    val month: Int = 2,
    /** Tarih: gün. */
    val day: Int = 18,
)
