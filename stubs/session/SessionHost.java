// Stand-in for a session host: owns the connection manager.
package session;

import connection.ConnectionManager;

public class SessionHost {
    public final ConnectionManager connectionManager = new ConnectionManager();
}
