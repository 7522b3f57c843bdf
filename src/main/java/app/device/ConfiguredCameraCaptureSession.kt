/*
 * Groups a capture session wrapper, its graph request processor and an optional capture sequence
 * processor into one immutable value.
 */
package app.device

import androidx.camera.camera2.pipe.compat.Camera2CaptureSequenceProcessor
import androidx.camera.camera2.pipe.compat.CameraCaptureSessionWrapper
import androidx.camera.camera2.pipe.graph.GraphRequestProcessor

data class ConfiguredCameraCaptureSession(
    val session: CameraCaptureSessionWrapper,
    val processor: GraphRequestProcessor,
    val captureSequenceProcessor: Camera2CaptureSequenceProcessor?,
)
