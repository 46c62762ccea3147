// Stand-in for Google Play services maps: the marker delegate's binder stub; a(IBinder) gives the local object or a proxy.
package b.b.a.a.b.c;

import android.os.IBinder;
import android.os.IInterface;

public abstract class m extends g_2 implements l {
    private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    public m() {
        super(DESCRIPTOR);
    }

    public static l a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof l ? (l) local : new Proxy(binder);
    }

    private static final class Proxy extends a_2 implements l {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }
    }
}
