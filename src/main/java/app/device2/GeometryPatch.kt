/*
 * Immutable record of one register change: selector, register, revision, new value and an optional
 * previous value.
 */
package app.device2

data class GeometryPatch(val selector: Int, val register: Int,
    val fromRevision: Int, val value: Int, val previousValue: Int?,
)
