/*
 * Binder interface through which a client, identified by clientId, broadcasts invalidated table
 * names.
 */
package app.invalidation;

import android.os.IInterface;

public interface IMultiInstanceInvalidationService extends IInterface {
    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationService".replace('$', '.');

    void broadcastInvalidation(int clientId, String[] tables);
}
