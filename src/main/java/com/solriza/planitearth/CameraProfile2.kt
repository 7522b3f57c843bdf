package com.solriza.planitearth

/** Parameters of one camera model; [toConfig] derives the summary passed on to the camera layer. */
class CameraProfile2(
  val id: Int,
  val modelName: String?,
  val sensorWidth: Int,
  val sensorHeight: Int,
  val pixelSize: Double,
  val maxExposure: Long,
  val setupData: IntArray,
  val setupWideData: IntArray,
  val setupDataRaw: ByteArray = ByteArray(0),
  val setupWideDataRaw: ByteArray = ByteArray(0),
  val protocol: Int = 1,
  val serColorId: Int = 0,
  val maxGain: Int = 25000,
  val lineTimeUs: Double = 0.0,
  val wideLineTimeUs: Double = 1.0,
  val sensorInfo: SignatureSpec? = null,
  val filterInfo: ExposureTiming? = null,
  val cameraInfo: ChannelSwapMode? = null,
  val bitDepth: Int = 500,
  val warmupFrames: Int = 100,
  val validBits: Int = 16,
) {
  /**
   * Any non-zero serColorId marks the camera as colour; 0 means mono. The raw pattern value is
   * passed on as well.
   */
  fun toConfig(): CameraModel = CameraModel(
    modelName ?: "",
    sensorWidth,
    sensorHeight,
    12,
    pixelSize,
    serColorId != 0,
    true,
    serColorId,
    maxGain,
    minGain = warmupFrames,
  )
}
