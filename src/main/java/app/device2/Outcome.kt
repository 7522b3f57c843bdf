/*
 * Pairs a capture session, which may be null, with a stage label.
 */
package app.device2

data class Outcome(
    val session: BasicCapture?,
    val stage: String,
)
