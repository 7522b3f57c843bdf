/*
 * Serves an AR platform view over ArCoreView that answers "init", "loadMesh" and "dispose" on its
 * method channel. "init" runs setupScene, which reuses the scene view's session when one is set,
 * adds two update listeners and resumes the view. faceNodes and faceMeshTexture are state shared
 * with those listeners. releaseSceneView detaches and forgets every face node before the base
 * class releases the view.
 */
package app.ar

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import com.google.ar.core.AugmentedFace
import com.google.ar.core.Session
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.ux.AugmentedFaceNode
import arcore.plugin.ArCoreView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The AR platform view: on "init" it starts the session and reports detected planes and keeps face
 * nodes in step with tracked faces (ArUpdateListener); "loadMesh" sets the face mesh texture from
 * "textureBytes".
 */
class AugmentedFacePlugin(
    activity: Activity,
    context: Context?,
    messenger: BinaryMessenger,
    id: Int,
    debug: Boolean,
) : ArCoreView(activity, context, messenger, id, debug) {
    /**
     * Keyed by tracked face; each node is detached from the scene and the map emptied in
     * releaseSceneView.
     */
    val faceNodes = HashMap<AugmentedFace, AugmentedFaceNode>()
    /**
     * Null until a "loadMesh" texture finishes building; it is set from the build's completion
     * callback.
     */
    var faceMeshTexture: Texture? = null

    override fun setupScene() {
        // With no scene view nothing is set up, yet "init" still answers success.
        val sceneView = arSceneView ?: return
        // An existing session is kept; a new one is made from the activity only when none is set.
        if (sceneView.session == null) sceneView.setupSession(Session(activity))
        sceneView.scene.addOnUpdateListener(ArUpdateListener(this, 0))
        sceneView.scene.addOnUpdateListener(ArUpdateListener(this, 1))
        // The view is resumed only after both listeners are added.
        sceneView.resume()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                log("init")
                setupScene()
                result.success(null)
            }
            "loadMesh" -> {
                val bytes = call.argument<ByteArray>("textureBytes")
                // The bitmap is null when "textureBytes" is missing, and decodeByteArray also
                // returns null for bytes it cannot decode.
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // The call is answered later, from the build's completion: an error with the
                // failure's message, or success once the texture is stored.
                Texture.builder().setSource(bitmap).build().whenComplete { texture, error ->
                    if (error != null) {
                        result.error("loadMesh", error.message, null)
                    } else {
                        faceMeshTexture = texture
                        result.success(null)
                    }
                }
            }
            "dispose" -> {
                dispose()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun releaseSceneView() {
        // Nodes leave the scene before the map is cleared, and both happen before the base class
        // releases the view.
        for (node in faceNodes.values) node.setParent(null)
        faceNodes.clear()
        super.releaseSceneView()
    }
}
