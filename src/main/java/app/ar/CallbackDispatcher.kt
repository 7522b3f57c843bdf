/*
 * Turns one shared two-argument callback into four behaviours, chosen by kind. Kind 0 takes a
 * newly added node, attaches it and then re-adds the children queued on the entry. Kind 1 puts a
 * loaded renderable on a node and reports to a wrapped callback. The remaining kinds hand their
 * arguments to a or b.
 */
package app.ar

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Renderable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.mapbox_maps.a
import com.mapbox.maps.mapbox_maps.b
import com.mapbox.maps.mapbox_maps.pigeons._EasingViewportTransitionOptions
import com.mapbox.maps.mapbox_maps.pigeons._FlyViewportTransitionOptions
import scene.SceneNodeEntry
import transition.TransitionResult
import viewport.ViewportHost

/**
 * Shared two-argument callback; [kind] selects which of the four behaviours runs.
 */
class CallbackDispatcher(
    val receiver: Any,
    val payload: Any,
    val kind: Int
) : (Any?, Any?) -> Any? {

    /**
     * Receiver and payload are cast only here, so an instance built with types that do not match
     * its kind fails with ClassCastException on invocation, not at construction.
     */
    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> {
            val plugin = receiver as AugmentedFacePlugin
            val entry  = payload  as SceneNodeEntry
            val added  = first as Node?
            plugin.log("onAddNode inserted ${added?.name}")
            // A null node skips both the attachment and the queued children.
            added?.let { node ->
                plugin.attachToParent(entry.parentName, node)
                // Queued children are re-parented onto the node that was just added
                entry.children.forEach { child ->
                    child.parentName = entry.name
                    plugin.addNode(child, null)
                }
            }
            Unit
        }
        1 -> {
            val node = receiver as Node
            // The wrapped callback receives either (node, null) on success or (null, error) on
            // failure.
            val cb   = payload  as (Any?, Any?) -> Any?
            val r = first as Renderable?
            if (r != null) { node.renderable = r; cb(node, null) }
            else cb(null, second as Throwable?)
            Unit
        }
        // Kind 2 takes the fly options, and every kind other than 0, 1 and 2 falls to the easing
        // branch; both return the called function's result, unlike the Unit of kinds 0 and 1.
        2 -> b(
            receiver as _FlyViewportTransitionOptions,
            payload  as ViewportHost,
            first    as CameraOptions?,
            second   as TransitionResult?,
        )
        else -> a(
            receiver as _EasingViewportTransitionOptions,
            payload  as ViewportHost,
            first    as CameraOptions?,
            second   as TransitionResult?,
        )
    }
}
