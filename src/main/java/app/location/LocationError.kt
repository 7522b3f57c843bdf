/*
 * Pairs an error code with its description; toString prints both fields.
 */
package app.location

data class LocationError(val code: String, val description: String) {
    override fun toString(): String = "Error(code=$code, desc=$description)"
}
