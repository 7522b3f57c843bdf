package com.solriza.planitearth

import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * The index selects which behaviour runs; first and second are the values captured for that
 * behaviour.
 */
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val index: Int,
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        return when (index) {
            0 -> {
                val requestId = first as String?
                val bridge = second as AstroCameraBridge
                val update = arg as Map<String, Any?>
                // Nothing is posted without a requestId. The map is copied so the caller's update
                // is not mutated.
                if (requestId != null) {
                    val payload = update.toMutableMap()
                    payload["requestId"] = requestId
                    bridge.mainHandler.post(DeferredCallback(bridge, payload, 2))
                }
                Unit
            }
            1 -> {
                val profile = first as CameraProfile
                val decoder = second as FrameDecoder
                var buffer = arg as ByteBuffer
                val spec = profile.spec
                // Skip the leading header bytes before decoding.
                if (spec.getInt("headerBytes") > 0) {
                    // duplicate() and slice() leave the caller's buffer position unchanged, and
                    // the decoder sees the header's end as index 0.
                    val shifted = buffer.duplicate()
                    shifted.position(spec.getInt("headerBytes"))
                    buffer = shifted.slice()
                }
                decoder.decode(buffer)
            }
            2 -> {
                val log = first as ArrayList<String>
                val plan = second as SetupPlan
                val computed = arg as Int
                log.add("setup sent: ${plan.transferCount} transfers, $computed of them computed")
                Unit
            }
            3 -> {
                val controllerRef = first as Ref.ObjectRef<*>
                // Returns null on success, an error string on failure, or "cancelled" when the
                // check trips or waiting is cancelled.
                val cancelled = second as () -> Any?
                val frameCancelled = arg as () -> Any?
                val controller = controllerRef.element as TimedExposureController?
                    ?: return "ASI174 timed controller unavailable"
                val cancelCheck = CancelCheck(frameCancelled, cancelled, 0)
                val config = controller.config
                if (!(controller.armed && config != null && config.enabled)) {
                    return "ASI174 timed exposure is not configured"
                }
                if (!(cancelCheck() as Boolean)) {
                    try {
                        try {
                            controller.setControl(11, 1, true)
                            val startMs = System.nanoTime() / 1_000_000
                            var exposureUs: Long
                            // Waits in 100 ms steps, re-reading exposureUs each pass so a changed
                            // exposure is picked up. Elapsed time is taken before the wait, so the
                            // loop can overrun by one step.
                            do {
                                val elapsedMs =
                                    (System.nanoTime() / 1_000_000 - startMs).coerceAtLeast(0L)
                                TimedExposureController.waitMicros(cancelCheck, controller, 100_000L)
                                exposureUs = config.exposureUs
                            } while (elapsedMs < exposureUs / 1000)
                            // Longer exposures get a longer readout allowance.
                            TimedExposureController.waitMicros(
                                cancelCheck,
                                controller,
                                (if (exposureUs < 30_000_000L) 1
                                else if (exposureUs < 100_000_000L) 2
                                else if (exposureUs < 200_000_000L) 4
                                else 5) * 200_000L,
                            )
                            controller.setControl(11, 1, false)
                            return null
                        } catch (e: ExposureCancelledException) {
                            // Released below before reporting the cancellation.
                        } catch (e: Exception) {
                            controller.armed = false
                            // Control 11 is reset on every exit path. If the reset itself fails,
                            // the controller is disarmed.
                            if (runCatching { controller.setControl(11, 1, false) }.exceptionOrNull() != null) {
                                controller.armed = false
                            }
                            return "ASI174 timed exposure failed"
                        }
                    } catch (t: Throwable) {
                        if (runCatching { controller.setControl(11, 1, false) }.exceptionOrNull() != null) {
                            controller.armed = false
                        }
                        throw t
                    }
                    if (runCatching { controller.setControl(11, 1, false) }.exceptionOrNull() != null) {
                        controller.armed = false
                    }
                }
                "cancelled"
            }
            else -> {
                val activity = first as MainActivity
                val result = second as MethodChannel.Result
                val granted = arg as Boolean
                // A denial clears the pending action, and the result reports granted either way.
                if (!granted) {
                    activity.pendingAction = null
                } else {
                    MainActivity.debugLogging
                }
                result.success(granted)
                Unit
            }
        }
    }
}
