package com.solriza.planitearth

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.view.Surface

/**
 * Starts the repeating preview on the texture and the analysis reader once the capture session is
 * configured, and answers the open call with the texture and its size.
 */
class CameraSessionCallback(
    val controller: CameraController,
    val input: CameraSession2,
    val device: CameraDevice,
    val surfaces: List<Surface>,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        if (controller.session !== input) {
            session.close()
            return
        }
        input.session = session
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            surfaces.forEach(request::addTarget)
            session.setRepeatingRequest(request.build(), null, controller.cameraHandler)
        } catch (error: Exception) {
            controller.reportSessionLost(input, error.message ?: "Unable to start input")
            return
        }
        input.pendingResult?.success(
            mapOf("texture" to input.textureEntry.id(), "width" to input.width, "height" to input.height),
        )
        input.pendingResult = null
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        controller.reportSessionLost(input, "Unable to configure input")
    }
}
