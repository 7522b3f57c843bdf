/*
 * Holds mutable state for turning synthesized speech audio into level values; TtsProgressListener
 * fills and resets it while holding the meter's own lock.
 */
package com.solriza.planitearth;

import java.util.ArrayList;

public final class LevelMeter {
    public int sampleFormat;
    public int windowSize;
    public int windowCount;
    public double sumSquares;
    public final ArrayList levels;

    public LevelMeter() {
        // Defaults mean 16-bit samples and 2205 samples per window until onBeginSynthesis replaces
        // them.
        this.sampleFormat = 2;
        this.windowSize = 2205;
        this.levels = new ArrayList();
    }
}
