// Stand-in for Google Play services maps: the polygon delegate's binder interface.
package b.b.a.a.b.c;

import android.os.IInterface;

public interface o extends IInterface {
}
