package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection
import kotlin.jvm.functions.Function4

/**
 * Four-argument callback: kind 0 posts a task to the bridge's handler, any other kind performs a
 * USB control transfer with a 500 ms timeout.
 */
class DispatchFunction(target: Any?, kind: Int) : Function4<Any?, Any?, Any?, Any?, Any?> {
    val kind: Int = kind
    val target: Any? = target

    /**
     * Casts throw if the arguments do not match the kind.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (kind) {
            0 -> {
                val bridge = target as AstroCameraBridge
                val path = p1 as String
                val name = p2 as String?
                val index = p3 as Int
                val detail = p4 as String?
                bridge.mainHandler.post(BackgroundTask(bridge, path, name, index, detail, 0))
                return Unit
            }
            else -> return (target as UsbDeviceConnection)
                .controlTransfer(p1 as Int, p2 as Int, p3 as Int, p4 as Int, null, 0, 500)
        }
    }
}
