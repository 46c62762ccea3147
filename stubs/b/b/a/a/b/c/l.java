// Stand-in for Google Play services maps: the marker delegate's binder interface.
package b.b.a.a.b.c;

import android.os.IInterface;

public interface l extends IInterface {
}
