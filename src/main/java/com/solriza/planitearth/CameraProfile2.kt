package com.solriza.planitearth

/** Parameters of one camera model; [toCameraInfo] derives the summary passed on to the camera layer. */
class CameraProfile2(
  val id: Int,
  val name: String?,
  val gain: Int,
  val offset: Int,
  val pixelSize: Double,
  val exposure: Long,
  val widthBins: IntArray?,
  val heightBins: IntArray?,
  val setupData: ByteArray = ByteArray(0),
  val setupWideData: ByteArray = ByteArray(0),
  val binning: Int = 1,
  val bayerPattern: Int = 0,
  val fullWell: Int = 25000,
  val readNoise: Double = 0.0,
  val focalRatio: Double = 1.0,
  val sensor: SensorProfile? = null,
  val quirks: CameraQuirks? = null,
  val decoder: FrameDecoder? = null,
  val minExposure: Int = 500,
  val usbBandwidth: Int = 100,
  val adcBits: Int = 16,
) {
  /**
   * Any non-zero bayerPattern marks the camera as colour; 0 means mono. The raw pattern value is
   * passed on as well.
   */
  fun toCameraInfo(): CameraInfo = CameraInfo(
    name,
    gain,
    offset,
    12,
    pixelSize,
    bayerPattern != 0,
    true,
    bayerPattern,
    fullWell,
    usbBandwidth = usbBandwidth,
  )
}
