/*
 * Tracks text-to-speech progress for the session's current utterance. onBeginSynthesis resets the
 * session's LevelMeter to the audio format, onAudioAvailable turns incoming audio chunks into
 * level values between 0 and 1 stored on the meter, and onStart, onDone and onError post a
 * SpeechEventRunnable to the UI thread. Audio callbacks for any utterance other than speakingId
 * are ignored, and all meter work runs under the meter's lock.
 */
package com.solriza.planitearth;

import android.speech.tts.UtteranceProgressListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final SpeechRecognitionHandler session;

    public TtsProgressListener(SpeechRecognitionHandler session) {
        this.session = session;
    }

    @Override
    public void onAudioAvailable(String utteranceId, byte[] audioData) {
        if (utteranceId == null || !utteranceId.equals(session.speakingId) || audioData == null) return;
        LevelMeter meter = session.pendingSpeech;
        if (meter == null) return;
        synchronized (meter) {
            double sample;
            // Samples are read little-endian; bytes after the last whole sample are dropped.
            ByteBuffer buffer = ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN);
            // format 3 is 8-bit PCM, 4 is float PCM, anything else 16-bit PCM
            int bytesPerSample = meter.sampleFormat == 3 ? 1 : meter.sampleFormat == 4 ? 4 : 2;
            while (buffer.remaining() >= bytesPerSample) {
                sample = meter.sampleFormat == 3 ? ((double) (buffer.get() & 0xFF) - 128.0) / 128.0 : (meter.sampleFormat == 4 ? (double) buffer.getFloat() : (double) buffer.getShort() / 32768.0);
                // skips NaN and infinite samples
                if (!(Math.abs(sample) <= Double.MAX_VALUE)) continue;
                meter.sumSquares += sample * sample;
                meter.windowCount++;
                // A partly filled window carries over to the next chunk, since its count and sum
                // are kept.
                if (meter.windowCount < meter.windowSize) continue;
                // The 1e-6 floor keeps log10 finite for silence; e.g. rms 0.1 is -20 dBFS, mapped
                // to 30/42, about 0.71, while -50 dBFS or lower gives 0 and -8 dBFS or higher
                // gives 1.
                double rms = Math.sqrt(meter.sumSquares / (double) meter.windowCount);
                sample = rms < 1.0E-6 ? 1.0E-6 : rms;
                double dbfs = 20.0 * Math.log10(sample);
                dbfs = (dbfs + 50.0) / 42.0;
                meter.levels.add(kotlin.ranges.RangesKt.coerceIn(dbfs, 0.0, 1.0));
                meter.windowCount = 0;
                meter.sumSquares = 0.0;
            }
            return;
        }
    }

    @Override
    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
        if (utteranceId == null || !utteranceId.equals(session.speakingId)) return;
        LevelMeter meter = session.pendingSpeech;
        if (meter == null) return;
        synchronized (meter) {
            meter.sampleFormat = audioFormat;
            // One window is a twentieth of a second of audio across all channels; e.g. 22050 Hz
            // mono gives 1102 samples by integer division, and a product below 20 still yields a
            // window of 1.
            meter.windowSize = sampleRateInHz * channelCount / 20;
            if (meter.windowSize < 1) {
                meter.windowSize = 1;
            }
            meter.windowCount = 0;
            meter.sumSquares = 0.0;
            // Clearing levels drops values left over from the previous utterance.
            meter.levels.clear();
        }
    }

    @Override
    public void onDone(String utteranceId) {
        // onDone posts kind 0 and onError kind 2, while onStart uses the two-argument constructor.
        session.activity.runOnUiThread(new SpeechEventRunnable(session, utteranceId, 0));
    }

    @Override
    public void onError(String utteranceId) {
        session.activity.runOnUiThread(new SpeechEventRunnable(session, utteranceId, 2));
    }

    @Override
    public void onStart(String utteranceId) {
        session.activity.runOnUiThread(new SpeechEventRunnable(utteranceId, session));
    }
}
