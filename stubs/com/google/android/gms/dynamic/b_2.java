// Stand-in for Google Play services' object wrapper binder interface, with its stub a_2 (a(IBinder) gives the local object or a proxy).
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface b_2 extends IInterface {
    abstract class a_2 extends b.b.a.a.b.c.g_2 implements b_2 {
        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static b_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof b_2 ? (b_2) local : new Proxy(binder);
        }

        private static final class Proxy extends b.b.a.a.b.c.a_2 implements b_2 {
            Proxy(IBinder binder) {
                super(binder, DESCRIPTOR);
            }
        }
    }
}
