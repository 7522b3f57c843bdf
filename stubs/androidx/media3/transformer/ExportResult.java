// Stand-in for Media3's ExportResult: what an export produced, and its exception if it failed.
package androidx.media3.transformer;

public final class ExportResult {
    public final ExportException exportException;

    public ExportResult(ExportException exportException) {
        this.exportException = exportException;
    }
}
