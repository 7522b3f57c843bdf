/*
 * Value type holding three version numbers, with field-by-field equality and a matching hash and
 * text form.
 */
package app.device2;

public final class Version {
    public final int revision;
    public final int version;
    public final int build;

    public Version(int revision, int version, int build) {
        this.revision = revision;
        this.version = version;
        this.build = build;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Version)) {
            return false;
        }
        Version other = (Version) obj;
        return this.revision == other.revision && this.version == other.version && this.build == other.build;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (revision * 31 + version) * 31 + build, so Version(1, 2, 3)
        // hashes to (31 + 2) * 31 + 3 = 1026, and equal objects get equal hashes.
        return Integer.hashCode(this.build) + (Integer.hashCode(this.revision) * 31 + Integer.hashCode(this.version)) * 31;
    }

    @Override
    public final String toString() {
        return "Version(revision=" + this.revision + ", version=" + this.version + ", build=" + this.build + ")";
    }
}
