package com.solriza.planitearth;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class BlobTracker {

    public final double scale;
    public final kotlin.collections.ArrayDeque frames;
    public final ArrayList regions;
    public final LinkedHashSet seen;
    public int nextId;
    public boolean started;

    // The scale is a tenth of the shorter side, but at least 8.
    public BlobTracker(int width, int height) {
        // Example: 640 by 480 gives 48; 60 by 50 gives 5, raised to 8.
        this.scale = Math.max(8.0d, Math.min(width, height) * 0.10d);
        this.frames = new kotlin.collections.ArrayDeque();
        this.regions = new ArrayList();
        this.seen = new LinkedHashSet();
    }

    // Distance between the centres of two regions.
    public static double distance(ChangedRegion a, ChangedRegion b) {
        // Summing both edges halves only once: regions spanning 0 to 10 and 10 to 20 across give
        // dx = 10.
        double dx = (b.left + b.right - a.left - a.right) / 2.0d;
        double dy = (b.top + b.bottom - a.top - a.bottom) / 2.0d;
        return Math.sqrt((dy * dy) + (dx * dx));
    }
}
