// Stand-in for a failed connection attempt and its cause.
package source;

public class ConnectionFailure extends ConnectionResult {
    public final Throwable cause;

    public ConnectionFailure(Throwable cause) {
        this.cause = cause;
    }
}
