// Stand-in for Media3's ExportResult: the outcome of an export.
package androidx.media3.transformer;

public final class ExportResult {
}
