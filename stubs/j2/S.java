// Stand-in for Media3's ExportException (R8-renamed j2.S): its error code (a).
package j2;

public final class S extends Exception {
    public final int a;

    public S(int errorCode, int kind, String message, Throwable cause) {
        super(message, cause);
        this.a = errorCode;
    }
}
