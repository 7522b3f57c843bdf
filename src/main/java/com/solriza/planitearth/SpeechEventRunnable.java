/*
 * Handles one speech event for an utterance, chosen by type, and acts only when utteranceId is
 * non-null and equals the owner's speakingId, so events for a superseded utterance are ignored.
 * Type 0 and any type other than 1 also require partialResults to be off. They end the utterance
 * by clearing speakingId, pendingSpeech and every pending main-handler callback before notifying
 * the channel. Type 1 restarts audio level polling from the current uptime.
 */
package com.solriza.planitearth;

import android.os.Handler;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class SpeechEventRunnable implements Runnable {
    public final int type;
    public final SpeechRecognitionHandler owner;
    public final String utteranceId;

    public SpeechEventRunnable(SpeechRecognitionHandler owner, String utteranceId, int type) {
        this.type = type;
        this.owner = owner;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    SpeechRecognitionHandler owner = this.owner;
                    String utteranceId = this.utteranceId;
                    // State is cleared before invokeMethod, so a repeat of this event finds
                    // speakingId null and does nothing.
                    if (!owner.partialResults && utteranceId != null && utteranceId.equals(owner.speakingId)) {
                        owner.speakingId = null;
                        owner.mainHandler.removeCallbacksAndMessages(null);
                        owner.pendingSpeech = null;
                        MethodChannel channel = owner.channel;
                        Pair[] arguments = new Pair[2];
                        arguments[0] = new Pair("id", utteranceId);
                        Boolean speaking = Boolean.FALSE;
                        arguments[1] = new Pair("speaking", speaking);
                        // Sends {"id": utteranceId, "speaking": false} under the "speaking"
                        // method.
                        channel.invokeMethod("speaking", MapsKt.mapOf(arguments));
                    }
                    return;
                }
            case 1:
                {
                    String utteranceId = this.utteranceId;
                    SpeechRecognitionHandler owner = this.owner;
                    if (utteranceId != null && utteranceId.equals(owner.speakingId)) {
                        long uptimeMillis = SystemClock.uptimeMillis();
                        Handler handler = owner.mainHandler;
                        // Removing all callbacks first leaves only the newly posted poller
                        // running, stamped with the time this event ran.
                        handler.removeCallbacksAndMessages(null);
                        handler.post(new AudioLevelPoller(owner, utteranceId, uptimeMillis));
                    }
                    return;
                }
            default:
                {
                    SpeechRecognitionHandler owner = this.owner;
                    String utteranceId = this.utteranceId;
                    if (!owner.partialResults && utteranceId != null && utteranceId.equals(owner.speakingId)) {
                        owner.speakingId = null;
                        owner.mainHandler.removeCallbacksAndMessages(null);
                        owner.pendingSpeech = null;
                        // Sends only the id under "speechError".
                        owner.channel.invokeMethod("speechError", MapsKt.mapOf(new Pair("id", utteranceId)));
                    }
                    return;
                }
        }
    }

    /**
     * Fixes type 1, the audio polling branch.
     */
    public SpeechEventRunnable(String utteranceId, SpeechRecognitionHandler owner) {
        type = 1;
        this.utteranceId = utteranceId;
        this.owner = owner;
    }
}
