// Stand-in for the Mapbox common SDK's tile-region estimate progress.
package com.mapbox.common;

public class TileRegionEstimateProgress {
    public final long completedResourceCount;
    public final long requiredResourceCount;

    public TileRegionEstimateProgress(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }
}
