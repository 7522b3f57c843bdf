// Stand-in for the outcome of a connection attempt.
package source;

public class ConnectionResult {
}
