// Stand-in for Google Play services maps: the polygon delegate's binder stub; a(IBinder) gives the local object or a proxy.
package b.b.a.a.b.c;

import android.os.IBinder;
import android.os.IInterface;

public abstract class p extends g_2 implements o {
    private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IPolygonDelegate";

    public p() {
        super(DESCRIPTOR);
    }

    public static o a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof o ? (o) local : new Proxy(binder);
    }

    private static final class Proxy extends a_2 implements o {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }
    }
}
