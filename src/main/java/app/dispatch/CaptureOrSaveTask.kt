/*
 * Runs one of two jobs, picked by the kind each constructor fixes, reusing the same untyped fields
 * for both. Kind 0 hands a lost-buffer event for one surface to the adapter's capture callback.
 * Kind 1 builds a package file from a path and file list and then decides what to do. If installs
 * are blocked, it posts a notice to the UI thread; otherwise it installs the file and posts a
 * reply. Any throwable is posted to the UI thread as an error on the same MethodChannel.Result, so
 * the Flutter call is answered on every path.
 */
package app.dispatch

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.view.Surface
import com.solriza.planitearth.MainActivity
import app.device2.ErrorDispatcher
import app.device2.PackageInstallHelper
import io.flutter.plugin.common.MethodChannel
import pipeline.CallbackAdapter
import replies.ReplyTask
import java.io.File

class CaptureOrSaveTask : Runnable {

    /**
     * Selects the branch in run(); it also fixes how owner, path, files and result are cast back,
     * so a mismatched constructor would make those casts throw.
     */
    val kind: Int
    val owner: Any?
    val path: Any?
    val files: Any?
    val id: Long
    val result: Any?

    constructor(owner: CallbackAdapter, session: CameraCaptureSession, request: CaptureRequest, surface: Surface, id: Long) {
        this.kind = 0
        this.owner = owner
        // For kind 0 the fields hold camera objects despite their names: path is the session,
        // files the request, result the surface.
        this.path = session
        this.files = request
        this.id = id
        this.result = surface
    }

    constructor(owner: PackageInstallHelper, path: String, files: List<*>, id: Long, result: MethodChannel.Result) {
        this.kind = 1
        this.owner = owner
        this.path = path
        this.files = files
        this.id = id
        this.result = result
    }

    override fun run() {
        when (this.kind) {
            0 -> {
                val adapter = this.owner as CallbackAdapter
                val session = this.path as CameraCaptureSession
                val request = this.files as CaptureRequest
                val surface = this.result as Surface
                val callback: CameraCaptureSession.CaptureCallback = adapter.callback
                // The id passed through here is the frame number of the lost buffer.
                callback.onCaptureBufferLost(session, request, surface, this.id)
            }
            else -> {
                val helper = this.owner as PackageInstallHelper
                val activity: MainActivity = helper.activity
                val path  = this.path  as String
                val files = this.files as List<*>
                val result = this.result as MethodChannel.Result

                try {
                    val file: File = helper.buildPackage(this.id, path, files)
                    // On API 26 and above, installing needs the "install unknown apps" permission;
                    // without it the helper is not asked to install, and the result is answered by
                    // the runnable built from the helper with code 6.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !activity.packageManager.canRequestPackageInstalls()) {

                        val runnable = com.mapbox.maps.mapbox_maps.g_2(helper, result, 6)
                        activity.runOnUiThread(runnable)
                    } else {
                        helper.install(file)
                        val runnable = ReplyTask(2, result)
                        activity.runOnUiThread(runnable)
                    }
                } catch (t: Throwable) {
                    val runnable = ErrorDispatcher(result, t, 1)
                    activity.runOnUiThread(runnable)
                }
            }
        }
    }
}
