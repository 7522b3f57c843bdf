/*
 * Maps the time since startUptime onto the pending speech's level list and sends that level over
 * the session channel, rescheduling itself until the session reports partial results or speaks
 * another id.
 */
package com.solriza.planitearth

import android.os.SystemClock

/** Posts the output audio level every 50 ms while the utterance with the expected id is being spoken. */
internal class AudioLevelPoller(
    private val session: SpeechRecognitionHandler,
    private val expectedId: String,
    private val startUptime: Long,
) : Runnable {
    override fun run() {
        if (session.partialResults || session.speakingId != expectedId) return

        // 175 ms after start gives index 3; past the end of the list the level falls back to 0.0.
        val index = ((SystemClock.uptimeMillis() - startUptime) / 50L).toInt()
        val speech = session.pendingSpeech
        val level = if (speech != null) {
            synchronized(speech) {
                speech.levels.getOrNull(index) ?: 0.0
            }
        } else {
            0.0
        }
        session.channel.invokeMethod(
            "audioLevel",
            mapOf("id" to expectedId, "source" to "output", "level" to level),
        )
        session.mainHandler.postDelayed(this, 50)
    }
}
