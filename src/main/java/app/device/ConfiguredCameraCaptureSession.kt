package app.device

data class ConfiguredCameraCaptureSession(
    val session: F.C0_2,
    val processor: I.z_2,
    val captureSequenceProcessor: F.i0_2?,
)
