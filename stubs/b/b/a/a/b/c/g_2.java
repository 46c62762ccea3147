// Stand-in for Google Play services' binder stub base: checks the interface token and hands each call to a(code, data, reply, flags).
package b.b.a.a.b.c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class g_2 extends Binder implements IInterface {
    protected g_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return a(code, data, reply, flags);
    }

    /** Answers one call; false when the code is not handled. */
    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
