/*
 * Packs several unrelated callbacks into one function object: the index fixed at construction
 * selects the branch that invoke runs, and first and second hold that branch's captured values,
 * cast back on each call. A mismatch between index and captured values fails with a
 * ClassCastException at invoke time, not at construction. Index 0 forwards a progress map to the
 * main thread, 1 strips a header before binning a frame, 2 appends a log line, 3 runs a timed
 * exposure on a controller, and any other index answers a permission request.
 */
package com.solriza.planitearth

import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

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
                // A null requestId drops the update. Otherwise the update is copied, so the
                // caller's map is not changed, then tagged with requestId and posted as
                // DeferredCallback index 2 on the bridge's main handler.
                if (requestId != null) {
                    val payload = update.toMutableMap()
                    payload["requestId"] = requestId
                    bridge.mainHandler.post(DeferredCallback(bridge, payload, 2))
                }
                Unit
            }
            1 -> {
                val profile = first as CameraProfile
                val decoder = second as FrameBinner
                var buffer = arg as ByteBuffer
                val spec = profile.pixels
                // Skip the leading header bytes before decoding.
                if (spec.getInt("headerBytes") > 0) {
                    // duplicate() shares the bytes but keeps its own position, so the caller's
                    // buffer is not moved. slice() then starts the view at index 0 just after the
                    // header. Example: headerBytes 16 on a 1040-byte buffer at position 0 gives a
                    // 1024-byte view.
                    val shifted = buffer.duplicate()
                    shifted.position(spec.getInt("headerBytes"))
                    buffer = shifted.slice()
                }
                decoder.bin(buffer)
            }
            2 -> {
                val log = first as ArrayList<String>
                val plan = second as CommandScript
                val computed = arg as Int
                log.add("setup sent: ${plan.stepCount} transfers, $computed of them computed")
                Unit
            }
            3 -> {
                val controllerRef = first as Ref.ObjectRef<*>
                val cancelled = second as () -> Any?
                val frameCancelled = arg as () -> Any?
                val controller = controllerRef.element as DeviceState?
                    ?: return "ASI174 timed controller unavailable"
                // Either the frame-level check or the outer check can stop the exposure, and both
                // lambdas must return a Boolean or the cast throws.
                val cancelCheck = { frameCancelled() as Boolean || cancelled() as Boolean }
                val config = controller.lastTiming
                // Problems are reported as returned strings, not exceptions. A null return means
                // success, and the string cancelled means the exposure was interrupted.
                if (!(controller.ready && config != null && config.longMode)) {
                    return "ASI174 timed exposure is not configured"
                }
                // If the exposure is already cancelled, the controller is never touched and the
                // branch falls through to return cancelled.
                if (!cancelCheck()) {
                    try {
                        try {
                            // Flag 11 is raised here, and each exit path below tries to lower it
                            // again.
                            controller.setFlag(11, 1, true)
                            val startMs = System.nanoTime() / 1_000_000
                            var exposureUs: Long
                            do {
                                // elapsedMs is read before each 100_000 sleep and exposureUs after
                                // it, so a timing change made during the exposure still counts.
                                // Example: with microseconds at 2_000_000, the loop stops on the
                                // first check where elapsedMs reaches 2000.
                                val elapsedMs =
                                    (System.nanoTime() / 1_000_000 - startMs).coerceAtLeast(0L)
                                DeviceState.sleepCancellable(cancelCheck, controller, 100_000L)
                                exposureUs = config.microseconds
                            } while (elapsedMs < exposureUs / 1000)
                            // Longer exposures get a longer readout allowance.
                            DeviceState.sleepCancellable(
                                cancelCheck,
                                controller,
                                (if (exposureUs < 30_000_000L) 1
                                else if (exposureUs < 100_000_000L) 2
                                else if (exposureUs < 200_000_000L) 4
                                else 5) * 200_000L,
                            )
                            // The readout wait above is chosen by band. Example: exposureUs
                            // 45_000_000 falls in the second band, so 2 * 200_000 is passed to
                            // sleepCancellable.
                            controller.setFlag(11, 1, false)
                            return null
                        } catch (e: ExposureTimeoutException) {
                            // Released below before reporting the cancellation.
                        } catch (e: Exception) {
                            // Any other failure marks the controller not ready, tries to lower the
                            // flag, and returns an error string instead of rethrowing.
                            controller.ready = false
                            if (runCatching { controller.setFlag(11, 1, false) }.exceptionOrNull() != null) {
                                controller.ready = false
                            }
                            return "ASI174 timed exposure failed"
                        }
                    } catch (t: Throwable) {
                        // Errors and anything else that escapes the inner block still get a
                        // release attempt before being rethrown. A failed release marks the
                        // controller not ready.
                        if (runCatching { controller.setFlag(11, 1, false) }.exceptionOrNull() != null) {
                            controller.ready = false
                        }
                        throw t
                    }
                    // This is reached after an ExposureTimeoutException: the flag is lowered and
                    // the branch reports cancelled, not failure.
                    if (runCatching { controller.setFlag(11, 1, false) }.exceptionOrNull() != null) {
                        controller.ready = false
                    }
                }
                "cancelled"
            }
            else -> {
                val activity = first as MainActivity
                val result = second as MethodChannel.Result
                val granted = arg as Boolean
                // A denial clears the activity's pending result, while a grant leaves it set. In
                // both cases the Flutter result receives the grant flag.
                if (!granted) {
                    activity.pendingPermissionResult = null
                }
                result.success(granted)
                Unit
            }
        }
    }
}
