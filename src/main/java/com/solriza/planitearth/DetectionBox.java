/*
 * Immutable value naming one frame and a box given by its four edges; equality, hashing and text
 * use all five fields, so boxes can serve as set members or map keys.
 */
package com.solriza.planitearth;

public final class DetectionBox { // AstroSerDetectionBox
    public final int frame;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public DetectionBox(int frame, int left, int top, int right, int bottom) {
        this.frame = frame;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final int hashCode() {
        // The usual 31-based hash over frame, left, top, right and bottom in that order; with
        // every field 1 it gives 954305.
        return Integer.hashCode(bottom) + (((Integer.hashCode(frame) * 31 + Integer.hashCode(left)) * 31 + Integer.hashCode(top)) * 31 + Integer.hashCode(right)) * 31;
    }

    @Override
    public final String toString() {
        // The text uses the name AstroSerDetectionBox rather than the class name, so logs show
        // that label.
        return "AstroSerDetectionBox(frame=" + frame + ", left=" + left + ", top=" + top + ", right=" + right
                + ", bottom=" + bottom + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, this rejects null and every other type.
        if (!(o instanceof DetectionBox)) {
            return false;
        }
        DetectionBox other = (DetectionBox) o;
        if (frame != other.frame) {
            return false;
        }
        if (left != other.left) {
            return false;
        }
        if (top != other.top) {
            return false;
        }
        if (right != other.right) {
            return false;
        }
        return bottom == other.bottom;
    }
}
