/*
 * Sceneform runs this listener on every scene update, and the kind given at construction picks one
 * of two jobs. In one, planes that are tracked and were updated in the current frame are sent to
 * the host, one method-channel call per plane. In the other, the session's faces are kept in step
 * with the plugin's faceNodes map, which lasts across frames: a face gets a node when it first
 * appears and loses it once tracking stops.
 */
package app.ar

import com.google.ar.core.AugmentedFace
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.ux.AugmentedFaceNode
import java.util.HashMap

// kind 0 reports tracked planes of the current frame over the channel;
// any other kind keeps face nodes in sync with the session's tracked faces.
class ArUpdateListener(
    private val plugin: AugmentedFacePlugin,
    private val kind: Int,
) : Scene.OnUpdateListener {
    override fun onUpdate(t: FrameTime) {
        when (kind) {
            0 -> {
                val sv = plugin.arSceneView ?: return
                val frame = sv.arFrame ?: return
                // The whole frame is skipped unless the camera is tracking, so no plane data is
                // sent for that frame.
                if (frame.getCamera().trackingState != TrackingState.TRACKING) return
                for (p in frame.getUpdatedTrackables(Plane::class.java)) {
                    if (p.trackingState != TrackingState.TRACKING) continue
                    val pose = p.centerPose
                    val m = HashMap<String, Any?>()
                    // The plane type is sent as its enum ordinal, so the receiver must decode
                    // numbers in the same enum order.
                    m["type"] = p.type.ordinal
                    val trans: FloatArray = pose.translation
                    val rot: FloatArray = pose.rotationQuaternion
                    val pmap = HashMap<String, Any?>()
                    // Float arrays are widened element by element, so a 3-float translation
                    // becomes a 3-element DoubleArray and the rotation quaternion keeps its own
                    // length.
                    pmap["translation"] = DoubleArray(trans.size) { trans[it].toDouble() }
                    pmap["rotation"] = DoubleArray(rot.size) { rot[it].toDouble() }
                    m["centerPose"] = pmap
                    m["extentX"] = p.extentX
                    m["extentZ"] = p.extentZ
                    plugin.channel.invokeMethod("onPlaneDetected", m)
                }
            }

            else -> {
                // Without a mesh texture nothing runs in this branch, not even the removal of
                // stopped faces below.
                plugin.faceMeshTexture ?: return
                val nodes = plugin.faceNodes
                val faces: Collection<AugmentedFace> =
                    plugin.arSceneView?.session?.getAllTrackables(AugmentedFace::class.java)
                        ?: return
                for (face in faces) {
                    // A face already in the map keeps its existing node, so each face gets at most
                    // one node over many frames.
                    if (nodes.containsKey(face)) continue
                    val nd = AugmentedFaceNode(face)
                    nd.setParent(plugin.arSceneView?.scene)
                    nd.setFaceRegionsRenderable(null)
                    nd.setFaceMeshTexture(plugin.faceMeshTexture)
                    nodes[face] = nd
                }
                // Detach and forget nodes whose face is no longer tracked.
                val it = nodes.entries.iterator()
                while (it.hasNext()) {
                    val e = it.next()
                    // Only STOPPED faces are dropped, so a PAUSED face keeps its node. Removing
                    // through the iterator lets the map shrink during the loop.
                    if (e.key.trackingState == TrackingState.STOPPED) {
                        e.value.setParent(null)
                        it.remove()
                    }
                }
            }
        }
    }
}
