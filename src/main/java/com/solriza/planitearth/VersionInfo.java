/*
 * Immutable record of revision, version and build numbers, with value equality, hashing and a text
 * form.
 */
package com.solriza.planitearth;

public final class VersionInfo {

    public final int revision;
    public final int version;
    public final int build;

    public VersionInfo(int revision, int version, int build) {
        { this.revision = revision; this.version = version; this.build = build; }
    }

    @Override
    public final int hashCode() {
        // Example: revision 1, version 2, build 3 gives 31, then (31 + 2) * 31 = 1023, plus 3 =
        // 1026.
        int hash = Integer.hashCode(this.revision) * 31;
        hash = (hash + Integer.hashCode(this.version)) * 31;
        return Integer.hashCode(this.build) + hash;
    }

    @Override
    public final String toString() {
        return "Version(revision=" + this.revision + ", version=" + this.version + ", build=" + this.build + ")";
    }

    @Override
    public final boolean equals(Object o) {
        // Self-compare fast path.
        if (this == o) return true;
        // Null and any other type are unequal. The three fields are then compared in order, and
        // the first mismatch returns false.
        if (!(o instanceof VersionInfo)) return false;
        VersionInfo v = (VersionInfo) o;
        if (this.revision != v.revision) return false;
        if (this.version != v.version) return false;
        return this.build == v.build;
    }
}
