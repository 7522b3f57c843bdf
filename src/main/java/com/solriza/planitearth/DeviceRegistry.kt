package com.solriza.planitearth

/**
 * The ZWO cameras the app drives without the SDK, with their capture settings. No settings ship
 * with the app, so ZWO cameras take the catalogue's profiles and the defaults of their callers.
 */
object DeviceRegistry {
    /** The bins a product's capture settings allow. */
    class Binning(private val bins: List<Int>) {
        fun supportedBins(): List<Int> = bins
    }

    class CaptureSettings(
        val productId: Int,
        val bitDepths: List<Int>,
        val binning: Binning,
        val fastReadout: Boolean,
        val flexibleBinning: Boolean,
        val advancedFeatures: Boolean,
        val maxExposureUs: Long,
    )

    private val captureSettings: List<CaptureSettings> = emptyList()

    fun getCaptureSettings(): List<CaptureSettings> = captureSettings

    private fun settingsFor(productId: Int): CaptureSettings? = captureSettings.firstOrNull { it.productId == productId }

    fun hasProfile(productId: Int): Boolean = settingsFor(productId) != null

    fun getSupportedBitDepths(productId: Int): List<Int> = settingsFor(productId)?.bitDepths ?: emptyList()

    fun getSupportedBinnings(productId: Int): List<Int> = settingsFor(productId)?.binning?.supportedBins() ?: emptyList()

    fun hasAdvancedFeatures(productId: Int): Boolean = settingsFor(productId)?.advancedFeatures == true

    fun getMaxExposure(settings: CaptureSettings): Long = settings.maxExposureUs

    /** True when a known capture setting allows this exposure. */
    @JvmStatic
    fun isExposureInRange(options: DeviceOptions, exposureUs: Long): Boolean =
        captureSettings.any { exposureUs in 1..it.maxExposureUs }
}
