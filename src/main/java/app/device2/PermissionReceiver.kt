/*
 * Completes the bridge's pending permission request with the intent's "permission" extra, which
 * defaults to false when absent.
 */
package app.device2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solriza.planitearth.AstroCameraBridge

class PermissionReceiver(private val bridge: AstroCameraBridge) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Broadcasts with any other action leave the pending request untouched.
        if (intent.action != "com.solriza.planitearth.ASI_CAMERA_PERMISSION") return
        val granted = intent.getBooleanExtra("permission", false)
        val pending = bridge.permissionResult
        // Cleared before replying, so a repeated broadcast finds null and answers nothing.
        bridge.permissionResult = null
        pending?.success(granted)
    }
}
