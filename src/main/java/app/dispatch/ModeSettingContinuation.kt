/*
 * Builds a one-shot update of auto-exposure, autofocus and auto-white-balance controls and applies
 * it to the owner's active session. It first checks that a session exists and that the token it
 * was created with still matches the owner's updateToken. It then snapshots the owner's settings
 * under its lock and maps them to modes the camera metadata reports as supported. The update job's
 * completion is reported to a copy of the pending callbacks taken at submit time.
 */
package app.dispatch

import android.hardware.camera2.CaptureRequest
import capabilities.ModeSupport
import core.InactiveCameraException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ModeSettingContinuation(val owner: ModeController, val expectedTimestamp: Ref.LongRef) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = owner.session
        val lock = owner.lock
        // With no session there is nothing to configure, so the owner is failed and the call ends.
        if (session == null) {
            owner.fail(InactiveCameraException("Camera is not active."))
            return
        }
        // When the captured value no longer equals owner.updateToken, read under the lock, the
        // block returns silently without failing the owner or touching the session.
        if (expectedTimestamp.element != synchronized(lock) { owner.updateToken }) {
            return
        }

        val isWhiteBalanceMode: Int
        val isFlashMode: Int
        val isExposureTime: Boolean
        val isFocusDistance: Int?
        val isAutoFocusMode: Int?
        synchronized(lock) {
            isWhiteBalanceMode = owner.flashMode
            isFlashMode = owner.templateType
            isExposureTime = owner.torchEnabled
            isFocusDistance = owner.aeModeOverride
            isAutoFocusMode = owner.afModeOverride
        }

        val flashMode = owner.resolveAeMode(isWhiteBalanceMode, isExposureTime, isFocusDistance)
        // Picks the requested AF mode first. For example, a null override with templateType 1
        // gives 4, and templateType 3 gives 3.
        val aeMode = if (isAutoFocusMode != null) {
            isAutoFocusMode
        } else if (isFlashMode == 3) {
            3
        } else {
            4
        }
        // The value from resolveAeMode is checked against the camera metadata before it is used
        // for CONTROL_AE_MODE.
        val aeModeValue = ModeSupport.supportedAeMode(owner.camera.metadata, flashMode)
        val controls = Pair(CaptureRequest.CONTROL_AE_MODE, aeModeValue)

        // Prefer the requested AF mode, then continuous picture (4), then auto (1), else off (0)
        val focusMode = if (ModeSupport.afModes(owner.camera.metadata).contains(aeMode)) {
            aeMode
        } else if (ModeSupport.afModes(owner.camera.metadata).contains(4)) {
            4
        } else if (ModeSupport.afModes(owner.camera.metadata).contains(1)) {
            1
        } else {
            0
        }

        val afControls = Pair(CaptureRequest.CONTROL_AF_MODE, focusMode)
        // AWB is set to 1 when the metadata lists mode 1 among its AWB modes, and to 0 otherwise.
        val isAutoWbMode = if (ModeSupport.awbModes(owner.camera.metadata).contains(1) || ModeSupport.awbModes(owner.camera.metadata).contains(1)) {
            1
        } else {
            0
        }

        val wbControls = Pair(CaptureRequest.CONTROL_AWB_MODE, isAutoWbMode)
        val updateRequests = mapOf(controls, afControls, wbControls)

        try {
            val job = session.updateParameters(updateRequests, UpdateMode.DEFAULT, UpdateOptions.standard)
            // The pending callbacks are copied under the lock, so callbacks added after this point
            // are not notified about this job.
            val snapshot = synchronized(lock) { owner.pendingCallbacks.toList() }
            val notifier = CompletionNotifier(snapshot, owner, 0)
            job.invokeOnCompletion(notifier)
        } catch (t: Exception) {
            owner.fail(t)
        }
    }
}
