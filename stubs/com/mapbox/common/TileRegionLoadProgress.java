// Stand-in for the Mapbox common SDK's tile-region load progress.
package com.mapbox.common;

public class TileRegionLoadProgress {
    public final long completedResourceCount;
    public final long requiredResourceCount;

    public TileRegionLoadProgress(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }
}
