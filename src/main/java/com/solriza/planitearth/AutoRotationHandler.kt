/*
 * Handles the setAutoRotation channel call by switching the activity to full-sensor rotation while
 * remembering its prior requested orientation, and putting that orientation back on disable.
 */
package com.solriza.planitearth

import android.content.pm.ActivityInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Carries the orientation saved before enabling auto-rotation so disabling it
 * restores the exact prior mode. NONE in the box means nothing is saved.
 */
internal class AutoRotationHandler(
    private val savedOrientation: Ref.IntRef,
    private val activity: MainActivity,
) : MethodChannel.MethodCallHandler {
    init {
        savedOrientation.element = NONE
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAutoRotation" -> {
                // A missing or non-Boolean argument counts as false, so it disables.
                val enabled = call.arguments as? Boolean ?: false
                if (enabled) {
                    // Repeated enables keep the first saved orientation rather than saving
                    // FULL_SENSOR over it.
                    if (savedOrientation.element == NONE) {
                        savedOrientation.element = activity.requestedOrientation
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                } else {
                    // Disabling with nothing saved leaves the orientation as it is; either way the
                    // box ends at NONE.
                    if (savedOrientation.element != NONE) activity.requestedOrientation = savedOrientation.element
                    savedOrientation.element = NONE
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val NONE = Int.MIN_VALUE
    }
}
