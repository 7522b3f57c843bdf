package com.solriza.planitearth

/** What a timed exposure on a Player One Sony sensor needs: the model, its settings and the sensor with its link. */
class SonyTimedExposure(
    val productId: Int,
    val settings: StreamConfig,
    val exposureUs: Long,
    val sensor: SonySensorController,
    val transfer: ControlTransferCall,
)
