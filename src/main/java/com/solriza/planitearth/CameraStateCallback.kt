/*
 * Opens a capture session on the input's surface and its image reader surface once the Camera2
 * device is ready. Disconnects, errors and setup failures are reported to the controller as a lost
 * session for this input.
 */
package com.solriza.planitearth

import android.hardware.camera2.CameraDevice

class CameraStateCallback(val controller: CameraController, val input: CameraSession2) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
        // This is an identity check: a device opened for an input that the controller has since
        // replaced is closed and ignored.
        if (controller.session !== input) {
            device.close()
            return
        }
        input.device = device
        val surfaces = listOf(input.surface, input.imageReader.surface)
        try {
            device.createCaptureSession(surfaces, CameraSessionCallback(controller, input, device, surfaces), controller.handler)
        } catch (exc: Exception) {
            controller.reportSessionLost(input, exc.message ?: "Unable to configure input")
        }
    }
    override fun onDisconnected(device: CameraDevice) { device.close(); controller.reportSessionLost(input, "Input disconnected") }
    override fun onError(device: CameraDevice, error: Int) { device.close(); controller.reportSessionLost(input, "Camera2 error $error") }
}
