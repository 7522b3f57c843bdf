/*
 * Forwards Android recognizer callbacks to the session's channel as state, audioLevel and error
 * messages, and to deliverResults. Each forwarding callback does nothing when its sessionId no
 * longer matches the session's current generation, so a stale recognizer cannot report into a
 * newer session. Errors, final results and the end of a segmented session also call
 * stopRecognition.
 */
package com.solriza.planitearth

import android.os.Bundle
import android.speech.RecognitionListener
import android.util.Log

internal class SpeechListener(
    private val sessionId: Int,
    private val session: SpeechRecognitionHandler,
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        if (sessionId != session.sessionGeneration) return

        session.channel.invokeMethod(
            "state",
            mapOf("id" to session.requestId, "listening" to true),
        )
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) {
        // Input levels are sent only while no audioStream is set and a requestId exists;
        // non-finite rmsdB values are skipped.
        if (
            session.audioStream != null ||
            sessionId != session.sessionGeneration ||
            session.requestId == null ||
            !rmsdB.isFinite()
        ) {
            return
        }

        // Maps roughly 1.5 to 10 dB onto 0 to 1: rmsdB 6.0 gives (6.0 - 1.5) / 8.5, about 0.53,
        // and anything below 1.5 clamps to 0.
        val level = ((rmsdB - 1.5f) / 8.5f).coerceIn(0f, 1f)
        session.channel.invokeMethod(
            "audioLevel",
            mapOf(
                "id" to session.requestId,
                "source" to "input",
                "level" to level.toDouble(),
            ),
        )
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        if (sessionId != session.sessionGeneration) return

        // continuous reports whether an audioStream is set when the error arrives.
        session.channel.invokeMethod(
            "error",
            mapOf(
                "id" to session.requestId,
                "error" to "android_$error",
                "continuous" to (session.audioStream != null),
            ),
        )
        session.stopRecognition()
    }

    override fun onResults(results: Bundle?) {
        if (sessionId != session.sessionGeneration) return

        session.deliverResults(results, true, false)
        session.stopRecognition()
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (sessionId != session.sessionGeneration) return

        session.deliverResults(partialResults, false, false)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onSegmentResults(results: Bundle) {
        if (sessionId != session.sessionGeneration) return

        Log.d("PlanItSpeech", "Continuous recognition segment committed")
        // Unlike onResults, a committed segment does not stop recognition; only
        // onEndOfSegmentedSession does.
        session.deliverResults(results, true, true)
    }

    override fun onEndOfSegmentedSession() {
        if (sessionId == session.sessionGeneration) session.stopRecognition()
    }
}
