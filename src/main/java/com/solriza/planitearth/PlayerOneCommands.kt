package com.solriza.planitearth

/** Per-model command data of the Player One sensors. */
object PlayerOneCommands {
    /** The largest offset a model takes, as startStreaming checks it; 0 when it takes none. */
    @JvmStatic
    fun maxOffset(productId: Int): Int = when (productId) {
        17025 -> 1000
        21297 -> 1500
        22608 -> 250
        else -> 0
    }

    /**
     * Commands that set a Saturn sensor up for a timed exposure. No recorded sequence ships with
     * the app, so the sensor starts as it is.
     */
    @JvmStatic
    fun saturnTimedCommands(host: StreamConfig): List<SensorTransfer> = emptyList()

    /**
     * Commands that set a Sony sensor up for a timed exposure. No recorded sequence ships with the
     * app, so the sensor starts as it is.
     */
    @JvmStatic
    fun sonyTimedCommands(productId: Int, settings: StreamConfig): List<SensorTransfer> = emptyList()
}
