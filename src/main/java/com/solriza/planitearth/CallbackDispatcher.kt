/*
 * Implements one function-typed callback whose behaviour is chosen by kind, casting payload and
 * argument to the types each branch expects. Depending on kind, it clears a finished capture,
 * shuts down a session once, posts a warning event, appends an acknowledgement, marks a frame
 * stream as failed, forwards a frame to an event sink, or sends a raw command. Only the
 * raw-command branch returns something other than Unit.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection

internal class CallbackDispatcher internal constructor(
    private val payload: Any,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? {
        return when (kind) {
            0 -> {
                val owner = payload as UvcDeviceManager
                val finished = argument as DirectUvcCapture
                // The owner's capture is cleared only when the finished capture is still the
                // current one, so a newer capture is kept.
                if (finished === owner.capture) {
                    owner.capture = null
                }
                Unit
            }
            1 -> {
                val owner = payload as Outcome2
                val frames = argument as List<*>
                val session = owner.session
                if (session != null) {
                    val interfaceIndex = session.interfaceNumber
                    val device = session.device
                    val stream = session.sink
                    val connection = session.connection
                    // Only the first completion shuts the session down.
                    if (session.cancelled.compareAndSet(false, true)) {
                        // Exposure is cancelled before the stream is stopped with the frames. The
                        // finally block releases the interface and closes the connection even if
                        // stop throws, and runCatching keeps a failed release from skipping close.
                        stream.cancelExposure()
                        try {
                            stream.stop(frames as MutableList<String>?)
                        } finally {
                            runCatching {
                                connection.releaseInterface(device.getInterface(interfaceIndex))
                            }
                            connection.close()
                        }
                    }
                }
                Unit
            }
            2 -> {
                val owner = payload as AstroCameraBridge
                val warning = argument as String
                // The warning is sent with the current epoch milliseconds and the owner's battery
                // state, posted to the main handler.
                val details = mapOf(
                    "why" to warning,
                    "at" to System.currentTimeMillis(),
                    "power" to owner.batteryState()
                )
                owner.mainHandler.post(ChannelEventNotifier(owner, details, 1))
                Unit
            }
            3 -> {
                val acknowledgements = payload as MutableList<Any>
                acknowledgements +=
                    "setup sent before ASI174 start, ${argument as Int} transfers computed"
                Unit
            }
            4 -> {
                val owner = payload as FrameStream
                val error = argument as String
                // The error is recorded before pending buffers are reset, and any failure during
                // the reset is ignored.
                owner.errorMessage = error
                owner.hasFailed = true
                runCatching { owner.resetPendingBuffers() }
                Unit
            }
            5 -> {
                val owner = payload as CameraController
                val frame = argument as Map<*, *>
                // With no event sink attached, the frame is dropped.
                owner.eventSink?.success(frame)
                Unit
            }
            else -> {
                // Every kind other than 0 to 5 lands here and returns the result of
                // sendRawCommand.
                val connection = payload as UsbDeviceConnection
                val descriptors = argument as ByteArray
                QhyCameras.sendRawCommand(connection, descriptors)
            }
        }
    }
}
