/*
 * Wraps many callback shapes in one java.util.function.Consumer type. The kind chosen at
 * construction decides which type the target is cast to and which arguments the accepted value is
 * passed in.
 */
package app.ar

import app.audio.ActionCallback
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.BaseArFragment
import com.google.ar.sceneform.ux.FootprintSelectionVisualizer
import java.util.function.Consumer

// ── Consumers ────────────────────────────────────────────────────
// Forwards the accepted value to the callback selected by kind.
class DispatchConsumer(private val target: Any, private val kind: Int) : Consumer<Any> {
    override fun accept(value: Any) {
        // The target is cast again on each accept, so a target that does not match its kind only
        // fails, with ClassCastException, when a value arrives. Several kinds share a callback
        // type.
        when (kind) {
            0 -> (target as UnaryCallback).invoke(value)
            1 -> (target as UnaryCallback).invoke(value)
            2 -> (target as ListenerCall).invoke(value)
            3 -> (target as ListenerCall).invoke(value)
            // Kind 4 treats the target as a two-argument function and passes the value, cast to
            // ViewRenderable, with null as the second argument.
            4 -> (target as (Any?, Any?) -> Any?).invoke(value as ViewRenderable, null)
            5 -> (target as ActionCallback).invoke(value)
            6 -> (target as ItemHandler).invoke(value)
            7 -> (target as ValueHandler).invoke(value)
            8 -> (target as ItemHandler).invoke(value)
            9 -> (target as ValueHandler).invoke(value)
            10 -> (target as ValueHandler).invoke(value)
            11 -> (target as ValueHandler).invoke(value)
            else -> BaseArFragment.k(
                target as FootprintSelectionVisualizer,
                value as ModelRenderable
            )
        }
    }
}
