package com.solriza.planitearth

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The "planit/hdmi_monitor" calls, answered by the controller. */
class HdmiMonitorMethodHandler(val controller: CameraController, val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "listExternalCameraIds" -> result.success(controller.listExternalCameraIds())
                "listUvcDevices" -> result.success(controller.usbMonitor.devicesAsMaps())
                "hasUvcDevice" -> result.success(controller.hasUvcDevice())
                // The open call is answered once the input shows its first frames, or with an error.
                "openInput" -> controller.openInput(
                    call.argument<String>("inputId")!!,
                    call.argument<Int>("token")!!,
                    call.argument<Boolean>("askAgain") == true,
                    result,
                )
                "stopSession" -> {
                    controller.stopSession()
                    result.success(null)
                }
                // The next frame of the input opened under token carries a full-size JPEG under
                // this request id.
                "requestScreenshot" -> {
                    val token = call.argument<Int>("token")
                    val request = call.argument<Int>("requestId")
                    val session = controller.session?.takeIf { it.textureId == token }
                    val capture = controller.usbMonitor.capture?.takeIf { it.token == token }
                    session?.pendingCapture?.set(request)
                    capture?.screenshotRequest?.set(request)
                    result.success(session != null || capture != null)
                }
                // USB frames carry their JPEG for analysis only while this is on.
                "setAnalyze" -> {
                    val capture = controller.usbMonitor.capture?.takeIf { it.token == call.argument<Int>("token") }
                    capture?.analyze = call.argument<Boolean>("enabled") == true
                    result.success(capture != null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("hdmi_input", error.message, null)
        }
    }
}
