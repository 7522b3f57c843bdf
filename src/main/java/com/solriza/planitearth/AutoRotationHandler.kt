package com.solriza.planitearth

import android.content.pm.ActivityInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Carries the orientation saved before enabling auto-rotation so disabling it
 * restores the exact prior mode.
 */
internal class AutoRotationHandler(
    private val savedOrientation: Ref.ObjectRef<Int?>,
    private val activity: MainActivity,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAutoRotation" -> {
                // A missing or non-Boolean argument counts as disable.
                val enabled = call.arguments as? Boolean ?: false
                if (enabled) {
                    // Only the first enable saves the orientation, so repeated enables never
                    // overwrite it with FULL_SENSOR.
                    if (savedOrientation.element == null) {
                        savedOrientation.element = activity.requestedOrientation
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                } else {
                    // A disable with nothing saved leaves the orientation unchanged.
                    savedOrientation.element?.let { activity.requestedOrientation = it }
                    savedOrientation.element = null
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
