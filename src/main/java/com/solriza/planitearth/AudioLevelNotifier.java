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
        // Drops levels from an older session generation or with no active request, so stale
        // callbacks never reach Dart.
        if (id != session.sessionGeneration) return;
        String activeId = session.requestId;
        if (activeId == null) return;
        session.channel.invokeMethod("audioLevel", A9.A_2.f(new z9.g_2[]{new z9.g_2("id", activeId), new z9.g_2("source", "input"), new z9.g_2("level", Double.valueOf(level))}));
    }
}
