/*
 * Binder interface for receiving invalidated table names; DESCRIPTOR is its interface token, built
 * by replacing each '$' with '.'.
 */
package app.invalidation;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {
    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationCallback".replace('$', '.');

    void onTablesInvalidated(String[] tables) throws RemoteException;
}
