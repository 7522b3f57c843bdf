/*
 * Immutable record of a changed area: a size plus the left, top, right and bottom edges of its
 * box, with equality, hashing and a text form built from those five ints.
 */
package com.solriza.planitearth;

public final class ChangedRegion {

    public final int size;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public ChangedRegion(int size, int left, int top, int right, int bottom) {
        { this.size = size; this.left = left; this.top = top; this.right = right; this.bottom = bottom; }
    }

    @Override
    public final int hashCode() {
        // Folds the five fields in declaration order, multiplying by 31 after each but the last.
        // Example: size 1 with every edge 0 gives 31, 961, 29791, 923521, and adding bottom 0
        // leaves 923521.
        int hash = Integer.hashCode(this.size) * 31;
        hash = (hash + Integer.hashCode(this.left)) * 31;
        hash = (hash + Integer.hashCode(this.top)) * 31;
        hash = (hash + Integer.hashCode(this.right)) * 31;
        return Integer.hashCode(this.bottom) + hash;
    }

    @Override
    public final String toString() {
        return "ChangedComponent(size=" + this.size + ", left=" + this.left + ", top=" + this.top + ", right="
                + this.right + ", bottom=" + this.bottom + ")";
    }

    @Override
    public final boolean equals(Object other) {
        // Self-compare fast path.
        if (this == other) return true;
        // Null and any other type are unequal. Fields are then compared in order, and the first
        // mismatch returns false.
        if (!(other instanceof ChangedRegion)) return false;
        ChangedRegion o = (ChangedRegion) other;
        if (this.size != o.size) return false;
        if (this.left != o.left) return false;
        if (this.top != o.top) return false;
        if (this.right != o.right) return false;
        return this.bottom == o.bottom;
    }
}
