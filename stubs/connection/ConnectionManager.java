// Stand-in for a connection manager: the current connection, ended through finish.
package connection;

import source.ConnectionSource;

public class ConnectionManager {
    public Connection current;

    public static final class Connection {
        public final ConnectionSource source;

        public Connection(ConnectionSource source) {
            this.source = source;
        }
    }

    /** Ends the connection; the follow-up action runs once it is ended. */
    public static void finish(ConnectionManager manager, Connection connection, boolean clean, Throwable cause,
            Runnable followUp, int flags) {
        followUp.run();
    }
}
