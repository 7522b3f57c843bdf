/*
 * Routes calls by kind: 1 sends "classify" to an image classifier, 5 runs speech recognition and
 * text to speech on a SpeechRecognitionHandler, 7 passes the call to CameraShutterKeys, and any
 * other kind answers notImplemented. The speech branch keeps its state on the handler: recognizer,
 * audio stream, listening flag, and the current utterance's id and level meter. The generation
 * read at each start goes to every callback of that session.
 */
package com.solriza.planitearth

import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import dispatch.DispatchRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/** Method-call handlers of several channels; kind picks the channel's body, target its owner. */
class MethodCallDispatcher(val target: Any, val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            1 -> classifyImage(target as ImageClassifier, call, result)
            5 -> handleSpeech(target as SpeechRecognitionHandler, call, result)
            7 -> (target as CameraShutterKeys).onMethodCall(call, result)
            else -> result.notImplemented()
        }
    }

    /** "classify" labels the image bytes off the main thread and replies [{label, confidence}]. */
    private fun classifyImage(classifier: ImageClassifier, call: MethodCall, result: MethodChannel.Result) {
        // Only "classify" is handled, and a missing "bytes" argument answers bad_args before any
        // work is queued.
        if (call.method != "classify") return result.notImplemented()
        val bytes = call.argument<ByteArray>("bytes")
            ?: return result.error("bad_args", "No image bytes", null)
        // result goes to the queued task, so the channel is answered only when that task replies,
        // not by this method.
        classifier.executor.execute(DispatchRunnable(bytes, classifier, result, 22))
    }

    /**
     * start/stop/cancel run recognition (continuous sessions feed the microphone through an
     * AudioPipeStream); speak/stopSpeaking run text to speech.
     */
    private fun handleSpeech(speech: SpeechRecognitionHandler, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(SpeechRecognizer.isRecognitionAvailable(speech.activity))
            "start" -> {
                if (!SpeechRecognizer.isRecognitionAvailable(speech.activity)) {
                    return result.error("unavailable", "Speech recognition is not available", null)
                }
                // Ends any earlier session first; the pipe's end callback below captures the
                // generation read next and stops recognition only while sessionGeneration still
                // equals it, so it leaves a later session alone.
                speech.stopRecognition()
                val generation = speech.sessionGeneration
                speech.requestId = call.argument<String>("id")
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, call.argument<Boolean>("partial") == true)
                call.argument<String>("locale")?.let { intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
                try {
                    // The piped microphone needs API 33; on older releases, or without
                    // "continuous", the intent names no audio source and the recognizer records by
                    // itself.
                    if (call.argument<Boolean>("continuous") == true && Build.VERSION.SDK_INT >= 33) {
                        // The microphone is read here and piped to the recognizer as one segmented
                        // session; its level goes to Dart as "input".
                        val stream = AudioPipeStream(
                            { speech.mainHandler.post { if (generation == speech.sessionGeneration) speech.stopRecognition() } },
                            CallbackInvoker(speech, generation, 0),
                        )
                        speech.audioStream = stream
                        stream.record.startRecording()
                        speech.executor.execute(WorkerTask(stream, 7))
                        // The recognizer is told to read mono 16-bit PCM at 16000 Hz from
                        // stream.source as one segmented session.
                        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, stream.source)
                            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
                            .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
                    }
                    val recognizer = SpeechRecognizer.createSpeechRecognizer(speech.activity)
                    speech.recognizer = recognizer
                    recognizer.setRecognitionListener(SpeechListener(generation, speech))
                    recognizer.startListening(intent)
                    speech.listening = true
                    result.success(true)
                } catch (error: Exception) {
                    // A failure anywhere in setup, the audio pipe included, tears down through
                    // stopRecognition and answers start_failed with the exception's message.
                    speech.stopRecognition()
                    result.error("start_failed", error.message, null)
                }
            }
            "stop" -> {
                // Final results still arrive and end the session.
                speech.recognizer?.stopListening() ?: speech.stopRecognition()
                // With no recognizer stored, stopRecognition runs instead; either way the call
                // answers null at once, before any final results.
                result.success(null)
            }
            "cancel" -> {
                speech.stopRecognition()
                result.success(null)
            }
            "speak" -> {
                // Refuses until ttsReady is set; a missing id or text becomes an empty string.
                if (!speech.ttsReady) return result.error("tts_unavailable", "Text to speech is not ready", null)
                val id = call.argument<String>("id") ?: ""
                val text = call.argument<String>("text") ?: ""
                speech.stopSpeaking()
                call.argument<String>("locale")?.let { speech.tts.language = Locale.forLanguageTag(it) }
                speech.speakingId = id
                // The new level meter and speakingId are both cleared when speak does not return
                // SUCCESS, so a refused text leaves neither behind.
                speech.pendingSpeech = LevelMeter()
                if (speech.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                    speech.speakingId = null
                    speech.pendingSpeech = null
                    return result.error("speak_failed", "Text to speech refused the text", null)
                }
                // Dart hears speaking=true only after the engine accepted the text, under the same
                // id as the request.
                speech.channel.invokeMethod("speaking", mapOf("id" to id, "speaking" to true))
                result.success(true)
            }
            "stopSpeaking" -> {
                speech.stopSpeaking()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
