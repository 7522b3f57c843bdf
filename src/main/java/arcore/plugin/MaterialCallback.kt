/*
 * Casts the incoming value to a Sceneform Material and hands it to action with a null error; kind
 * 0 and every other kind take this same path.
 */
package arcore.plugin

import com.google.ar.sceneform.rendering.Material

class MaterialCallback(
    val action: (Material, Throwable?) -> Unit,
    val kind:Int) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        val material = p1 as Material
        when {
            kind == 0 -> action.let {
                it.invoke(material, null)

            }

           else ->{
               action.let{
                   it.invoke(material,null)
               }
           }
        }
    }
}
