/*
 * Bridges Android speech recognition callbacks to the Flutter channel planit/speech_recognition.
 * Partial and final results send the trimmed first candidate as a result call with a final flag,
 * and errors send an error call. Final results and errors end the listening state with a single
 * state call of false. The listening flag is the only state read here.
 */
package app.device2;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.solriza.planitearth.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public final class SpeechRecognitionHandler implements RecognitionListener {
    public SpeechRecognizer recognizer;
    public boolean listening;
    public final MainActivity activity;
    public final MethodChannel channel;

    public SpeechRecognitionHandler(MainActivity activity1, BinaryMessenger binaryMessenger) {
        this.activity = activity1;
        this.channel = new MethodChannel(binaryMessenger, "planit/speech_recognition");
        this.channel.setMethodCallHandler(new com.mapbox.maps.h_2(this, 15));
    }

    /**
     * Takes the first string of the results_recognition list and trims it. A null bundle, a
     * missing or empty list, or whitespace-only text sends nothing.
     */
    public final void sendResults(Bundle bundle, boolean isFinal) {
        ArrayList<String> results;
        String first;
        String str;
        if (bundle != null && (results = bundle.getStringArrayList("results_recognition")) != null
                && (first = (String) kotlin.collections.CollectionsKt.firstOrNull(results)) != null) {
            str = kotlin.text.StringsKt.trim((CharSequence) first).toString();
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        if (str.length() > 0) {
            channel.invokeMethod("result", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("text", str), new kotlin.Pair("final", isFinal)));
        }
    }

    public final void sendListeningState() {
        // The flag makes this send at most once per listening period: an error that arrives after
        // final results finds the flag false and sends nothing.
        if (listening) {
            listening = false;
            channel.invokeMethod("state", Boolean.FALSE);
        }
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onError(int i) {
        // The code is sent as text, such as android_7 for recognizer error 7.
        channel.invokeMethod("error", "android_" + i);
        sendListeningState();
    }

    @Override
    public final void onEvent(int i, Bundle bundle) {
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        sendResults(bundle, false);
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
    }

    @Override
    public final void onResults(Bundle bundle) {
        // The final text is sent before the state change, so the result call comes before the
        // state call on the channel.
        sendResults(bundle, true);
        sendListeningState();
    }

    @Override
    public final void onRmsChanged(float f) {
    }
}
