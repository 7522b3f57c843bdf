/*
 * Sends one input audio level to Flutter as an "audioLevel" call on the session's channel, but
 * only while the session that produced it is still the current one.
 */
package com.solriza.planitearth;

public final class AudioLevelNotifier implements Runnable {
    public final int id;
    public final SpeechRecognitionHandler session;
    public final double level;

    public AudioLevelNotifier(int id, SpeechRecognitionHandler session, double level) {
        this.id = id;
        this.session = session;
        this.level = level;
    }

    @Override
    public void run() {
        // Levels from an older session generation, or arriving when no request is active, are
        // dropped.
        if (id != session.sessionGeneration) return;
        String activeId = session.requestId;
        if (activeId == null) return;
        session.channel.invokeMethod("audioLevel", kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("id", activeId), new kotlin.Pair("source", "input"), new kotlin.Pair("level", Double.valueOf(level))}));
    }
}
