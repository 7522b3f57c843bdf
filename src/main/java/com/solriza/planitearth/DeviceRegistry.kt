package com.solriza.planitearth

/**
 * The ZWO cameras the app drives without the SDK, each by its [DeviceOptions] (as DeviceProfile
 * reads them: the product id as frameRate, the bins as exposureSteps, 16-bit frames when enabled, the
 * ASI174 timing when autoExposure, the longest exposure as timestampMs). No options ship with the
 * app, so ZWO cameras take the catalogue's profiles and the defaults of their callers.
 */
object DeviceRegistry {
    private val captureSettings: List<DeviceOptions> = emptyList()

    fun getCaptureSettings(): List<DeviceOptions> = captureSettings

    private fun settingsFor(productId: Int): DeviceOptions? = captureSettings.firstOrNull { it.frameRate == productId }

    fun hasProfile(productId: Int): Boolean = settingsFor(productId) != null

    fun getSupportedBitDepths(productId: Int): List<Int> =
        settingsFor(productId)?.let { if (it.enabled) listOf(8, 16) else listOf(8) } ?: emptyList()

    fun getSupportedBinnings(productId: Int): List<Int> = settingsFor(productId)?.exposureSteps?.toList() ?: emptyList()

    /** The SDK-free driver can start a product it holds options for. */
    fun hasAdvancedFeatures(productId: Int): Boolean = hasProfile(productId)

    fun getMaxExposure(settings: DeviceOptions): Long = settings.timestampMs

    /** True when the given options allow this exposure. */
    @JvmStatic
    fun isExposureInRange(options: DeviceOptions, exposureUs: Long): Boolean =
        exposureUs in 1..getMaxExposure(options)
}
