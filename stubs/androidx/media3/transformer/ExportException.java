// Stand-in for Media3's ExportException: why an export failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
