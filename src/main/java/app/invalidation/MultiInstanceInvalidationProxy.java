/*
 * Binder proxy that sends invalidated table names to the remote callback held in remote.
 */
package app.invalidation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MultiInstanceInvalidationProxy implements IMultiInstanceInvalidationCallback {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void onTablesInvalidated(String[] tables) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(IMultiInstanceInvalidationCallback.DESCRIPTOR);
            data.writeStringArray(tables);
            // Sent with code 1 and flag 1, IBinder.FLAG_ONEWAY, so no reply parcel is passed and
            // the caller does not wait; the finally block recycles the parcel even if transact
            // throws.
            this.remote.transact(1, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
