// Stand-in for the Mapbox maps SDK's style-pack load progress.
package com.mapbox.maps;

public class StylePackLoadProgress {
    public final long completedResourceCount;
    public final long requiredResourceCount;

    public StylePackLoadProgress(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }
}
