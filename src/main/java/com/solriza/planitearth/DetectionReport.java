/*
 * Value pair of detected objects and trail frames, with equality, hashing and the text form
 * delegated to the two lists.
 */
package com.solriza.planitearth;

import java.util.ArrayList;
import java.util.List;

public final class DetectionReport {

    public final ArrayList objects;
    public final List trailFrames;

    /**
     * Both lists are kept by reference, so later changes to them show through this report's equals
     * and hash.
     */
    public DetectionReport(ArrayList objects, List trailFrames) {
        this.objects = objects;
        this.trailFrames = trailFrames;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            return (o instanceof DetectionReport other) &&
                    this.objects.equals(other.objects) &&
                    this.trailFrames.equals(other.trailFrames);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the objects hash times 31 plus the trailFrames hash. A null list throws here
        // and in equals.
        return (this.objects.hashCode() * 31) + this.trailFrames.hashCode();
    }

    @Override
    public final String toString() {
        return "DetectionReport(objects=" + this.objects + ", trailFrames=" + this.trailFrames + ")";
    }
}
